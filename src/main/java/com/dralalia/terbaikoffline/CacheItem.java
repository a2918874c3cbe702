/*
 * Holds the state, downloaded flag, file name and resume position for one cached URL. empty()
 * always returns one shared instance, and copy() returns a separate object with the same four
 * field values.
 */
package com.dralalia.terbaikoffline;

/**
 * The download cache's entry for one URL.
 */
public class CacheItem {
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Every empty() call returns this object, so a field changed on it shows in all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    Status state = Status.NONE;
    boolean downloaded;
    /** The file's name in the cache directory; empty before a download. */
    String fileName = "";
    /** The playback position to resume from, in milliseconds. */
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
