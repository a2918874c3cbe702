/*
 * Reads label resources: the default type from an integer resource, and a label from the string
 * array by index.
 */
package com.dralalia.terbaikoffline;

import android.content.Context;

/**
 * Names for what is being listened to, shared when no track can be named; the types index the
 * track_labels array.
 */
final class TrackLabels {
    private TrackLabels() {
    }

    static int getDefaultType(Context context) {
        return context.getResources().getInteger(R.integer.default_track_label);
    }

    static String getLabel(Context context, int type) {
        String[] labels = context.getResources().getStringArray(R.array.track_labels);
        // An out-of-range type, whether negative or past the end, falls back to the first label.
        return labels[type >= 0 && type < labels.length ? type : 0];
    }
}
