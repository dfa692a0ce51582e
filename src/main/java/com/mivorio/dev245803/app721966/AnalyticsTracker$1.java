package com.mivorio.dev245803.app721966;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

// Callback required by flurry
final class AnalyticsTracker$1 implements com.flurry.android.b {
        
    // Logs the package name and the app launch event
    @Override
    public final void a() {
        
        // The package name goes out twice: once through a.a with two strings, then as a parameter
        // of app_launch.
        a.a("package_name", "com.mivorio.dev245803.app721966");
        
        // Initialize tracking params
        Map<String, String> params = new HashMap<String, String>();
        params.put("package_name", "com.mivorio.dev245803.app721966");
        a.a("app_launch", params);
    }
}
