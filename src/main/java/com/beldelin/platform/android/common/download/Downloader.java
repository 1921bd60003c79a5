/*
 * Runs a resumable APK download. The constructor picks the target file and decides whether a saved
 * row can be resumed. download() starts one Task thread, and stop() or the task's own end clears
 * it. The Downloader and its thread share info, task and the file under the Downloader's monitor,
 * and the thread checks its stopped flag under that lock at each step, so a stopped task never
 * writes, saves or sends a message again. Sizes are saved on each progress step and at the end,
 * which lets a later Downloader resume.
 */
package com.beldelin.platform.android.common.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one APK over HTTP on a background thread into packageName-versionName.apk, resuming with
 * a Range request from the size saved by DownloadDBHelper. Tells the handler: what 1 with null when
 * it starts and with a DownloadInfo for progress (not while hidden), 2 with the url when the file is
 * whole, -1 when the download failed. resId is taken as the manager passes it; nothing here needs it.
 */
public class Downloader {
    private final Handler handler;
    private final DownloadDBHelper dbHelper;
    private final DownloadInfo info;
    private final File file;
    /** The running download, null when none; guarded by this, as are info's sizes and the file. */
    private Task task;
    private volatile boolean hidden;

    public Downloader(Context context, String name, String packageName, String resId, String versionName,
                      String downloadUrl, String userId, Handler handler) {
        this.handler = handler;
        this.dbHelper = DownloadDBHelper.getInstance(context);
        // External app storage needs no permission. When it is unavailable (null), the internal
        // files directory is used.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // For example, package com.x.game at version 1.2 gives com.x.game-1.2.apk, so a new
        // version name means a new file.
        file = new File(dir, packageName + "-" + versionName + ".apk");
        DownloadInfo saved = dbHelper.getInfoByPackage(packageName);
        // A saved row is reused only for the same URL and an existing file. Otherwise the download
        // restarts from 0 with fresh info, and its first save replaces the old row.
        if (saved != null && downloadUrl.equals(saved.getDownloadUrl()) && file.exists()) {
            // The saved size is capped to what is on disk, so 500 KB saved but a 300 KB file
            // resumes at 300 KB.
            saved.setCompeleteSize(Math.min(saved.getCompeleteSize(), file.length()));
            info = saved;
        } else {
            info = new DownloadInfo(downloadUrl, name, packageName, userId);
        }
    }

    /** Returns 2 when the file is already whole, otherwise 1: the download runs (started, resumed or going on). */
    public synchronized int download() {
        hidden = false;
        // A running task is not restarted; the call only clears hidden, so progress messages start
        // again.
        if (task != null) {
            return 1;
        }
        // This needs a known size: while totalSize is -1, a call always starts a new task.
        if (info.getTotalSize() > 0 && info.getCompeleteSize() >= info.getTotalSize()) {
            return 2;
        }
        task = new Task();
        task.start();
        return 1;
    }

    /** Stops the download; what it has is kept, and the next download() goes on from there. */
    public synchronized void stop() {
        if (task != null) {
            // The thread is not interrupted. It notices stopped at its next locked step, which can
            // come only after a blocking connect or read returns.
            task.stopped = true;
            task = null;
        }
        // Saving here keeps the bytes written so far, so a later download() resumes from them,
        // even from a new Downloader.
        save();
    }

    /** The download goes on without progress messages until download() is called again. */
    public void hide() {
        hidden = true;
    }

    public File getFile() {
        return file;
    }

    /**
     * Saves the download once its size is known: setupComplete would take a saved download without
     * it (0 or -1 of 0 or -1 bytes) as whole.
     */
    private void save() {
        if (info.getTotalSize() > 0) dbHelper.saveInfo(info);
    }

    /** Saves the download and, unless hidden, sends its progress; the caller holds the lock. */
    private void progress() {
        save();
        if (hidden) return;
        // A copy is sent because the handler reads it later on its own thread, while this thread
        // keeps changing info.
        DownloadInfo copy = new DownloadInfo(info.getDownloadUrl(), info.getAppName(), info.getPackageName(), info.getUserId());
        copy.setTotalSize(info.getTotalSize());
        copy.setCompeleteSize(info.getCompeleteSize());
        handler.obtainMessage(1, copy).sendToTarget();
    }

