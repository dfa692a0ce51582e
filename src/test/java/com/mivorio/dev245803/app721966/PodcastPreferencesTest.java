/*
 * Opens the preferences screen in Robolectric and checks that the default play mode starts as
 * Stream. It then picks the second entry of the mode's choice dialog and expects both the
 * preference summary and PodcastPreferences.getDefaultPlayMode to switch to download-and-play.
 * Finally it presses Up and expects the activity to finish.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosesTheDefaultPlayModeAndUpClosesIt() {
        PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        // Runs the main looper's pending work so the fragment and its preference list are in place
        // before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        assertEquals("Preferences", screen.getSupportActionBar().getTitle());
        Preference mode = fragment.findPreference(PodcastPreferencesFragment.PREFERENCE_DEFAULT_PLAY_MODE);
        assertEquals("Stream", mode.getSummary());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // The play-mode preference is the first row of the list, and clicking it opens the choice
        // dialog that is read just below.
        fragment.getListView().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download and play", mode.getSummary());
        assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(screen));

        // android.R.id.home is the id the Up button sends.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
