package com.mivorio.dev245803.app721966;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Finds a screen's label (its activity label, else the app's) for share texts and analytics.
 */
public final class ResourceLookup {

    private ResourceLookup() {
    }

    /**
     * The label resource of the given activity, else of the app; -1 if there is none.
     */
    public static int getResourceId(Context context) {
        if (context instanceof Activity) {
            return getResourceId(context, ((Activity) context).getComponentName().getClassName());
        }
        int id = context.getApplicationInfo().labelRes;
        return id != 0 ? id : -1;
    }

    public static int getResourceId(Context context, String className) {
        int id = 0;
        try {
            id = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            // Not a screen of this app: the app's label is used.
        }
        if (id == 0) {
            id = context.getApplicationInfo().labelRes;
        }
        return id != 0 ? id : -1;
    }

    public static String getResourceName(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
