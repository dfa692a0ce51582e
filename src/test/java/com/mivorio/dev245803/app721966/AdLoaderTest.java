/*
 * Checks under Robolectric that AdLoader leaves the banner hidden and that an interstitial request
 * still runs the wrapped ActivityLauncher, starting the episode intent once.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    @Test
    public void showsNoBannerAndRunsThePendingActionOnce() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout banner = new LinearLayout(activity);
        AdLoader.loadBanner(activity, banner);
        assertEquals(View.GONE, banner.getVisibility());

        Intent episode = new Intent(activity, HomeActivity.class);
        AdLoader.showInterstitial(activity, new ActivityLauncher(activity, episode));
        assertEquals(episode, shadowOf(activity).getNextStartedActivity());
        // A second poll that returns null shows that the pending action started only one activity,
        // not a repeat.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
