/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel or delete it. It binds to AudioService for playback and to
 * AudioCacheService for downloaded files, saved seek positions and per-file cache states, then
 * listens for local broadcasts from them and from the file downloader to keep the text views,
 * status line, seek bar, play/pause buttons and menus in step. The shared state is playlist plus
 * trackIndex; most methods compare them with the service's playlist and currentTrackIndex to
 * decide whether the service is on the shown track. Bindings and receivers are set up in onStart
 * and torn down in onStop, which also saves the cache. While a service is not bound, most commands
 * fall back to startService with an action intent.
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

import java.util.Date;

/**
 * Extends MivorioActivity; the hooks near the end of the class (setContentView, isToolbarEnabled,
 * onToolbarSwatchReady and the analytics getters) are what the base activity calls back into.
 */
public class Podcast29886_Episode extends MivorioActivity {
    /**
     * Cache file name the cache service is switched to on connect and saved to in onStop; a LOADED
     * broadcast refreshes the menus only when it names this same file.
     */
    private static final String CACHE_FILENAME = "Podcast29886_cache.dat";

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are matched only in onContextItemSelected; the options menu uses R.id resources
     * for its items instead.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM_PLAYING = 14;
    private static final int MENU_PLAY_PODCAST = 15;
    private static final int MENU_PAUSE_PLAYING = 16;
    private static final int MENU_STOP_PLAYING = 17;
    private static final int MENU_REWIND_TRACK = 18;
    private static final int MENU_DELETE = 19;

    /**
     * While false, download entries never appear in either menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Starts at -1 meaning not yet resolved; onCreate looks it up once, and only the analytics
     * label in loadTrack reads it.
     */
    int activityId = -1;

    /**
     * Index of the shown episode in playlist, or -1 when none is loaded. loadTrack sets it only
     * after the playlist yields an item, onCreate restores it from the saved bundle, and
     * onSaveInstanceState writes it back under the key "Track".
     */
    private int trackIndex = -1;
    /**
     * Never changed in this class, so onCreateOptionsMenu always keeps the share item and pins it
     * to the toolbar.
     */
    private boolean showShareItem = true;
    /**
     * Play mode used by the play button and the Play context item; onStart replaces it with the
     * preference each time, while the Stream context item ignores it and forces STREAM.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Posts statusTextClearer after a deletion; it is created on the main thread with the
     * activity, so posted work runs there.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * True only after onServiceConnected got a non-null service; cleared in onServiceDisconnected
     * and onStop.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * startAudioService never bind twice and onStop still unbinds a binding that has not connected
     * yet.
     */
    private boolean audioServiceBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Set on connect even when the binder's service reference is empty; paired with
     * cacheBindRequested the same way as the audio flags.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Current phase of the time blink; flipped on every blinkTimer tick.
     */
    private boolean blinkOn;
    /**
     * Last background colour received in onToolbarSwatchReady, painted on the controls and header
     * layouts.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the colour of the time, status, track and date texts;
     * this initial value holds until applyToolbarColor replaces it.
     */
    private int themeColor = -536870913;
    private Playlist playlist;
    /**
     * Views below are looked up lazily on first use; seekBar and statusText are cleared in onStop
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;
    /**
     * Options menu items kept from onCreateOptionsMenu; they stay null until the menu is created,
     * so every updater checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, onStop unregisters and nulls it.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * Callers test getSeekBar() != null and then use the seekBar field directly, relying on this
     * method having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Falls back to defaultState when there is no cache service or the cache knows nothing about
     * path (state NONE), and for a PAUSED from before the service played or stopped again.
     */
    private CacheItem.CacheState resolveCacheStatus(String path, CacheItem.CacheState defaultState) {
        // Without a bound cache service the state is taken as NONE, so the caller's default is
        // shown.
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getType(path) : CacheItem.CacheState.NONE;
        // For example, with the service playing this track and the cache holding DOWNLOADED for
        // the uri, the status reads DOWNLOADED instead of PLAYING; with NONE or PAUSED it reads
        // PLAYING.
        return status == CacheItem.CacheState.NONE || status == CacheItem.CacheState.PAUSED ? defaultState : status;
    }

