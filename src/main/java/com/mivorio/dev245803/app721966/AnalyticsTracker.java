package com.mivorio.dev245803.app721966;

import com.flurry.android.a;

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
        // Nothing is built or sent unless a.a() returns true; the same guard wraps every public
        // method here.
        if (a.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", PACKAGE_NAME);
            
            // A null or empty page leaves out activity_type, so the event carries only
            // package_name.
            if (page != null && !page.equals("")) {
                params.put("activity_type", page);
            }
            
            a.a("page_view", params);
        }
    }
    
    /**
     * Returns whether Flurry tracking is active.
     */
    public static boolean isTracking() {
        return a.a();
    }
    
    /**
     * End the current Flurry analytics session
     */
    public static void endSession() {
        // a.b() is called only when a.a() returns true.
        if (a.a()) {
            a.b();
        }
    }

    /**
     * Fires a banner ad tracking event to Flurry
     */
    public static void trackBannerAd() {
        if (a.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", PACKAGE_NAME);
            a.a("banner_ad", params);
        }
    }
}
