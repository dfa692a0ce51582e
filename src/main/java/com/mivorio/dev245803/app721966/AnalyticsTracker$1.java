package com.mivorio.dev245803.app721966;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

// Callback required by flurry
final class AnalyticsTracker$1 implements FlurryAgentListener {
        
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
