package com.calvotro.popsmokesong.popsmoke;

import android.app.PendingIntent;

/**
 * The audio cache as its clients see it; AudioCacheService implements it.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }

    void selectFile(String filename);

    boolean isDownloaded(String link);

    String getFilePath(String link);

    boolean downloadFile(String link, boolean overwrite, boolean autoplay, PendingIntent continuation);
}
