/*
 * Plain holder for one download. The url, app name, package and user are fixed at construction.
 * The sizes and the report flag change while Downloader runs and DownloadDBHelper saves them. It
 * has no locking of its own; Downloader guards it.
 */
package com.beldelin.platform.android.common.download;

/** One APK download as DownloadDBHelper keeps it: what it is, how far it got, and whether its install was reported. */
public class DownloadInfo {
    private final String downloadUrl;
    private final String appName;
    private final String packageName;
    private final String userId;
    /**
     * Starts at -1 so a new download is never taken as whole, since Downloader.download only
     * returns 2 when this is above 0.
     */
    private long totalSize = -1;
    /**
     * Counts the bytes already written to the file, starting at 0.
     */
    private long compeleteSize;
    /** 0 not reported yet, 1 reported, negative: the report failed. */
    private int isSend;

    public DownloadInfo(String downloadUrl, String appName, String packageName, String userId) {
        this.downloadUrl = downloadUrl;
        this.appName = appName;
        this.packageName = packageName;
        this.userId = userId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUserId() {
        return userId;
    }

    /** -1 while unknown. */
    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getCompeleteSize() {
        return compeleteSize;
    }

    public void setCompeleteSize(long compeleteSize) {
        this.compeleteSize = compeleteSize;
    }

    public int getIsSend() {
        return isSend;
    }

    public void setIsSend(int isSend) {
        this.isSend = isSend;
    }
}
