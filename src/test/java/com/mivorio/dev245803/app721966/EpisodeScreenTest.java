/*
 * Opens episode screens from the podcast list and checks what they show and do: texts, play, pause
 * and seek, live streams, resume positions, option menu actions, tracks changed elsewhere, screens
 * opened without a playlist or with a bad index, and the storage rule for download-and-play.
 * visibility() and offered() read view and menu state after each step.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/** The episode screens (PodcastNNNNN_Episode), each job run from the home screen with the podcast's own data. */
public class EpisodeScreenTest extends PodcastScreens {

    public EpisodeScreenTest(String id) {
        super(id);
    }

    private static int visibility(Activity episode, int id) {
        return episode.findViewById(id).getVisibility();
    }

    /**
     * The menu is rebuilt first so visibility reflects the current playback and download state; an
     * item absent from the menu counts as not offered.
     */
    private static boolean offered(Activity episode, int id) {
        episode.invalidateOptionsMenu();
        MenuItem item = shadowOf(episode).getOptionsMenu().findItem(id);
        return item != null && item.isVisible();
    }

    @Test
    public void showsTheEpisodeAndPlaysPausesAndSeeksIt() throws Exception {
        Activity episode = openEpisode(openList(), 0);
        assertEquals(array("titles")[0], text(episode, R.id.title_text));
        assertEquals("1 of " + array("titles").length, text(episode, R.id.track_text));
        assertEquals(array("descriptions")[0], text(episode, R.id.description_text));
        assertEquals(View.GONE, visibility(episode, R.id.date_text));
        assertEquals(View.VISIBLE, visibility(episode, R.id.play));

        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying() && audio.currentTrackIndex == 0);
        assertEquals(View.GONE, visibility(episode, R.id.play));
        assertEquals(View.VISIBLE, visibility(episode, R.id.pause));
        // The first episode lasts 61000 ms, so the total reads 61 s as "1:01" and the seek bar's
        // maximum is 61000.
        assertEquals("1:01", text(episode, R.id.time_total));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(61000, seekBar.getMax());
        idle(3500);
        // After 3500 ms the position shows "0:03" because whole seconds are truncated.
        assertEquals("0:03", text(episode, R.id.time_current));
        // A change flagged as from the user seeks the player to 30000 ms, shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(0);
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(episode, R.id.play));
        // While paused the current time blinks, so its visibility differs after 500 ms; once
        // playing again it stays visible.
        int shown = visibility(episode, R.id.time_current);
        idle(500);
        assertNotEquals(shown, visibility(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Playing", text(episode, R.id.status_text));
        idle(500);
        assertEquals(View.VISIBLE, visibility(episode, R.id.time_current));
    }

    @Test
    public void playsALiveStreamAtOnce() throws Exception {
        int live = java.util.Arrays.asList(array("types")).indexOf("LIVE_STREAM");
        Activity episode = openEpisode(openList(), live);
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isStreaming() && audio.currentTrackIndex == live);
    }

    /**
     * The episode screen is built straight from the row's intent and played before run() lets the
     * services connect, yet the live stream must still start.
     */
    @Test
    public void playsALiveStreamTappedBeforeTheServicesHaveConnected() throws Exception {
        int live = java.util.Arrays.asList(array("types")).indexOf("LIVE_STREAM");
        Activity list = openList();
        row(list, live).performClick();
        Activity episode = Robolectric.buildActivity(screen("_Episode"), shadowOf(list).getNextStartedActivity()).create().start().resume().get();
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isStreaming() && audio.currentTrackIndex == live);
    }

    /**
     * Episode 0 plays for 3 s while episode 1 downloads; the finished download must not take on
     * the playing episode's position, so its stored position stays at or below 0.
     */
    @Test
    public void aFinishedDownloadKeepsTheEpisodesResumePositionWhileAnotherPlays() throws Exception {
        Activity list = openList();
        choose(list, 0, "Play");
        idle(3000);
        Activity episode = openEpisode(list, 1);
        String uri = uri(list, 1);
        assertTrue(option(episode, R.id.download));
        run();
        assertTrue(cache.isDownloaded(uri));
        assertTrue(cache.getInt(uri) <= 0);
    }

    /**
     * The 30 s position left by pausing episode 0 survives episode 1 playing, both in the shown
     * time and in where playback resumes.
     */
    @Test
    public void playResumesWhereTheEpisodeWasLeftAfterAnotherPlayed() throws Exception {
        Activity list = openList();
        Activity episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        run();
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        episode.findViewById(R.id.pause).performClick();
        run();
        openEpisode(list, 1).findViewById(R.id.play).performClick();
        run();
        episode = openEpisode(list, 0);
        assertEquals("0:30", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying() && audio.currentTrackIndex == 0);
        assertEquals(30, audio.getPosition() / 1000);
    }

    /**
     * Before a download only Download is offered. A held download shows partial progress and a
     * Downloading status until cancelled; a full download then allows Delete. Share builds
     * "Listening to" plus title and uri, rewind returns to 0:00, stop and preferences follow, and
     * another screen's goto_current_track jumps to the track being streamed.
     */
    @Test
    public void optionsMenuDownloadsSharesAndControlsPlayback() throws Exception {
        Activity list = openList();
        Activity episode = openEpisode(list, 1);
        String uri = uri(list, 1);
        assertTrue(offered(episode, R.id.download));
        assertFalse(offered(episode, R.id.cancel_download) || offered(episode, R.id.delete));

        hold = new CountDownLatch(1);
        assertTrue(option(episode, R.id.download));
        run();
        ServiceController<FileDownloader> downloader = startHeldDownload();
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        await(() -> progress.getVisibility() == View.VISIBLE && cache.getType(uri) == CacheItem.CacheState.DOWNLOADING);
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < progress.getMax());
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
        assertTrue(option(episode, R.id.cancel_download));
        run();
        cancelHeldDownload(downloader);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
        assertEquals(View.GONE, progress.getVisibility());

        assertTrue(option(episode, R.id.download));
        run();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(cache.isDownloaded(uri));
        assertTrue(option(episode, R.id.delete));
        run();
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isDownloaded(uri));

        assertTrue(option(episode, R.id.share));
        assertEquals("Listening to " + array("titles")[1] + " " + uri, startedActivity(episode).getStringExtra(Intent.EXTRA_TEXT));
        episode.findViewById(R.id.play).performClick();
        run();
        idle(2000);
        assertTrue(option(episode, R.id.rewind));
        assertEquals(0, audio.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertTrue(option(episode, R.id.stop));
        run();
        assertTrue(audio.isStopped());
        assertTrue(option(episode, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), startedActivity(episode).getComponent().getClassName());

        choose(list, 2, "Stream");
        Activity other = openEpisode(list, 0);
        assertTrue(offered(other, R.id.goto_current_track));
        assertTrue(option(other, R.id.goto_current_track));
        assertEquals(array("titles")[2], text(other, R.id.title_text));
    }

    /**
     * A track chosen on the list updates the open screen's title, its "3 of N" count and the pause
     * button.
     */
    @Test
    public void followsTrackChangesMadeElsewhere() throws Exception {
        Activity list = openList();
        Activity episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        run();
        choose(list, 2, "Stream");
        assertEquals(array("titles")[2], text(episode, R.id.title_text));
        assertEquals("3 of " + array("titles").length, text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, visibility(episode, R.id.pause));
    }

    /**
     * With no extras the screen is empty, offers no goto item and starts no PLAY service. Once a
     * track is streaming and the playlist is forgotten, a bare screen shows the service's track;
     * TRACK_INDEX 99 leaves the screen empty and offers no download.
     */
    @Test
    public void withoutPlaylistOrTrackShowsNothingOrTakesTheServicesTrack() throws Exception {
        Intent alone = new Intent(app, screen("_Episode"));
        Activity episode = Robolectric.buildActivity(screen("_Episode"), alone).setup().get();
        run();
        assertEquals("", text(episode, R.id.title_text));
        assertFalse(offered(episode, R.id.goto_current_track));
        episode.findViewById(R.id.play).performClick();
        assertNull(startedService(P + "audio.action.PLAY"));

        Activity list = openList();
        choose(list, 1, "Stream");
        forgetPlaylist(); // a feed podcast's manager holds its expanded playlist
        episode = Robolectric.buildActivity(screen("_Episode"), alone).setup().get();
        run();
        assertEquals(array("titles")[1], text(episode, R.id.title_text));

        row(list, 0).performClick();
        Intent invalid = startedActivity(list).putExtra("TRACK_INDEX", 99);
        episode = Robolectric.buildActivity(screen("_Episode"), invalid).setup().get();
        run();
        assertEquals("", text(episode, R.id.title_text));
        assertFalse(offered(episode, R.id.download));
    }

    /**
     * Download-and-play is set as the default play mode, and storage is removed only after the
     * screen opens, so pressing play shows the storage toast and nothing plays.
     */
    @Test
    public void downloadAndPlayNeedsExternalStorage() throws Exception {
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        Activity episode = openEpisode(openList(), 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        episode.findViewById(R.id.play).performClick();
        run();
        assertEquals("External storage is not available.", ShadowToast.getTextOfLatestToast());
        assertFalse(audio.isPlaying());
    }
}