    /**
     * A colour of -1 means take it from the theme: the toolbar_theme attribute is resolved to a
     * style and that style's colour is used. If the attribute is absent (resource id 0),
     * themeColor keeps its previous value. The result tints both button icons with SRC_IN, so only
     * their shapes take the colour, and sets the five header text colours.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // get toolbar theme color
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, resId));
            }
        }
        else {
            themeColor = color;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(themeColor);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(themeColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(themeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The intent is always delivered with startService so the action runs. When not bound yet it
     * is also used to bind, and the connection callback later calls syncPlaybackUi; when already
     * bound the UI is synced at once.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            syncPlaybackUi();
        }
    }

    private static void addMenuItem(ContextMenu menu, int id, int stringResource) {
        // Make sure we haven't already added this item
        if (menu.findItem(id) != null)
            return;
        // Menu.NONE for group and order keeps the items in the order they are added.
        menu.add(Menu.NONE, id, Menu.NONE, stringResource);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as the TRACK_INDEX read in onStart, see the
        // new extras instead of the launching intent.
        if (intent != null) {
            setIntent(intent);
            Playlist currentList = Podcast29886_PlaylistManager.getCurrentPlaylist();
            // A null current playlist from the manager keeps the one already shown.
            if (currentList != null) {
                playlist = currentList;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra the shown track stays as it is.
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Plays the shown track with the preferred mode; the analytics title returned by the
     * base-class getter is not used here.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playbackSource);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on the shown track, as checked inside pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar title comes from a fixed string resource, not from the episode; loadTrack
        // puts the episode title in its own view.
        setToolbarTitle(R.string.Podcast29886_activity_title);

        Intent intent;
        // The play and pause buttons and their container are registered for a context menu, so a
        // long press on any of them opens the episode menu built in onCreateContextMenu.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Guarded so a value set before onCreate is kept; the lookup by fully qualified name
        // returns the id the analytics label later turns back into a name.
        if (activityId == -1) {
            activityId = ResourceLookup.getResourceId(this, "com.mivorio.dev245803.app721966.Podcast29886");
        }
        // Restoring the saved index makes onStart reload that same track instead of reading
        // TRACK_INDEX from the intent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast29886_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is placed into contentAdLayout; AdLoader decides what to do when the layout
        // is missing.
        AdLoader.loadBanner(this, layout);
        // Volume keys adjust the music stream while this screen is in front, matching the stream
        // used for playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 applies the theme colour now; onToolbarSwatchReady may later supply a colour
        // of its own.
        applyToolbarColor(-1);
    }

    /**
     * Exactly one of the play and pause buttons is visible, and a tap on the container does what
     * the visible button does. The lookups repeat here because this can run from a service
     * callback before the fields are set.
     */
    private void updatePlayButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills every view from playlist item index, then syncs the status, saved position and buttons
     * with the services. When the playlist is null or yields no item, nothing changes, trackIndex
     * included.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem thisItem = playlist.getItem(index);
            if (thisItem != null) {
                trackIndex = index;
                String title = thisItem.title;
                String description = thisItem.description;
                String dateText;
                // A parsable date is shown relative to now at minute resolution with abbreviated
                // month and units; an unparsable one is shown as the raw string; a null or empty
                // date hides the date view.
                if (thisItem.date != null && thisItem.date.length() > 0) {
                    Date pubDate = DateParser.parse(thisItem.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    else {
                        dateText = thisItem.date;
                    }
                }
                else {
                    dateText = "";
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown 1-based: index 0 in a playlist of 12 formats x_of_y with 1 and 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    if (description != null) {
                        descriptionView.setText(description);
                    }
                    else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                // A null artist counts as empty, and an empty artist hides the heading, divider
                // line and text together.
                String artist = thisItem.artist != null ? thisItem.artist : "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Both calls do nothing until the cache service is bound; its connection callback
                // repeats them for the shown track.
                updateStatusFor(thisItem.uri);
                restoreProgressFor(thisItem.uri);
                // Durations are in seconds while the seek bar works in milliseconds like the
                // service, so 1800 s gives a max of 1,800,000. A duration of 0 leaves the previous
                // total text and max in place.
                if (thisItem.duration > 0) {
                    setTotalTimeText(TimeFormat.formatSeconds(thisItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(thisItem.duration * 1000);
                    }
                }
                updateGotoMenuItem();
                updateDownloadMenuItems();

                if (audioService != null) {
                    // Pause is shown only when the service is on this very track and playing; any
                    // other track shows Play.
                    updatePlayButtons(isCurrentTrackActive() && audioService.isPlaying());
                    // The state is left null when the service is on another track, so none of the
                    // branches below run and the status stays the cache state set above.
                    AudioService.PlaybackState currentState = isCurrentTrackActive() ? audioService.getPlaybackState() : null;
                    if (currentState == AudioService.PlaybackState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();
                        // A Playing state resolves to the cache state where one is known, so a
                        // downloaded file shows DOWNLOADED.
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (currentState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (currentState == AudioService.PlaybackState.Stopped) {
                        // A stopped track starts again from zero, so the saved position shown a
                        // moment earlier is cleared from the bar.
                        resetProgress();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (currentState == AudioService.PlaybackState.Preparing) {
                        // Buffering is shown only for downloadable items not yet in the cache;
                        // otherwise the status stays as set above.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentListItem = playlist.getItem(trackIndex);
                            if (currentListItem != null && currentListItem.isDownloadable()
                                    && (audioCacheService == null || !audioCacheService.isDownloaded(currentListItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Analytics label; built but not used
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getResourceName(this, activityId)).append(")");
            }
        }
    }

    /**
     * Loads the track, reads the play mode, binds both services, registers the three receivers and
     * syncs the UI. Playback state arrives later through the connection callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast29886_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast29886_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track restored from the saved bundle wins over the intent's TRACK_INDEX; with
            // neither, no track is loaded.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        loadTrack(index);
                }
            }
        }
        // Read on every start, so a change made in the preferences screen applies on return.
        this.playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The requested flag is set before binding so a second onStart before the connection
        // arrives does not bind again.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the value this class uses throughout when handing the playlist to
            // the service and filtering its broadcasts.
            bindIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Registered through the base class's registerLocalReceiver for the service's state,
        // position, track, text and error broadcasts.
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
        // Receives the downloader's progress, cancel and error broadcasts, each filtered to the
        // shown uri in onReceive.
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

        // Receives the cache service's broadcasts about loading, downloading, finished or already
        // cached files, deletions, cancellations, errors and state changes.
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

        // Until the audio service connects this only looks up the seek bar; the connection
        // callback calls it again with the service present.
        syncPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The cache is saved on every stop so saved positions and states survive; when the service
        // is unbound a SAVE_CACHE intent carrying the file name does the same through
        // startService.
        super.onStop();
        if (audioCacheService != null) {
            audioCacheService.saveCacheFile(CACHE_FILENAME);
        }
        else {
            Intent saveIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", CACHE_FILENAME);
            startService(saveIntent);
        }

        // Stops the blink and leaves the time visible, so it is not left hidden while away.
        stopBlinking();

        // Unbinding happens whenever a bind was requested, even if the connection never arrived,
        // and the flags are reset so the next onStart binds afresh.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Nulled so onStart creates and registers new receivers next time.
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

        // Clearing seekBar also ends the seekUpdater loop, which does nothing and does not repost
        // while the field is null.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Connection for AudioService; its binder hands out the service through serviceRef, and a null
     * result leaves audioServiceBound false.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                audioServiceBound = true;
                syncPlaybackUi();
                // With a playlist of our own there are three cases: the service has none, so ours
                // is handed over; the service has the same one, so its instance is adopted and
                // current index and state are shared; or it has another, which is replaced only
                // when it is not preparing, playing or paused, so other audio keeps going.
                if (playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else {
                        if (playlist.isSamePlaylist(svcPlaylist)) {
                            // Use the service's instance of a matching playlist
                            playlist = svcPlaylist;
                        }
                        else {
                            // Replace the service's playlist unless it is preparing, playing or paused
                            boolean playingPodcast = (svcPlaylist.playbackState == AudioService.PlaybackState.Preparing) ||
                                    (svcPlaylist.playbackState == AudioService.PlaybackState.Playing) ||
                                    (svcPlaylist.playbackState == AudioService.PlaybackState.Paused);
                            if (!playingPodcast) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    // Rebuilds the options menu so Go to current track reflects the service's
                    // playlist just learned.
                    supportInvalidateOptionsMenu();
                    // When the service is paused on the very track shown here, blinking starts, the
                    // same as the Paused branch of AudioServiceReceiver.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
                else {
                    // Without a playlist of our own, the service's non-empty playlist is adopted
                    // when its player type is 2 and it was made by this class, by exact class name
                    // or a name fragment the class name contains; its current track is then
                    // loaded.
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String thisName = Podcast29886_Episode.this.getClass().getName();
                        if (thisName.equals(svcPlaylist.ownerClassName) || thisName.contains(svcPlaylist.classNameFragment)) {
                            playlist = svcPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only the service reference and bound flag are cleared; the requested flag stays set, so
        // onStart does not bind again and onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection for AudioCacheService. The cache file is switched before any lookup so every
     * state and position read below comes from this screen's file.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.switchCacheFile(CACHE_FILENAME);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        boolean refreshUi = false;
                        if (audioService != null) {
                            Playlist svcPlaylist = audioService.getPlaylist();
                            // When the service is on the shown track, syncPlaybackUi shows the
                            // live position, so the saved one is not restored over it.
                            refreshUi = (playlist.isSamePlaylist(svcPlaylist) && audioService.currentTrackIndex == trackIndex);
                        }
                        if (!refreshUi) {
                            restoreProgressFor(item.uri);
                        }
                    }
                    // Runs once a playlist exists even when the item is missing, so menu items
                    // reflect the new cache binding.
                    updateDownloadMenuItems();
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves -1 when no track is loaded, which onStart treats as no saved track.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Without a bound cache service or a playlist the menu has only its header. A downloadable
     * item not yet downloaded gets download, cancel, stream, pause and stop entries; any other
     * item gets play, pause and stop. Rewind and Delete are added after either branch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem thisItem = playlist.getItem(trackIndex);
                // Download entries also require the file not to be queued, downloading, downloaded
                // or playing, as isDownloadable decides.
                if (thisItem != null && thisItem.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
                    if (downloadsEnabled) {
                        if (isDownloadable(getCurrentFileUri())) {
                            addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                        }
                    }
                    if (isDownloadQueued(getCurrentFileUri())) {
                        addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }
                    boolean streamingAllowed = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getType(getCurrentFileUri());
                        // Streaming is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused; a QUEUED file can still be streamed.
                        streamingAllowed = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
                    }
                    if (streamingAllowed) {
                        addMenuItem(menu, MENU_STREAM_PLAYING, R.string.audio_context_menu_stream);
                    }
                    // Pause needs the service on this track and playing; Stop also accepts paused.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE_PLAYING, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP_PLAYING, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    if (audioService != null) {
                        if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                            addMenuItem(menu, MENU_PLAY_PODCAST, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PAUSE_PLAYING, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, MENU_STOP_PLAYING, R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        // With the service unbound, isCurrentTrackActive is false, so Play is
                        // always offered.
                        if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                            addMenuItem(menu, MENU_PLAY_PODCAST, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Uses the field without a lookup, so Rewind appears only once a seek bar has been
                // found and moved past zero.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, MENU_REWIND_TRACK, R.string.audio_context_menu_rewind);
                }
                // Delete is offered for any file in the cache, in both branches above.
                if (audioCacheService.isDownloaded(getCurrentFileUri())) {
                    addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_PLAY_PODCAST:
                // Uses the preferred mode, so a downloadable file may be downloaded first when
                // that mode is not STREAM.
                playTrack(playbackSource);
                getActivityTitleForAnalytics();
                return true;
            case MENU_STREAM_PLAYING:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case MENU_PAUSE_PLAYING:
                // pausePlayback repeats this check, so the item does nothing when the service has
                // moved to another track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP_PLAYING:
                // Stop needs only the same playlist, not the same track, so it stops whatever
                // track of this playlist is playing.
                if (isPlaylistPlaying()) {
                    // Stop playing
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case MENU_REWIND_TRACK:
                // Seeks the service's current track to 0 and zeroes the saved position of the
                // playlist's current item, which may differ from the shown one; the seek bar is
                // reset only when the shown track is the active one.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    // The third argument asks for autoplay, matching the AUTOPLAY extra of false
                    // in the fallback intent; Download and play passes true.
                    audioCacheService.download(getCurrentFileUri(), false, false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_DOWNLOAD_AND_PLAY:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false, true);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;
            case MENU_CANCEL_DOWNLOAD:
                // Cancel has no fallback intent, so it has no effect while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label, fetched from
     * the state with this activity as context.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Hands the playlist to the bound service, then chooses a path: local files and live streams
     * play at the seek position; downloadable files play from the cache when downloaded, stream in
     * STREAM mode, and otherwise start a download that autoplays. Without a playlist or valid
     * index it returns before touching the service.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // Play-when-ready is set before the PLAY command so the service starts as soon as the
            // track is prepared.
            audioService.setPlayWhenReady(true);
        }
        AudioItem thisItem = playlist.getItem(trackIndex);
        if (thisItem == null) {
            return;
        }
        if (thisItem.isLocal() || thisItem.isLiveStream()) {
            Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
            // The seek bar position in milliseconds is both sent as SEEK_TO and saved in the
            // cache; a bar at 90000 resumes at 1:30.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.putInt(thisItem.uri, seekTo);
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        }
        else if (!thisItem.isLiveStream()) {
            // Downloadable items need the cache service to decide between cache, stream and
            // download; without it a toast reports the cache is unreachable.
            if (thisItem.isDownloadable()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isDownloaded(thisItem.uri)) {
                        Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
                        audioCacheService.putInt(thisItem.uri, seekTo);

                        if (audioService != null) {
                            // If the service is already streaming this same file, the status keeps
                            // saying STREAMING rather than PLAYING.
                            if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            }
                            else {
                                setStatusText(CacheItem.CacheState.PLAYING);
                            }
                        }
                        else {
                            setStatusText(CacheItem.CacheState.PLAYING);
                        }
                        startAudioService(intent);
                    }
                    else if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
                        audioCacheService.putInt(thisItem.uri, seekTo);

                        if (audioService != null) {
                            // A file the service is already playing from the cache is labelled
                            // PLAYING rather than STREAMING.
                            if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                setStatusText(CacheItem.CacheState.PLAYING);
                            }
                            else {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            }
                        }
                        else {
                            setStatusText(CacheItem.CacheState.STREAMING);
                        }
                        startAudioService(intent);
                    }
                    else {
                        // Playlist item requires download
                        if (isDownloadable(thisItem.uri)) {
                            String uri = thisItem.uri;
                            if (uri != null && uri.length() > 0) {
                                // The start position is saved before the download begins so
                                // autoplay can resume from it; a download that fails to start, or
                                // missing external storage, is reported with a toast.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.putInt(thisItem.uri, getSeekPosition());
                                    if (!audioCacheService.download(uri, false, true)) {
                                        Toast.makeText(Podcast29886_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(Podcast29886_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                else {
                    Toast.makeText(Podcast29886_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * False while the cache service is unbound. Otherwise true for any state except queued,
     * downloading, downloaded or playing, so NONE, PAUSED, STREAMING, CANCELLED and ERROR all
     * allow a download.
     */
    private boolean isDownloadable(String uri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getType(uri);
            // Not downloadable while queued, downloading, downloaded or playing
            result = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                    && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
        }
        return result;
    }

    /**
     * True while the file waits in the queue or is downloading, the states in which Cancel is
     * offered.
     */
    private boolean isDownloadQueued(String uri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getType(uri);
            result = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        }
        return result;
    }

    /**
     * True when the service holds this playlist and is on the shown track; it says nothing about
     * whether it is playing.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Despite the name, true whenever the service holds this playlist, whatever its track or
     * state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null and empty paths never match, so the empty uri returned when no track is loaded is never
     * taken for the current file.
     */
    private boolean isCurrentFile(String path) {
        return path != null && path.length() > 0 && path.equals(getCurrentFileUri());
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE; resolveCacheStatus later treats
     * that mark as unknown and shows its default.
     */
    private void pausePlayback() {
        boolean isPlayingThis = false;
        if (audioService != null && playlist != null) {
            isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isPlayingThis) {
                if (audioCacheService != null) {
                    audioCacheService.putAs(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Milliseconds from the seek bar, or 0 when no seek bar is found.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private String getCurrentFileUri() {
        // Returns an empty string when there is no playlist or trackIndex is out of range, so
        // callers can compare it without a null check.
        return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
    }

    /**
     * A saved position of 0 or less leaves the bar untouched. The max is raised when the position
     * exceeds it, so with max 0 and a saved 120000 the max becomes 120000 and the progress is not
     * clamped.
     */
    private void restoreProgressFor(String uri) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getInt(uri);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
            }
        }
    }

    /**
     * Does nothing until the cache service is bound.
     */
    private void updateStatusFor(String uri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getType(uri));
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Changes each item's visibility only when it differs from the current one and invalidates the
     * menu only if something changed. Invalidation leads to onPrepareOptionsMenu, which recomputes
     * all three items, so this mainly decides whether a refresh happens.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Playlist item required download
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                boolean downloadVisible = downloadable && isDownloadable(uri);
                if (downloadItem.isVisible() != downloadVisible) {
                    downloadItem.setVisible(downloadVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Here Cancel counts only DOWNLOADING, whereas onPrepareOptionsMenu also counts
                // QUEUED.
                boolean cancelVisible = downloadable && (audioCacheService != null && audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING);
                if (cancelDownloadItem.isVisible() != cancelVisible) {
                    cancelDownloadItem.setVisible(cancelVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visibility = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri());
                if (deleteItem.isVisible() != visibility) {
                    deleteItem.setVisible(visibility);
                    changed = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shown when the service holds this playlist and the playlist's current index is not the shown
     * track, letting the user jump to what is playing; the menu is rebuilt only on a change.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (isVisible != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looks the seek bar up itself because it can run from a broadcast after onStop cleared the
     * field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Ends the blink with the time visible, even if the last tick had hidden it.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentText != null) {
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs timeCurrentText already looked up; until setCurrentTimeText has run once, no blink
     * starts.
     */
    private void startBlinking() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up afresh on every call. When the service has prepared the shown track,
     * the bar shows its live duration and position and a one-second refresh starts if playing;
     * otherwise the bar shows the position saved in the cache. It then installs the seek listener
     * and sets the buttons.
     */
    private void syncPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            // Both the prepared state and the match on playlist and track are needed; otherwise
            // the service's position would belong to another track.
            if (audioService.isPrepared() && playlistMatch) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormat.formatMillis(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the seekUpdater loop, which keeps reposting itself while playback
                    // continues.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            else {
                AudioItem thisItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && thisItem != null) {
                    int seekPosition = audioCacheService.getInt(thisItem.uri);

                    // The same rule as restoreProgressFor: a positive saved position is shown and
                    // widens the max if needed, otherwise the bar reads 0:00.
                    if (seekPosition > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // Installed on every sync, replacing the previous listener; only changes made by the
            // user are acted on.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // The service seeks only when it is on the shown track; the time text and
                        // saved position always follow the drag, so the next play starts there
                        // through getSeekPosition.
                        boolean seekThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (seekThis) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.putInt(getCurrentFileUri(), progress);
                        }
                    }
                }
            });

            boolean isPlayingThis = audioService.isPlaying() && playlistMatch;
            updatePlayButtons(isPlayingThis);
        }
    }

    /**
     * Refreshes the seek bar and time once a second while the service plays the shown track. It
     * stops reposting once playback is paused or stopped, the service is unbound, or seekBar was
     * cleared in onStop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (playlistMatch) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.formatMillis(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created once and reused, so updatePlayButtons can swap the container's listener between
     * them.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Go to current track shows when the service holds this playlist and the playlist has a
     * current index other than the shown one. The download items follow the same rules as
     * updateDownloadMenuItems but are hidden altogether while downloadsEnabled is false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean available = playlistMatch && currentIndex != -1 && currentIndex != trackIndex;
                if (available)
                    gotoCurrentTrackItem.setVisible(true);
                else
                    gotoCurrentTrackItem.setVisible(false);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Playlist item required download
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                // Cancel here covers both queued and downloading files.
                cancelDownloadItem.setVisible(downloadable && isDownloadQueued(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri()));
            }
        }
        else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps references to the items the updaters toggle later; findItem yields null for any id the
     * menu resource lacks.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item is pinned to the toolbar with the share icon.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title;
        switch(item.getItemId()) {
            // Download, cancel and delete behave like their context-menu items, with the same
            // fallback intents.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false, false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current track; a current index of -1 or no playlist is
            // reported with a toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    }
                    else {
                        Toast.makeText(Podcast29886_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Podcast29886_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Builds "title (artist, album, date) uri", leaving out parts that are empty or a date
            // that does not parse, and sends it as plain text through ACTION_SEND wrapped in
            // listening_to. Title T with artist A and album B gives "T (A, B)" followed by a space
            // and the uri.
            case R.id.share:
                title = getTitle().toString();
                String shareMessage = "";
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(trackIndex);
                    if (thisItem != null) {
                        String trackTitle = thisItem.title;
                        String artist = thisItem.artist;
                        String album = thisItem.album;
                        String date = thisItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    trackTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        shareMessage = trackTitle;
                        shareMessage += " ";
                        shareMessage += thisItem.uri;
                    }
                }
                else {
                    // With no playlist the window title is shared; with a playlist but no item the
                    // message stays empty.
                    shareMessage = title;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
                startActivity(sendIntent);
                return true;
            // Same as the Stop context item: requires only that the service holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Same as the Rewind context item: zeroes the playlist's current item and resets the
            // bar only for the active track.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // The preferences screen sets the play mode read again in onStart.
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the audio service's broadcasts; each branch checks that the broadcast concerns the
     * shown track before changing the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the exact name of a PlaybackState constant, since
                // valueOf rejects any other string.
                String playbackState = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app721966.extra.CURRENT_ITEM");

                // A state change is applied only for player type 2, when the playlist's current
                // index is the shown track and the broadcast item matches that playlist item; any
                // other change resets the bar, shows Play and starts the blink.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem())) {
                    AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(playbackState);
                    updatePlayButtons(currentState == AudioService.PlaybackState.Playing);
                    if (currentState == AudioService.PlaybackState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (currentState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (currentState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (currentState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentListItem = playlist.getItem(trackIndex);
                            if (currentListItem != null && currentListItem.isDownloadable()) {
                                boolean expired = audioCacheService != null && audioCacheService.isDownloaded(currentListItem.uri);
                                if (!expired)
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Only a Playing state refreshes Go to current track, since the playlist's
                    // current index may have just moved.
                    if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                }
                else {
                    resetProgress();
                    updatePlayButtons(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are taken only for the shown file, then written both to the bar and to
                // the cache so the next play resumes there.
                String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.putInt(file, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
                // The local variable shadows the field, which is why the comparison names the
                // outer instance; an unchanged index skips reloading.
                int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast29886_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Posted 4.5 seconds after a deletion message to restore the normal status: playing or paused
     * from the service, whatever its track, otherwise the shown file's cache state. The menus are
     * refreshed in every case.
     */
    private final Runnable statusTextClearer = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (audioService.isPlaying()) {
                    setStatusText(CacheItem.CacheState.PLAYING);
                }
                else if (audioService.isPaused()) {
                    setStatusText(CacheItem.CacheState.PAUSED);
                }
                else {
                    if (audioCacheService != null) {
                        setStatusText(audioCacheService.getType(getCurrentFileUri()));
                    }
                }
            }
            else {
                if (audioCacheService != null) {
                    setStatusText(audioCacheService.getType(getCurrentFileUri()));
                }
            }
            updateDownloadMenuItems();
        }
    };

    /**
     * Sets free text directly, unlike setStatusText, which maps a cache state to its label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Handles the file downloader's broadcasts, each only for the shown uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        long progress = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.TOTAL_BYTES", 0L);
                        // With a known total, the message shows bytes done of the total and the
                        // bar runs on TimeFormat.scaleBytes units; it hides once scaled progress
                        // reaches the scaled total. With total 0 only the bytes received so far
                        // are shown.
                        if (total > 0) {
                            setStatusMessage(TimeFormat.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressMegs = TimeFormat.scaleBytes(progress);
                            int totalMegs = TimeFormat.scaleBytes(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalMegs);
                                downloadProgress.setProgress(progressMegs);
                                boolean isDone = progressMegs >= totalMegs;
                                downloadProgress.setVisibility(isDone ? View.GONE : View.VISIBLE);
                            }
                        }
                        else {
                            setStatusMessage(TimeFormat.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        // A cancelled or failed download hides the progress bar and refreshes the
                        // menus so Download can be offered again.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                        // A non-empty error message from the broadcast is shown; otherwise the
                        // ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles the cache service's broadcasts; apart from LOADED, each branch acts only for the
     * shown uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
                // Only the loading of this screen's own cache file refreshes the menus.
                if (cacheFile != null && cacheFile.equals(CACHE_FILENAME)) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();

                        // With autoplay set, the file is marked Playing and played right away;
                        // without it, it is marked Downloaded. Either way the service's current
                        // position is saved with the new state only while the service is on this
                        // track; otherwise only the state is stored.
                        boolean playNow = intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                        if (playNow) {
                            Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            setStatusText(CacheItem.CacheState.PLAYING);
                            if (audioCacheService != null && playlist != null) {
                                int currentPosition = isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition() : -1;
                                if (currentPosition != -1) {
                                    audioCacheService.putIntAs(uri, currentPosition, CacheItem.CacheState.PLAYING);
                                }
                                else {
                                    audioCacheService.putAs(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                            startAudioService(playIntent);
                        }
                        else {
                            setStatusText(CacheItem.CacheState.DOWNLOADED);
                            if (audioCacheService != null && playlist != null) {
                                int currentPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
                                if (currentPosition != -1) {
                                    audioCacheService.putIntAs(uri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                                }
                                else {
                                    audioCacheService.putAs(uri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted message, schedules statusTextClearer 4.5 seconds later to
                // restore the normal status, and confirms with a toast.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(statusTextClearer, 4500);
                        }
                        Toast.makeText(Podcast29886_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Cancellation from the cache side shows CANCELLED and lets the menus offer
                    // Download again.
                    if (uri.equals(getCurrentFileUri())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        String message = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown; otherwise the ERROR label.
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        // The status extra must be the exact name of a CacheState constant for
                        // valueOf; a missing extra is ignored.
                        String newState = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATUS");
                        if (newState != null) {
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(newState);
                            setStatusText(state);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick of the timer flips the current time between visible and invisible; when the ticks
     * come is set by BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (blinkOn) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no colour was found, so the layouts keep their look; the text
        // colour is applied either way, and a text colour of -1 falls back to the theme colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);

    }

    @Override
    protected void setContentView() {
        // Called by the base activity to inflate the episode layout whose views this class looks
        // up.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities that can act as this screen's parent, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label for analytics, paired with the title string below.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast29886_activity_title);
    }

}
