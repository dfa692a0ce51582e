package com.mivorio.dev245803.app721966;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Fires tracking events for the Flurry Analytics SDK.
 */
public final class AnalyticsTracker {
    
    // Always need to log the package name.
    private static final String PACKAGE_NAME = "com.mivorio.dev245803.app721966";
    
    /**
     * Fires a tracking event to Flurry using the specified page
     */
    public static void trackPageView(final String page) {
        // Nothing is built or sent unless a Flurry session is active; the same guard wraps every public
        // method here.
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", PACKAGE_NAME);
            
            // A null or empty page leaves out activity_type, so the event carries only
            // package_name.
            if (page != null && !page.equals("")) {
                params.put("activity_type", page);
            }
            
            FlurryAgent.logEvent("page_view", params);
        }
    }
    
    /**
     * Returns whether Flurry tracking is active.
     */
    public static boolean isTracking() {
        return FlurryAgent.isSessionActive();
    }
    
    /**
     * End the current Flurry analytics session
     */
    public static void endSession() {
        // The session is ended only while one is active.
        if (FlurryAgent.isSessionActive()) {
            FlurryAgent.onEndSession(null);
        }
    }

    /**
     * Fires a banner ad tracking event to Flurry
     */
    public static void trackBannerAd() {
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", PACKAGE_NAME);
            FlurryAgent.logEvent("banner_ad", params);
        }
    }

    // Callback required by flurry
    static final class SessionListener implements FlurryAgentListener {
        
        // Logs the package name and the app launch event
        @Override
        public final void onSessionStarted() {
            
            // The package name goes out twice: once as a session property, then as a parameter
            // of app_launch.
            FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev245803.app721966");
            
            // Initialize tracking params
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev245803.app721966");
            FlurryAgent.logEvent("app_launch", params);
        }
    }
}
