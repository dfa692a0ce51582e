package com.mivorio.dev245803.app721966;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Starts an activity when run; handed to AdLoader as the action after an interstitial.
 */
public class ActivityLauncher implements Runnable {
    private final WeakReference<Activity> activityReference;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activityReference = new WeakReference<Activity>(activity);
        this.intent = intent;
    }

    @Override
    public void run() {
        Activity activity = activityReference.get();
        if (activity != null && !activity.isFinishing()) {
            activity.startActivity(intent);
        }
    }
}
