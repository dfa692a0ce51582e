/*
 * Shows the podcast's episodes in a RecyclerView and drives playback through a bound AudioService,
 * with downloads, saved resume positions and per-episode cache state coming from a bound
 * AudioCacheService. The playlist is either built at once from the Podcast29887 track resource
 * arrays or, when it is expandable, loaded or expanded by the Podcast29887_PlaylistManager
 * service, which hands the result back through its static setLoadedPlaylist/getLoadedPlaylist pair
 * and a broadcast. onStart binds both services and registers four broadcast receivers, and onStop
 * undoes all of it, so every service field and view may be null between the two. Each episode's
 * context menu carries the playlist position in the item id and the chosen action in the group id.
 * CacheSyncTask brings the cache records back in line with the files on disk and with what the
 * player is doing, and the remaining code shows a track-info dialog and sets an episode as
 * ringtone, notification or alarm sound after the needed permissions.
 */
package com.mivorio.dev245803.app721966;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the episode click listener and the episode menu listener for PlaylistAdapter;
 * refreshAdapter passes this instance as the context and as both listeners.
 */
public class Podcast29887 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener {

    /**
     * One helper shared by every instance; its only use here is the parent check in
     * isParentReachable.
     */
    private static ActivityHelper navigationHelper = new ActivityHelper();
    /**
     * Despite its name, this holds the id returned by ResourceLookup.getResourceId, and -1 means
     * it has not been looked up yet. The share actions turn it into a name through
     * ResourceLookup.getResourceName when they have no other text.
     */
    int themeColor = -1;
    /**
     * Remembers which sound request (1 ringtone, 2 notification, 3 alarm) is waiting on a
     * permission dialog or the system write-settings screen, so the request can go on once that
     * returns. -1 means nothing is pending, and each outcome resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that belongs with pendingRequestCode; both are set together and cleared
     * together.
     */
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so that a fast run of repeat changes updates the
     * text of the toast already on screen.
     */
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Null until audioServiceConnection connects. Callers check it before use because the binding
     * is asynchronous and ends again in onStop.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. It maps an episode uri to a cached file path, a
     * saved resume position and a download state.
     */
    private AudioCacheService cacheService;
    /**
     * Created and registered in onStart and set back to null in onStop; the null check in onStart
     * is what stops a second registration.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true only once the connection callback runs; audioServiceBindRequested covers the
     * time between bindService and that callback.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called, so a repeated onStart or an AUTOPLAY broadcast does not bind
     * a second time while the first bind is still pending. onStop unbinds when either flag is set,
     * which also releases a bind that never connected.
     */
    private boolean audioServiceBindRequested = false;
    /**
     * Same bound/requested pair as for the audio service, here for the cache service.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * The episode list on screen. It is replaced by PlaylistManager broadcasts, or by the
     * service's own instance when audioServiceConnection finds the service already holding the
     * same playlist, so that both sides then share one current index and state.
     */
    private Playlist playlist;
    private CacheStore cacheState;
    /**
     * At most one sync runs at a time: every place that starts one first cancels the one before,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Looked up lazily by setStatusText and cleared in onStop and playTrack, so the next use looks
     * it up again.
     */
    private TextView trackTitleView;
    /**
     * Found lazily when the first POSITION_CHANGED broadcast arrives and dropped in onStop.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Each of these four flags decides whether its entry is added in onCreateEpisodeMenu and
     * whether the same group is acted on in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every tick of timeBlinker; it decides whether the current-time view is visible or
     * invisible on that tick.
     */
    private boolean trackTitleBlinkVisible = false;
    private View trackInfoView;
    /**
     * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
     * and the asset error path in onPrepareDialog use it to run dialog work there even when the
     * call comes from a task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live dialog
     * and onPrepareDialog puts it back after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog (dialog 2). They are saved in and restored from the
     * instance bundle, so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose info is being fetched for dialog 3; non-null means a fetch is waiting, and it
     * is saved in the bundle as "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch (live stream, asset metadata or remote); the progress dialog's cancel
     * listener and stopGettingStreamMetadata cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewHtml; a uri equal to it is not queried again. It
     * is volatile because it can be reached from task callbacks as well as the main thread, and it
     * is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable on the track resource arrays. When true the playlist goes
     * through the manager service, and onRestart and onStop save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the audio service are ready;
     * refreshAdapter and audioServiceConnection each check it and clear it.
     */
    private boolean playlistRefreshPending;
    /**
     * Last toolbar swatch reported through onToolbarSwatchReady; a report of -1 leaves it
     * unchanged.
     */
    private int toolbarSwatch;

    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * this is false.
     */
    private boolean refreshActionNeeded;
    /**
     * Set when a spinner is asked for before the menu item exists; onCreateOptionsMenu sees it and
     * starts the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and its cancel listener clear it,
     * and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Kept only while the refresh action is in the menu; otherwise null, which makes
     * showRefreshSpinner defer.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setStatusText, saved in the bundle so it can be shown again after
     * recreation.
     */
    private String statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast29887_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes do not alter its own size, so adapter updates
        // do not trigger a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The check keeps any value already set; on a new instance the field starts at -1, so the
        // lookup runs.
        if (themeColor == -1)
            themeColor = ResourceLookup.getResourceId(this);

