/*
 * Runs each podcast's list screen through Robolectric, one test instance per id given to
 * PodcastScreens. Its inherited members open the screens, drive menus, report started activities
 * and services, and expose playback in audio and downloads in cache. The tests act as a user
 * would: they tap rows, choose long-press entries, select options and press the player buttons.
 * They then check the list rows, toasts, dialogs and the intents the screen starts. The local
 * helpers read a row's title and status text, and whether the row is shown as the current track.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The list screens (PodcastNNNNN), each job run from the home screen with the podcast's own data. */
public class PodcastListScreenTest extends PodcastScreens {

    public PodcastListScreenTest(String id) {
        super(id);
    }

    /**
     * Reads as many rows as titles() has entries, so comparing with titles() checks each row's
     * text in order.
     */
    private List<String> rows(Activity list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < titles().size(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    private String rowStatus(Activity list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * The current row is told apart by a bold title; a null typeface counts as not current.
     */
    private boolean isCurrentRow(Activity list, int position) {
        Typeface face = ((TextView) row(list, position).findViewById(R.id.title_text)).getTypeface();
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    @Test
    public void opensThePodcastWithItsEpisodes() throws Exception {
        Activity list = openList();
        assertEquals(titles(), rows(list));
        MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        // A refresh entry is offered exactly when some track type is FEED.
        assertEquals(Arrays.asList(array("types")).contains("FEED"), refresh != null);
        if (refresh != null) {
            // Two refreshes run, first with the feed reply as set and then with a null reply. Both
            // keep the rows as they were, and only the failed one puts the expanding error in the
            // track title line.
            for (String reply : Arrays.asList(feed, null)) {
                feed = reply;
                assertTrue(list.onOptionsItemSelected(refresh));
                // The item carries an action view while the refresh is pending, and the refresh
                // item found after run() has none.
                assertNotNull(refresh.getActionView());
                run();
                refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
                assertNull(refresh.getActionView());
                assertEquals(titles(), rows(list));
                assertEquals(reply == null ? list.getString(R.string.error_expanding_playlist) : "", text(list, R.id.track_title));
            }
        }
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenThroughTheAdStandIn() throws Exception {
        Activity list = openList();
        row(list, 1).performClick();
        // A tap starts the episode screen with TRACK_INDEX set to the row position; building that
        // screen from the same intent shows it opens on the tapped episode's title.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(screen("_Episode").getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        Activity episode = Robolectric.buildActivity(screen("_Episode"), intent).setup().get();
        assertEquals(array("titles")[1], text(episode, R.id.title_text));
    }

    @Test
    public void upGoesFromAnEpisodeToTheListAndFromTheListToTheHomeScreen() throws Exception {
        Activity list = openList();
        // The expected toolbar title is found by reflection on R.string; getInt(null) reads the
        // static resource id.
        assertEquals(app.getString(R.string.class.getField("Podcast" + id + "_activity_title").getInt(null)),
                ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        Activity episode = openEpisode(list, 0);
        // Up on an episode finishes it without starting anything, while Up on the list starts
        // HomeActivity and finishes the list.
        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(episode).getNextStartedActivity());
        assertTrue(episode.isFinishing());
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), startedActivity(list).getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void longPressOffersWhatTheEpisodeAllowsAndEachEntryWorks() throws Exception {
        Activity list = openList();
        List<String> sounds = Arrays.asList("Share", "Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound");
        // Row 0 offers Play and the sound entries but no Download.
        assertTrue(menu(list, 0).containsAll(sounds) && menu(list, 0).contains("Play") && !menu(list, 0).contains("Download"));
        choose(list, 0, "Play");
        assertTrue(audio.isPlaying() && audio.currentTrackIndex == 0);
        // After idle(2000) with the episode playing, the menu offers Pause, Stop and Rewind.
        idle(2000);
        assertTrue(menu(list, 0).containsAll(Arrays.asList("Pause", "Stop", "Rewind")));
        choose(list, 0, "Pause");
        assertTrue(audio.isPaused());
        choose(list, 0, "Rewind");
        // Rewind while paused puts the position back to 0.
        assertEquals(0, audio.getPosition());
        choose(list, 0, "Stop");
        assertTrue(audio.isStopped());

        assertTrue(menu(list, 1).containsAll(sounds) && menu(list, 1).containsAll(Arrays.asList("Download and play", "Download", "Stream")));
        choose(list, 1, "Stream");
        assertTrue(audio.isPlaying() && audio.isStreaming() && audio.currentTrackIndex == 1);
        // Download and play leaves the file in the cache and plays it from there.
        choose(list, 2, "Download and play");
        assertTrue(cache.isDownloaded(uri(list, 2)));
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache() && audio.currentTrackIndex == 2);
        choose(list, 2, "Stop");
        // Delete download, chosen after Stop, removes the file from the cache and confirms with a
        // toast.
        choose(list, 2, "Delete download");
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isDownloaded(uri(list, 2)));

        // A new latch is set before the download starts, and the test waits until the cache
        // reports DOWNLOADING, so Cancel download meets a download under way.
        hold = new CountDownLatch(1);
        choose(list, 1, "Download");
        ServiceController<FileDownloader> downloader = startHeldDownload();
        await(() -> cache.getType(uri(list, 1)) == CacheItem.CacheState.DOWNLOADING);
        choose(list, 1, "Cancel download");
        // Cancelling sends FileDownloader's CANCEL action with the row's uri as FROM_URI, and the
        // row then reads Download cancelled.
        assertEquals(uri(list, 1), startedService(P + "FileDownloader.action.CANCEL").getStringExtra(P + "extra.FROM_URI"));
        cancelHeldDownload(downloader);
        assertEquals("Download cancelled", rowStatus(list, 1));

        choose(list, 1, "Share");
        // The share text is Listening to, followed by the episode title and its uri.
        assertEquals("Listening to " + array("titles")[1] + " " + uri(list, 1), startedActivity(list).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission granted, the choice starts SetRingtoneService at once, carrying
        // the sound type, the folder and the episode itself.
        choose(list, 0, "Set as notification sound");
        Intent ringtone = startedService(SetRingtoneService.class.getName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Podcast" + id, ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(array("titles")[0], ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        // Row 3 is refused as an alarm sound with a toast that names it a live stream.
        choose(list, 3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        // Without the right to change settings and storage access, the code asks for both first.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(list, 1, "Set as ringtone");
        // The first dialog asks for the right to change settings; its positive button opens the
        // system's manage write settings screen.
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.write_settings_permission_request), text(rationale, android.R.id.message));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = startedActivity(list);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Once that right is on and the storage rationale is set to show, a result returned from
        // the settings screen brings up the storage dialog.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);
        rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.file_save_permission_request), text(rationale, android.R.id.message));
        // Its positive button asks for WRITE_EXTERNAL_STORAGE, and the granted answer completes
        // the request as a ringtone for row 1.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        list.onRequestPermissionsResult(shadowOf(list).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        ringtone = startedService(SetRingtoneService.class.getName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(uri(list, 1), ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void optionsMenuActsOnWhatIsPlaying() throws Exception {
        Activity list = openList();
        // Go to current track is unhandled while nothing plays.
        assertFalse(option(list, R.id.goto_current_track));
        // With nothing playing the share text names the podcast by its screen's label.
        assertTrue(option(list, R.id.share));
        assertEquals("Listening to Podcast " + id, startedActivity(list).getStringExtra(Intent.EXTRA_TEXT));
        choose(list, 0, "Play");
        assertTrue(option(list, R.id.share));
        assertEquals("Listening to " + array("titles")[0] + " " + uri(list, 0), startedActivity(list).getStringExtra(Intent.EXTRA_TEXT));
        // Podcast29881's shuffle entries set the mode silently and leave the menu unhandled.
        boolean handled = !id.equals("29881");
        // The toast count is taken first, so the check also shows that the silent path adds no
        // toast.
        int toasts = ShadowToast.shownToastCount();
        assertEquals(handled, option(list, R.id.shuffle_mode_on));
        assertEquals(handled ? toasts + 1 : toasts, ShadowToast.shownToastCount());
        if (handled) {
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(handled, option(list, R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Each repeat mode has its own menu entry, and selecting it sets that mode on the
        // service's playlist.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            assertTrue(option(list, mode == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off
                    : mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_all));
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
        // After the menu is rebuilt with a track playing, go to current track opens the episode
        // screen at index 0.
        list.invalidateOptionsMenu();
        idle(0);
        assertTrue(option(list, R.id.goto_current_track));
        Intent current = startedActivity(list);
        assertEquals(screen("_Episode").getName(), current.getComponent().getClassName());
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));
        // Stop is handled from the menu, and the service is stopped once run() returns.
        assertTrue(option(list, R.id.stop));
        run();
        assertTrue(audio.isStopped());
        assertTrue(option(list, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), startedActivity(list).getComponent().getClassName());
    }

    @Test
    public void shuffleButtonTogglesAndRepeatButtonCyclesWhatIsPlaying() throws Exception {
        Activity list = openList();
        choose(list, 0, "Play");
        // The shuffle button flips between shuffle and sequential, with a toast each time.
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        String[] toasts = { "Repeating the current episode", "Repeating all episodes", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        // Each press of the repeat button moves on to ONE_TRACK, ALL_TRACKS, then OFF, so three
        // presses make one full cycle.
        for (int i = 0; i < modes.length; i++) {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
        }
    }

    @Test
    public void nextAndPreviousButtonsMoveTheServiceToTheNeighbouringEpisode() throws Exception {
        Activity list = openList();
        choose(list, 0, "Play");
        // Next from episode 0 moves the service to 1, and previous moves it back to 0.
        list.findViewById(R.id.next).performClick();
        run();
        assertEquals(1, audio.currentTrackIndex);
        list.findViewById(R.id.prev).performClick();
        run();
        assertEquals(0, audio.currentTrackIndex);
    }

    @Test
    public void pauseShowsThePositionOnTheSeekBarAndTimeLabel() throws Exception {
        Activity list = openList();
        choose(list, 0, "Play");
        idle(3500);
        list.findViewById(R.id.pause).performClick();
        run();
        SeekBar seekBar = (SeekBar) list.findViewById(R.id.seekbar);
        // The seek bar follows the paused position and its maximum is 61000; about 3.5 s of play
        // shows as 0:03, with the part second dropped.
        assertEquals(61000, seekBar.getMax());
        assertEquals(audio.getPosition(), seekBar.getProgress());
        assertEquals("0:03", text(list, R.id.time_current));
    }

    @Test
    public void playFromTheMenuResumesAPausedEpisodeWhereItWasPaused() throws Exception {
        Activity list = openList();
        choose(list, 0, "Play");
        idle(3500);
        // The list screen goes through a full pause, stop, restart, start and resume while
        // playing, so the later Pause and Play are handled by the restarted screen.
        listScreen.pause().stop().restart().start().resume();
        run();
        list.findViewById(R.id.pause).performClick();
        run();
        choose(list, 0, "Play");
        assertTrue(audio.isPlaying());
        // Positions are compared in whole seconds, so about 3500 ms of playback counts as 3.
        assertEquals(3, audio.getPosition() / 1000);
        // Rewind stores 0, which a later pause replaces.
        choose(list, 0, "Rewind");
        idle(2500);
        list.findViewById(R.id.pause).performClick();
        run();
        choose(list, 0, "Play");
        // After Rewind and about 2.5 s more play, the resumed position is 2 s, not the earlier 3
        // s.
        assertEquals(2, audio.getPosition() / 1000);
    }

    @Test
    public void trackInfoShowsTagsStreamStatisticsAndRemoteTags() throws Exception {
        // Tags are registered for the data source named asset, so the asset track's info shows
        // them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Show");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        Activity list = openList();
        assertEquals(Arrays.asList(array("titles")[0], "Host", "Show", "2014", null, array("descriptions")[0]), trackInfo(list, 0));
        // For the stream row, the title gains the current song after a blank line, and the
        // statistics field lists the stream server's figures line by line.
        assertEquals(Arrays.asList(array("titles")[3] + "\n\nLive song", null, null, null, "Stream is online\nListeners: 12 (9 unique)"
                + "\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", array("descriptions")[3]), trackInfo(list, 3));
        // With a page that holds no stream statistics, the info shows only the title and
        // description, and the same again on a second opening.
        stats = "<html><body>Not a stream server</body></html>";
        List<String> titleOnly = Arrays.asList(array("titles")[3], null, null, null, null, array("descriptions")[3]);
        assertEquals(titleOnly, trackInfo(list, 3));
        assertEquals(titleOnly, trackInfo(list, 3));
        assertEquals(2, statsRequests);
        // Tags for the remote track are keyed by its uri with an empty header map, and only the
        // artist is shown.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri(list, 1), Collections.<String, String>emptyMap()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Guest");
        assertEquals(Arrays.asList(array("titles")[1], "Guest", null, null, null, array("descriptions")[1]), trackInfo(list, 1));
    }

    /** The fields the track info dialog shows; null for a hidden one. */
    private List<String> trackInfo(Activity list, int position) throws Exception {
        choose(list, position, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        List<String> fields = Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                text(info, R.id.year_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it on every show.
        list.removeDialog(2);
        return fields;
    }

    @Test
    public void listFollowsTheServiceAndTheCache() throws Exception {
        Activity list = openList();
        choose(list, 1, "Stream");
        // Of rows 0 and 1, only the streamed row has a bold title.
        assertTrue(isCurrentRow(list, 1));
        assertFalse(isCurrentRow(list, 0));
        choose(list, 2, "Download");
        // A finished download shows Downloaded in the row's status.
        assertEquals("Downloaded", rowStatus(list, 2));
        // The player is made to fail on row 3's uri; the row still becomes current, and the track
        // title line shows the cannot-play error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(list, 3)), new IOException("no stream"));
        // Stream is chosen when the menu offers it, otherwise Play.
        choose(list, 3, menu(list, 3).contains("Stream") ? "Stream" : "Play");
        assertTrue(isCurrentRow(list, 3));
        assertEquals(app.getString(R.string.audio_error_cannot_play, array("titles")[3]), text(list, R.id.track_title));
    }

    @Test
    public void setAsSoundWithoutStorageOrAfterTheScreenWasRecreated() throws Exception {
        Activity list = openList();
        // With storage removed and permission granted, setting a ringtone stops at a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(list, 0, "Set as ringtone");
        assertEquals("No external storage to set the ringtone.", ShadowToast.getTextOfLatestToast());

        // The episode asked for survives no recreation: the answer then finds no episode.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(list, 0, "Set as ringtone");
        // The request code is kept from the first screen and answered on the recreated one.
        int request = shadowOf(list).getLastRequestedPermission().requestCode;
        list = listScreen.recreate().get();
        run();
        list.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Could not get the selected episode.", ShadowToast.getTextOfLatestToast());
        // No SetRingtoneService start follows the failed lookup.
        assertNull(startedService(SetRingtoneService.class.getName()));
    }
}