    private class Task extends Thread {
        /** Set by stop(); guarded by Downloader.this. */
        boolean stopped;

        /** Ends this task, unless it was stopped, with the message what (2: whole, after a last progress). */
        private void end(int what, Object obj) {
            synchronized (Downloader.this) {
                // A stopped task sends nothing, so after stop() the handler never hears 2 or -1
                // from that task.
                if (stopped) return;
                // Cleared under the lock before the message, so a download() made in reaction to
                // it starts a new task or returns 2.
                task = null;
                if (what == 2) {
                    progress();
                } else {
                    save();
                }
                handler.obtainMessage(what, obj).sendToTarget();
            }
        }

        @Override
        public void run() {
            // The start message goes out before any network work and without the lock.
            if (!hidden) handler.obtainMessage(1, null).sendToTarget();
            HttpURLConnection connection = null;
            RandomAccessFile out = null;
            try {
                long start;
                synchronized (Downloader.this) {
                    start = info.getCompeleteSize();
                }
                connection = (HttpURLConnection) new URL(info.getDownloadUrl()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (start > 0) {
                    // Asks only for the missing tail, for example bytes=300000- after 300000
                    // bytes.
                    connection.setRequestProperty("Range", "bytes=" + start + "-");
                }
                int code = connection.getResponseCode();
                // A 200 means the server ignored the range and is sending the whole file, so
                // writing restarts at 0. Any code other than 200 or 206 fails the download.
                if (code == HttpURLConnection.HTTP_OK) {
                    start = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                // The length of this response, or -1 if unknown. For a 206 it counts only the
                // remaining bytes.
                long length = connection.getContentLengthLong();
                InputStream in = connection.getInputStream();
                synchronized (Downloader.this) {
                    // Checked again before touching the file, since stop() may have come during
                    // the blocking connect.
                    if (stopped) return;
                    out = new RandomAccessFile(file, "rw");
                    // Cuts the file at start, so bytes past the counted size are dropped and a 200
                    // answer overwrites from the beginning.
                    out.setLength(start);
                    out.seek(start);
                    info.setCompeleteSize(start);
                    // For example, start 300000 with a remaining length of 700000 gives a total of
                    // 1000000.
                    info.setTotalSize(length < 0 ? -1 : start + length);
                }
                // Progress after the first block, then after each hundredth of the file (at least 64 KB).
                long step = Math.max(info.getTotalSize() / 100, 64 * 1024);
                long reported = -1;
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (Downloader.this) {
                        if (stopped) return;
                        out.write(buffer, 0, n);
                        info.setCompeleteSize(info.getCompeleteSize() + n);
                        // For a 10 MB file the step is 104857 bytes. For 1 MB, or an unknown size
                        // of -1, it is the 64 KB minimum.
                        if (reported < 0 || info.getCompeleteSize() - reported >= step) {
                            reported = info.getCompeleteSize();
                            progress();
                        }
                    }
                }
                synchronized (Downloader.this) {
                    if (stopped) return;
                    // With no length from the server, the file counts as whole when the stream
                    // ends. Otherwise a short body becomes an IOException, which the catch below
                    // handles.
                    if (info.getTotalSize() < 0) {
                        info.setTotalSize(info.getCompeleteSize());
                    } else if (info.getCompeleteSize() < info.getTotalSize()) {
                        throw new IOException("connection closed early");
                    }
                }
                // end takes the lock again after the block above, so a stop() in between still
                // prevents the 2 message.
                end(2, info.getDownloadUrl());
            } catch (IOException e) {
                // Network, HTTP-code and file errors end with -1 and the exception text, which may
                // be null. end also saves the size reached, so a later download() resumes from
                // there.
                end(-1, e.getMessage());
            } finally {
                // The file is closed here on every path, including the early returns after a stop.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) connection.disconnect();
            }
        }
    }
}
