/*
 * Checks in Robolectric that HomeActivity's podcast list holds ten entries, Podcast 29879 through
 * Podcast 29888, and that clicking a row starts the activity class named after that entry.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheTenPodcastsAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.podcast_list);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Podcast 29879", list.getAdapter().getItem(0));
        assertEquals("Podcast 29888", list.getAdapter().getItem(9));

        // Position 2 is the third entry, Podcast 29881, so the started component must be the
        // Podcast29881 class.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev245803.app721966.Podcast29881", started.getComponent().getClassName());
    }
}
