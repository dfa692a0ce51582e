package com.mivorio.dev245803.app721966;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Simple Runnable that starts an animation on a weakly referenced view.
 * 
 */
final class AnimationStarter implements Runnable {
    private final Animation animation;
    /**
     * Held weakly so a queued Runnable does not keep the view alive after it is discarded.
     */
    private final WeakReference<View> viewRef;
    
    /**
     * Creates a Runnable that starts the animation on the given view.
     */
    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }
    
    /**
     * Starts the animation unless the view is gone or no longer referenced
     */
    @Override
    public final void run() {
        View view = viewRef.get();
        // A null animation or a GONE view is skipped silently.
        if(view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