        // True when the restored state had a fetch waiting or the dialog open; it forces the saved
        // playlist to be treated as too old.
        boolean needLoadStatus = false;
        if (savedInstanceState != null) {
            // Keys read here must match onSaveInstanceState exactly, including the literal
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Computed only from restored state, so a first launch always leaves it false.
            needLoadStatus = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only while the dialog is
            // open.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the text also shows it in the track title view at once.
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so a new instance never auto-plays unless something sets it
        // later.
        playlistRefreshPending = false;

        // While the manager is already loading or expanding, no second request is sent; the result
        // reaches this instance through PlaylistManagerReceiver. On a first launch the flags are
        // recomputed here, and after recreation they come from the bundle.
        if (Podcast29887_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29887_track_types, R.array.Podcast29887_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // Only expanding shows the spinner; a plain load finishes without it.
            if (Podcast29887_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        else {
            // Manager not busy: an expandable playlist is loaded asynchronously, any other is
            // built here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29887_track_types, R.array.Podcast29887_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // force a reload when track info is shown or pending
                long maxSavedAgeMillis = (!showingTrackInfo && !needLoadStatus) ? 86400000L : 0L;
                // Example: neither flag set gives a limit of 86400000 ms (24 h), so a saved file
                // up to a day old is accepted. With the dialog open or a fetch waiting the limit
                // is 0. The playlist field stays null until PLAYLIST_LOADED arrives; a
                // PLAYLIST_NOT_LOADED broadcast leads to refreshPlaylist.
                loadPlaylist(maxSavedAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used in refreshPlaylist, and isSamePlaylist is what links
                // the activity's playlist to the service's one, so both places must stay equal.
                builder.id = "Podcast29887/podcast_playlist_721966_245803_29887";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast29887_track_files, R.array.Podcast29887_track_titles, R.array.Podcast29887_track_descriptions, R.array.Podcast29887_track_types);
                trackBuilder.sourceType = Playlist.SourceType.MANUAL;
                // At this point playlist is null and, on a new instance, the service is not yet
                // bound (binding starts in onStart), so getPlaybackOrder returns SEQUENTIAL.
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Names the screen linked to this playlist; onEpisodeClick and goto_current_track
                // start Podcast29887_Episode.
                trackBuilder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29887_Episode";
                playlist = trackBuilder.build();
                // Creates the adapter for the first time, because this branch has no asynchronous
                // load to wait for.
                refreshAdapter();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Rotation is read only when the window manager returns a display; otherwise it stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the recycler, track_title, seekbar and time_current
        // views that this class finds by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a change made in PodcastPreferences counts once the user comes
        // back.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();

        // Both flags are checked so a bind that is still pending is not repeated.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The START action is given with an explicit component; the service is created on bind
            // because of BIND_AUTO_CREATE.
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each visible period has exactly one registration.
        if (cacheServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
            // The filter needs the default category to match broadcasts sent with
            // CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                registerReceiver(cacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;

            // Playback broadcasts; AudioServiceReceiver drops them unless the service is playing
            // this playlist.
            filter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService after setAsRingtone starts it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Results of the LOAD, SAVE and EXPAND requests sent to the playlist manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Used by onStart and by the AUTOPLAY path of AudioCacheServiceReceiver. It does nothing while
     * a bind exists or is pending, and the PLAYER_TYPE extra 2 is the same value this class writes
     * to audioService.playerType everywhere.
     */
    private void bindAudioService() {
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys written here are the ones read in onCreate.
        super.onSaveInstanceState(outState);

        // Left out when no fetch is waiting, so onCreate reads null and does not force a reload.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog only while it is open; otherwise the key is
        // missing and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadPlaylist(long maxSavedAgeMillis) {
        // The request goes to the manager service with the JSON file name and the largest age of
        // saved file it may use. The answer arrives on PlaylistManagerReceiver as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.action.LOAD", null, this, Podcast29887_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29887_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays. The
     * playlist is built without addTracks and handed over through the static setLoadedPlaylist
     * before startService, so the manager finds it when the intent arrives. The result comes back
     * as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void refreshPlaylist() {
        // The application context is used, as in the other cache-service intents, so the request
        // is not tied to this activity instance.
        Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast29887_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast29887/podcast_playlist_721966_245803_29887";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29887_Episode";
        Playlist playList = builder.build();
        // Must come before startService: the manager reads the static playlist when it handles
        // EXPAND, and the resource ids below tell it which arrays to expand into it.
        Podcast29887_PlaylistManager.setLoadedPlaylist(playList);

        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast29887_track_files);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast29887_track_titles);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast29887_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast29887_track_types);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29887_playlist.json");
        // Asks the manager to save the expanded list itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not built yet, this only sets startProgressWhenReady.
        showRefreshSpinner();
    }

    /**
     * The first call creates the adapter with the current playlist and cache service; later calls
     * swap in the new playlist, and a cache service only when it is bound. It does nothing before
     * the view is set up.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast29887));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null)
                        adapter.setCacheStore(cacheService);
                }
            }

            // Restores the list position written in savePreferences; it starts at 0 when nothing
            // was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // start the first track once the playlist is ready, unless another playlist is paused
            if (playlistRefreshPending && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service stopped, or paused while holding another playlist, starts track
                // 0; paused on this same playlist, it is left alone so that pause is not
                // overridden. The flag is cleared in either case so this runs once.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Builds the share text for an episode. Example: title "Ep 1", artist "A", empty album, a date
     * set: "Ep 1 (A, <abbreviated date>) <uri>", which is then placed into the listening_to
     * string. With an empty title only the uri is used, and a null item gives listening_to with an
     * empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            int titleLength = title != null ? title.length() : 0;
            if (titleLength > 0) {
                result = title;
                String artist = item.artist;
                String album = item.album;
                String sortableDate = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = sortableDate != null && sortableDate.length() > 0;
                // The bracket part is added only when at least one of artist, album or date is
                // present; the date is read through DateParser and then formatted as a short date
                // for the device.
                if (haveArtist || haveAlbum || haveYear) {
                    result = result + " (";
                    if (haveArtist) {
                        result = result + artist;
                        if (haveAlbum)
                            result = result + ", " + album;
                        if (haveYear)
                            result = result + ", " + DateUtils.formatDateTime(this, DateParser.parse(sortableDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else {
                        if (haveAlbum) {
                            result = result + album;
                            if (haveYear)
                                result = result + ", " + DateUtils.formatDateTime(this, DateParser.parse(sortableDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                        else {
                            if (haveYear)
                                result = result + DateUtils.formatDateTime(this, DateParser.parse(sortableDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    result = result + ")";
                }
                if (result.length() > 0)
                    result = result + " ";
                // The uri is always put after the title text so the shared message links to the
                // episode.
                result = result + item.uri;
            }
            else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                    result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playlist state on every pause, so a return through onCreate
        // or refreshAdapter scrolls back to the same spot.
        savePreferences();

        // Reset here so a retain flag from an earlier configuration change does not carry over.
        retainingInstance = false;
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // NO_POSITION, for instance when no row is fully visible, is stored as 0.
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == RecyclerView.NO_POSITION)
                firstItemPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);
                    if (playlist != null) {
                        // The playback state is saved by enum name, together with the current
                        // index, next to the list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes to disk before returning, so the value is in place when
                    // refreshAdapter or a new instance reads it.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reloaded on return. Status EXPANDED means the manager has
        // a newer list and it is expanded again; SAVED reloads the file with the 24-hour limit;
        // any other status changes nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestarted();
            PlaylistStatus status = Podcast29887_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the list when leaving the screen, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Podcast29887_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync task uses both services, which are released below, so it is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind is done or only requested, because both states hold a connection
        // that must be released.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter drops its cache store before the cache service is unbound, so rows drawn
        // afterwards do not read a released service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheStore((CacheStore) null);

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        // Each receiver is unregistered and nulled so onStart registers it again next time.
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped here and looked up again on the next use.
        trackTitleView = null;
        seekBar = null;

        // Clears the menu's action view and the deferred spinner flag, so an old spinner is not
        // shown when the user returns.
        hideRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    private boolean cachedFileExists(String fileName) {
        // Maps the uri through cacheService.getString to a file path and checks that the file is
        // there. It returns false when the cache service is not bound or the name is null or
        // empty.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getString(fileName)).exists();
    }

    private void setStatusText(String text) {
        // Kept so onSaveInstanceState can save the text even when no title view exists.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private boolean isPlayingPlaylist() {
        // True only when both the service and the playlist exist and the service holds this same
        // playlist, judged by isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev245803.app721966.R.menu.podcast_list_options_menu, menu);

        // When shown, the share action always sits in the toolbar with the share icon.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev245803.app721966.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The menu item is kept so showRefreshSpinner can set its action view; a spinner asked for
        // before the menu existed is started here.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case com.mivorio.dev245803.app721966.R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }
            case com.mivorio.dev245803.app721966.R.id.share: {
                String text = "";
                // Prefer the service's now-playing text unless it is empty or equals the no_track
                // string, then add the uri of the item the service holds. Without a current
                // service track, fall back to the playlist's current item when one is selected.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev245803.app721966.R.string.no_track)))
                        text = getString(com.mivorio.dev245803.app721966.R.string.listening_to, title);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing produced text, the share names the resource found from themeColor.
                if (text.length() == 0)
                    text = getString(com.mivorio.dev245803.app721966.R.string.listening_to, ResourceLookup.getResourceName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case com.mivorio.dev245803.app721966.R.id.stop: {
                if (audioService != null) {
                    // The stop action is sent as a start command to the service's own class, so it
                    // also works without a binding.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position first, because the new playlist from PLAYLIST_EXPANDED
                // goes through refreshAdapter, which scrolls to the saved position.
                savePreferences();
                refreshPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.mivorio.dev245803.app721966.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // setShuffleMode returns false when there is no playlist, which then lets the
                // superclass handle the item.
                handled = setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                break;
            }
            case com.mivorio.dev245803.app721966.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                break;
            }
            case com.mivorio.dev245803.app721966.R.id.repeat_mode_off: {
                if (playlist != null) {
                    // A null message means no toast for repeat changes chosen from the menu.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case com.mivorio.dev245803.app721966.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case com.mivorio.dev245803.app721966.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    // Shown only when the service holds this playlist and it has a current index,
                    // the same test onPrepareOptionsMenu uses for visibility.
                    if (!playingThisPlaylist || currentTrackIndex == -1)
                        Toast.makeText(this, com.mivorio.dev245803.app721966.R.string.no_current_track, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, Podcast29887_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        // The episode screen takes the playlist from the static handoff, and
                        // CLEAR_TOP closes any screens above an existing episode screen in the
                        // task.
                        Podcast29887_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                else {
                    Toast.makeText(this, com.mivorio.dev245803.app721966.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // Items not handled here go to the superclass.
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == com.mivorio.dev245803.app721966.R.id.play) {
                if (audioService != null) {
                    // Play hands over the playlist and the current index; with no playlist the
                    // index is 0. getCurrentIndex can return -1 when nothing is selected.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.mivorio.dev245803.app721966.R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == com.mivorio.dev245803.app721966.R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == com.mivorio.dev245803.app721966.R.id.prev) {
                // When the service plays this playlist, the service is asked to step. Otherwise
                // only the playlist's own cursor moves and the rows are redrawn, which changes the
                // selection without starting playback.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.mivorio.dev245803.app721966.R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.mivorio.dev245803.app721966.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE: SEQUENTIAL turns into SHUFFLE with the
                // "on" message, and any other value, null included, turns into SEQUENTIAL with the
                // "off" message.
                Playlist.ShuffleMode shuffleMode = this.getPlaybackOrder();
                String msg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    msg = getString(com.mivorio.dev245803.app721966.R.string.audio_shuffle_is_on);
                else
                    msg = getString(com.mivorio.dev245803.app721966.R.string.audio_shuffle_is_off);
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, msg);
            }
            else if (id == com.mivorio.dev245803.app721966.R.id.indicator_repeat) {
                // A missing playlist or a null mode counts as OFF. Each tap moves one step along
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev245803.app721966.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev245803.app721966.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev245803.app721966.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL. onCreate, refreshPlaylist
     * and both playlist broadcasts take their shuffle mode from here.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playlistOrder = null;
        if (playlistOrder == null) {
            if (playlist != null) {
                // The playlist's mode is returned as it is, even when null; the service is asked
                // only when there is no playlist.
                playlistOrder = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistOrder = audioService.getShuffleMode();
            }
            else
                playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistOrder;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown; supportInvalidateOptionsMenu in the service and
        // playlist callbacks makes it run again after those change.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                item.setVisible(playingThisPlaylist && currentTrackIndex != -1);
            }
            else {
                item.setVisible(false);
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // 50 is the request code requestWriteSettings uses for the system write-settings
            // screen. If the right is now granted, the saved request goes on to the
            // storage-permission step; if not, the pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        saveTrackWithPermission(pendingRequestCode, pendingItemId);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        // The superclass sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            // Dialog 2 is the track-info view. It is inflated once and kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is an indeterminate progress dialog shown while an info fetch runs;
            // onPrepareDialog starts the fetch each time it is shown.
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and forgets the item. removeDialog drops the
                        // cached dialog so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields each time it is shown. Each of artist, album,
        // year, stream status and description shows its heading, divider and value only when its
        // text is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title.setText(trackInfoTitle);
                    else
                        title.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; scrolling at
                            // once would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Taken into a local final variable because the IOException path passes it to a posted
            // runnable after pendingTrackInfoItem has been cleared.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A live stream whose last info fetch failed is not queried again; the dialog
                    // shows the item with empty media info.
                    if (isNewHtml(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        Podcast29887_StreamInfoCallback callback = new Podcast29887_StreamInfoCallback(this, pendingItem);
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(callback);
                        trackInfoTask = liveTask;
                        liveTask.execute(pendingItem.uri);
                    }
                    else
                        showTrackInfo(pendingItem, MediaInfo.empty());
                }
                else {
                    pendingTrackInfoItem = pendingItem;
                    Podcast29887_TrackInfoListener callback = new Podcast29887_TrackInfoListener(this, pendingItem);
                    // Example: playlist folder "audio" and uri "ep1.mp3" open the asset
                    // "audio/ep1.mp3"; with a null or empty folder the uri is opened as it is.
                    if (pendingItem.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(callback);
                        trackInfoTask = loader;
                        String fileName;
                        try {
                            fileName = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            loader.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Podcast29887_ItemTrackInfo(this, pendingItem));
                        }
                    }
                    else {
                        // Neither a live stream nor an asset, so the uri is given to
                        // RemoteTrackInfoFetcher.
                        RemoteTrackInfoFetcher fetcher = new RemoteTrackInfoFetcher(callback);
                        trackInfoTask = fetcher;
                        fetcher.execute(pendingItem.uri);
                    }
                }
            }
            else if (handler != null)
                handler.post(new Podcast29887_TrackInfoError(this));
        }
    }

    /**
     * Called when a fetch ends, possibly from a task callback. The task fields are cleared at once
     * so a new fetch can start, and the dialog work is posted to the handler. It closes the
     * progress dialog, fills the trackInfo fields from the item and the media info, and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo mediaInfo) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);
                    // The check against MediaInfo.empty() compares references, so only that same
                    // instance counts as no info.
                    if (mediaInfo != null && mediaInfo != MediaInfo.empty()) {
                        String ls = System.getProperty("line.separator");

                        // Example: title "Live" with stream name "Station" gives "Live", two line
                        // separators and then "Station"; an empty name leaves only the title.
                        if (mediaInfo.getName().length() > 0)
                            trackInfoTitle = item.title + ls + ls + mediaInfo.getName();
                        else
                            trackInfoTitle = item.title;

                        // Status text is one line each: online when status is non-zero and offline
                        // otherwise, then current and unique listeners, peak, maximum and bitrate,
                        // joined with the platform line separator.
                        trackInfoShoutcast = (mediaInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + ls +
                            getString(R.string.metadata_current_listeners, mediaInfo.currentListeners, mediaInfo.uniqueListeners) + ls +
                            getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners) + ls +
                            getString(R.string.metadata_max_listeners, mediaInfo.maxListeners) + ls +
                            getString(R.string.metadata_bitrate, mediaInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so values from an earlier track do not
                    // show, and the scroll starts at the top.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Cancels any running fetch and forgets the waiting item; the progress dialog itself is left
     * alone.
     */
    void stopGettingStreamMetadata() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
    }

    void setupTrackInfoForSharing() {
        // Resets the saved scroll of the track-info dialog to the top.
        trackInfoScrollY = 0;
    }

    void registerForStreamInfo() {
    }

    /**
     * Starts the episode at the given position. The index is set on the playlist first and the
     * item is then read from the adapter at the same position. Without an item or a bound service
     * nothing is sent.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (trackAdapter != null)
            item = (AudioItem) trackAdapter.getItem(position);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayWhenReady(true);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service receives the index as TRACK_INDEX, together with the playlist set
                // just above.
                playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", position);

                // resume from the saved position, if any
                if (cacheService != null) {
                    // A saved resume position of 0 or more is sent as SEEK_TO; a negative value
                    // from getInt sends no seek.
                    int favoritePosition = cacheService.getInt(item.uri);
                    if (favoritePosition >= 0)
                        playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", favoritePosition);
                }
                startService(playIntent);

                // Dropped so the next setStatusText finds the view again.
                trackTitleView = null;

                // Binds with the play intent when no connection exists yet, so the activity gets
                // the service callbacks for the track it just started.
                if (!audioServiceBound) {
                    audioServiceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public void onEpisodeClick(int episodeIndex) {
        // Negative indices are ignored. The playlist reaches the episode screen through the static
        // setLoadedPlaylist, and the start goes through AdLoader.showInterstitial.
        if (episodeIndex >= 0) {
            Intent intent = new Intent(this, Podcast29887_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", episodeIndex);
            Podcast29887_PlaylistManager.setLoadedPlaylist(playlist);
            final Intent forkIntent = intent;
            AdLoader.showInterstitial(this, new ActivityLauncher(this, forkIntent));
        }
    }

    /**
     * Saves the request and the position first. Then it either asks for the storage permission,
     * with or without an explanation dialog, or, when the permission is already granted, sets the
     * sound right away and clears the pending request.
     */
    private void saveTrackWithPermission(int requestCode, int itemId) {

        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code (1, 2 or 3) is used as the
                                        // permission request code, so onRequestPermissionsResult
                                        // knows which sound type to set.
                                        ActivityCompat.requestPermissions(Podcast29887.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                // No explanation needed: the request goes out straight away with the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already granted: codes 1, 2 and 3 map to ringtone, notification and
            // alarm; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling with
     * back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Modifying system settings needs an explicit grant only from Android M (API 23) on, so
        // older versions return true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Saves the request and explains why it is needed. OK opens the system screen for this app
     * with request code 50, whose result goes to onActivityResult; cancel or dismiss drops the
     * request.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri must name this app's package so the settings screen
                        // opens on its own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app721966"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Codes 1 to 3 are the sound requests made in saveTrackWithPermission. An empty grantResults,
     * which arrives when the request is interrupted, sets nothing. The pending request is cleared
     * after every result, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Checks shared storage, the playlist, the index and the item's type before asking
     * SetRingtoneService to do the work. Each failed check shows a toast naming the sound type
     * through getTypeName.
     */
    private void setAsRingtone(int selectedItemPosition, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(selectedItemPosition) ? playlist.getItem(selectedItemPosition) : null;
                if (item != null) {
                    boolean allowedByMediaType = true;
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        allowedByMediaType = false;
                    }
                    if (allowedByMediaType) {
                        boolean wifiAvailable = true;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            // wifiAvailable is false when the device reports PHONE_TYPE_NONE. Only
                            // the ringtone type is refused in that case; notification and alarm
                            // sounds still go ahead.
                            int phoneType = telephonyManager.getPhoneType();
                            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                                wifiAvailable = false;
                        }
                        if (!wifiAvailable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Item, playlist folder and sound type go to the service; its
                            // RINGTONE_SET or ERROR broadcast comes back to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings and throws
     * IllegalArgumentException for any other value. setAsRingtone only ever passes those three.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;
        // The item id carries the playlist position, because onCreateEpisodeMenu adds every entry
        // with itemIndex as its id. The group id selects the action. Group numbers here must match
        // the ones used there.
        int position = item.getItemId();
        // An id of -1 never comes from onCreateEpisodeMenu, so such an item goes to the
        // superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first make sure the app may write system settings and then go on
                // to the storage-permission step with the matching request code.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, position);
                        }
                        else
                            requestWriteSettings(1, position);
                    }
                    break;
                }
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, position);
                        }
                        else
                            requestWriteSettings(2, position);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, position);
                        }
                        else
                            requestWriteSettings(3, position);
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        String text = null;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // The share text comes from the selected item, not from the one
                                // playing.
                                text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ResourceLookup.getResourceName(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6: {

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackInfoItem to start the fetch.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Download and play: only downloadable items that are not live streams.
                        // With the cache service bound the request goes to it directly; otherwise
                        // a DOWNLOAD intent with AUTOPLAY true starts it, and
                        // AudioCacheServiceReceiver plays the episode when DOWNLOADED arrives.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, true);
                            else {
                                Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Same as group 11 but with autoplay off.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, false);
                            else {
                                Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; with none, nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Stream (14) and play (15) both start the episode through playTrack; the cache
                // state shown in the menu is what set them apart.
                case 14:
                    playTrack(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop are sent only when the service holds this playlist and
                        // the position is its current track, so a stale menu cannot pause some
                        // other episode.
                        if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setPlayWhenReady(true);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setPlayWhenReady(true);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Rewind on the current track seeks the player to 0 and sets the saved
                        // resume position to 0. On any other track it only sets the saved position
                        // to 0, which needs the cache service. Rows are redrawn when something
                        // changed.
                        if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setPlayWhenReady(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.putInt(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Delete goes to the bound service, or otherwise through a DELETE
                            // intent; either way the DELETED broadcast shows a toast when the
                            // episode is in this playlist.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

            default:
                result = super.onContextItemSelected(item);
                break;
            }
        }
        else
            result = super.onContextItemSelected(item);
        return result;
    }

    /**
     * Builds the long-press menu for one episode. Every entry uses itemIndex as its id and a group
     * number that onContextItemSelected maps to an action, so both must keep the same numbers.
     * Playback and download entries appear only while the cache service is bound; share, info and
     * the sound entries do not depend on it.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int itemIndex) {

        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            }
            else
                menu.setHeaderTitle(com.mivorio.dev245803.app721966.R.string.audio_context_menu_title);

            String fileName;
            CacheItem.CacheState state;
            boolean itemIsCurrentlyPlaying = false;

            if (cacheService != null) {

                // An item that needs no download (not downloadable, local, or already downloaded)
                // gets play, pause, stop, rewind and delete. Other items get the download, cancel
                // and stream entries below.
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.isLocal() || cacheService.isDownloaded(selectedItem.uri)) {
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        itemIsCurrentlyPlaying = true;
                    // This branch reads the playlist's own playbackState, which setPlaylistRef
                    // copies from the service.
                    AudioService.PlaybackState itemPlaybackState = playlist.playbackState;
                    if (!itemIsCurrentlyPlaying || itemPlaybackState != AudioService.PlaybackState.Playing)
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                    if (itemIsCurrentlyPlaying) {
                        // Pause appears for Playing or Preparing; stop for any state other than
                        // Stopped.
                        if (itemPlaybackState == AudioService.PlaybackState.Playing || itemPlaybackState == AudioService.PlaybackState.Preparing)
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        if (itemPlaybackState != AudioService.PlaybackState.Stopped)
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getInt(selectedItem.uri) > 0)
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    if (selectedItem != null && cacheService.isDownloaded(selectedItem.uri))
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                }
                else {
                    if (downloadOptionsEnabled) {
                        fileName = selectedItem.uri;
                        boolean downloadingState = false;
                        state = cacheService != null ? cacheService.getType(fileName) : null;
                        // Download entries are hidden while the episode is queued, downloading,
                        // downloaded or playing; "download and play" is also hidden while it
                        // streams.
                        downloadingState = state == CacheItem.CacheState.QUEUED;
                        downloadingState = downloadingState || state == CacheItem.CacheState.DOWNLOADING;
                        downloadingState = downloadingState || state == CacheItem.CacheState.DOWNLOADED;
                        downloadingState = downloadingState || state == CacheItem.CacheState.PLAYING;
                        if (!downloadingState) {
                            if (cacheService.getType(selectedItem.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    fileName = selectedItem.uri;
                    boolean cancelEnabled;
                    cancelEnabled = cacheService != null && cacheService.getType(fileName) == CacheItem.CacheState.DOWNLOADING;
                    if (cancelEnabled)
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    fileName = selectedItem.uri;
                    boolean streamingSupportedState = false;
                    state = cacheService != null ? cacheService.getType(fileName) : null;
                    // Stream is offered only when the episode is not already streaming,
                    // downloading, downloaded or playing.
                    streamingSupportedState = state == CacheItem.CacheState.STREAMING;
                    streamingSupportedState = streamingSupportedState || state == CacheItem.CacheState.DOWNLOADING;
                    streamingSupportedState = streamingSupportedState || state == CacheItem.CacheState.DOWNLOADED;
                    streamingSupportedState = streamingSupportedState || state == CacheItem.CacheState.PLAYING;
                    if (!streamingSupportedState)
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        itemIsCurrentlyPlaying = true;
                    // This branch asks the service directly whether it is playing or paused,
                    // rather than reading the playlist's playbackState.
                    if (itemIsCurrentlyPlaying && audioService.isPlaying())
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    if (itemIsCurrentlyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getInt(selectedItem.uri) > 0)
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                }
            }

            // These entries are added for any valid index, whatever the cache and playback state.
            if (shareMenuEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            if (ringtoneMenuEnabled)
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification);
            if (alarmMenuEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm);
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    // toggles the visibility of the current time view on each tick
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (trackTitleBlinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                trackTitleBlinkVisible = !trackTitleBlinkVisible;
            }
        }
    });

    /**
     * Puts the service's position on the seek bar and the time view. A position of -1 shows
     * "0:00". While the service plays it posts itself again after 1000 ms, so it runs once a
     * second until playback stops or the seek bar is dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(TimeFormat.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder, and the service object is read from its
            // serviceRef.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours. A service already
                // holding the same playlist gives its instance to the activity and the adapter, so
                // both work on one current index and one state.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }

                // A new connection means new playback state, so the cache sync runs again,
                // replacing any that is running.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }

            }

            // Rebuilds the menu so goto_current_track visibility follows the new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // Selects this screen's own cache file in the shared service; the LOADED broadcast for
            // that file name starts another sync.
            cacheService.switchCacheFile("Podcast29887_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlayWhenReady(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheStore(cacheService);

            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Only the adapter's store is cleared here; the cacheService field stays as it was.
            cacheState = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheStore((CacheStore)null);
        }
    };

    /**
     * Gives the service a newly loaded playlist while keeping its place. If the service's list is
     * not equal to the activity's current one and is a different playlist altogether, it returns
     * without changes. Otherwise the current index is carried over and the service's playback
     * state is copied before the new list is handed to the service.
     */
    private void setPlaylistRef(Playlist playlistRef) {
        if (audioService != null && playlistRef != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(playlistRef))
                        return;
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service list's index is kept while it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. Example: index -1 and the current item found at 4 in
                    // the new list gives 4; not found gives -1 and the index is left as it was.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // locate the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlistRef.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = playlistRef.indexOf(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (playlistRef.isValidIndex(currentIndex))
                        playlistRef.setCurrentIndex(currentIndex);
                }
                playlistRef.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlistRef);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the mode to the service and the playlist, then saves its enum name under REPEAT_MODE
     * in the shared "SoundBoardActivity" preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app721966.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Only non-empty messages are shown; the menu items pass null, so they change the mode
        // without a toast.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }

        }
    }

    /**
     * Only the playlist's mode changes; the service gets nothing here. Returns false and shows
     * nothing when there is no playlist, so the menu path hands the item on to the superclass.
     */
    private boolean setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist == null)
            return false;
        playlist.shuffleMode = shuffleMode;
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Both result actions from SetRingtoneService are matched, and neither shows anything on this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Playlist playlistRef;
            boolean alreadyPlayingThisPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // list that was on screen; a service with no playlist also counts as playing this
                // one.
                alreadyPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle are read before the swap, so getPlaybackOrder returns the
                // mode of the old list, or the service's mode, and the new list keeps the user's
                // choice.
                repeatMode = getStoredRepeatMode();
                shuffleMode = getPlaybackOrder();
                playlistRef = Podcast29887_PlaylistManager.getLoadedPlaylist();
                if (playlistRef != null) {
                    playlist = playlistRef;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciles the service first, then redraws, then writes the list back
                    // through the manager.
                    setPlaylistRef(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // Makes sure the service holds the new instance even when setPlaylistRef
                    // returned early.
                    if (alreadyPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resources.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                alreadyPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getStoredRepeatMode();
                shuffleMode = getPlaybackOrder();
                playlistRef = Podcast29887_PlaylistManager.getLoadedPlaylist();
                if (playlistRef != null) {
                    playlist = playlistRef;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same steps as PLAYLIST_LOADED without the save, because the EXPAND request
                    // already asked the manager to save; the spinner is stopped afterwards.
                    setPlaylistRef(playlist);
                    refreshAdapter();
                    if (alreadyPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name is turned into the enum with valueOf, which throws
                    // IllegalArgumentException for a name PlaylistStatus does not have. Only
                    // ERROR_EXPANDING causes a reaction, and that is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every playback broadcast is dropped unless the service is playing this same
            // playlist, so another screen's playback never moves this seek bar.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
                        // Kept as the resume position, as the episode screens keep it.
                        if (cacheService != null) {
                            // Stores the position under the FILE extra each time it changes, so
                            // playTrack can resume there later.
                            cacheService.putInt(intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE"), position);
                        }
                        // The maximum comes from the service's duration on every update, so the
                        // bar's scale follows a track change.
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(TimeFormat.formatMillis(position));
                    }
                }
                else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    // A playback error replaces the track title with the service's message.
                    if (msg != null)
                        setStatusText(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    position = -1;
                    if (playlist != null)
                        position = playlist.indexOf(fileName);
                    if (position != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setPlayWhenReady(true);

                        }
                        Intent serviceIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, Podcast29887.this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                        startService(serviceIntent);
                        // Binds if needed, because the download can finish after the connection
                        // was lost.
                        bindAudioService();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (playlist != null) {
                        position = playlist.indexOf(fileName);
                        if (position != -1)
                            Toast.makeText(Podcast29887.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
                // Runs only for this screen's cache file, named in cacheServiceConnection; a load
                // for another screen's file is ignored.
                if (fileName != null && fileName.equals("Podcast29887_cache.dat")) {
                    if (cacheSyncTask != null)
                        cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {

            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                // Cache errors show as a long toast only when the message is non-empty.
                if (msg != null && msg.length() > 0)
                    Toast.makeText(Podcast29887.this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The playlist is placed in the static handoff before the service starts so the manager finds
     * it when handling SAVE, and it writes the list to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.action.SAVE", null, this, Podcast29887_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29887_playlist.json");
        Podcast29887_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the refresh item present the spinner layout replaces the icon at once. Otherwise the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears the deferred flag too, so a menu built later does not start a spinner for a refresh
     * that has already ended.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A raw AsyncTask: doInBackground walks the playlist off the main thread and fixes cache
     * records, and onPostExecute redraws the list on the main thread when something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] none) {

            // The walk uses the list held when it starts.
            Playlist playlist = Podcast29887.this.playlist;
            AudioItem currentItem;
            boolean changed;
            if (playlist != null && cacheService != null) {
                // Named for cleanup: when shared storage is unavailable, or the cached file is
                // missing, a record marked downloaded is set back to not downloaded. Example:
                // downloaded true, storage available, file missing gives putBoolean(false) and
                // changed.
                boolean cleanupDownloadFiles = StorageUtils.isExternalStorageAvailable();
                // When auto-download is on, records still QUEUED are downloaded again without
                // autoplay, for downloadable non-live items only.
                boolean restartFailedDownloads = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() is the value
                    // each item is matched against.
                    currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int playListSize = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step so a cancel from onStop or a newer
                    // sync ends the walk early.
                    for (int i = 0; i < playListSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean itemIsCurrentlyPlaying = item.matches(currentItem);
                            if (cacheService.hasItem(fileName)) {
                                CacheItem cs = cacheService.getItem(fileName);
                                if (cs.downloaded && !(cleanupDownloadFiles && cachedFileExists(fileName))) {
                                    cacheService.putBoolean(fileName, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cs.state;
                                if (restartFailedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.download(item.uri, false, false);
                                }
                                else {
                                    // A record left PLAYING or STREAMING that is not the service's
                                    // current item is reset to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playingThisList || !itemIsCurrentlyPlaying) {
                                            cacheService.putAs(fileName, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item's record is set from the live player: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and untouched when
                            // stopped.
                            if (playingThisList && itemIsCurrentlyPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putAs(fileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.putAs(fileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.putAs(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the downloaded flags are checked; play states are
                    // not changed.
                    int playListSize = playlist.size();
                    changed = false;
                    for (int i = 0; i < playListSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (cacheService.hasItem(fileName) && cacheService.getItem(fileName).downloaded
                                    && !(cleanupDownloadFiles && cachedFileExists(fileName))) {
                                cacheService.putBoolean(fileName, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
                changed = false;
            }
            // The result is boxed for the raw AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task does not redraw, so a stale walk cannot overwrite the rows after a
            // newer sync has started.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Gates the download entries in onCreateEpisodeMenu.
     */
    private static boolean downloadOptionsEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to the superclass's analytics.
        return "Podcast";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast29887_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lower-cases "Podcast" with the default locale and adds "_event", giving "podcast_event".
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 is ignored so the last valid swatch is kept.
        if (swatch != -1)
            toolbarSwatch = swatch;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent screens are listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the style name "material" whether a parent screen can be
        // reached.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

}
