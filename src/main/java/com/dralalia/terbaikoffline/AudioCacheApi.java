/*
 * Declares the calls that bound clients make on the download cache, each naming an entry by its
 * URL key, and the listener through which status changes are reported back.
 */
package com.dralalia.terbaikoffline;

import android.app.PendingIntent;

/**
 * What the download cache offers its bound clients. Entries are keyed by URL.
 */
public interface AudioCacheApi {
    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatus(String key, CacheItem.Status status);

    void setDownloaded(String key, boolean value);

    boolean delete(String key);

    /** With autoplay set, pendingIntent is sent once the file is downloaded. */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void cancelDownload(String key);

    String getPath(String key);

    boolean contains(String key);

    boolean isDownloaded(String key);

    CacheItem getItem(String key);
}
