/*
 * Drives a download-and-install flow for APK files, keyed by download URL. A singleton holds one
 * Downloader and one progress dialog per URL. start either resumes an existing Downloader or,
 * after an optional confirm dialog, creates one that reports back through a main-thread Handler.
 * The Handler turns messages into a loading spinner, a horizontal progress dialog, a failure toast
 * or an install intent, and every state change goes to an optional listener as a numeric code. A
 * separate static entry point takes a package URI and reports a completed install to a stats
 * service, recording the outcome in the download database.
 */
package com.beldelin.platform.android.common.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;

import androidx.core.content.FileProvider;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.widget.BeldelinDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class BeldelinDownloadManager {

    /**
     * These UI strings default to English and are static, so getInstance overwrites them for every
     * user of the class when the location matches.
     */
    private static String noticeTitle = "Notice";
    private static String readyToDownloadText = "Ready to download";
    private static String cancelText = "Cancel";
    private static String continueText = "Continue";
    private static String versionLabel = "Version";
    private static String downloadingText = "Downloading";
    private static String fileSizeLabel = "File size";
    private static String cancelDownloadText = "Cancel download";
    private static String runInBackgroundText = "Running in the background";
    private static String downloadFailedText = "Download failed";

    /**
     * start sets this before any Downloader is created, so Handler messages, dialogs, toasts and
     * the install intent always find it set.
     */
    private Context context;
    /**
     * Holds one Downloader per download URL. Entries are never removed, so a later start with the
     * same URL reuses the Downloader instead of asking again.
     */
    private Map<String,Downloader> downloaders = new HashMap<String,Downloader>();
    /**
     * Holds progress dialogs keyed by download URL, plus the shared spinner stored under the key
     * "loading".
     */
    private Map<String,ProgressDialog> progressDialogs = new HashMap<String,ProgressDialog>();
    private boolean cancelEnabled = true;
    private boolean showConfirmDialog = true;
    private boolean backgroundEnabled = true;
    /**
     * True while progress should be on screen. start sets it, and the cancel and background
     * buttons clear it, so later progress updates change the dialog without showing it again.
     */
    private boolean visible;
    private Beldelin.DownloadListener listener = null;
    /**
     * Runs on the main looper because it creates and shows dialogs. Messages are read as: what 1
     * for progress, where a null obj means still loading; 2 for a finished download; any other
     * value for failure.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The spinner is created lazily and cached, so repeated loading messages reuse one
            // dialog.
            ProgressDialog loadingDialog = progressDialogs.get("loading");
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(context);
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setMessage("Loading...");
                progressDialogs.put("loading",loadingDialog);
            }
            switch (msg.what) {
                case 1:
                    final DownloadInfo info = (DownloadInfo)msg.obj;
                    if(info!= null) {
                        loadingDialog.dismiss();
                        showDownloadProgress(info);
                    }else{
                        loadingDialog.show();
                    }
                    break;
                case 2:
                    final String downUrl = (String)msg.obj;
                    if(downUrl != null) {
                        installApk(downUrl);
                    }
                    break;
                // Any other code counts as a failure. The toast always shows, but the listener
                // hears -101 only for negative codes.
                default:

                    loadingDialog.dismiss();
                    BeldelinToastUtil.showMessage(context,downloadFailedText);
                    if(listener != null && msg.what < 0) {
                        if(loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        listener.onChangeStat(-101,"download fail");
                    }
                    break;
            }
        }
    };

    /**
     * volatile lets the double-checked locking below publish a fully built instance to other
     * threads.
     */
    private static volatile BeldelinDownloadManager instance;
    public static BeldelinDownloadManager getInstance()
    {
        if(instance == null)
        {
            synchronized (BeldelinDownloadManager.class)
            {
                if (instance == null)
                {
                    instance = new BeldelinDownloadManager();
                }
            }
        }

        // An exact location of "tw" selects Traditional Chinese strings, and any location starting
        // with "cn" selects Simplified Chinese. This runs on every call, not only when the
        // instance is created.
        if("tw".equals(Beldelin.getLocation())){
            noticeTitle = "下載提示";
            readyToDownloadText = "準備下載";
            cancelText = "取消";
            continueText = "繼續";
            versionLabel = "軟件版本";
            downloadingText = "正在下載";
            fileSizeLabel = "軟件大小";
            cancelDownloadText = "取消下載";
            runInBackgroundText = "後台運行";
            downloadFailedText = "下載失敗";
        } else if(Beldelin.getLocation().startsWith("cn")){
            noticeTitle = "下载提示";
            readyToDownloadText = "准备下载";
            cancelText = "取消";
            continueText = "继续";
            versionLabel = "软件版本";
            downloadingText = "正在下载";
            fileSizeLabel = "软件大小";
            cancelDownloadText = "取消下载";
            runInBackgroundText = "后台运行";
            downloadFailedText = "下载失败";
        }
        return instance;
    }

    /**
     * Takes the package name from the URI's scheme-specific part and looks up its stored
     * DownloadInfo.
     */
    public static void setupComplete(final Context context, Uri data) {
        String packageName = data.getSchemeSpecificPart().trim();
        final DownloadDBHelper dbHelper = DownloadDBHelper.getInstance(context);
        final DownloadInfo info = dbHelper.getInfoByPackage(packageName);
        BeldelinUtil.logd("BeldelinDownloadManager"
                , packageName + "=" + info);
        // isSend becomes 1 after a successful report, and -1, -2 or -3 after an I/O,
        // file-not-found or malformed-URL failure. A failed report is therefore retried on the
        // next call, while a sent one is not, and nothing is sent unless the download had
        // completed.
        if(info != null && info.getIsSend() <= 0 && info.getCompeleteSize() >= info.getTotalSize()) {
            Beldelin.asyncRequest("http://api.stats-service.example/?act=Convert.install&deviceId=" +
                            BeldelinUtil.getDeviceUuid(context) + "&userId=" + info.getUserId() +
                            "&packageName=" + packageName, null, "GET", new Beldelin.RequestListener() {
                        @Override
                        public void onComplete(String response) {
                            info.setIsSend(1);
                            dbHelper.saveInfo(info);
                        }

                        @Override
                        public void onFileNotFoundException(FileNotFoundException e) {
                            info.setIsSend(-2);
                            dbHelper.saveInfo(info);
                        }

                        @Override
                        public void onIOException(IOException e) {
                            info.setIsSend(-1);
                            dbHelper.saveInfo(info);
                        }

                        @Override
                        public void onMalformedURLException(MalformedURLException e) {
                            info.setIsSend(-3);
                            dbHelper.saveInfo(info);
                        }
                    });
        }
    }

    /**
     * Sets behaviour for later calls and returns this so it can be chained after getInstance. The
     * settings stay on the singleton until changed.
     */
    public BeldelinDownloadManager init(boolean cancelEnabled,boolean showConfirmDialog,boolean backgroundEnabled,Beldelin.DownloadListener listener){
        this.cancelEnabled = cancelEnabled;
        this.showConfirmDialog = showConfirmDialog;
        this.backgroundEnabled = backgroundEnabled;
        this.listener = listener;

        return this;
    }

    /**
     * Reports 0 to the listener first, then either resumes the Downloader for this URL or begins a
     * new one.
     */
    public void start(final Context context,final String name,final String packageName,
              final String resId,final String versionName,final String downloadUrl){
        this.context = context;
        visible= true;
        // Dropping cached dialogs makes later ones be built with the new context.
        progressDialogs.clear();
        final Downloader downloader = downloaders.get(downloadUrl);
        if(listener != null)
            listener.onChangeStat(0,"start");
        // An existing Downloader means this URL was started before. download() returns its status,
        // and status 2 is treated as complete, so the install starts right away.
        if(downloader != null){
            int status = downloader.download();
            if(status == 2) {
                installApk(downloadUrl);
            }else {
                if(listener != null){
                    listener.onChangeStat(status,"loading");
                }
            }
        } else {
            // Without the confirm dialog the download begins immediately.
            if(this.showConfirmDialog) {
                BeldelinDialog confirmDialog = new BeldelinDialog(context);
                confirmDialog.setCancelable(false);
                confirmDialog.setTitle(noticeTitle);
                confirmDialog.setMessage(readyToDownloadText + name + "\n" + versionLabel + versionName);
                // The negative button only reports -102 to the listener; no Downloader is created.
                if(cancelEnabled) {
                    confirmDialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null)
                                listener.onChangeStat(-102, "cancel");
                        }
                    });
                }
                confirmDialog.setPositiveButton(continueText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(context,name,packageName,resId,versionName,downloadUrl);
                    }

                });
                confirmDialog.show();
            }else {
                startDownload(context,name,packageName,resId,versionName,downloadUrl);
            }
        }
    }

    private void startDownload(Context context,String name,String packageName,
                               String resId,String versionName,String downloadUrl){
        // userId stays empty unless a user is logged in.
        String userId = "";
        if (Beldelin.isLogin()) {
            userId = Beldelin.getUserId();
        }

        Downloader newDownloader = new Downloader(context,name,packageName,resId,versionName,
                                                                                downloadUrl,userId,handler);
        // It is registered before download() so that Handler messages, the dialog buttons and
        // installApk can find it by URL.
        downloaders.put(downloadUrl,newDownloader);
        int status = newDownloader.download();
        if(status == 2) {
            installApk(downloadUrl);
        }else {
            if(listener != null){
                listener.onChangeStat(status,"loading");
            }
        }
    }

    /**
     * The first call for a URL builds the dialog and later calls update it. Sizes are in KB: a
     * totalSize of 5,242,880 bytes gives a max of 5120, and a completeSize of 2,621,440 sets
     * progress to 2560.
     */
    private void showDownloadProgress(final DownloadInfo info){
        if(info == null) return;
        ProgressDialog progressDialog = progressDialogs.get(info.getDownloadUrl());
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(downloadingText + " " + info.getAppName());
            progressDialog.setProgress(0);
            int fileSize = (int) (info.getTotalSize() / 1024);
            progressDialog.setMax(fileSize);
            progressDialog.setMessage(fileSizeLabel + fileSize + "KB");
            if (cancelEnabled) {
                // Cancel stops the Downloader, closes the dialog and reports -102. The Downloader
                // stays in the map, so a later start with this URL reuses it.
                progressDialog.setButton(cancelDownloadText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Downloader downloader = downloaders.get(info.getDownloadUrl());
                                if (downloader != null) {
                                    downloader.stop();
                                    visible = false;
                                    dialog.dismiss();
                                    if (listener != null)
                                        listener.onChangeStat(-102, "cancel");
                                }
                            }
                        });
            }

            if (backgroundEnabled) {
                // Background tells the Downloader to hide and closes the dialog without stopping
                // the download. visible stays false until the next start, so updates don't reopen
                // the dialog.
                progressDialog.setButton2(runInBackgroundText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Downloader downloader = downloaders.get(info.getDownloadUrl());
                                if (downloader != null) {
                                    downloader.hide();
                                    visible = false;
                                    dialog.dismiss();
                                }
                            }
                        });
            }
            progressDialogs.put(info.getDownloadUrl(), progressDialog);
            // A new dialog starts at 0, and the current size is applied only from the next update.
            if (visible) progressDialog.show();
        } else {
            if (visible) progressDialog.show();
            progressDialog.setProgress((int) (info.getCompeleteSize() / 1024));
        }

        // Once completeSize reaches totalSize the dialog is closed and removed, so a repeat
        // download of the URL gets a fresh one.
        if (info.getCompeleteSize() >= info.getTotalSize()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialogs.remove(info.getDownloadUrl());
            }
        }
    }

    /**
     * Reports 2 before checking anything, so the listener hears finish even when no install starts
     * because the URL is unknown or the file is gone.
     */
    private void installApk(final String downloadUrl){
        if(listener != null)
            listener.onChangeStat(2,"finish");
        if (downloadUrl != null && downloaders.containsKey(downloadUrl)) {
            File apkfile = downloaders.get(downloadUrl).getFile();
            if (!apkfile.exists()) {
                return;
            }
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(apkfile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.beldelin.fileprovider", apkfile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
            // Code 3 means the installer screen was launched, not that installation finished.
            if(listener != null)
                listener.onChangeStat(3,"setuping");
        }
    }

}
