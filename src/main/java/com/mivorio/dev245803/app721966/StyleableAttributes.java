package com.mivorio.dev245803.app721966;

/**
 * The styleable attribute sets that the app's custom views read.
 */
final class StyleableAttributes {

    static final class Styleable {
        /** Index 0 is the scrim drawable (insetForeground). */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
