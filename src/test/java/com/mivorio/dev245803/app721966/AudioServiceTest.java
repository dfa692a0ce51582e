/*
 * Exercises AudioService with Robolectric's fake MediaPlayer, whose registered media infos give
 * each source a duration and a preparation delay. setUp builds a four-track playlist of one asset
 * and three remote URLs; start() creates the service with play-when-ready set. send() delivers a
 * control intent and idles past the 10 ms preparation, and the broadcasts the service sends are
 * read back by name. The tests cover source choice, transport controls, playlist movement under
 * repeat and shuffle, audio focus, broadcasts and error paths.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev245803.app721966.";
    private static final String A = "https://example.org/a.mp3";
    private static final String B = "https://example.org/b.mp3";
    private static final String C = "https://example.org/c.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private AudioService service;
    private MediaPlayer player;

    @Before
    public void setUp() throws IOException {
        // Keeps the most recently created player so tests can read its volume or fire its error
        // listener.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        // MediaInfo(1000, 10) means a 1000 ms track that finishes preparing 10 ms after
        // prepareAsync, the reason send() idles 10 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd("Podcast29879/sample.wav")), new MediaInfo(1000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new MediaInfo(2000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new MediaInfo(3000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(C), new MediaInfo(4000, 10));
        // The arrays run in parallel, one entry per track: path, title, description and type, with
        // the asset first.
        playlist = new Playlist.PlaylistBuilder("Podcast29879/test", "Test").addTracks(new String[] {"sample.wav", A, B, C},
                new String[] {"Asset", "A", "B", "C"}, new String[] {"", "", "", ""},
                new String[] {"ASSET", "REMOTE", "REMOTE", "REMOTE"}).build();
    }

    private void start() {
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        service.setPlayWhenReady(true);
        idle(0);
    }

    private void send(String action, int index, int seekTo) {
        Intent intent = new Intent(action, null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 2);
        // A negative index or seek position leaves that extra out of the intent.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        if (seekTo >= 0) {
            intent.putExtra(P + "extra.SEEK_TO", seekTo);
        }
        service.onStartCommand(intent, 0, 1);
        idle(10);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Intent> sent(String name) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    private Intent last(String name) {
        List<Intent> list = sent(name);
        // Throws if nothing of that name was broadcast, failing the test.
        return list.get(list.size() - 1);
    }

    /**
     * The cache is bound in place of the real service so AudioService sees C as downloaded to a
     * local copy. Track 0 plays from the asset, track 1 streams, and track 3 plays the copy, as
     * its 5000 ms duration instead of the URL's 4000 ms shows.
     */
    @Test
    public void playsAssetStreamAndDownloadedCopy() throws IOException {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        File copy = new File(app.getFilesDir(), "c.mp3");
        assertTrue(copy.createNewFile());
        cache.putString(C, copy.getPath());
        cache.putBoolean(C, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(5000, 10));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        start();
        send(service.getPlayAction(), 0, -1);
        assertTrue(service.isPlaying() && service.isPlayingFromCache());
        assertEquals(1000, service.getDuration());
        send(service.getPlayAction(), 1, -1);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(2000, service.getDuration());
        send(service.getPlayAction(), 3, -1);
        assertTrue(service.isPlaying() && service.isPlayingFromCache());
        assertEquals(5000, service.getDuration());
    }

    /**
     * Playing with SEEK_TO starts at 700 ms, pausing broadcasts that position, an explicit seekTo
     * moves to 1500 ms, and stopping resets the position to -1.
     */
    @Test
    public void pausesResumesSeeksAndStops() {
        start();
        send(service.getPlayAction(), 1, 700);
        assertEquals(700, service.getPosition());
        send(service.getPauseAction(), -1, -1);
        assertTrue(service.isPaused());
        assertEquals(700, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        send(service.getPlayAction(), 1, -1);
        assertTrue(service.isPlaying());
        service.seekTo(1500);
        idle(0);
        assertEquals(1500, service.getPosition());
        assertEquals(A, last("POSITION_CHANGED").getStringExtra(P + "extra.FILE"));
        send(service.getStopAction(), -1, -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    /**
     * Track 1 lasts 2000 ms, so idling 2000 ms moves on to track 2. Under ONE_TRACK, idling past
     * track 2's 3000 ms end keeps it at index 2 and playing. Under ALL_TRACKS the 4000 ms last
     * track wraps to 0, shuffle's next leaves 0, and with repeat off the last track's end stops on
     * index 3.
     */
    @Test
    public void movesThroughThePlaylistUnderRepeatAndShuffle() {
        start();
        send(service.getPlayAction(), 1, -1);
        send(service.getNextAction(), -1, -1);
        assertEquals(2, service.currentTrackIndex);
        send(service.getPreviousAction(), -1, -1);
        assertEquals(1, service.currentTrackIndex);
        idle(2000);
        assertEquals(2, service.currentTrackIndex);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(3020);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3, -1);
        idle(4010);
        assertEquals(0, service.currentTrackIndex);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getNextAction(), -1, -1);
        assertTrue(service.currentTrackIndex != 0 && service.isPlaying());
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3, -1);
        idle(4010);
        assertTrue(service.isStopped());
        assertEquals(3, service.currentTrackIndex);
    }

    /**
     * Duckable loss lowers the volume to 0.2 and gain restores 1.0; full loss pauses and gain
     * resumes, but a user pause made during the loss must survive the next gain.
     */
    @Test
    public void followsAudioFocus() {
        start();
        send(service.getPlayAction(), 1, -1);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0f);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        send(service.getPauseAction(), -1, -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    /**
     * Playing index 2 broadcasts Preparing then Playing, the latter carrying the player type and
     * the current item, plus two now-playing text changes ending in its title B.
     */
    @Test
    public void broadcastsStateTrackAndText() {
        start();
        send(service.getPlayAction(), 2, -1);
        assertEquals(2, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        List<Intent> states = sent("STATE_CHANGED");
        assertEquals("Preparing", states.get(0).getStringExtra(P + "extra.STATE"));
        Intent playing = states.get(1);
        assertEquals("Playing", playing.getStringExtra(P + "extra.STATE"));
        assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(2).matches((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")));
        assertEquals(2, sent("NOW_PLAYING_TEXT_CHANGED").size());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    /**
     * Index 9 is rejected with the no-track message; C's source throws, so playback stops with a
     * second error.
     */
    @Test
    public void reportsBadIndexFailedSourceAndMissingAsset() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(C), new IOException("gone"));
        start();
        send(service.getPlayAction(), 9, -1);
        assertEquals(app.getString(R.string.audio_error_no_track, 9), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        send(service.getPlayAction(), 3, -1);
        assertTrue(service.isStopped());
        assertEquals(2, sent("ERROR").size());
        // A preparation delay of -1 never completes preparation on its own, leaving the player
        // preparing until the error listener fires and stops it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new MediaInfo(3000, -1));
        send(service.getPlayAction(), 2, -1);
        assertTrue(service.isPreparing());
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(service.isStopped());
        // With the folder changed the asset cannot be opened, giving the cannot-play error that
        // names its title.
        playlist.folder = "missing";
        send(service.getPlayAction(), 0, -1);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.audio_error_cannot_play, "Asset"), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
