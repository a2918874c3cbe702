package com.dralalia.terbaikoffline;

/**
 * The attribute sets that the app's custom views read.
 */
final class ViewResources {
    private ViewResources() {
    }

    static final class Styleable {
        /** Indexes: 0 flags, 1 height ratio, 2 target id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
