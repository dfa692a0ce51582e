/*
 * Base class for interstitial helpers. Subclasses supply availability, loading, display and a
 * state code from getState, while show, onDismissed and onFailed use that code to decide when the
 * caller's pending action runs. AdLoader.onInterstitialDone is called on each of those paths. A
 * single static receiver, shared by all instances, watches playback-state broadcasts and records
 * the current item when Paused arrives while awaitingState is set.
 */
package com.mivorio.dev245803.app721966;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED";
    private static final String EXTRA_STATE = "com.mivorio.dev245803.app721966.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev245803.app721966.extra.CURRENT_ITEM";

    static Context appContext;
    static boolean loaded;
    static boolean awaitingState;
    static AudioItem currentItem;
    boolean enabled = true;
    /**
     * Holds the action to run once the interstitial is finished with. It runs at most once because
     * runPendingAction clears it, and each call to show overwrites it.
     */
    private Runnable pendingAction;
    private static AudioServiceReceiver receiver;

    protected abstract boolean isAvailableFor(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void load();

    protected abstract boolean tryShowOn(Activity activity);

    protected void onShown() {
    }

    protected abstract int getState();

    /**
     * The pending action runs here only in the ON_FAILED_OR_DISMISSED state, but AdLoader is
     * notified in every case.
     */
    protected final void onDismissed() {
        int state = getState();
        if (state == AdState.ON_FAILED_OR_DISMISSED) {
            runPendingAction();
        }
        AdLoader.onInterstitialDone();
    }

    /**
     * On failure, the action runs in both the ON_FAILED and ON_FAILED_OR_DISMISSED states.
     */
    protected final void onFailed() {
        if (getState() == AdState.ON_FAILED || getState() == AdState.ON_FAILED_OR_DISMISSED) {
            runPendingAction();
        }
        AdLoader.onInterstitialDone();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Returns the result of tryShowOn. In the BEFORE_SHOW state the action runs before display is
     * attempted. A failed attempt or the AFTER_SHOW state runs it afterwards instead, and a second
     * runPendingAction finds it already cleared; for example, with BEFORE_SHOW and a failed
     * tryShowOn, the action runs once.
     */
    public final boolean show(Activity activity, Runnable pendingAction) {

        this.pendingAction = pendingAction;

        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialDone();
        }

        boolean result = tryShowOn(activity);

        if (!result || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialDone();
        }

        return result;
    }

    /**
     * Registers at most one receiver, since later calls do nothing while one is stored.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // If the receiver is not registered with this context, the exception is logged and
                // the field is still cleared, so a later register can start fresh.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                // The state extra must name a PlaybackState constant, because valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        // The item is captured only once per awaitingState request, since the flag
                        // is cleared right after.
                        if (awaitingState) {
                            currentItem = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
                            awaitingState = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
