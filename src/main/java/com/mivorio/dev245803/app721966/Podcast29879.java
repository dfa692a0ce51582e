/*
 * Lists a podcast's episodes in a RecyclerView and controls playback by binding to AudioService
 * and AudioCacheService and by sending intents to them. The playlist is built straight from
 * resource arrays, or, when those arrays are expandable, comes from Podcast29879_PlaylistManager.
 * That manager loads a saved JSON file or expands and saves one, then reports back through a
 * broadcast. onStart binds both services and registers four receivers, and onStop saves, unbinds
 * and unregisters them, so the service fields are only reliable between those calls. A
 * CacheSyncTask is restarted each time either service connects or the cache file finishes loading,
 * and it brings each episode's cache state in line with what the audio service is playing.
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
 * An activity that lists the episodes of a podcast
 */
public class Podcast29879 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.EpisodeMenuListener {

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow. The
     * track-info dialog shows the collected fields, and the getting-track-info progress dialog is
     * the one whose onPrepareDialog starts the lookup task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group IDs
    private static final int MENU_SHARE = 4;
    /**
     * Each episode context menu entry uses one of these as its group id and the track index as its
     * item id, which is how onContextItemSelected tells the action and the track apart. The
     * ringtone, notification and alarm entries reuse the permission request codes 1 to 3 as group
     * ids, so these values must stay clear of 1, 2 and 3.
     */
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;
    private static final int MENU_INFO = 6;

    // Permissions
    private static final int MY_PERMISSIONS_FOR_RINGTONE_REQUEST = 1;
    /**
     * These codes serve three roles: the permission request code, the pendingPermissionType value
     * and the context menu group id. 50 is only the request code for the system write-settings
     * screen, which comes back through onActivityResult.
     */
    private static final int MY_PERMISSIONS_FOR_NOTIFICATION_REQUEST = 2;
    private static final int MY_PERMISSIONS_FOR_ALARM_REQUEST = 3;
    private static final int MY_PERMISSIONS_FOR_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Key in the activity's private preferences for the first fully visible row, written by
     * savePlaybackState and read back by bindPlaylistAdapter to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";

    // Save playlist & cache between invocations
    private static final String PLAYLIST_FILE_NAME = "Podcast29879_playlist.json";
    /**
     * The playlist file name goes to every LOAD, SAVE and EXPAND request sent to the playlist
     * manager. The cache file name is passed to switchCacheFile, and a LOADED broadcast only
     * triggers a resync when its FILENAME extra equals this name.
     */
    private static final String CACHE_FILE_NAME = "Podcast29879_cache.dat";

    /**
     * Static, so the value is shared by every instance of this activity; when false,
     * onCreateEpisodeMenu offers no download entries.
     */
    private static boolean offlineCacheEnabled = true;
    /**
     * Shared static helper that isParentReachable delegates to.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    // Audio service
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, and unregistered and set back to null in
     * onStop, so at most one instance is registered per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBinding is set just before bindService in onStart, and cacheServiceBound is set
     * when the connection arrives. onStop unbinds when either flag is true, which also covers a
     * bind that has not connected yet.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Set in cacheConnection.onServiceConnected and not cleared on disconnect. Code that may run
     * before the connection, such as the menu builders, playTrackAt and the sync task, checks it
     * for null first.
     */
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Both receivers follow the same lifecycle as the other two: registered in onStart when null
     * and dropped in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Async cache sync
    private CacheSyncTask cacheSyncTask;

    // Variables for track info dialog
    private View trackInfoView;
    /**
     * Text for the track-info dialog. showTrackInfo fills it, onPrepareDialog renders it, and
     * onSaveInstanceState and onCreate carry it across recreation. showTrackInfo sets artist,
     * album and year to empty strings, which makes onPrepareDialog hide those sections.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Background tasks
    AudioItem pendingTrackItem;
    /**
     * pendingTrackItem is the episode whose info is wanted: MENU_INFO sets it before showing the
     * progress dialog, and onPrepareDialog starts trackInfoTask for it. Both are cleared when the
     * result is shown, when the progress dialog is cancelled, in stopGettingStreamMetadata and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    // State
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need the playlist manager to expand them. In that case
     * the playlist arrives by broadcast and is saved on stop and reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Checked when the audio service connects and in bindPlaylistAdapter; either one may start
     * track 0 and then clears the flag.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

    // Playlist
    protected RecyclerView recyclerView;
    /**
     * The layout manager is kept so that savePlaybackState can read the first visible row and
     * bindPlaylistAdapter can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, stored only when refreshNeeded is true. Its action view is
     * swapped for a progress layout while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts the animation once the item is there. It is also saved in
     * instance state.
     */
    private boolean progressAnimationPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be on screen. onPrepareDialog only fills the views
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be replaced by the service's instance or by the
     * manager's, so code reads the field each time rather than caching it.
     */
    private Playlist playlist;

    private CacheStore cacheSource;

    /**
     * These views are looked up lazily by findViewById when first needed and set to null in
     * onStop, so they are found again after the activity comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Saved from onToolbarSwatchReady whenever the primary color is not -1.
     */
    private int toolbarColor;

    // Persist state information
    private String statusText;

    // Options
    int themeColor = -1;
    /**
     * -1 means no pending request. Both values are set before any permission dialog so that the
     * asynchronous callbacks know which sound type and track to apply, and every completion or
     * refusal path sets them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by setRepeatMode, so quick repeated taps replace the text instead
     * of queuing several toasts.
     */
    private Toast toast = null;

    // Long sounds
    private int positionUnset = -0x20000001;
    private int durationUnset = -0x20000001;

