/*
 * Stateless helpers over a context's theme. Each reads one attribute through resolveAttribute or
 * obtainStyledAttributes and returns a plain int, recycling any TypedArray before returning.
 */
package com.dralalia.terbaikoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme resource an attribute names, or 0. */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value; an attribute the theme does not
        // define gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // The wrapper lays themeResId over the context's own theme, so attributes read from the
        // result resolve against it.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    static int readPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour at the theme's disabled alpha, for indicators that are off. */
    static int deriveColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Without a disabledAlpha in the theme, half alpha is used: 0.5 × 255 rounds to 128, and
        // that replaces the colour's own alpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return ColorUtils.setAlphaComponent(color, Math.round(alpha * 255));
    }

    /** The colour an attribute names; a colour state list gives its default colour. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // An attribute the theme does not set gives 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
