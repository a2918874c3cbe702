package com.dralalia.terbaikoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ads, so the
 * screens' ad container stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    /** Would load a banner into the screen's ad container. */
    static void loadInto(Activity activity, LinearLayout container) {
    }

    /** Would refresh the loaded ads when a screen comes back. */
    static void refresh() {
    }
}
