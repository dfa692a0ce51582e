package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheTenPodcastsAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.podcast_list);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Podcast 29879", list.getAdapter().getItem(0));
        assertEquals("Podcast 29888", list.getAdapter().getItem(9));

        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev245803.app721966.Podcast29881", started.getComponent().getClassName());
    }

    /** A list screen as the home screen lists it (its parent array names its class), or a detail screen. */
    public static class Screen extends MivorioActivity {
        boolean detail;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Podcast";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {"com.mivorio.dev245803.app721966.Podcast29879", Screen.class.getName()};
        }

        @Override
        protected boolean isDetailActivity() {
            return detail;
        }

        @Override
        protected boolean isParentReachable() {
            return new ActivityHelper().isParentReachable(this, "material");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Podcast29879_activity_title);
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        }
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertEquals("Podcast 29879", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        ActivityController<Screen> detail = Robolectric.buildActivity(Screen.class);
        detail.get().detail = true;
        detail.setup().get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(detail.get()).getNextStartedActivity());
        assertTrue(detail.get().isFinishing());
    }
}
