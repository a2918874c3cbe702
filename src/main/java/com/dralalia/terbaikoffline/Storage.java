/*
 * Locates downloaded tracks. It gives the audio folder on external storage and, through the shared
 * cache index held by AudioCacheService, the file recorded for a URL. It answers null whenever no
 * usable file exists.
 */
package com.dralalia.terbaikoffline;

import android.os.Environment;

import java.io.File;

/**
 * The shared storage where downloaded tracks are kept.
 */
final class Storage {
    /** The download cache's index file, which both screens use. */
    static final String CACHE_FILE = "audio_cache.dat";

    private Storage() {
    }

    static boolean isAvailable() {
        // Only the MEDIA_MOUNTED state counts; read-only or removed media report false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The app's folder for downloaded tracks on the shared storage. */
    static File getAudioDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dralalia.terbaikoffline/files/audio");
    }

    /** The downloaded file of a URL in the shared cache index, or null when there is none. */
    static File getDownloadedFile(String url) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
        // A null map means no index is loaded under CACHE_FILE; a URL still marked downloaded
        // whose file was deleted also gives null below.
        if (map == null || !map.isDownloaded(url)) {
            return null;
        }
        File file = new File(map.getPath(url));
        return file.exists() ? file : null;
    }
}
