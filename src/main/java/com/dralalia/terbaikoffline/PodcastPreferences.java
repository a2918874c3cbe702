/*
 * Reads the stream type setting from the default shared preferences. The setting is kept as the
 * enum constant's name, and STREAM is used when nothing is saved.
 */
package com.dralalia.terbaikoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
final class PodcastPreferences {
    static final String KEY_STREAM_TYPE = "podcast_stream_type";

    private PodcastPreferences() {
    }

    static StreamType getStreamType(Context context) {
        // The stored string must be exactly a StreamType constant name, because valueOf turns it
        // back into the enum.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
