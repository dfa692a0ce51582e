package com.mivorio.dev245803.app721966;

/**
 * Stand-in (ads): when InterstitialHelperBase runs its pending action relative to the interstitial.
 */
public final class AdState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FAILED = 2;
    public static final int ON_FAILED_OR_DISMISSED = 3;

    private AdState() {
    }
}
