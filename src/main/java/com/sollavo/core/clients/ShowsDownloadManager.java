package com.sollavo.core.clients;

import android.content.Context;
import android.net.Uri;

import com.sollavo.core.models.ShowModel;

import java.io.File;

/**
 * The shows kept on this device: one file each in the app's downloads folder, named after the
 * show's stream.
 */
public class ShowsDownloadManager {
    public static final int STATUS_NOT_DOWNLOADED = 0;
    public static final int STATUS_DOWNLOADED = 2;
    private static final String DOWNLOADS_FOLDER = "downloads";

    private static ShowsDownloadManager instance;

    private final File downloadsDir;

    private ShowsDownloadManager(Context context) {
        downloadsDir = new File(context.getFilesDir(), DOWNLOADS_FOLDER);
    }

    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShowsDownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    public File getFile(ShowModel show) {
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
}
