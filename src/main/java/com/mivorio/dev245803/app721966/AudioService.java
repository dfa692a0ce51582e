package com.mivorio.dev245803.app721966;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Clients bind to it for the state queries,
 * hand it a playlist with setPlaylist and then send it PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents. Every change is broadcast with category DEFAULT.
 */
public class AudioService extends Service implements FocusListener {

    public enum PlaybackState {
        Playing, Paused, Preparing, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev245803.app721966.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final float DUCK_VOLUME = 0.2f;

    /** Player type of the last client; sent as PLAYER_TYPE with every state broadcast. */
    public int playerType;
    /** Index of the current track in the service playlist, -1 when none. */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private AudioFocusHelper focusHelper;
    private AudioCacheService cacheService;
    private boolean cacheConnected;
    private boolean playWhenReady;
    private boolean streaming;
    private boolean pausedForFocus;
    private int pendingIndex = -1;
    private int pendingSeek = -1;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
            cacheConnected = true;
            // A PLAY that waited for the cache service starts now, so a downloaded copy is found.
            if (pendingIndex != -1) {
                int index = pendingIndex;
                pendingIndex = -1;
                play(index, pendingSeek);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
        cacheConnected = !bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    /**
     * Only hands out the binder: clients bind with START or PLAY intents, which take effect
     * through onStartCommand alone.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (index == -1 && playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                play(index, intent.getIntExtra(EXTRA_SEEK_TO, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    int before = playlist.getCurrentIndex();
                    if (ACTION_NEXT.equals(action)) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    } else {
                        playlist.previous();
                    }
                    if (playlist.getCurrentIndex() != before) {
                        play(playlist.getCurrentIndex(), 0);
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusHelper.audioManager.abandonAudioFocus(focusHelper);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void play(int index, int seekTo) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.audio_error_no_track, index));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The paused or playing track itself resumes where it is, or at SEEK_TO.
        if (isPrepared() && item.matches(currentItem)) {
            setTrack(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            resume();
            return;
        }
        releasePlayer();
        currentItem = item;
        setTrack(index);
        setState(PlaybackState.Preparing);
        if (!cacheConnected && playWhenReady) {
            pendingIndex = index;
            pendingSeek = seekTo;
            return;
        }
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        try {
            setSource(player, item);
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (pendingSeek > 0) {
                    mp.seekTo(pendingSeek);
                }
                pendingSeek = -1;
                // A prepared player counts as paused until resume has audio focus to start it.
                playbackState = PlaybackState.Paused;
                resume();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnd();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        player.prepareAsync();
    }

    /**
     * An asset plays from assets/folder/uri, a remote item from its downloaded copy when the cache
     * holds one, any other item from its path or URL, which streams.
     */
    private void setSource(MediaPlayer mp, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mp.setDataSource(afd);
            } else {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            afd.close();
        } else if (cacheService != null && cacheService.isDownloaded(item.uri) && new File(cacheService.getString(item.uri)).exists()) {
            mp.setDataSource(cacheService.getString(item.uri));
        } else {
            streaming = item.isDownloadable();
            mp.setDataSource(item.uri);
        }
    }

    private void onTrackEnd() {
        int before = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
        // With repeat off the index stays on the last track, and playback ends there.
        if (playlist.getCurrentIndex() == before && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            currentItem = null;
            play(playlist.getCurrentIndex(), 0);
        }
    }

    private void resume() {
        if (player != null && playbackState == PlaybackState.Paused) {
            if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                pausedForFocus = false;
                player.setVolume(1f, 1f);
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Focus is denied: stay paused until it is gained.
                pausedForFocus = true;
                setState(PlaybackState.Paused);
            }
        }
    }

    private void pause() {
        // A pause asked for while focus is lost keeps the track paused when focus comes back.
        pausedForFocus = false;
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            sendPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        pendingIndex = -1;
        releasePlayer();
        focusHelper.audioManager.abandonAudioFocus(focusHelper);
        setState(PlaybackState.Stopped);
        // Bound screens keep the service; without them it ends here.
        stopSelf();
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.audio_error_cannot_play, currentItem.title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        pausedForFocus = false;
    }

    private void setTrack(int index) {
        playlist.setCurrentIndex(index);
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            Intent intent = newBroadcast("TRACK_CHANGED");
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            sendBroadcast(intent);
        }
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    private void sendPosition(int position) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.FILE", getCurrentItem().uri);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1f, 1f);
            if (pausedForFocus) {
                resume();
            }
        }
    }

    @Override
    public void onFocusLost(boolean duck) {
        if (duck) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else if (playbackState == PlaybackState.Playing) {
            pause();
            pausedForFocus = true;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the list that the TRACK_INDEX of later PLAY intents indexes into. The current
     * track keeps playing; currentTrackIndex becomes its index in the new list, or -1, and a list
     * that holds it takes over that index and the playback state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        currentTrackIndex = playlist == null || currentItem == null ? -1 : playlist.indexOf(currentItem.uri);
        if (currentTrackIndex != -1) {
            playlist.setCurrentIndex(currentTrackIndex);
            playlist.playbackState = playbackState;
        }
    }

    /** Never null: the empty item when there is no current track. */
    public AudioItem getCurrentItem() {
        return currentItem == null ? AudioItem.empty() : currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * When true, a PLAY that arrives before the cache service is connected waits for it, so a
     * downloaded copy can be played.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** True when the current track streams from the network. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** True when the current track plays from a bundled, local or downloaded file. */
    public boolean isPlayingFromCache() {
        return player != null && !streaming;
    }

    /** True when the player is prepared, so duration and position are valid. */
    public boolean isPrepared() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public boolean hasCurrentTrack() {
        return isPrepared();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Position in ms, -1 when not prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when not prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Seeks the prepared player, or sets where a preparing one starts. */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            sendPosition(position);
        } else if (playbackState == PlaybackState.Preparing) {
            pendingSeek = position;
        }
    }

    public String getNowPlayingText() {
        return hasCurrentTrack() ? currentItem.title : getString(R.string.no_track);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
