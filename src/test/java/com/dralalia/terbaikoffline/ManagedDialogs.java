/*
 * Shadows Activity so showDialog and removeDialog run the framework's real code. Each call goes
 * through a reflector whose methods bypass this shadow. All other Activity behaviour stays with
 * ShadowActivity.
 */
package com.dralalia.terbaikoffline;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric fakes an activity's managed dialogs (never saved with its state; removeDialog does
 * not dismiss): this runs Android's own. Named in robolectric.properties, so every test has it.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // realActivity is the activity this shadow is attached to.
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }
}