    /**
     * startAudioService binds only when both flags are false. playTrackAt binds when the service
     * is not yet bound. onStop unbinds if either flag is set and then clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    // Flags
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these flags decide which entries onCreateEpisodeMenu adds,
     * and onContextItemSelected checks the same flag again before acting. showShareAction decides
     * whether the share options item is pinned to the action bar or removed.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Time blinker
    private boolean timeBlinkVisible = false;
    /**
     * Created during field initialization, so it is tied to the looper of the thread that builds
     * the activity. showTrackInfo and the track-info error paths post their UI work through it.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation time
    private int lastRotation = -1;

    // Keep track of bound service so we can disconnect
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once the bind succeeds. It reconciles the activity's playlist
        // with the service's before anything else uses the service.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService. A different binder type would throw ClassCastException here.
            ServiceBinder binder = (ServiceBinder)service;
            Podcast29879.this.audioService = (AudioService)binder.serviceRef.get();
            Podcast29879.this.audioServiceBound = true;

            // Three cases. If the service holds a non-empty playlist that isSamePlaylist matches,
            // the activity adopts the service's instance so both share one current index and
            // playback state. If the service has no playlist or an empty one, the activity's
            // playlist is handed over. If the service holds a different non-empty playlist,
            // neither side is changed.
            if (Podcast29879.this.playlist != null && Podcast29879.this.audioService != null) {
                Playlist servicePlaylist = Podcast29879.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast29879.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast29879.this.playlist = servicePlaylist;
                        Podcast29879.this.audioService.playerType = 2;
                        Podcast29879.this.audioService.setPlayWhenReady(true);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) Podcast29879.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The same player type value 2 and setPlayWhenReady(true) are applied at every
                    // point in this class that hands a playlist to the service.
                    Podcast29879.this.audioService.setPlaylist(Podcast29879.this.playlist);
                    Podcast29879.this.audioService.playerType = 2;
                    Podcast29879.this.audioService.setPlayWhenReady(true);
                }

                // Always synchronize cache with playlist
                if (Podcast29879.this.cacheSyncTask != null) {
                    // The previous pass is cancelled before a new one starts, so only the newest
                    // CacheSyncTask goes on writing cache states.
                    Podcast29879.this.cacheSyncTask.cancel(true);
                }
                Podcast29879.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast29879.this.cacheSyncTask != null) {
                    Podcast29879.this.cacheSyncTask.execute();
                }

                // Start playing if requested - after model is initialized
                if (Podcast29879.this.autoPlayPending) {
                    // Auto-play waits for this point, after the playlist is settled, because
                    // playTrackAt needs both the service and the adapter.
                    playTrackAt(0);
                    Podcast29879.this.autoPlayPending = false;
                }
            }
            // Ensure the options menu reflects current service state
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so code
            // checking audioService for null may still see the old service.
            Podcast29879.this.audioServiceBound = false;
        }
    };

    // Keep track of bound service so we can disconnect
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service is bound. It starts the cache file load, gives the store to
        // the adapter and starts a sync pass.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The cast relies on the binder being a ServiceBinder that refers to an
            // AudioCacheService.
            Podcast29879.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // switchCacheFile only starts loading. When loading finishes,
            // AudioCacheServiceReceiver gets a LOADED broadcast for this file name and runs
            // another sync, so the pass started below may see partly loaded data.
            Podcast29879.this.cacheServiceBound = true;

            // Start loading the cache into memory
            Podcast29879.this.audioCacheService.switchCacheFile(CACHE_FILE_NAME);

            // Ensure service will play when the cache completes loading
            if (Podcast29879.this.audioService != null &&
                    Podcast29879.this.playlist != null &&
                    Podcast29879.this.playlist.isSamePlaylist(Podcast29879.this.audioService.getPlaylist())) {
                // Only done when the service is already playing this same playlist. A service
                // playing another playlist is left alone.
                Podcast29879.this.audioService.setPlayWhenReady(true);
            }
            // The adapter receives the store so each row can show its download or playback state.
            PlaylistAdapter adapter =
                    (PlaylistAdapter) Podcast29879.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(Podcast29879.this.audioCacheService);
            }

            // Start synchronizing cached data with the current playlist
            if (Podcast29879.this.cacheSyncTask != null) {
                // Restarting the sync here covers the case where the audio service connected first
                // and its pass found no cache service.
                Podcast29879.this.cacheSyncTask.cancel(true);
            }
            Podcast29879.this.cacheSyncTask = new CacheSyncTask();
            if (Podcast29879.this.cacheSyncTask != null) {
                Podcast29879.this.cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On an unexpected disconnect the adapter loses its store so rows stop querying it.
            // audioCacheService itself is not cleared here.
            Podcast29879.this.cacheServiceBound = false;
            Podcast29879.this.cacheSource = null;
            PlaylistAdapter adapter =
                    (PlaylistAdapter) Podcast29879.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. timeBlinkVisible starts
     * false, so the first tick hides the time and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position and updates the seek bar and the time label. It posts itself
     * again one second later only while the service reports isPlaying, so once playback stops it
     * must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast29879.this.audioService != null && Podcast29879.this.seekBar != null) {
                int pos = Podcast29879.this.audioService.getPosition();
                // getPosition returns -1 when there is no position. That value still goes to the
                // seek bar, and the label shows 0:00 instead of a formatted time.
                if (pos != -1) {
                    Podcast29879.this.seekBar.setProgress(pos);
                    if (Podcast29879.this.currentTimeView == null) {
                        Podcast29879.this.currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (Podcast29879.this.currentTimeView != null) {
                        Podcast29879.this.currentTimeView.setText(TimeFormat.formatMillis(pos));
                    }
                } else {
                    Podcast29879.this.seekBar.setProgress(pos);
                    if (Podcast29879.this.currentTimeView == null) {
                        Podcast29879.this.currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (Podcast29879.this.currentTimeView != null) {
                        Podcast29879.this.currentTimeView.setText("0:00");
                    }
                }
                if (Podcast29879.this.audioService.isPlaying()) {
                    // Schedule the next update
                    Podcast29879.this.seekBar.postDelayed(Podcast29879.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Output description of the item being listened to
     * @param  item
     * @return the described text
     */
    private String describeNowPlaying(AudioItem item) {
        // Builds the share text for an item. A null item gives an empty title, and an item with no
        // title uses its uri alone. Otherwise the title gets a bracketed list of the artist, album
        // and formatted date that are present, followed by a space and the uri. Example: title
        // Pilot, artist Ann, album Show, no date and uri ep1.mp3 give "Pilot (Ann, Show) ep1.mp3",
        // which is then placed into the listening_to string.
        String title;
        if (item == null) {
            title = "";
        } else if (item.title == null || item.title.length() == 0) {
            title = item.uri != null && item.uri.length() > 0 ? item.uri : "";
        } else {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.date;
            boolean hasArtist = artist != null && (artist.length() > 0);
            boolean hasAlbum = album != null && (album.length() > 0);
            boolean hasYear = year != null && (year.length() > 0);
            // The bracket is only added when at least one of artist, album or date is present. A
            // title with none of them becomes the title, a space and the uri.
            if (hasArtist || hasAlbum || hasYear) {
                title = item.title + " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        // The date string is parsed by DateParser into a Date and shown as a date
                        // with abbreviated parts, following the device locale through DateUtils.
                        title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                title += ")";
            }
            // The separating space is added only when the title part is not empty.
            title = (title.length() > 0 ? title + " " : title) + item.uri;
        }
        // The result always passes through the listening_to format, so even an empty title returns
        // the format's own text.
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the request, then takes one of three paths. If storage write access is missing, it
     * shows a rationale dialog or requests the permission directly, with the sound type as the
     * request code so onRequestPermissionsResult can route the answer. If access is already
     * granted, it applies the sound at once and clears the pending state.
     */
    private void ensureStoragePermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is needed because setAsSystemSound also requires mounted external
        // storage before starting the ringtone service.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The system only returns true here after the user has already refused once, and only
            // then is the explanation shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored pending type, which is
                                        // the same number as the permissionType argument.
                                        ActivityCompat.requestPermissions(Podcast29879.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast29879.this.pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A refusal or any other button drops the pending request
                                        // so that a later result cannot act on a stale track
                                        // index.
                                        Podcast29879.this.pendingPermissionType = -1;
                                        Podcast29879.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast29879.this.pendingPermissionType = -1;
                                Podcast29879.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult, which calls setAsSystemSound
                // for a grant and clears the pending state either way.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType);
            }
        } else {
            // The switch reads the field set at the top of this method, so it equals
            // permissionType. Values other than 1, 2 and 3 do nothing.
            switch (this.pendingPermissionType) {
                case MY_PERMISSIONS_FOR_RINGTONE_REQUEST:
                    setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_FOR_NOTIFICATION_REQUEST:
                    setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_FOR_ALARM_REQUEST:
                    setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILE_NAME, passing maxAge in milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to
     * expandPlaylist. Callers in this class pass 0 or one day, which is 86400000 ms.
     */
    private void loadPlaylist(long maxAge) {
        // Start loading the last saved playlist
        Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.action.LOAD",
                null, this, Podcast29879_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with the result of a track-info fetch. The fetch state is cleared at once, so a state
     * save that happens before the posted Runnable runs does not keep a finished request.
     */
    void showTrackInfo(
            final AudioItem item,
            final MediaInfo finalInfo) {
        // Clearing these first also stops the progress dialog's cancel listener from cancelling a
        // task that has already finished.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next request
                    // creates a new one and onPrepareDialog starts a fresh lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With no info, or the shared empty MediaInfo, the dialog shows only the item
                    // title and hides the stream statistics section.
                    if (finalInfo == null || finalInfo == MediaInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream name goes under the title after a blank line. Example: title
                        // Morning Show and name Radio One give "Morning Show", a blank line, then
                        // "Radio One".
                        String lineSeparator = System.getProperty("line.separator");

                        // If it's a radio station, include stream info as first part of display
                        if (finalInfo.getName().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + finalInfo.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online. The listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        String status = finalInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        // Format our shoutcast stats
                        trackInfoShoutcast =
                                status
                                        + lineSeparator + getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners)
                                        + lineSeparator + getString(R.string.metadata_peak_listeners, finalInfo.peakListeners)
                                        + lineSeparator + getString(R.string.metadata_max_listeners, finalInfo.maxListeners)
                                        + lineSeparator + getString(R.string.metadata_bitrate, finalInfo.bitrate);
                    }
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those three sections for every item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog only fills
                    // the views while it is true. The scroll position is reset so a new item
                    // starts at the top.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Cancels any running info task and forgets the pending item, so a later state save does not
     * restart the request.
     */
    void stopGettingStreamMetadata() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
    }

    /**
     * Resets the saved description scroll position so the next dialog opens at the top.
     */
    void setupTrackInfoForSharing() {
        this.trackInfoScrollY = 0;
    }

    void registerForStreamInfo() {
    }

    /**
     * One click listener serves both buttons and tells them apart through the which argument. The
     * cancel listener handles back presses and taps outside the dialog.
     */
    private void showPermissionRationale(
            String text,
            DialogInterface.OnClickListener buttonClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons use the platform's standard OK and Cancel labels.
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog rationaleDialog = builder.create();
        rationaleDialog.show();
    }

    /**
     * Static so the CacheSyncTask worker can call it with the outer activity. It is false when the
     * cache service is not bound or the uri is null or empty. Otherwise it checks the path that
     * the cache store holds for the uri, which means disk access.
     */
    static boolean isCachedFileOnDisk(Podcast29879 activity, String uri) {
        return activity.audioCacheService != null &&
                uri != null && uri.length() > 0 &&
                new File(activity.audioCacheService.getString(uri)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String htmlBody) {
        return htmlBody != null && !htmlBody.equals(lastBadHtml);
    }

    /**
     * Unlike ensureStoragePermission, this always shows the rationale. OK opens the system
     * write-settings screen for this package. The result comes back to onActivityResult with
     * request code 50, which checks again and continues into ensureStoragePermission with the
     * stored type and track.
     */
    private void requestWriteSettingsPermission(int settingType, int trackIndex) {
        this.pendingPermissionType = settingType;
        this.pendingTrackIndex = trackIndex;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app721966"));
                                startActivityForResult(intent, MY_PERMISSIONS_FOR_WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast29879.this.pendingPermissionType = -1;
                                Podcast29879.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast29879.this.pendingPermissionType = -1;
                        Podcast29879.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track position
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service has no
        // playlist at all, the new one is handed over with no index carried across.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds the activity's current playlist, isEqualTo passes
                // and only the playback state is copied, keeping the new playlist's own index.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing a different playlist is left untouched, and the new
                    // playlist is not handed to it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only when its item is the service's current
                    // item. Otherwise the current item is searched for in the new playlist, first
                    // as an item and then by uri. Example: service index -1 and current uri
                    // ep3.mp3 at position 4 in the new list give 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state, which the episode
                // context menu reads later.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The same playlist and player type are then set on the service in both the matching
            // and the empty-service cases.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in a field so onSaveInstanceState can store it and onCreate can show it
     * again. The title view is looked up when it is not yet cached.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Send a message to the audio service so it will start playing the track at the given position
     * @param position
     */
    private void playTrackAt(final int position) {
        // The current index is set before the item is read, so the playlist handed to the service
        // already points at the chosen track.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter at the same position. Without an adapter, or with a null
        // item, nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        // A bound service is needed because its action string and class are used to build the
        // intent below.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlayWhenReady(true);

            // TRACK_INDEX tells the service which track to start. SEEK_TO is added from the cache
            // store's saved position for this uri when that value is 0 or more.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", position);
            if (this.audioCacheService != null) {
                // Resume from the saved position, if any
                int seekTo = this.audioCacheService.getInt(item.uri);
                // A negative stored value sends no SEEK_TO, so the service decides the start
                // point. MENU_REWIND stores 0, which explicitly resumes from the start.
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // The title view is dropped so the next showStatusText looks it up again.
            this.trackTitleView = null;

            // If service isn't bound, bind it
            if (!this.audioServiceBound) {
                // Binding reuses the play intent. This path is only reached when audioService is
                // already non-null, which normally means the service is bound.
                this.audioServiceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has a phone type. Each
     * failure shows a toast. If all pass, SetRingtoneService is started with the item, the
     * playlist folder and the ringtone type.
     */
    private void setAsSystemSound(final int trackNum, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An invalid index, such as a stale pending index, gives a null item and the
                // could-not-get-item toast.
                AudioItem audioItem = this.playlist.isValidIndex(trackNum) ? this.playlist.getItem(trackNum) : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // Live streams have no file that can be set as a sound, so the user is told
                    // which sound type was refused.
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (isLiveStream) {
                        String typeName = soundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as compatible. Only a device reporting
                        // PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE; notification and
                        // alarm sounds still go ahead on such a device.
                        boolean isNetworkRingtoneCompatible = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (isNetworkRingtoneCompatible || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The outcome comes back as a RINGTONE_SET or ERROR broadcast, which
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = soundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Callers in this class pass
     * only those three values, and any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Lower-cases the type prefix and appends _event, which gives podcast_event.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Registers a new playlist with the manager, with no tracks added here, then asks the manager
     * to build the tracks from the four resource arrays and save the result under
     * PLAYLIST_FILE_NAME. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent resourcePlaylistIntent = new Intent("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast29879_PlaylistManager.class);

        // The builder uses the same id as the resource playlist built in onCreate, so identity
        // checks against the service's playlist still match after an expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast29879/podcast_playlist_721966_245803_29879";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29879_Episode";
        // Repeat is set to OFF here, but both manager receiver branches replace it with the stored
        // repeat mode when the expanded playlist arrives.
        Podcast29879_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets resource ids, not values: files, titles, descriptions and track types,
        // which are the same four arrays onCreate reads directly for non-expandable playlists.
        resourcePlaylistIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast29879_track_files);
        resourcePlaylistIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast29879_track_titles);
        resourcePlaylistIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast29879_track_descriptions);
        resourcePlaylistIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast29879_track_types);
        resourcePlaylistIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // With SAVE_AFTER_EXPANDING set, the PLAYLIST_EXPANDED handler does not call savePlaylist
        // again, unlike the LOADED handler.
        resourcePlaylistIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(resourcePlaylistIntent);
        // The animation starts right away, or is deferred through progressAnimationPending when
        // the menu does not exist yet.
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as both click and menu listener. Later
     * calls only swap the playlist and, when bound, the cache store. It then restores the saved
     * scroll row and may start auto-play.
     */
    private void bindPlaylistAdapter() {
        if (this.recyclerView != null) {
            // A new adapter takes audioCacheService as it is now, which may be null.
            // cacheConnection sets it later if the service connects afterwards.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                this,
                                this.playlist,
                                this.audioCacheService,
                                R.layout.podcast_list_row_podcast29879));
            } else {
                // An existing cache store is kept when audioCacheService is null, because it is
                // only replaced with a non-null value.
                PlaylistAdapter adapter =
                        (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        adapter.setCacheStore(this.audioCacheService);
                    }
                }
            }

            // Restore desired list index
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            // The saved row defaults to 0, so a first run opens at the top of the list.
            if (state != null) {
                int listIndex = state.getInt(LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play needs a playlist and a bound service. The flag is cleared whether or not a
            // track starts, so auto-play is tried at most once per request.
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Track 0 starts only when the service is preparing, or when it is paused on a
                // different playlist. A paused service on this same playlist is left as it is.
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !isPlayingThis)) {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Precedence: the activity's playlist mode, then the service's mode, then SEQUENTIAL.
     * expandPlaylist, onCreate and the manager receiver all take the mode from here, so a change
     * made on the playlist is kept across reloads.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Save the list position and playback state of the playlist in shared preferences
     */
    private void savePlaybackState() {
        // Does nothing before onCreate has built the layout manager.
        if (this.layoutManager != null) {
            // Save the index of the first completely visible item as the list index
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list. That is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor stateEditor = state.edit();
                if (stateEditor != null) {
                    stateEditor.putInt(LIST_INDEX, listIndex);
                    if (this.playlist != null) {
                        // The playback state is stored by its enum name and the current track as
                        // an index, which is -1 when no track is selected.
                        stateEditor.putString("playerState", this.playlist.playbackState.name());
                        stateEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    stateEditor.commit();
                }
            }
        }
    }

    /**
     * Identity check used by the prev and next buttons and by AudioServiceReceiver. It is false
     * while the service is unbound or holds another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23) modifying system settings needs a user grant checked by
     * Settings.System.canWrite. Earlier versions treat it as granted, so the ringtone flow goes
     * straight to the storage check.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // This is the API level at which Settings.System.canWrite and the write-settings screen
        // exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Replaces the refresh item's action view with the progress layout. If the menu is not built
     * yet, it only sets the pending flag, which onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressAnimationPending = false;
        } else {
            // The indicator is started once onCreateOptionsMenu creates the refresh item
            this.progressAnimationPending = true;
        }
    }

    /**
     * A null action view puts the plain refresh icon back. The pending flag is cleared so a menu
     * rebuilt later does not start the animation again.
     */
    private void stopRefreshAnimation() {
        // Deactivate progress animation
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressAnimationPending = false;
    }

    /**
     * The current playlist is registered with the manager before the SAVE request is started. The
     * resulting PLAYLIST_SAVED broadcast matches no branch in PlaylistManagerReceiver that takes
     * any action.
     */
    private void savePlaylist() {
        Intent savePlaylist = new Intent("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.action.SAVE",
                null, this, Podcast29879_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The file name in the intent must match the one loadPlaylist reads, so the next load
        // finds this save.
        Podcast29879_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(savePlaylist);
    }

    /**
     * Binds only, with BIND_AUTO_CREATE, which creates the service if needed but does not call
     * startService. The audioConnection callback finishes the setup.
     */
    private void startAudioService() {
        // The binding flag blocks a second bind while a connection is still pending, for example
        // when onStart runs and a download broadcast also calls this method.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // The player type extra carries the same value 2 that the rest of this class assigns
            // to the service.
            audioIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);

            // Bind to service
            bindService(audioIntent,
                    this.audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies the mode to the service and the playlist when present, then stores its enum name
     * under REPEAT_MODE in a shared preference file. A toast is shown only for a non-empty
     * message, so the options-menu repeat items change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeating, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeating);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeating;
        }
        // The preference file name is a fixed string shared across activities, so the repeat mode
        // saved here is the same one other activities using that file see.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev245803.app721966.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                String key = "REPEAT_MODE";
                prefEditor.putString(key, repeating.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // Show what mode we're in
            if (this.toast == null) {
                // The Toast is created once with empty text and reused by setting the text on
                // later calls.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Changes only the activity's playlist; the service is not told and nothing is saved. Without
     * a playlist it returns false, which makes onOptionsItemSelected pass the item to the
     * superclass.
     */
    private boolean setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist == null) {
            return false;
        }
        this.playlist.shuffleMode = shuffleMode;
        // The message is shown every time, even when the mode was already set.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Opens the episode screen for the tapped row.
     */
    @Override
    public void onEpisodeClick(final int index) {
        // Negative indexes, for example a position RecyclerView reports as no position, are
        // ignored.
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast29879_Episode.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the task and removes
            // the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast29879_PlaylistManager.setCurrentPlaylist(this.playlist);
            // The playlist is registered with the manager first. The launch goes through
            // AdLoader.showInterstitial, which receives the intent wrapped in an ActivityLauncher.
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds the context menu of an episode in the list
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int listPosition) {
        // Rows outside the playlist get no entries. With a bound cache service, a downloadable
        // remote item that is not downloaded gets download, cancel and stream entries, while any
        // other item gets play, pause, stop and delete entries. Every valid row also gets share,
        // info and the enabled sound entries.
        boolean currentItemChosen;
        // The menu position is used directly as the playlist index.
        if (this.playlist != null && this.playlist.isValidIndex(listPosition)) {
            int trackNum = listPosition;
            AudioItem item = this.playlist.getItem(listPosition);

            // Set menu title
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, the state-dependent entries are skipped and only the
            // common entries are offered.
            if (this.audioCacheService != null) {
                // Local and already downloaded items fall to the play-oriented branch, since there
                // is nothing left to download for them.
                if (item != null && item.isDownloadable() && !item.isLocal() &&
                        !this.audioCacheService.isDownloaded(item.uri)) {
                    // Download entries appear only when the item is not queued, downloading,
                    // downloaded or playing. Download-and-play is also hidden while it is
                    // streaming, but download-only stays available then.
                    if (offlineCacheEnabled) {
                        CacheItem.CacheState action = this.audioCacheService.getType(item.uri);
                        boolean isBeingDownloaded =
                                action == CacheItem.CacheState.QUEUED ||
                                        action == CacheItem.CacheState.DOWNLOADING ||
                                        action == CacheItem.CacheState.DOWNLOADED ||
                                        action == CacheItem.CacheState.PLAYING;
                        if (!isBeingDownloaded) {
                            if (this.audioCacheService.getType(item.uri) !=
                                    CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_DOWNLOAD, trackNum, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD_ONLY, trackNum, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel download
                    boolean isDownloading =
                            this.audioCacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    // Cancel appears only while the cache state is DOWNLOADING.
                    if (isDownloading) {
                        menu.add(MENU_CANCEL_DOWNLOAD, trackNum, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream unless already streaming, downloading, downloaded or playing
                    CacheItem.CacheState streamState = this.audioCacheService.getType(item.uri);
                    // Example: a STOPPED or PAUSED item gets Stream, and a STREAMING item does
                    // not.
                    boolean isStreamable =
                            streamState != CacheItem.CacheState.STREAMING &&
                                    streamState != CacheItem.CacheState.DOWNLOADING &&
                                    streamState != CacheItem.CacheState.DOWNLOADED &&
                                    streamState != CacheItem.CacheState.PLAYING;
                    if (isStreamable) {
                        menu.add(MENU_STREAM, trackNum, 0, R.string.audio_context_menu_stream);
                    }

                    // True only when the service is playing this playlist and this row is its
                    // current track.
                    currentItemChosen =
                            this.audioService != null &&
                                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(trackNum);
                    if (currentItemChosen && this.audioService.isPlaying()) {
                        menu.add(MENU_PAUSE, trackNum, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current track while it is playing or paused, and Rewind
                    // appears too once the service position is past 0. For other rows, Rewind
                    // appears when the cache store holds a saved position above 0.
                    if (currentItemChosen && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(MENU_STOP, trackNum, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, trackNum, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getInt(item.uri) > 0) {
                        menu.add(MENU_REWIND, trackNum, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Same current-track test as in the downloadable branch.
                    currentItemChosen =
                            this.audioService != null &&
                                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(trackNum);
                    // This branch reads the playback state stored on the playlist, which
                    // syncWithServicePlaylist copies from the service, and does not ask the
                    // service directly.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    // Play is offered for every row except the current track while its state is
                    // Playing.
                    if (!currentItemChosen || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_PLAY, trackNum, 0, R.string.audio_context_menu_play);
                    }
                    // Only enable pause and stop for the current track
                    if (currentItemChosen) {
                        // Pause is offered while the track is Playing or still Preparing; Stop is
                        // offered in any state except Stopped.
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE, trackNum, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_STOP, trackNum, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, trackNum, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getInt(item.uri) > 0) {
                        menu.add(MENU_REWIND, trackNum, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items the cache store reports as downloaded.
                    if (item != null && this.audioCacheService.isDownloaded(item.uri)) {
                        menu.add(MENU_DELETE, trackNum, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share, Info and the three sound entries are offered for every valid row. The sound
            // entries use the permission codes as group ids so onContextItemSelected can pass them
            // straight into the permission flow.
            if (this.shareEnabled) {
                menu.add(MENU_SHARE, trackNum, 0, R.string.audio_context_menu_share);
            }
            // MENU_INFO is added with no flag check.
            menu.add(MENU_INFO, trackNum, 0, R.string.audio_context_menu_track_info);
            if (this.ringtoneEnabled) {
                // Each sound entry is added only when its flag is set.
                menu.add(MY_PERMISSIONS_FOR_RINGTONE_REQUEST, trackNum, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(MY_PERMISSIONS_FOR_NOTIFICATION_REQUEST, trackNum, 0, R.string.audio_context_menu_notification);
            }
            if (this.alarmSoundEnabled) {
                menu.add(MY_PERMISSIONS_FOR_ALARM_REQUEST, trackNum, 0, R.string.audio_context_menu_alarm);
            }
        }
    }

    /**
     * Supplies the title string used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast29879_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * <p>Subclasses return true to allow parent activity to be shown</p>
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing material as the style key.
        return helper.isParentReachable(this, "material");
    }

    /**
     * <p>Subclasses return true to show the toolbar in their layout</p>
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. Every other request code goes to the
        // superclass.
        if (requestCode == MY_PERMISSIONS_FOR_WRITE_SETTINGS_REQUEST) {
            // The grant is checked again with canWriteSettings instead of being read from
            // resultCode.
            if (canWriteSettings()) {
                // Continue from where we left off
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    ensureStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The superclass is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            // Play hands the activity's playlist to the service and starts it at the current
            // index, passed as it is, even -1. It does nothing while the service is unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX",
                            (Podcast29879.this.playlist != null) ? Podcast29879.this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // Support both service and activity, depending on the playlist service state
                boolean isPlayingThis = isPlayingThisPlaylist();

                // While the service plays this playlist, prev is forwarded to it. Otherwise only
                // the activity's own selection moves and the rows are redrawn, with no playback
                // change.
                if (isPlayingThis) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without a playlist there is nothing to move, so an error toast is shown.
                    if (Podcast29879.this.playlist != null) {
                        Podcast29879.this.playlist.previous();

                        // Notify the adapter so that it will show the just-selected track highlighted
                        RecyclerView.Adapter adapter =
                                Podcast29879.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast29879.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Support both service and activity, depending on the playlist service state
                boolean isPlayingThis = isPlayingThisPlaylist();

                if (isPlayingThis) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (Podcast29879.this.playlist != null) {
                        // The MANUAL trigger marks this as a user step, unlike an advance at the
                        // end of a track.
                        Podcast29879.this.playlist.advance(Playlist.AdvanceTrigger.MANUAL);

                        // Notify the adapter so that it will show the just-selected track highlighted
                        RecyclerView.Adapter adapter =
                                Podcast29879.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast29879.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches back to SEQUENTIAL.
                // Example: first tap on a sequential playlist gives SHUFFLE and the shuffle-on
                // toast.
                boolean shuffle = resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.ShuffleMode shuffleMode = shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String message = shuffle ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycle through repeat modes: one track, all tracks, off
                Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null)
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or a
                // null mode counts as OFF, so the first tap gives ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * <p>Responds to the context menu of an episode; the group tells the action, the item id the track</p>
     * @param item The item context menu to respond to
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id holds the track index. -1 marks an item not built by onCreateEpisodeMenu, so
        // it goes to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            AudioItem audioItem;
            Intent sendIntent = null;
            // The group id says which action to take. Every recognised group returns true even
            // when nothing happens, for example when the service is unbound.
            switch (item.getGroupId()) {
                // On Android 6.0 and later, the write-settings grant comes first, then storage.
                // Example: with no settings grant, track 5 leads to
                // requestWriteSettingsPermission(1, 5), the settings screen, onActivityResult(50),
                // then ensureStoragePermission(1, 5), and finally setAsSystemSound(5,
                // TYPE_RINGTONE) once storage is granted.
                case MY_PERMISSIONS_FOR_RINGTONE_REQUEST:
                    handled = true;
                    if (this.ringtoneEnabled) {
                        // With settings access already granted, the flow goes directly to the
                        // storage permission check.
                        if (canWriteSettings()) {
                            ensureStoragePermission(
                                    MY_PERMISSIONS_FOR_RINGTONE_REQUEST,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    MY_PERMISSIONS_FOR_RINGTONE_REQUEST,
                                    trackIndex);
                        }
                    }
                    break;
                case MY_PERMISSIONS_FOR_NOTIFICATION_REQUEST:
                    handled = true;
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(
                                    MY_PERMISSIONS_FOR_NOTIFICATION_REQUEST,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    MY_PERMISSIONS_FOR_NOTIFICATION_REQUEST,
                                    trackIndex);
                        }
                    }
                    break;
                case MY_PERMISSIONS_FOR_ALARM_REQUEST:
                    handled = true;
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(
                                    MY_PERMISSIONS_FOR_ALARM_REQUEST,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    MY_PERMISSIONS_FOR_ALARM_REQUEST,
                                    trackIndex);
                        }
                    }
                    break;
                // Shares describeNowPlaying text for the chosen row through ACTION_SEND as plain
                // text. A missing playlist or item shows a toast and starts nothing.
                case MENU_SHARE:
                    handled = true;
                    if (this.shareEnabled) {
                        if (Podcast29879.this.playlist != null) {
                            AudioItem item1 = Podcast29879.this.playlist.getItem(trackIndex);
                            if (item1 != null) {
                                String text = describeNowPlaying(item1);

                                // The fallback names the themeColor resource inside the
                                // listening_to format, and is used only when the description came
                                // back empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceLookup.getResourceName(this, themeColor));
                                }

                                // Call up share dialog box
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // sendIntent stays null when the playlist or item is missing, so
                        // startActivity only runs on the success path.
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // This only records the item and shows the progress dialog. onPrepareDialog then
                // picks the fetch type and starts it, so the request also survives recreation
                // through the saved pending item.
                case MENU_INFO:
                    handled = true;
                    if (Podcast29879.this.playlist != null) {
                        AudioItem info = Podcast29879.this.playlist.getItem(trackIndex);
                        if (info != null) {
                            info.type.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog reads
                            // it during that call.
                            pendingTrackItem = info;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-and-play, only for downloadable items that are not live streams. With
                // the cache service bound it is called directly; otherwise the service is started
                // with a DOWNLOAD intent carrying AUTOPLAY true. The DOWNLOADED broadcast with
                // AUTOPLAY then starts playback in AudioCacheServiceReceiver.
                case MENU_DOWNLOAD:
                    handled = true;
                    if (Podcast29879.this.playlist != null) {
                        audioItem = Podcast29879.this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The third argument differs from MENU_DOWNLOAD_ONLY in the same way
                            // as the AUTOPLAY extra does in the fallback intent.
                            if (Podcast29879.this.audioCacheService != null) {
                                Podcast29879.this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // The application context is used so the request does not hold a
                                // reference to this activity.
                                Intent downloadService = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", audioItem.uri);
                                downloadService.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
                                startService(downloadService);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same path as MENU_DOWNLOAD, except that no autoplay is asked for, so completion
                // only updates the row state.
                case MENU_DOWNLOAD_ONLY:
                    handled = true;
                    if (Podcast29879.this.playlist != null) {
                        audioItem = Podcast29879.this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (Podcast29879.this.audioCacheService != null) {
                                Podcast29879.this.audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadService = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", audioItem.uri);
                                downloadService.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                                startService(downloadService);
                            }
                        }
                    }
                    break;
                // Cancel needs the bound service; there is no intent fallback.
                case MENU_CANCEL_DOWNLOAD:
                    handled = true;
                    if (Podcast29879.this.playlist != null && Podcast29879.this.audioCacheService != null) {
                        audioItem = Podcast29879.this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            Podcast29879.this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and Play both go through playTrackAt. Whether the file plays from the
                // network or from the cache is left to the service.
                case MENU_STREAM:
                    handled = true;
                    playTrackAt(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PLAY:
                    handled = true;
                    playTrackAt(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. Otherwise the entry is consumed with no effect.
                case MENU_PAUSE:
                    handled = true;
                    if (this.audioService != null &&
                            this.playlist != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setPlayWhenReady(true);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case MENU_STOP:
                    handled = true;
                    if (this.audioService != null &&
                            this.playlist != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setPlayWhenReady(true);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Rewinding the current track seeks the service to 0 and also stores 0 as the
                // saved position. For any other row, only the saved position is set to 0, which
                // requires the cache service; without it nothing changes.
                case MENU_REWIND:
                    handled = true;
                    // If this is the current track, jump to beginning; otherwise clear the saved position
                    if (this.audioService != null &&
                            this.playlist != null) {
                        boolean rewound;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.playerType = 2;
                            this.audioService.setPlayWhenReady(true);

                            // The stored 0 makes playTrackAt send SEEK_TO 0 the next time this
                            // track is started.
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.putInt(Podcast29879.this.playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.putInt(Podcast29879.this.playlist.getUri(trackIndex), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }

                        // All rows are redrawn so the Rewind entries and any shown progress match
                        // the new position.
                        if (rewound) {
                            RecyclerView.Adapter adapter =
                                    Podcast29879.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The DELETED broadcast that follows is handled by AudioCacheServiceReceiver,
                // which shows a toast for uris in this playlist.
                case MENU_DELETE:
                    handled = true;
                    if (Podcast29879.this.playlist != null) {
                        audioItem = Podcast29879.this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (Podcast29879.this.audioCacheService != null) {
                                Podcast29879.this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteService = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteService.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", audioItem.uri);
                                startService(deleteService);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass and its answer is returned directly.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list and restores dialog and refresh state. It then either builds the
        // playlist from resources or leaves it to the manager, whose results arrive after onStart
        // registers the receiver.
        super.onCreate(savedInstanceState);

        // The toolbar title resource is the same one used for analytics.
        setToolbarTitle(R.string.Podcast29879_activity_title);

        // Set up the list of items
        this.recyclerView =
                (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        this.recyclerView.setHasFixedSize(true);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip relayout on item changes.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means not yet set, so the theme resource is looked up once per instance.
        if (this.themeColor == -1) {
            this.themeColor = ResourceLookup.getResourceId(this);
        }

        boolean needTrackTask = false;
        // These keys match the ones written in onSaveInstanceState. A fresh start keeps the field
        // defaults.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string must match the one in onSaveInstanceState exactly.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore pending track info item so the track info request can be restarted
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was running or the dialog was showing. It leads to loadPlaylist
            // being called with a max age of 0 below.
            needTrackTask = this.pendingTrackItem != null || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            // These keep the refresh button and its animation across rotation while the manager is
            // still busy.
            this.progressAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No shown path sets this to true; it is reset here for each new instance.
        this.autoPlayPending = false;
        // If playlist service is already running, the service will fetch the playlist for us
        boolean isLoadingOrExpanding = Podcast29879_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is already loading or expanding, this instance only waits for its
        // broadcast instead of starting a second request.
        if (!isLoadingOrExpanding) {
            // isExpandable looks at the track types and files arrays. The non-expandable case
            // needs no manager.
            this.playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast29879_track_types,
                            R.array.Podcast29879_track_files);
            if (this.playlistExpandable) {
                // Show the menu refresh button
                this.refreshNeeded = true;

                // Load the most recently saved version of the playlist, if any
                long maxAge = 0;
                // The max age is 0 while track info is being restored, and one day (86400000 ms)
                // otherwise.
                if (!needTrackTask && !this.showingTrackInfo) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Create playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same id as expandPlaylist, so the two ways of building the playlist
                // stay the same playlist for isSamePlaylist.
                builder.id = "Podcast29879/podcast_playlist_721966_245803_29879";

                // addTracks reads the four parallel resource arrays, in the same order as the
                // expand request's extras.
                Playlist.PlaylistBuilder resourceBuilder =
                        builder.addTracks(
                                this,
                                R.array.Podcast29879_track_files,
                                R.array.Podcast29879_track_titles,
                                R.array.Podcast29879_track_descriptions,
                                R.array.Podcast29879_track_types);
                // The shuffle mode here comes from the service if bound or from SEQUENTIAL, since
                // the playlist field is still null at this point.
                resourceBuilder.sourceType = Playlist.SourceType.MANUAL;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29879_Episode";
                this.playlist = resourceBuilder.build();
                // With a resource playlist the adapter can be bound at once, and the cache store
                // is attached later when that service connects.
                bindPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable and refresh values are
            // worked out here. After recreation, the restored values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast29879_track_types,
                                R.array.Podcast29879_track_files);
                // The refresh item only appears for expandable playlists.
                this.refreshNeeded = this.playlistExpandable;
            }
            // The animation is only restarted for expansion, not for a plain load.
            if (Podcast29879_PlaylistManager.isExpanding(this)) {
                // Start progress animation on action bar options menu
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Gives AdLoader the banner container from the layout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    /**
     * <p>Creates the track info dialog and the progress dialog shown while getting track info</p>
     * @param id
     * @return The dialog itself
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs are created once per id and reused until removeDialog. The track-info
        // view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
        // children.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Prepare the dialog box
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                {
                    // Build the dialog
                    AlertDialog.Builder trackInfoDialogBuilder =
                            new AlertDialog.Builder(this);

                    // The dialog is cancelable, and both the OK button and cancelling clear
                    // showingTrackInfo, so it does not reappear after the next recreation.
                    trackInfoDialogBuilder
                            .setCancelable(true)
                            .setView(this.trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Just close the dialog and go back to what user was doing
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Back or an outside tap clears the flag just as OK does.
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });

                    dialog = trackInfoDialogBuilder.create();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner, since the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running task and removes the dialog so the next request
                // starts over. If no task is running, the listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task may already have finished and cleared this field, for example
                        // through showTrackInfo.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * <p>Create the options menu on initial invocation</p>
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu and decides whether the share and refresh items stay. The refresh item
        // is kept for later animation.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share item
        if (this.showShareAction) {
            // Makes the share item always shown in the action bar, with the black share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With the share action off, the item is removed entirely rather than hidden.
            menu.removeItem(R.id.share);
        }

        // refreshNeeded decides whether the refresh item exists. When it is dropped, the stored
        // field is nulled so the animation helpers skip it.
        if (this.refreshNeeded) {
            // Store field for animation
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Activate progress animation in action bar option
            if (this.progressAnimationPending) {
                // Starts an animation requested before the menu existed, including one restored
                // from saved state.
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and a true flag along with the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * <p>Perform any final cleanup before an activity is destroyed.</p>
     */
    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference. Unbinding and
        // unregistering are already done in onStop.
        super.onDestroy();

        // Stop track info tasks
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // Dropping the pending item means a later recreation restarts no info request.
        this.pendingTrackItem = null;
        // Null here makes any late callback that checks audioService do nothing.
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true, except shuffle and repeat without a playlist. Unhandled
        // items fall to the superclass through the final return.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // Share text precedence: the service's now-playing text plus the current item's uri,
            // then a description of the playlist's current item, then the themeColor fallback.
            case R.id.share: {
                String text = "";
                // The service's text is used unless it is empty or equals the no_track
                // placeholder. Example: now playing Ep 2 with uri ep2.mp3 gives the listening_to
                // text for Ep 2, then a space and ep2.mp3.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(this.playlist.getCurrentItem());
                }
                // The fallback applies when neither source produced text.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ResourceLookup.getResourceName(this, themeColor)) : text;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Stop goes to whatever the service is playing, even another playlist, and the item
            // counts as handled even while unbound.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh saves the scroll row and playback state before expanding, so
            // bindPlaylistAdapter can restore the position once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                // Saving first keeps the list position across the adapter update that the
                // expansion triggers.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items set a fixed mode, unlike the shuffle indicator, which toggles.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                break;
            }
            // The repeat items pass a null message, so no toast is shown; without a playlist they
            // fall through to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Opens the episode screen for the current track, but only when the service plays this
            // playlist and a track is selected; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    // The same test that onPrepareOptionsMenu uses to show or hide this item.
                    if (matches && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast29879_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        // The playlist is registered with the manager before the episode screen
                        // starts, as in onEpisodeClick.
                        Podcast29879_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is asked only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saving here makes the scroll row and playback state survive the activity being stopped
        // or killed.
        super.onPause();
        // Runs after super.onPause, while the layout manager still holds the current rows.
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Called to prepare the dialog to be displayed. Gets invoked after onCreateDialog when a dialog
     * is re-shown rather than being created from scratch,
     * @param id Dialog type
     * @param dialog The dialog instance
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on each showDialog, including the first. The track-info case fills the views from
        // the fields, and the getting-info case starts the right fetch for the pending item.
        super.onPrepareDialog(id, dialog);
        // Other ids are left to the superclass call above.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fill in track info
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // Each section has a heading, a line and a text view, all shown when its
                        // string is non-empty and set to GONE otherwise, so empty sections take no
                        // space.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleTextView.setText(this.trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // ARTIST
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    // The same show-or-hide pattern is repeated for album, year, stream statistics
                    // and description.
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistView != null) {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistView != null) { artistView.setVisibility(View.GONE); }
                    }
                    // ALBUM
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumView != null) {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumView != null) { albumView.setVisibility(View.GONE); }
                    }
                    // YEAR
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearView != null) {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearView != null) { yearView.setVisibility(View.GONE); }
                    }
                    // SHOUTCAST
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastView != null) {
                            shoutcastView.setText(this.trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
                    }
                    // DESCRIPTION
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    // The description section is the only one that restores a scroll position.
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                        if (descriptionView != null) {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll view is looked up only when there is a description to
                            // show.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                // Calling scrollTo at once would not reach positions beyond the
                                // old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore the saved scroll position
                                        scrollView.scrollTo(0, Podcast29879.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
                    }
                }
                break;
            // Chooses the fetch: a live stream with a new uri uses LiveStreamInfoTask, an
            // already-seen live stream shows the title only, a bundled asset uses MetadataLoader,
            // and anything else uses RemoteTrackInfoFetcher. Each stores itself in trackInfoTask
            // so it can be cancelled.
            case DIALOG_GETTING_TRACK_INFO:
                // A null pending item, for example after recreation without a saved request, posts
                // the error runnable instead.
                final AudioItem finalInfo = this.pendingTrackItem;
                if (finalInfo != null) {
                    if (finalInfo.type.isLiveStream()) {
                        // A uri equal to lastBadHtml is not fetched again, and showTrackInfo is
                        // called with the empty info.
                        boolean isNewHtml = isNewHtml(finalInfo.uri);
                        if (isNewHtml) {
                            final AudioItem item = finalInfo;
                            this.pendingTrackItem = item;
                            // The callback gets the activity and the item, so the result can reach
                            // showTrackInfo with that same item.
                            LiveStreamInfoTask liveStreamTask = new LiveStreamInfoTask(new Podcast29879_StreamInfoCallback(this, item));
                            this.trackInfoTask = liveStreamTask;
                            liveStreamTask.execute(new String[]{item.uri});
                        } else {
                            // showTrackInfo posts its work, so this does not open the dialog
                            // inside the current onPrepareDialog call.
                            showTrackInfo(finalInfo, MediaInfo.empty());
                        }
                    } else {
                        final AudioItem item = finalInfo;
                        this.pendingTrackItem = item;
                        MetadataListener listener = new Podcast29879_TrackInfoListener(this, item);
                        // Assets are read from the APK through AssetManager, and other items are
                        // fetched by uri.
                        if (item.isAsset()) {
                            // Read the track info from the bundled asset
                            MetadataLoader metadataLoader = new MetadataLoader(listener);
                            // The task is stored before execute so a cancel during start-up can
                            // reach it.
                            this.trackInfoTask = metadataLoader;
                            try {
                                String uri = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // The asset path is the playlist folder joined to the uri with a
                                // slash. Example: folder audio and uri ep1.mp3 give audio/ep1.mp3;
                                // a null or empty folder gives ep1.mp3.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws IOException when the asset is missing or
                                // compressed in the APK.
                                metadataLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                // On failure, the fetch state is cleared and a runnable built with
                                // the item is posted, so the progress dialog does not stay open
                                // forever.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Podcast29879_ItemTrackInfo(this, item));
                                }
                            }
                        } else {
                            // The listener is the same type used for assets, so both paths report
                            // through Podcast29879_TrackInfoListener.
                            RemoteTrackInfoFetcher fetcher = new RemoteTrackInfoFetcher(listener);
                            this.trackInfoTask = fetcher;
                            fetcher.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // Posted through the handler so the error handling runs after onPrepareDialog
                    // returns.
                    this.handler.post(new Podcast29879_TrackInfoError(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows go-to-current only when the service plays this playlist and it has a selected
        // track. The item is hidden while the service is unbound or there is no playlist.
        boolean canGotoCurrent = false;
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            if (this.playlist == null || this.audioService == null) {
                gotoCurrentItem.setVisible(false);
            } else {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                // This is the same condition the goto_current_track handler checks before opening
                // the episode screen.
                canGotoCurrent = matches && currentIndex != -1;
                gotoCurrentItem.setVisible(canGotoCurrent);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type chosen in the context menu. An empty result array
        // means the request was cancelled, and that case, like a denial, does nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_FOR_RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The stored pending index picks the track, since the permission result itself
                    // does not carry it.
                    setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_FOR_NOTIFICATION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_FOR_ALARM_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other request codes go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, including those passed to the
        // superclass.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. A resource-built playlist is already
        // complete.
        if (this.playlistExpandable) {
            // Show any interstitial that may be pending
            AdLoader.onActivityRestarted();

            // The manager status decides the step: EXPANDED expands again, SAVED reloads with a
            // one-day max age, and any other status does nothing.
            PlaylistStatus status = Podcast29879_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The one-day limit matches the one onCreate uses when no track info is being
                // restored.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change just before the superclass builds the retained object.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save state before activity is stopped
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every value that onCreate reads back, under the same keys.
        super.onSaveInstanceState(outState);

        // Save pending track item so the track info request can be restarted
        if (this.pendingTrackItem != null) {
            // Only an unfinished request is saved. onCreate restores it, and showing the progress
            // dialog again runs onPrepareDialog, which restarts the fetch.
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        // The key name must match the one onCreate reads.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll position is only read from a live dialog view. Otherwise no value is written,
        // and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // Null strings are stored as null and read back as null.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Keeping the pending animation lets a menu rebuilt after recreation resume the refresh
        // spinner.
        outState.putBoolean("StartProgressWhenActionReady", this.progressAnimationPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Bind to the services and register the receivers for their broadcasts
     */
    @Override
    protected void onStart() {
        // Order: the player type is read, the audio service is bound, the cache service is bound,
        // then the four receivers are registered. Broadcasts sent before this point are not
        // received by this activity.
        super.onStart();

        // Re-read on each start so a preference changed in PodcastPreferences takes effect on
        // return.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flags stop a second bind if a bind from an earlier start is still pending.
        startAudioService();

        // Bind to service and register receiver so we get callbacks when cache data is read
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            // The flag is set before bindService so a quick onStop can unbind a connection that is
            // still pending.
            this.cacheServiceBinding = true;
            bindService(new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START",
                            null, this, AudioCacheService.class),
                            cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Covers download completion, status changes, deletions, cache file loading, cancellation
        // and errors.
        if (this.audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to the filter, so broadcasts that carry the default
            // category still match it.
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                registerReceiver(this.audioCacheReceiver, audioCacheFilter);
            }
        }

        // Covers the audio service's state, now-playing text, position, track changes and errors;
        // AudioServiceReceiver handles them only while the service plays this playlist.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        // Receives the ringtone service's success and error broadcasts.
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * <p>Save the playlist, unbind from the services and unregister the receivers</p>
     */
    @Override
    protected void onStop() {
        // Undoes onStart in roughly reverse order: save, cancel the sync, unbind both services,
        // then unregister all four receivers and drop cached views.
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two requests do
        // not write the file at the same time.
        if (this.playlistExpandable &&
                !Podcast29879_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync stops a pass from writing cache states after the services are
        // unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding while only binding is still valid, since bindService already registered the
        // connection.
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        // The adapter loses its store before the cache service is unbound, so rows stop querying
        // the unbound service.
        PlaylistAdapter adapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }

        // Both flags are reset so the next onStart binds again.
        if (this.cacheServiceBound || this.cacheServiceBinding) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
        }

        // Each receiver is unregistered and set to null, allowing onStart to register a new one.
        if (this.audioCacheReceiver != null) {
            unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dereference views
        this.trackTitleView = null;
        // The seek bar is looked up again when the next POSITION_CHANGED arrives.
        this.seekBar = null;

        // This also clears the pending flag, so the spinner is not restarted after the stop.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means no usable color was extracted, and the previous value is kept.
        if (primaryColor != -1) {
            // Keep track of toolbar color
            this.toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout, which holds the recycler, seek bar, time, title and ad
        // container views used above.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app721966.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's playlist with
     * stored repeat and resolved shuffle modes, sync it with the service and rebind the adapter.
     * NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so it can touch the list and the service fields directly.
            String action = intent.getAction();
            boolean playlistServiceIsPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            // A loaded playlist is adopted, synced with the service, shown, then saved again.
            if ("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist. It is true when the service has no playlist or holds that same
                // playlist.
                playlistServiceIsPlaying = Podcast29879.this.audioService != null &&
                        (Podcast29879.this.audioService.getPlaylist() == null ||
                                Podcast29879.this.audioService.getPlaylist().isSamePlaylist(Podcast29879.this.playlist));
                // The shuffle mode is also resolved from the old playlist at this point, so the
                // user's choice carries over to the loaded one.
                repeatMode = Podcast29879.this.getStoredRepeatMode();
                shuffleMode = Podcast29879.this.resolveShuffleMode();

                // The manager's playlist may be null when loading produced nothing, and then
                // nothing changes.
                newPlaylist = Podcast29879_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast29879.this.playlist = newPlaylist;

                    // Set repeat and shuffle modes
                    Podcast29879.this.playlist.repeatMode = repeatMode;
                    Podcast29879.this.playlist.shuffleMode = shuffleMode;

                    // The sync runs before bindPlaylistAdapter so the new playlist already has the
                    // service's current index when its rows are drawn.
                    syncWithServicePlaylist(Podcast29879.this.playlist);
                    bindPlaylistAdapter();
                    // Saving again after loading writes the applied repeat and shuffle modes back
                    // to the file.
                    savePlaylist();

                    // A service that had no playlist or the old one is given the new instance.
                    if (playlistServiceIsPlaying) {
                        Podcast29879.this.audioService.setPlaylist(Podcast29879.this.playlist);
                        Podcast29879.this.audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist in the playlist manager service
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, computed against the old playlist before it is replaced.
                playlistServiceIsPlaying = Podcast29879.this.audioService != null &&
                        (Podcast29879.this.audioService.getPlaylist() == null ||
                                Podcast29879.this.audioService.getPlaylist().isSamePlaylist(Podcast29879.this.playlist));
                repeatMode = Podcast29879.this.getStoredRepeatMode();
                shuffleMode = Podcast29879.this.resolveShuffleMode();

                newPlaylist = Podcast29879_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast29879.this.playlist = newPlaylist;
                    Podcast29879.this.playlist.repeatMode = repeatMode;
                    Podcast29879.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Podcast29879.this.playlist);
                    bindPlaylistAdapter();

                    if (playlistServiceIsPlaying) {
                        Podcast29879.this.audioService.setPlaylist(Podcast29879.this.playlist);
                        Podcast29879.this.audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager's playlist is null.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; PLAYLIST_SAVED is excluded and ignored. The
                // status extra names a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that matches no constant.
                    // Only ERROR_EXPANDING causes an action.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * <p>Updates the list when the audio cache reports changes</p>
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Keeps the list and playback in step with the cache service: redraws rows on status
         * changes and starts playback after an autoplay download. It also toasts deletions of this
         * playlist's files, resyncs after the cache file loads and shows error messages.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update UI for all list items
                RecyclerView.Adapter adapter = Podcast29879.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way, so asking to download
                // an already cached file still starts playback when autoplay was requested.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The uri is looked up in this playlist. Example: ep3.mp3 at index 2 sends
                    // TRACK_INDEX 2.
                    int triggerFile = -1;
                    if (Podcast29879.this.playlist != null) {
                        triggerFile = Podcast29879.this.playlist.indexOf(uri);
                    }
                    // Playback starts only when the file belongs to this playlist and the
                    // broadcast carries AUTOPLAY true.
                    if (triggerFile != -1 && intent.getBooleanExtra(
                            "com.mivorio.dev245803.app721966.extra.AUTOPLAY", false)) {
                        if (Podcast29879.this.audioService != null) {
                            Podcast29879.this.audioService.setPlaylist(Podcast29879.this.playlist);
                            Podcast29879.this.audioService.playerType = 2;
                            Podcast29879.this.audioService.setPlayWhenReady(true);
                        }
                        // Start the playback now that it downloaded
                        Intent serviceIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
                                Podcast29879.this, AudioService.class);
                        // The intent is built with the fixed PLAY action and the AudioService
                        // class, so it works even while the service is not bound.
                        serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", triggerFile);
                        serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                        Podcast29879.this.startService(serviceIntent);

                        // Binds afterwards if no bind exists or is pending, so the service
                        // connection and its playlist sync follow.
                        startAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
                // Only deletions of files in this playlist show a toast.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        Podcast29879.this.playlist != null &&
                        Podcast29879.this.playlist.indexOf(uri) != -1) {
                    Toast.makeText(Podcast29879.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
                // Broadcasts for other cache files are ignored.
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
                // A finished load of this activity's cache file restarts the sync, since the pass
                // started on connect may have run before the data was loaded.
                if (fileName != null && fileName.equals(CACHE_FILE_NAME)) {
                    if (Podcast29879.this.cacheSyncTask != null) {
                        Podcast29879.this.cacheSyncTask.cancel(true);
                    }
                    Podcast29879.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast29879.this.cacheSyncTask != null) {
                        Podcast29879.this.cacheSyncTask.execute();
                    }
                    // Update UI for all list items - in case cache states are restored
                    RecyclerView.Adapter adapter = Podcast29879.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
                // Only ERROR shows a toast, and only with a non-empty message; CANCELLED is
                // ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast29879.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * <p>Handles playback messages from the audio service so the UI can update state.</p>
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this playlist. It then redraws
         * rows on state changes, moves the seek bar and stores the resume position on position
         * changes, and shows error messages in the title area.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while the service plays this playlist
            if (isPlayingThisPlaylist()) {
                // The whole list is redrawn because a state change can affect both the old and new
                // current rows.
                if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
                    int stateType = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
                    // Update UI for all list items
                    RecyclerView.Adapter adapter = Podcast29879.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is looked up lazily, since onStop drops it.
                    if (Podcast29879.this.seekBar == null) {
                        Podcast29879.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (Podcast29879.this.seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
                        // Kept as the resume position, as the episode screens keep it.
                        if (Podcast29879.this.audioCacheService != null) {
                            // The position is stored under the FILE extra. playTrackAt later sends
                            // it as SEEK_TO when that file is played. Example: 65000 stored here
                            // gives SEEK_TO 65000 next time.
                            Podcast29879.this.audioCacheService.putInt(intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE"), seekPosition);
                        }
                        // The maximum is set from the service's duration on every update, so a
                        // track change resizes the bar.
                        Podcast29879.this.seekBar.setMax(Podcast29879.this.audioService.getDuration());
                        Podcast29879.this.seekBar.setProgress(seekPosition);
                        if (Podcast29879.this.currentTimeView == null) {
                            Podcast29879.this.currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (Podcast29879.this.currentTimeView != null) {
                            Podcast29879.this.currentTimeView.setText(TimeFormat.formatMillis(seekPosition));
                        }
                    }
                } else if (!"com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                        && !"com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
                    // NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are excluded; only ERROR with a
                    // non-null message reaches here.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // showStatusText keeps the message, so it is shown again after recreation.
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * <p>Synchronizes the cache states with the playlist and the playing track</p>
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Takes no arguments; it reads everything from the outer activity when it runs.
         */
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // doInBackground runs on a worker thread. The service is copied into a local once, so
            // onDestroy setting the field to null mid-pass cannot cause a null dereference.
            final AudioService audioService = Podcast29879.this.audioService;
            boolean dirty;

            // This runs on a worker thread. The audio service is read once above and the other
            // fields directly. A missing playlist or cache service makes the pass a no-op that
            // reports no change.
            if (Podcast29879.this.playlist != null && Podcast29879.this.audioCacheService != null) {
                // Both policies are read once per pass and applied to every item.
                boolean applyExpirationPolicy = StorageUtils.isExternalStorageAvailable();
                boolean applyDownloadPolicy = StorageUtils.isAutoDownloadEnabled();
                // With a bound service, downloaded flags, queued downloads and playing states are
                // all reconciled. Without one, only the downloaded flags are checked.
                if (audioService != null) {
                    // When the service plays another playlist, playingItem is the empty item, so
                    // no row counts as the current track.
                    boolean playingPlaylist = Podcast29879.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = playingPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    Playlist syncPlaylist = Podcast29879.this.playlist;
                    int count = syncPlaylist.size();
                    dirty = false;
                    // The loop checks isCancelled on each item, so a newer pass replacing this one
                    // stops it early. dirty records whether any cache entry was written.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // matches compares the row with the service's current item.
                            boolean isCurrentTrack = item.matches(playingItem);

                            // Items without a cache entry skip to the current-track update.
                            if (Podcast29879.this.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = Podcast29879.this.audioCacheService.getItem(uri);
                                // A stale item keeps its file only if cleanup applies and the file exists
                                boolean keepFile = applyExpirationPolicy &&
                                        isCachedFileOnDisk(Podcast29879.this, uri);
                                // Keeping a file needs external storage to be available and the
                                // file to exist. Example: downloaded is true but storage is
                                // unavailable, so keepFile is false and the downloaded flag is
                                // cleared even if the file is there.
                                if (cacheItem.downloaded && !keepFile) {
                                    Podcast29879.this.audioCacheService.putBoolean(uri, false);
                                    dirty = true;
                                }

                                // Start queued downloads if auto-download is on;
                                // otherwise stop items that are no longer the current track
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto-download on, queued items start downloading without
                                // autoplay. Live streams and non-downloadable items stay queued.
                                if (applyDownloadPolicy && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    // The same rules the download context menu entries apply.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        Podcast29879.this.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !isCurrentTrack)) {
                                    // A row left PLAYING or STREAMING when it is no longer the
                                    // current track is set to STOPPED. This also happens when the
                                    // service plays a different playlist.
                                    Podcast29879.this.audioCacheService.putAs(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // Update the current track's state to match the service state
                            if (playingPlaylist && isCurrentTrack) {
                                // The current track follows the service: playing and streaming
                                // become STREAMING, playing otherwise becomes PLAYING, paused
                                // becomes PAUSED, and any other state leaves the entry as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        Podcast29879.this.audioCacheService.putAs(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        Podcast29879.this.audioCacheService.putAs(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    // isPaused is only checked when isPlaying is false.
                                    Podcast29879.this.audioCacheService.putAs(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-flag check runs, using the same
                    // keep-file rule as above.
                    Playlist syncPlaylist = Podcast29879.this.playlist;
                    int count = syncPlaylist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Combines the has-entry, downloaded and keep-file checks into one
                            // condition.
                            if (Podcast29879.this.audioCacheService.hasItem(uri)
                                    && Podcast29879.this.audioCacheService.getItem(uri).downloaded
                                    && !(applyExpirationPolicy && isCachedFileOnDisk(Podcast29879.this, uri))) {
                                Podcast29879.this.audioCacheService.putBoolean(uri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            } else {
                if (Podcast29879.this.playlist != null) {
                    AudioCacheService service = Podcast29879.this.audioCacheService;
                }
                // A missing playlist or cache service reports no change, so onPostExecute does not
                // redraw.
                dirty = false;
            }

            // The result is a Boolean because this raw AsyncTask returns Object.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground.
            Boolean dirty = (Boolean) result;
            // The list is redrawn only when the pass was not cancelled and changed something.
            if (!isCancelled() && dirty && Podcast29879.this.recyclerView != null) {
                // Update UI for all list items
                RecyclerView.Adapter adapter = Podcast29879.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
