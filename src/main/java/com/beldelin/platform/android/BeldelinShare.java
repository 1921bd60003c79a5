/*
 * Shares an image, read from a local path or downloaded from a URL, through the system share
 * chooser, and can draw one bold, centred line of text onto it first. shareLocalImg and
 * shareWebImg set imageDir with initImageDir, then on a background thread load or fetch the
 * bitmap, add the text when it is non-empty, and pass the result to shareBitmap. shareBitmap saves
 * it as img.png in imageDir and starts ShareActivity, which offers that file to the chooser and
 * reports the outcome to the listener. A web image is cached in imageDir under a name derived from
 * its URL, so sharing the same URL again reads the file instead of downloading it. imageDir is
 * shared state on the single instance and must be set before anything is saved.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.beldelin.platform.android.common.BeldelinActivityControl;
import com.beldelin.platform.android.common.BeldelinActivityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BeldelinShare {
    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach the
     * single instance.
     */
    private static final BeldelinShare instance = new BeldelinShare();
    /**
     * Stays empty until initImageDir runs; each public method that writes an image calls
     * initImageDir first.
     */
    String imageDir = "";

    private BeldelinShare() {
    }

    /**
     * Returns a new ARGB_8888 copy of src with the text drawn on it and leaves src unchanged.
     * Because the alignment is CENTER, x is the horizontal centre of the text. The baseline is y
     * plus a quarter of the font's top-to-bottom height, so the text sits near y vertically; for
     * example, if bottom minus top is 40 px, y=100 gives a baseline of 110.
     */
    private Bitmap addTextWatermark(Bitmap src, String text, int textSize, int x, int y, int color) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newBitmap);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
        // The source and destination rectangles are equal, so the image is copied pixel for pixel
        // with no scaling.
        cv.drawBitmap(src, new Rect(0, 0, w, h), new Rect(0, 0, w, h), mPaint);

        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setColor(color);
        mPaint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        float yOffset =(fontMetrics.bottom - fontMetrics.top)/4;

        cv.drawText(String.valueOf(text), x, y + yOffset, mPaint);

        cv.save();
        // Tells Android's drawing code to treat the result as opaque.
        newBitmap.setHasAlpha(false);
        newBitmap.prepareToDraw();
        return newBitmap;
    }

    /**
     * Decodes the file at full size. It returns null when the file is missing or cannot be
     * decoded, and also on any I/O exception, which is logged. The first pass with
     * inJustDecodeBounds reads only the dimensions and allocates no pixels. The second pass uses
     * new Options with inSampleSize 1, so it decodes the full image regardless of those bounds.
     */
    private Bitmap loadBitmap(String path) {
        Bitmap ret = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            FileInputStream fi = new FileInputStream(file);
            BitmapFactory.decodeStream(fi, null, op);
            fi.close();

            op = new BitmapFactory.Options();
            op.inSampleSize = 1;
            fi = new FileInputStream(file);
            ret = BitmapFactory.decodeStream(fi, null, op);
            fi.close();
        } catch (Exception e) {
            BeldelinUtil.logd("BeldelinShare", e.getMessage());
        }
        return ret;
    }

    /**
     * Prefers app-specific external storage. getExternalFilesDir returns null when that storage is
     * unavailable, and the path then falls back to files/Images in internal storage, which is
     * created here.
     */
    private void initImageDir(Context cont) {
        File path = cont.getExternalFilesDir("Images");
        if(path == null){
            File internalPath = cont.getFilesDir();
            path=new File(internalPath.getPath()+"/Images");
            path.mkdirs();
        }
        imageDir = path.getAbsolutePath();
    }

    /**
     * Always writes the fixed name img.png, so each share overwrites the previous image, and
     * ShareActivity reads that same file. The progress dialog shown here is hidden in
     * ShareActivity.onActivityResult, or here when the image can't be saved.
     */
    private void shareBitmap(final Context cont, Bitmap bitmap, String title, final Beldelin.DialogListener listener) {
        BeldelinToastUtil.showProgressDialog(cont, "", "loading");
        if (!saveBitmap(cont, bitmap, imageDir, "img")) {
            BeldelinToastUtil.hideProgressDialog();
            if (listener != null) {
                listener.onComplete(-1, "share pic error");
            }
            return;
        }
        // ShareActivity sends the img.png file just written; it uses the bitmap only for a log
        // line when it is null.
        BeldelinActivityUtil.start(cont, new ShareActivity(bitmap, title, listener, imageDir));
    }

    /**
     * Writes a lossless PNG to path/fileName.png and asks the media scanner to index it. Any
     * exception is logged and not rethrown; false tells the caller that saving failed.
     */
    private boolean saveBitmap(Context cont, Bitmap bitmap, String path, String fileName) {
        FileOutputStream out = null;
        try {
            // FileOutputStream replaces any existing file with this name.
            File file = new  File(path + "/" + fileName + ".png");
            out = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri photoURI = FileProvider.getUriForFile(cont, "com.beldelin.fileprovider", file);
                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoURI);
            } else {
                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            }
            cont.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            BeldelinUtil.logd("beldelinShare", e.getMessage());
            // The stream is closed after a failed write too; a second close does nothing.
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    public static BeldelinShare getInstance() {
        return instance;
    }

    /**
     * Returns imageDir + "/" + fileName + ".png", for example ".../Images/avatar.png" for
     * "avatar"; the path is built without looking at saveBitmap's result.
     */
    public String saveImgInGameDir(Context cont,Bitmap bitmap,String fileName){
        initImageDir(cont);
        saveBitmap(cont, bitmap, imageDir, fileName);
        return imageDir + "/" + fileName + ".png";
    }
    public void shareLocalImg(final Activity act, final String title, final String text,
                              final String imagePath, final int textSize, final int textX,
                              final int textY, final int textColor, final Beldelin.DialogListener listener) {
        // Runs on the calling thread before the worker starts, so imageDir is already set when the
        // worker saves the image.
        initImageDir(act);
        // Loading, adding text and saving run on this worker thread, so any error callback to the
        // listener also arrives on this thread.
        new Thread() {
            @Override
            public void run() {
                File file = new File(imagePath);
                if (file.exists()) {
                    Bitmap bitmap = loadBitmap(imagePath);
                    if (bitmap == null) {
                        if (listener != null) {
                            listener.onComplete(-1, "share pic error");
                        }
                        return;
                    }
                    // Without text the loaded bitmap is shared as it is; with text, the new copy
                    // is shared instead.
                    Bitmap newBitmap = bitmap;
                    if (!TextUtils.isEmpty(text)) {
                        newBitmap = addTextWatermark(bitmap, text, textSize, textX, textY, textColor);
                    }
                    shareBitmap(act, newBitmap, title, listener);
                }
            }
        }.start();
    }

    /**
     * Blocking HTTP GET, the HttpURLConnection default, whose response body is decoded into a
     * bitmap; Android throws NetworkOnMainThreadException if this runs on the main thread. It
     * returns null on any exception, including an HTTP status of 400 or above, for which
     * getInputStream throws, and also when the body is not a decodable image.
     */
    public static Bitmap getImageBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL url1 = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception e) {
            BeldelinUtil.logd("beldelinShare", e.getMessage());
        }
        return bitmap;
    }

    public void shareWebImg(final Activity act, final String title, final String text,
                            final String imageUrl, final int textSize, final int textX,
                            final int textY, final int textColor, final Beldelin.DialogListener listener) {
        // The cache file name comes from imageUrl through BeldelinUtil.md5, and the worker uses it
        // to look for an earlier download in imageDir.
        final String fileName = BeldelinUtil.md5(imageUrl);
        initImageDir(act);
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap;
                File file = new File(imageDir + "/" + fileName + ".png");
                // A cached file is used without checking whether the image at the URL has changed.
                if (file.exists()) {
                    bitmap = loadBitmap(imageDir + "/" + fileName + ".png");
                } else {
                    bitmap = getImageBitmap(imageUrl);
                    // A failed download leaves bitmap null. Nothing is cached then, so a later
                    // share downloads again, and the null check below reports the error.
                    if (bitmap != null) saveBitmap(act, bitmap, imageDir, fileName);
                }

                if (bitmap == null) {
                    if (listener != null) {
                        listener.onComplete(-1, "share pic error");
                    }
                    return;
                }
                Bitmap newBitmap = bitmap;
                if (!TextUtils.isEmpty(text)) {
                    newBitmap = addTextWatermark(bitmap, text, textSize, textX, textY, textColor);
                }
                shareBitmap(act, newBitmap, title, listener);
            }
        }.start();
    }

    /**
     * Control object started through BeldelinActivityUtil; request code 115 ties the chooser result
     * back to it.
     */
    class ShareActivity extends BeldelinActivityControl {
        Bitmap bitmap;
        String title = "";
        String imageDir = "";
        Beldelin.DialogListener listener;

        ShareActivity(Bitmap bitmap, String title, Beldelin.DialogListener listener, String imageDir) {
            this.bitmap = bitmap;
            this.title = title;
            this.listener = listener;
            this.imageDir = imageDir;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);
            // The listener, when set, receives the raw resultCode. The activity is finished
            // either way.
            if (requestCode == 115) {
                if (listener != null) {
                    listener.onComplete(resultCode, "share complete");
                }
                activity.finish();
            }
            // Hides the progress dialog from shareBitmap for every request code, not only 115.
            BeldelinToastUtil.hideProgressDialog();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("image/*");

                // Uses the fixed name that shareBitmap saves under, so it always shares the most
                // recently saved image.
                File file = new File(imageDir, "img" + ".png");

                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri =FileProvider.getUriForFile(activity, "com.beldelin.fileprovider", file);
                    // The read grant lets the app the user picks open the content URI.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(file);
                }

                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_SUBJECT, title);
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                activity.startActivityForResult(Intent.createChooser(share, title), 115);
            } catch (Exception e) {
                // If building or starting the chooser fails, the host activity is closed and the
                // listener receives -1.
                activity.finish();
                System.out.println(e.getMessage());
                if (listener != null) {
                    listener.onComplete(-1, "分享失败");
                }
                BeldelinUtil.logd("beldelinShare", e.getMessage());
                if (bitmap == null) {
                    BeldelinUtil.logd("beldelinShare", "drawable is null");
                }
                if (activity == null) {
                    BeldelinUtil.logd("beldelinShare", "activity is null");
                }
            }
        }

        @Override
        public void onResume() {

            super.onResume();
        }
    }
}
