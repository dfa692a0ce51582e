package com.mivorio.dev245803.app721966;
// Stand-in (ads), with its no-ad interstitial helper below: see README "Stand-ins".

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which the app does not name: banners show nothing and interstitials
 * never load, so the pending action (opening an episode) runs at once.
 */
public final class AdLoader {

    private static final InterstitialHelperBase interstitialHelper = new NoAdInterstitialHelper();

    private AdLoader() {
    }

    /**
     * No banner: the ad container is hidden.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the action once, after the interstitial; with no interstitial that is at once.
     */
    public static void showInterstitial(Activity activity, Runnable action) {
        InterstitialHelperBase.appContext = activity.getApplicationContext();
        interstitialHelper.show(activity, action);
    }

    /**
     * Loads the next interstitial when a screen comes back.
     */
    public static void onActivityRestarted() {
        interstitialHelper.load();
    }

    /**
     * Nothing is shown, so nothing is left to hide when a screen stops.
     */
    public static void onActivityStop(Activity activity) {
    }

    static void onInterstitialDone() {
        InterstitialHelperBase.loaded = false;
    }

    /**
     * An interstitial that is never available: its show fails, which runs the pending action.
     */
    private static final class NoAdInterstitialHelper extends InterstitialHelperBase {

        @Override
        protected boolean isAvailableFor(Activity activity) {
            return false;
        }

        @Override
        protected boolean isLoaded() {
            return false;
        }

        @Override
        protected void load() {
        }

        @Override
        protected boolean tryShowOn(Activity activity) {
            return false;
        }

        @Override
        protected int getState() {
            return AdState.ON_FAILED_OR_DISMISSED;
        }
    }
}
