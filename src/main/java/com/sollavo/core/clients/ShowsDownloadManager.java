/*
 * Keeps downloaded shows as files under filesDir/downloads. Each file is named by the hex hash
 * code of the show's stream URL plus ".audio", so a show's status comes only from whether that
 * file exists. download claims the URL in a shared set, copies the stream on a new thread into a
 * .part file and renames it when complete. Progress and the final state go out as
 * ACTION_DOWNLOAD_STATE broadcasts sent to this app's package.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The shows kept on this device: one file each in the app's downloads folder, named after the
 * show's stream. A download runs on its own thread and tells its progress by broadcast.
 */
public class ShowsDownloadManager {
    /**
     * Values of STATUS_EXTRA. STATUS_DOWNLOADING appears only in broadcasts, and getStatus never
     * returns it.
     */
    public static final int STATUS_NOT_DOWNLOADED = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    private static final String DOWNLOADS_FOLDER = "downloads";
    public static final String ACTION_DOWNLOAD_STATE = "com.sollavo.core.clients.DOWNLOAD_STATE";
    public static final String STREAM_URL_EXTRA = "STREAM_URL";
    public static final String STATUS_EXTRA = "STATUS";
    public static final String PERCENT_EXTRA = "PERCENT";
    public static final String FAILED_EXTRA = "FAILED";

    private static ShowsDownloadManager instance;

    private final Context context;
    private final File downloadsDir;
    /**
     * Stream URLs with a download under way. It is a synchronized set because download threads
     * remove entries while callers read and add.
     */
    private final Set<String> downloading = Collections.synchronizedSet(new HashSet<>());

    private ShowsDownloadManager(Context context) {
        this.context = context;
        downloadsDir = new File(context.getFilesDir(), DOWNLOADS_FOLDER);
    }

    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShowsDownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    public File getFile(ShowModel show) {
        // String.valueOf turns a null stream URL into the text "null" for hashing instead of
        // throwing.
        return new File(downloadsDir, Integer.toHexString(String.valueOf(show.getStreamUrl()).hashCode()) + ".audio");
    }

    public int getStatus(ShowModel show) {
        return getFile(show).exists() ? STATUS_DOWNLOADED : STATUS_NOT_DOWNLOADED;
    }

    /**
     * @return the downloaded file's URI, or null when the show is not downloaded
     */
    public String getLocalURI(ShowModel show) {
        File file = getFile(show);
        return file.exists() ? Uri.fromFile(file).toString() : null;
    }

    public boolean isDownloading(ShowModel show) {
        return downloading.contains(show.getStreamUrl());
    }

    /**
     * Fetches the show's stream into its file; a failed download leaves no file.
     */
    public void download(final ShowModel show) {
        final String streamUrl = show.getStreamUrl();
        // add returns false when the URL is already in the set, so a second call for a stream that
        // is still downloading does nothing.
        if (!downloading.add(streamUrl)) {
            return;
        }
        new Thread(() -> {
            File target = getFile(show);
            // Bytes go to the .part file first, and only a complete copy is renamed to the target,
            // so getStatus never counts a partial file as downloaded.
            File part = new File(downloadsDir, target.getName() + ".part");
            boolean failed = false;
            try {
                downloadsDir.mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                long length = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(part.toPath())) {
                    byte[] buffer = new byte[64 * 1024];
                    long done = 0;
                    int lastPercent = -1;
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                        done += read;
                        // Whole-number progress against Content-Length, for example 1,310,720 of
                        // 5,242,880 bytes gives 25. When the length is unknown (-1) it stays 0.
                        int percent = length > 0 ? (int) (done * 100 / length) : 0;
                        // Broadcasts once per change of percent rather than once per 64 KB read.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            tell(streamUrl, STATUS_DOWNLOADING, percent, false);
                        }
                    }
                }
                if (!part.renameTo(target)) {
                    throw new IOException("can't keep " + target);
                }
            } catch (IOException e) {
                Logger.logE("ShowsDownloadManager: download failed", e);
                part.delete();
                failed = true;
            }
            // The URL is freed before the final broadcast, so a receiver that calls isDownloading
            // for it already gets false.
            downloading.remove(streamUrl);
            // Success sends DOWNLOADED with 100. Any IOException sends NOT_DOWNLOADED with 0 and
            // FAILED set to true.
            tell(streamUrl, failed ? STATUS_NOT_DOWNLOADED : STATUS_DOWNLOADED, failed ? 0 : 100, failed);
        }).start();
    }

    public void remove(ShowModel show) {
        getFile(show).delete();
        // Broadcast whether or not a file existed or the delete succeeded.
        tell(show.getStreamUrl(), STATUS_NOT_DOWNLOADED, 0, false);
    }

    private void tell(String streamUrl, int status, int percent, boolean failed) {
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(new Intent(ACTION_DOWNLOAD_STATE).setPackage(context.getPackageName())
                .putExtra(STREAM_URL_EXTRA, streamUrl).putExtra(STATUS_EXTRA, status)
                .putExtra(PERCENT_EXTRA, percent).putExtra(FAILED_EXTRA, failed));
    }
}
