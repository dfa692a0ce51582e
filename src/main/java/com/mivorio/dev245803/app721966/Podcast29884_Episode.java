/*
 * Shows one podcast episode from a loaded playlist and controls its playback and offline caching
 * through two bound services. onStart loads the playlist and shows the track picked by the saved
 * index or the TRACK_INDEX extra. It then binds AudioService and AudioCacheService and registers
 * three broadcast receivers; onStop saves the cache file, unbinds and unregisters them. The
 * connection callbacks reconcile this screen's playlist with the service's, and broadcasts from
 * the audio, downloader and cache services then drive the seek bar, status text, play and pause
 * buttons and menu items. Much of the logic compares trackIndex and the playlist (via
 * isSamePlaylist) with the service's currentTrackIndex and playlist, and seek positions are stored
 * per item uri in the cache service so a track can resume where it stopped.
 */
package com.mivorio.dev245803.app721966;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev245803.app721966.CacheItem.CacheState;

import java.util.Date;

public class Podcast29884_Episode extends MivorioActivity {
    /**
     * Static, so every instance shares it. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu leaves out its two download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static helper shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper navigationChecker = new MivorioActivity.ActivityHelper();
    private Playlist playlist;
    /**
     * Index of the episode on screen, or -1 until showTrack accepts a position. It is saved across
     * recreation and compared with the service's currentTrackIndex to decide whether this screen
     * shows the track being played.
     */
    private int trackIndex = -1;
    /**
     * Resolved once in onCreate through ResourceLookup and reused by showTrack to build the
     * display name.
     */
    int analyticsId = -1;
    private AudioService audioService;
    /**
     * Set only when the connection hands back a non-null service and cleared in onStop or on
     * disconnect; startPlaybackService binds again only while this is false.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so a second onStart does not bind again while the
     * first bind is still pending. onStop uses it to unbind even when the connection never
     * completed.
     */
    private boolean serviceStartRequested;
    /**
     * Name of the cache file that the cache service is told to load on connect and to save in
     * onStop; LOADED broadcasts for any other file name are ignored.
     */
    private final static String CACHE_NAME = "Podcast29884_cache.dat";
    private AudioCacheService audioCacheService;
    /**
     * Same role as serviceStartRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;
    /**
     * Set in onServiceConnected before the service reference is checked, so a connection that
     * yields no service still counts as bound until onStop or a disconnect.
     */
    private boolean cacheBound;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Starting tint for the play and pause icons and the time, status, track and date texts.
     * applyToolbarColor replaces it with the theme's resolved color or a passed-in color, and it
     * is kept only when the theme attribute does not resolve.
     */
    private int toolbarTintColor = -536870913;
    /**
     * Background color for the music controls and the episode header, set only when a swatch other
     * than -1 arrives.
     */
    private int toolbarSwatchColor;
    /**
     * When true the share item is pinned to the toolbar with the share icon; when false the item
     * is removed from the menu.
     */
    private boolean showShareAction = true;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Mode used by the Play button and the context Play entry. It is refreshed from preferences on
     * every onStart, so a changed preference applies when the user returns to the screen.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Looked up lazily by the receivers the first time a download broadcast for the shown file
     * arrives.
     */
    private ProgressBar downloadProgress;
    /**
     * The four menu item fields are captured in onCreateOptionsMenu and stay null until the menu
     * has been inflated, so every use checks them for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Posts the delayed status refresh that follows a deletion of the shown file.
     */
    private final Handler handler = new Handler();
    /**
     * Each of the three receiver fields is non-null only while registered. onStart creates and
     * registers it when it is null, and onStop unregisters it and clears it, so there is one
     * registration per start and stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Created in onCreate; started and stopped by startBlinking and stopBlinking to flash the
     * current time while playback is not running.
     */
    private BlinkTimer blinker;
    /**
     * Visibility the next blinker tick will apply to the current time text; each tick flips it.
     */
    private boolean blinkVisible;
    /**
     * Listener for when the Play button is pressed.
     */
    private final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays the shown track in the preferred mode. With STREAM, a downloadable track whose
         * isDownloaded result is false streams; with another mode it is queued for download with
         * playback once the file is ready.
         */
        @Override
        public void onClick(View v) {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Listener for when the Pause button is pressed.
     */
    private final class PauseClickListener implements View.OnClickListener {
        /**
         * Forwards to pausePlayback, which does nothing unless the service is on this screen's
         * track.
         */
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Kept as fields so setControlsPlaying can switch the click listener of the buttons area
     * between play and pause without creating new objects.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    /**
     * Callbacks for getting the current AudioService
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder hands out the service through serviceRef. If get() yields null, the
            // whole connection is ignored and serviceBound stays false, so onStart will not bind
            // again until onStop clears serviceStartRequested.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                // Runs before the playlists are reconciled, so the seek bar is synced against
                // whatever playlist this screen held at the moment of binding.
                syncWithService();
                // With a playlist of its own, this screen decides what the service holds. An empty
                // service takes ours; a matching one replaces ours, so both share one object and
                // its current index; a different one is left alone while it is preparing, playing
                // or paused, and is replaced otherwise.
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 is set every time the service receives this screen's
                        // playlist; STATE_CHANGED broadcasts with any other player type are
                        // treated as not concerning this screen.
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Service has more or less same playlist as us -- update to the current one
                        playlist = currentPlaylist;
                    } else {
                        // Service has a different playlist
                        if ((currentPlaylist.playbackState == AudioService.PlaybackState.Preparing) ||
                            (currentPlaylist.playbackState == AudioService.PlaybackState.Playing) ||
                            (currentPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                            // Service is currently playing a different playlist
                        } else {
                            // Service isn't doing anything; use our playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // Make sure options menu is updated to reflect any changes
                    supportInvalidateOptionsMenu();

                    // Look for the case where the current playlist is the same as what's playing,
                    // we've pressed Pause, and the current file is the same as what's being displayed;
                    // if that is true, we need to update the fact that the current track is paused.
                    if (audioService != null) {
                        // This covers a bind that completes after Pause was pressed on the shown
                        // track. The blinker is started so the time text matches the paused state.
                        if (playlist.getCurrentIndex() == trackIndex) {
                            if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                                AudioItem playlistItem = playlist.getCurrentItem();
                                if ((playlistItem != null) && playlistItem.matches(audioService.getCurrentItem())) {
                                    startBlinking();
                                }
                            }
                        }
                    }
                } else {
                    // Without a playlist of its own, the screen adopts the service's playlist only
                    // when it is non-empty, the player type is 2, and its owner class name equals
                    // this class name or is contained in it through classNameFragment. The
                    // service's current track is then shown.
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist != null) && (currentPlaylist.size() > 0) &&
                        (audioService.getPlayerType() == 2)) {
                        String className = getClass().getName();
                        if (className.equals(currentPlaylist.ownerClassName) ||
                            className.contains(currentPlaylist.classNameFragment)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the live flag and reference are cleared here; serviceStartRequested stays set,
            // so onStart will not bind again until onStop has run.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Callbacks for getting the AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The cache service is reached through the same binder type as the audio service, by
            // dereferencing serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Queue a request to load the cache file
                audioCacheService.switchCacheFile(CACHE_NAME);
                // Cache-dependent UI is refreshed only once a playlist is known. Without one, the
                // first showTrack later picks the state up, since it calls refreshCacheState and
                // updateMenuItems itself.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheState(item.uri);
                        boolean isPlayingCurrentTrack;
                        if (audioService != null) {
                            isPlayingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (audioService.currentTrackIndex == trackIndex);
                        } else {
                            isPlayingCurrentTrack = false;
                        }
                        // The stored seek position is applied only when the service is not on this
                        // track; otherwise the live position set by syncWithService would be
                        // overwritten by the stored value.
                        if (!isPlayingCurrentTrack) {
                            updateDownloadProgress(item.uri);
                        }
                    }
                    // Now that isDownloaded can be answered, the download, cancel and delete items
                    // are brought in line with the cache state.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Finds the play, pause and buttons views, wires their click and long-press handling, builds
     * the blinker and, when a saved state exists, restores the track index. It also loads the
     * banner and applies the theme tint; binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast29884_activity_title);
        // Each view is looked up only if not already cached, and each may be missing from the
        // layout, so every later use checks it for null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // A long press on play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Toggles the current time text on and off
        blinker = new BlinkTimer(new Runnable() {
            @Override public void run() {
                if (currentTimeText != null) {
                    if (blinkVisible) {
                        currentTimeText.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

        if (analyticsId == -1) {
            analyticsId = ResourceLookup.getResourceId(this, "com.mivorio.dev245803.app721966.Podcast29884");
        }
        // The restored index is read under KEY_TRACK, the same string onSaveInstanceState writes
        // under SAVE_KEY_TRACK. When no playlist is held yet, onStart shows the restored index
        // after loading one, because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            // Discard any passed-in intent; just use current data
            trackIndex = savedInstanceState.getInt(KEY_TRACK);
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        // Runs only when a playlist is already held and no track index was restored. It reloads
        // the playlist from Podcast29884_PlaylistManager and shows the TRACK_INDEX extra, which
        // defaults to -1.
        if ((playlist != null) && (trackIndex == -1)){
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast29884_PlaylistManager.getLoadedPlaylist();
                showTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyToolbarColor take the tint from the theme rather than from a
        // swatch.
        applyToolbarColor(-1);
    }

    private static final String KEY_TRACK = "Track";

    /**
     * Called just before the activity becomes visible to the user. Followed by onResume() if the activity
     * invoked comes to the foreground, or onStop() if it becomes hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The manager's loaded playlist is used only when none is held, so a playlist adopted from
        // the service or set by onNewIntent survives a stop and start.
        if (playlist == null) {
            playlist = Podcast29884_PlaylistManager.getLoadedPlaylist();
            playlist = Podcast29884_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            // A restored or previously shown index wins over the launch intent. An extra of -1, or
            // a missing one, leaves the screen without a shown track.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                            showTrack(index);
                    }
                }
            }
        }
        // Get default play mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Also bind to the audio cache service now
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service; CATEGORY_DEFAULT is added to the filter next to the actions.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerLocalReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for download progress, completion, cancellation and error broadcasts from the
        // file downloader.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerLocalReceiver(fileDownloaderReceiver, filter);
            }
        }
        // Listens for the cache service's load, download, status, deletion, cancellation and error
        // broadcasts.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerLocalReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Does nothing while audioService is still null; in that case the connection callback
        // repeats the sync once the bind completes.
        syncWithService();
    }

    /**
     * Restores the saved activity state.
     * @param savedInstanceState The saved activity state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity will start interacting with the user. At this point your activity is at
     * the top of the activity stack with user input going to it. Always followed by onPause().
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Callback when activity is moving to the stopped state.
     * Saves the cache file, unbinds from the services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the cache file
        if (audioCacheService != null) {
            audioCacheService.saveCacheFile(CACHE_NAME);
        }
        else {
            Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", CACHE_NAME);
            startService(intent);
        }
        // Leaves the current time visible, so the screen does not come back with the text hidden
        // mid-blink.
        stopBlinking();
        // Unbinds even when the connection never completed, since a pending bind also holds the
        // connection. Clearing both flags lets the next onStart bind again.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and cleared, so onStart registers a new one and none stays
        // attached while the screen is stopped.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so they are looked up again later. A pending positionUpdater run then finds
        // seekBar null, does nothing, and does not post itself again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Perform any final cleanup before an activity is destroyed. This can happen either because the
     * activity is finishing (someone called finish() on it), or because the system  is temporarily
     * destroying this instance of the activity to save space. You can distinguish between these two
     * scenarios with the isFinishing() method.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Allows components to save their state before a possible destruction.
     * @param outState Bundle to write state information to
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the shown index under "Track", the key onCreate reads back through KEY_TRACK.
        outState.putInt(SAVE_KEY_TRACK, trackIndex);
    }

    private static final String SAVE_KEY_TRACK = "Track";

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called when a view registered for a context menu is long-clicked
     * @param menu The menu on which to show the options
     * @param v The view where the long click occurred
     * @param menuInfo Extra information about the menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries are added only when both the cache service and a playlist are present; otherwise
        // the menu shows just its header title.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ((audioCacheService != null) && (playlist != null)) {
                AudioItem item = playlist.getItem(trackIndex);
                // The first branch is for downloadable items whose isDownloaded result is false. It
                // offers download, cancel and stream depending on the current cache status.
                if ((item != null) && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
                    // Download entries need the global switch and canStartDownload, which rejects
                    // the QUEUED, DOWNLOADING, DOWNLOADED and PLAYING states. For example, a NONE
                    // state offers both, while QUEUED offers neither and instead shows Cancel
                    // below.
                    if (downloadEnabled && canStartDownload(getCurrentFileUrl())) {
                        addContextItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                R.string.audio_context_menu_download_and_play);
                        addContextItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFileUrl())) {
                        addContextItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // canStream rejects the STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED
                    // states, so Stream is offered for a file that is neither being fetched nor
                    // already playing.
                    if (canStream(getCurrentFileUrl())) {
                        addContextItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                    }
                    // isPlayingCurrentTrack is checked first; it is true only with a bound audio
                    // service, so audioService is never dereferenced while null.
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addContextItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else if ((audioService != null)) {
                    boolean isPlayingCurrentTrack = isPlayingCurrentTrack();
                    if (!isPlayingCurrentTrack || !audioService.isPlaying()) {
                        addContextItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack && audioService.isPlaying()) {
                        addContextItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Reached only with no audio service, so isPlayingCurrentTrack() is false and
                    // the short-circuit adds Play without touching audioService.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addContextItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                // Rewind is offered once the seek bar is past zero, whether or not this track is
                // the one playing.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addContextItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
                }
                // Delete is checked apart from the branches above, so any file whose isDownloaded
                // result is true gets the entry.
                if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
                    addContextItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Adds the entry only if its ID is not already in the menu, so calling it twice for one ID
     * leaves a single entry; each entry goes in group 0 with order 0.
     */
    private static void addContextItem(ContextMenu menu, int menuId, int titleId) {
        MenuItem found = menu.findItem(menuId);
        if (found == null) {
            menu.add(0, menuId, 0, titleId);
        }
    }

    /**
     * User selected a context menu item
     * @param item The selected menu item
     * @return Whether or not we handled it
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each case returns true, whether or not its action ran, so the selection is not passed
        // on; unknown IDs go to the superclass.
        boolean consumed = false;
        switch (item.getItemId()) {
            // Forces streaming whatever the preferred mode, so a file can be played without
            // downloading it first.
            case CONTEXT_MENU_STREAM:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case CONTEXT_MENU_PLAY:
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                // With the cache service bound the call is direct; otherwise a DOWNLOAD intent
                // carries the uri and AUTOPLAY true. The cache receiver starts playback when a
                // DOWNLOADED or ALREADY_IN_CACHE broadcast for the shown file has AUTOPLAY set.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case CONTEXT_MENU_DOWNLOAD:
                // Same as download-and-play but with playback turned off, so completion only marks
                // the file as DOWNLOADED.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                    startService(intent);
                }
                consumed = true;
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent fallback here.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                consumed = true;
                break;
            case CONTEXT_MENU_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                consumed = true;
                break;
            // Stops whatever the service is playing, as long as it holds this screen's playlist,
            // even if it is on another track of it.
            case CONTEXT_MENU_STOP:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                consumed = true;
                break;
            case CONTEXT_MENU_REWIND:
                // Seeks the service to 0 and stores 0 for the playlist's current item, which is
                // the track being played. The seek bar and time text are reset only when that
                // track is also the one shown.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.putInt(current.uri, 0);
                        }
                    }
                    // getSeekBar fills the seekBar field if needed, which is why the field can be
                    // used directly on the next line.
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                consumed = true;
                break;
            case CONTEXT_MENU_DELETE:
                // The same bound-or-intent pattern as downloading, with a DELETE action; the
                // DELETED broadcast then updates the status and menu items.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                consumed = true;
                break;
            default:
                consumed = super.onContextItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Context item IDs 11 to 19; they must stay distinct, because addContextItem skips an ID that
     * is already present.
     */
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Add or update the view menu
     * @param menu The menu to add or update
     * @return Whether or not a menu was created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and keeps references to the items whose visibility
        // onPrepareOptionsMenu and updateMenuItems change later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled the item is pinned to the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * User selected a menu item; handle it.
     * @param item The chosen menu item
     * @return Whether or not the selection was handled here; if not, forward to the next receiver.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Builds share text from the shown item. For example, title "Ep 5" with artist "Ann",
        // album "Show" and no date becomes "Ep 5 (Ann, Show) " followed by the uri, wrapped in the
        // listening_to string.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share:
                String content = "";
                String title = getTitle().toString();
                // Without a playlist the screen title is shared; with a playlist but no item at
                // trackIndex, the content stays empty.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        content = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String dateText = item1.date;
                        boolean haveArtist = (artist != null) && (artist.length() > 0);
                        boolean haveAlbum = (album != null) && (album.length() > 0);
                        boolean haveDate = (dateText != null) && (dateText.length() > 0);
                        // The bracket is opened only when at least one of artist, album or date is
                        // non-empty. A date that DateParser cannot parse adds nothing.
                        if (haveArtist || haveAlbum || haveDate) {
                            //noinspection HardCodedStringLiteral
                            content = content + " (";
                            if (haveArtist) {
                                content = content + artist;
                                if (haveAlbum) {
                                    content = content + ", " + album;
                                }
                                if (haveDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        content = content + ", " +
                                                DateUtils.formatDateTime(this, date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                            } else if (haveAlbum) {
                                content = content + album;
                                if (haveDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        content = content + ", " +
                                                DateUtils.formatDateTime(this, date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                            }
                            // A date alone is written with no leading comma, for example "Ep 5 ("
                            // plus the formatted date plus ")".
                            if (haveDate && !haveArtist && !haveAlbum) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    //noinspection HardCodedStringLiteral
                                    content = content + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            //noinspection HardCodedStringLiteral
                            content = content + ")";
                        }
                        content = content + " ";

                        content = content + item1.uri;
                    }
                } else {
                    content = title;
                }
                // Hands the text to any app that accepts plain text through ACTION_SEND.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, content));
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; this local trackIndex hides the field,
                // which showTrack then updates. A toast reports a missing current track or a
                // missing playlist.
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            case R.id.rewind:
                // Same steps as the context menu's Rewind: service seek to 0, stored position 0
                // for the playing item, and a UI reset only when that item is the one shown.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            audioCacheService.putInt(item1.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                consumed = true;
                break;
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                consumed = true;
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                consumed = true;
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Prepares the options menu each time it is displayed. Given a chance to make changes
     * in an existing menu. Note that after the AudioService is connected, we'll have to force
     * this method to be called again.
     * @param menu The menu to prepare
     * @return Whether to display it or not
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item shows only when the service holds this playlist and its current index is
        // set and differs from the shown one. For example, showing 3 while 5 plays shows it;
        // showing 5 hides it.
        if (gotoTrackItem != null) {
            boolean show = false;
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                show = samePlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex);
            }
            gotoTrackItem.setVisible(show);
        }
        // Download items are computed only with downloads enabled, a bound cache service and a
        // playlist; any other case hides all three.
        if ((downloadEnabled && (audioCacheService != null)) && (playlist != null)) {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null) && item.isDownloadable()
                    && (!audioCacheService.isDownloaded(fileUrl));
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canStartDownload(fileUrl));
            }
            if (cancelDownloadItem != null) {
                // Here Cancel shows for the QUEUED and DOWNLOADING states alike.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True whenever the service holds this screen's playlist, whatever track it is on; used to
     * guard Stop and Rewind.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Starts the shown track only when the playlist holds a valid trackIndex. The route depends on
     * the item: local items and live streams play directly, while downloadable items play from the
     * cache, stream, or are queued for download by mode.
     */
    private void playTrack(PlayerType playMode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets our playlist before the PLAY intent, so TRACK_INDEX refers to
                // this playlist. setPlayWhenReady(true) is set on the same instance.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayWhenReady(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local items and live streams are sent straight to PLAY. The start
                // position comes from the seek bar and is also stored in the cache under the
                // item's uri.
                if (item.isLocal() || item.isLiveStream()) {
                    // If item is cached or we think it doesn't exist, then
                    // just try to play it
                    Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                    // Get current seek position
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.putInt(item.uri, seekTo);
                    }
                    setStatusFromState(CacheState.PLAYING);
                    startPlaybackService(intent);
                } else {
                    // An item that is neither local nor a live stream, and is not downloadable,
                    // reaches no branch here and nothing starts.
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        // A cached file plays with the seek bar offset. The status reads STREAMING
                        // only if the service's current item is this file and it reports
                        // streaming; otherwise it reads PLAYING.
                        if (audioCacheService != null) {
                            if (audioCacheService.isDownloaded(item.uri)) {
                                Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                                // Get current seek position
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
                                audioCacheService.putInt(item.uri, seekTo);
                                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isStreaming()) {
                                    setStatusFromState(CacheState.STREAMING);
                                } else {
                                    setStatusFromState(CacheState.PLAYING);
                                }
                                startPlaybackService(intent);
                            }
                            else if (playMode == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                                // Get current seek position
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
                                audioCacheService.putInt(item.uri, seekTo);
                                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingFromCache()) {
                                    setStatusFromState(CacheState.PLAYING);
                                } else {
                                    setStatusFromState(CacheState.STREAMING);
                                }
                                startPlaybackService(intent);
                            } else {
                                // Download
                                if (canStartDownload(item.uri)) {
                                    String fileName = item.uri;
                                    if ((fileName != null) && (fileName.length() > 0)) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // The seek bar position is stored under the uri before
                                            // the download is queued, so the position is recorded
                                            // for this file even though playback only starts
                                            // later.
                                            audioCacheService.putInt(item.uri, getSeekPosition());
                                            if (!audioCacheService.download(fileName, false, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Downloadable items cannot be played, streamed or downloaded until
                            // the cache service is bound.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the status view up lazily and writes raw text, for messages that have no CacheState,
     * such as byte progress or errors.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the status; any other state shows its label, for example PAUSED
     * shows the paused label.
     */
    private void setStatusFromState(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheState.STOPPED) || (status == CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows the cache status of the given uri; it does nothing while the cache service is unbound.
     */
    private void refreshCacheState(String fileUrl) {
        if (audioCacheService != null) {
            setStatusFromState(audioCacheService.getType(fileUrl));
        }
    }

    /**
     * Returns the seek bar progress, which is in milliseconds because showTrack sets the maximum
     * to the duration in seconds times 1000; it returns 0 without a seek bar.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache is marked PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null) {
            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (audioService.currentTrackIndex == trackIndex)) {
                if (audioCacheService != null) {
                    audioCacheService.putAs(getCurrentFileUrl(), CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Changes the go-to item only when its visibility is out of date, then invalidates the menu so
     * onPrepareOptionsMenu recomputes it with the same rule.
     */
    private void updateMenuVisibility() {
        // Make sure that the "Go to current track" menu item is shown correctly
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) &&
                    isPlayingPlaylist() && (playlist != null) &&
                    (playlist.getCurrentIndex() != trackIndex);
            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns "" when there is no playlist or trackIndex is out of range. isCurrentFile and the
     * receivers reject empty strings, so "" never matches a broadcast.
     */
    private String getCurrentFileUrl() {
        String fileUrl;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            fileUrl = playlist.getItem(trackIndex).uri;
        } else {
            fileUrl = "";
        }
        return fileUrl;
    }

    /**
     * Mirrors onPrepareOptionsMenu for updates that arrive while the menu is open. Visibility is
     * set directly, and the menu is invalidated only when at least one item actually changed.
     */
    private void updateMenuItems() {
        if ((audioCacheService != null) && (playlist != null)) {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null) && item.isDownloadable() && (!audioCacheService.isDownloaded(fileUrl));
            boolean changed = false;
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && canStartDownload(fileUrl);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, this check shows Cancel only for the DOWNLOADING
                // state, not for QUEUED.
                boolean newVisible = isDownloadable && ((audioCacheService != null) &&
                        (audioCacheService.getType(fileUrl) == CacheState.DOWNLOADING));
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUrl());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without a cache service or a playlist, any visible download item is hidden, so no
            // action is offered that cannot be carried out.
            boolean changed = false;
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True only for a non-empty uri equal to the shown item's uri.
     */
    private boolean isCurrentFile(String fileUrl) {
        return (fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl());
    }

    /**
     * True when the service holds this playlist and its current track index equals the shown one;
     * a true result implies audioService is non-null.
     */
    private boolean isPlayingCurrentTrack() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * False while the cache service is unbound. For example, NONE gives true, while QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING give false.
     */
    private boolean canStartDownload(String fileUrl) {
        boolean download = false;
        if (audioCacheService != null) {
            CacheState type = audioCacheService.getType(fileUrl);
            download = (type != CacheState.QUEUED) && (type != CacheState.DOWNLOADING) &&
                    (type != CacheState.DOWNLOADED) && (type != CacheState.PLAYING);
        }
        return download;
    }

    /**
     * False while unbound, and false for a file that is streaming, downloading, downloaded,
     * playing or paused.
     */
    private boolean canStream(String fileUrl) {
        boolean download = false;
        if (audioCacheService != null) {
            CacheState type = audioCacheService.getType(fileUrl);
            download = (type != CacheState.STREAMING) && (type != CacheState.DOWNLOADING) &&
                    (type != CacheState.DOWNLOADED) && (type != CacheState.PLAYING) &&
                    (type != CacheState.PAUSED);
        }
        return download;
    }

    /**
     * True only for the QUEUED or DOWNLOADING state; false while unbound.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        boolean queuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheState type = audioCacheService.getType(fileUrl);
            queuedOrDownloading = (type == CacheState.QUEUED) || (type == CacheState.DOWNLOADING);
        }
        return queuedOrDownloading;
    }

    /**
     * We have a new intent. Extract the information it stores
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent, so a later onStart that has no track index reads the new
        // TRACK_INDEX. The manager's playlist replaces the current one only when it is non-null.
        if (intent != null) {
            // Update this intent to be the same
            setIntent(intent);
            Playlist lastPlaylist = Podcast29884_PlaylistManager.getLoadedPlaylist();
            if ((lastPlaylist != null)) {
                playlist = lastPlaylist;
            }
            int newPosition = intent.getIntExtra("TRACK_INDEX", -1);
            if (newPosition != -1) {
                showTrack(newPosition);
            }
        }
    }

    /**
     * Finds the seek bar once and caches it; callers must still check for null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Accepts a position only when the playlist returns an item for it. trackIndex is set first,
     * so getCurrentFileUrl and isPlayingCurrentTrack refer to the new track for the rest of the
     * method.
     */
    private void showTrack(int position) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                trackIndex = position;
                String title = item.title;
                String description = item.description;
                String pubDate;
                // A parseable date is shown relative to now at minute resolution, with abbreviated
                // units and month. An unparseable date is shown as given, and an empty one hides
                // the date view.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = item.date;
                    }
                } else {
                    pubDate = "";
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The track text is 1-based: index 0 in a 12-item playlist passes 1 and 12 to
                    // the x_of_y string.
                    String trackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackNumber);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((pubDate == null) || (pubDate.length() == 0)) {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                // A null artist is treated as empty, which hides the heading, the divider line and
                // the artist text together.
                String alby = item.artist != null ? item.artist : "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (alby.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(alby);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                refreshCacheState(item.uri);
                updateDownloadProgress(item.uri);
                // Duration is in seconds; 125 gives a total text from formatSeconds and a seek bar
                // maximum of 125000 ms. A duration of 0 keeps the previous maximum and total text.
                if (item.duration > 0) {
                    String duration = TimeFormat.formatSeconds(item.duration);
                    setTotalTimeText(duration);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Both menu refreshes run after trackIndex changes, since the go-to item and the
                // download items depend on which track is shown.
                updateMenuVisibility();
                updateMenuItems();
                if (audioService != null) {
                    setControlsPlaying(isPlayingCurrentTrack() && audioService.isPlaying());
                    AudioService.PlaybackState state = isPlayingCurrentTrack() ? audioService.getPlaybackState() : null;
                    // Playing resyncs and uses the file's cache status unless that is NONE.
                    // Stopped resets the seek bar. Preparing shows "buffering" only for
                    // downloadable items whose isDownloaded result is false, or when no cache service
                    // is bound.
                    if (state == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlinking();
                        setStatusFromState(resolveCacheState(getCurrentFileUrl(),
                                CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusFromState(CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusFromState(resolveCacheState(getCurrentFileUrl(),
                                CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(this.trackIndex);
                            if ((playlistItem != null) && playlistItem.isDownloadable() &&
                                    ((audioCacheService == null) || !audioCacheService.isDownloaded(playlistItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                String displayName = "Podcast (" + ResourceLookup.getResourceName(this, analyticsId) + ")";
            }
        }
    }

    /**
     * This returns the cache status of fileUrl, or defaultIfNone when unbound or when the status
     * is NONE, or PAUSED from before the service played or stopped again.
     */
    private CacheState resolveCacheState(String fileUrl, CacheState defaultIfNone) {
        CacheState cacheState;
        if ((audioCacheService != null)) {
            cacheState = audioCacheService.getType(fileUrl);
        } else {
            cacheState = CacheState.NONE;
        }
        // For example, NONE with default PLAYING gives PLAYING, and DOWNLOADED stays DOWNLOADED.
        if (cacheState == CacheState.NONE || cacheState == CacheState.PAUSED) {
            cacheState = defaultIfNone;
        }
        return cacheState;
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(duration);
        }
    }

    /**
     * Restores the seek position stored for the uri, not download bytes. The maximum is widened if
     * needed, so a stored 90000 ms on a bar with maximum 60000 sets the maximum to 90000 before
     * the progress is set; zero or less leaves the bar unchanged.
     */
    private void updateDownloadProgress(String fileUrl) {
        if ((audioCacheService != null)) {
            int currentPosition = audioCacheService.getInt(fileUrl);
            if ((currentPosition > 0)) {
                if (getSeekBar() != null) {
                    seekBar.setMax(Math.max(seekBar.getMax(), currentPosition));
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.formatMillis(currentPosition));
                }
            }
        }
    }

    /**
     * true shows Pause and hides Play; false does the opposite. The buttons area gets the matching
     * listener, so a tap anywhere on it pauses while playing and plays otherwise.
     */
    private void setControlsPlaying(boolean newPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(newPlaying ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(newPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(newPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops the timer and forces the time text visible, so it never stays hidden at the point
     * where the blinking stopped.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts only once the time text view is known, which happens after the first
     * setCurrentTimeText.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again each time. When the service has prepared this track,
     * duration and position come from the service; otherwise the position stored for the item is
     * used. While playing, a position update is posted after 1000 ms.
     */
    private void syncWithService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isPlayingCurrentTrack = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (audioService.currentTrackIndex == trackIndex);
            // Both conditions are needed: a prepared service on another track must not move this
            // screen's bar.
            if (audioService.isPrepared() && isPlayingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormat.formatMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if ((audioCacheService != null) && (item != null)) {
                    int cacheSeekPosition = audioCacheService.getInt(item.uri);
                    if (cacheSeekPosition > 0) {
                        // Same widening as updateDownloadProgress, so a stored position beyond the
                        // current maximum is not clipped by the bar.
                        seekBar.setMax(Math.max(seekBar.getMax(), cacheSeekPosition));
                        seekBar.setProgress(cacheSeekPosition);
                        setCurrentTimeText(TimeFormat.formatMillis(cacheSeekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Handle seeking
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Reacts only to user drags. The service seeks only when it is on this track, but
                // the position is stored for the shown file either way, so the next Play starts
                // from the dragged point through getSeekPosition.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean isPlayingCurrentTrack = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (audioService.currentTrackIndex == trackIndex);
                        if (isPlayingCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.formatMillis(progress));
                        // Remember that we've set this
                        if (audioCacheService != null) {
                            String fileUrl = getCurrentFileUrl();
                            audioCacheService.putInt(fileUrl, progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Runs after the listener is installed, so the buttons match the service state as of
            // this sync.
            setControlsPlaying(audioService.isPlaying() && isPlayingCurrentTrack);
        }
    }
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Refreshes the bar from the service every second. It posts itself again only while playing,
     * so a pause or stop ends the chain, and it moves the bar only when the service is on this
     * track.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayingCurrentTrack = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (audioService.currentTrackIndex == trackIndex);
                if (isPlayingCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Moves the bar to zero and sets the time text to "0:00"; the maximum is left unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * finish() is called before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return navigationChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The classes accepted as parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast29884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Updates this screen from audio service broadcasts, but only state changes that match the
     * shown track change the controls; others put the screen into its stopped look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app721966.extra.CURRENT_ITEM");
                // A state change for player type other than 2, a missing item, or a current index
                // or item differing from the shown track resets the bar, shows Play and starts
                // blinking.
                if ((playerType != 2) || (playlist == null) || (item == null) ||
                        (playlist.getCurrentIndex() != trackIndex) || !item.matches(playlist.getCurrentItem())) {
                    resetSeekBar();
                    setControlsPlaying(false);
                    startBlinking();
                } else {
                    // STATE must be the exact name of a PlaybackState constant, since valueOf
                    // throws for any other value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    boolean isPlaying = (state == AudioService.PlaybackState.Playing);
                    setControlsPlaying(isPlaying);

                    if (state == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlinking();
                        setStatusFromState(resolveCacheState(getCurrentFileUrl(),
                                CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusFromState(CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusFromState(resolveCacheState(getCurrentFileUrl(),
                                CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if ((playlistItem != null) && playlistItem.isDownloadable() &&
                                    ((audioCacheService == null) || !audioCacheService.isDownloaded(playlistItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Only the Playing state refreshes the go-to item, because only then has the
                    // service settled on a track.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
                // A position is applied only for the shown file; it moves the bar and time text
                // and is also stored for that file in the cache.
                String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.putInt(fileUrl, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track unless it is already shown.
                final int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
                // An error shows only while the audio service is bound.
                if (audioService != null) {
                    setStatusFromState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reports download progress for the shown file in the status text and the progress bar;
     * broadcasts for other uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    long transferBytes = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.TOTAL_BYTES", 0L);
                    // With a known total, byte counts are scaled with scaleBytes to fit the bar,
                    // and the bar hides once progress reaches its maximum. An unknown total of 0
                    // shows only the downloaded byte count.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormat.formatDownloadProgress(context, transferBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressBarProgress = TimeFormat.scaleBytes(transferBytes);
                        int progressBarMax = TimeFormat.scaleBytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(progressBarMax);
                            downloadProgress.setProgress(progressBarProgress);
                            downloadProgress.setVisibility((progressBarProgress < progressBarMax) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormat.formatBytes(context, transferBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation shows the CANCELLED label, hides the progress bar and lets the menu
                // offer Download again.
                String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    setStatusFromState(CacheState.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    // A non-empty message is shown inside the error_message string; otherwise the
                    // generic ERROR label is shown.
                    String message = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatusFromState(CacheState.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Updates this screen from cache service broadcasts; each action is applied only when its uri,
     * or for LOADED its file name, matches this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
                // Only the load of this screen's own cache file refreshes the menu items.
                if ((filename != null) && filename.equals(CACHE_NAME)) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(getCurrentFileUrl()))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                    // With AUTOPLAY set, the shown track is played as soon as its file is
                    // available. Either way the cache records the service's current position while
                    // the service is on this track, and otherwise only the new status.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        setStatusFromState(CacheState.PLAYING);
                        if ((fileUrl != null) && (audioCacheService != null) && (playlist != null)) {
                            // Remember current seek position
                            int currentSeekPos = -1;
                            if (isPlayingCurrentTrack()) {
                                currentSeekPos = audioService.getPosition();
                            }
                            if (currentSeekPos != -1) {
                                audioCacheService.putIntAs(fileUrl, currentSeekPos, CacheState.PLAYING);
                            } else {
                                audioCacheService.putAs(fileUrl, CacheState.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                        startPlaybackService(playIntent);
                    } else {
                        setStatusFromState(CacheState.DOWNLOADED);
                        if ((fileUrl != null) && (audioCacheService != null) && (playlist != null)) {
                            // Remember current seek position
                            int currentSeekPos = -1;
                            if (isPlayingCurrentTrack()) {
                                currentSeekPos = audioService.getPosition();
                            }
                            if (currentSeekPos != -1) {
                                audioCacheService.putIntAs(fileUrl, currentSeekPos, CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.putAs(fileUrl, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted text at once, then after 4500 ms restores a status: PLAYING or
                // PAUSED from the service, or else the file's cache status, followed by a menu
                // refresh.
                String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusFromState(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusFromState(audioCacheService.getType(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusFromState(audioCacheService.getType(getCurrentFileUrl()));
                                }
                                updateMenuItems();

                            }
                        }, 4500);
                    }
                    // The toast is shown whether or not the handler posted the delayed refresh.
                    Toast.makeText(Podcast29884_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(getCurrentFileUrl()))) {
                    // Mirrors the downloader's cancellation handling, without touching the
                    // progress bar.
                    setStatusFromState(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatusFromState(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must be the exact name of a CacheState constant.
                        // valueOf throws on any other value.
                        CacheState status = CacheState.valueOf(statusString);
                        setStatusFromState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Starts the service with the intent and, if not yet bound, binds with the same intent and
     * marks the request, so the connection callback syncs the UI. When already bound, it syncs at
     * once.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }
    /**
     * A swatch color of -1 takes the tint from the theme's toolbar style, keeping the current tint
     * if that attribute resolves to 0. Any other value is used as the tint, which is then applied
     * to the play and pause icons and the time, status, track and date texts.
     */
    private void applyToolbarColor(int swatchColor) {
        // By default, show text with primary text color
        if (swatchColor == -1) {
            int textColorThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (textColorThemeResId != 0) {
                toolbarTintColor = ThemeUtils.resolveColor(
                        ThemeUtils.resolveStyle(this, textColorThemeResId));
            }
        } else {
            toolbarTintColor = swatchColor;
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(toolbarTintColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(toolbarTintColor);
        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(toolbarTintColor);
        }
        TextView trackTextTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextTextView != null) {
            trackTextTextView.setTextColor(toolbarTintColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarTintColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false, so this screen does not ask its base class to handle a custom window
        // color.
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the layout that all the view lookups here rely on.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Called when the toolbar swatch colors are available.
     *
     * @param swatchColor The color of the swatch, or -1 if there is none.
     * @param bodyTextColor The color of the body text.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // Backgrounds change only for a real swatch. The body text color is always applied as the
        // tint, and a body color of -1 falls back to the theme in applyToolbarColor.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return true; }
}
