/*
 * A snapshot of four metadata fields from a retriever whose data source is already set. Only read
 * builds it, and read releases the retriever whether or not copying the fields succeeds.
 */
package com.dralalia.terbaikoffline;

import android.media.MediaMetadataRetriever;

/**
 * A track's metadata; a missing value is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackInfo(MediaMetadataRetriever retriever) {
        title = value(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = value(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = value(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = value(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String value(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing key; the empty string keeps every field
        // non-null.
        return value != null ? value : "";
    }

    /** Reads the metadata of the retriever's data source and releases the retriever. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            return new TrackInfo(retriever);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
