/*
 * Shows one podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services, AudioService for playing and AudioCacheService for cached files and resume
 * positions. The playlist is built directly from resource arrays, or, when it is expandable,
 * loaded, expanded and saved by the Podcast29884_PlaylistManager service, whose results come back
 * as broadcasts and replace the activity's playlist. onStart binds both services and registers
 * four receivers; onStop undoes all of that, and each service connection starts a CacheSyncTask
 * that brings the cache entries in line with what is actually playing and stored. Row context
 * menus encode the action in the group id and the row in the item id. Setting a sound goes through
 * the write-settings screen and then the storage permission. Track info uses a progress dialog
 * while a fetch runs and an info dialog afterwards, and their state is saved across recreation.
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
import java.util.Date;

/**
 * The activity is the click listener for the transport buttons and, through PlaylistAdapter, for
 * row taps and row context menus.
 */
public class Podcast29884 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.EpisodeMenuListener {

    /**
     * Static, so every instance shares it; when false, onCreateEpisodeMenu leaves out the two
     * download entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static helper shared by all instances, used here only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

    /**
     * The list on screen. It is null until it is built in onCreate or loaded by the playlist
     * manager, which is why nearly every handler checks it. It is replaced by the service's own
     * object when the service already holds the same playlist, and by each loaded or expanded
     * playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set to false in onCreate. When true, the next service connection or refreshAdapter call
     * starts track 0 and clears it.
     */
    private boolean needsRefresh;
    /**
     * Restored from saved state or computed with Playlist.isExpandable. It decides whether
     * onCreate, onRestart and onStop go through the playlist manager (load, expand, save) rather
     * than the resource arrays.
     */
    private boolean playlistExpandable;

    private int toolbarColor;
    /**
     * Holds whatever ResourceLookup.getResourceId returns, with -1 meaning it has not been looked
     * up yet. Share uses it through getResourceName when no track text is available.
     */
    int accentColor = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The running track info fetch: a LiveStreamInfoTask, MetadataLoader or
     * RemoteTrackInfoFetcher. It is cancelled by the progress dialog, by stopGettingStreamMetadata
     * and in onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is wanted. It is set before showDialog(3), consumed in onPrepareDialog,
     * and saved as a parcelable so that a recreated activity knows a request was running.
     */
    AudioItem pendingItem;
    /**
     * A live stream whose uri equals this value skips the network fetch in onPrepareDialog and
     * gets empty info.
     */
    volatile String lastBadHtml;
    /**
     * Text for the info dialog's sections. It is filled by showTrackInfo, read by onPrepareDialog,
     * and written to and read from the instance state bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True while the info dialog is meant to be up; the OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is read from the live ScrollView on save and
     * reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int scrollY;
    /**
     * Inflated in onCreateDialog(2) and searched by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheStore dataSource;
    /**
     * The latest sync task. Every restart cancels the previous one first, so at most one result
     * redraws the list.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver is registered in onStart only while its field is null, and unregistered and
     * nulled in onStop, so a start/stop cycle never registers one twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * audioBound is set by the connection callback. audioBinding is set when bindService is
     * called, so a pending bind is not repeated.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * Like audioBinding, this stops a second bindService while the cache bind is pending; onStop
     * clears it.
     */
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private boolean cacheConnected;

    /**
     * One reused Toast, so repeated repeat-mode taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * shareEnabled gates the row menu's Share entry; shareMenuEnabled decides whether the toolbar
     * share item stays.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The toolbar refresh item, found in onCreateOptionsMenu. If that method has not run yet,
     * refreshPending remembers a spinner request so the menu can apply it.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it survives recreation through the bundle.
     */
    private boolean needRefreshAction;

    /**
     * 1, 2 or 3 for ringtone, notification or alarm (the same numbers as the menu groups and
     * permission request codes), and -1 when nothing is pending. pendingPermissionItem is the row
     * index. Both carry the request across the dialogs, the settings screen and the permission
     * callback.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Each flag both hides its menu entry and blocks the matching branch in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * Looked up on the first POSITION_CHANGED broadcast and cleared in onStop, so it is found
     * again after the activity returns.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTotalTime; blinkTicker toggles its visibility.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText; playTrack and onStop clear it so the next call searches
     * the layout again.
     */
    private TextView titleView;
    /**
     * The last status line shown, saved and restored so the text survives recreation.
     */
    private String statusText;
    /**
     * The visibility the next blink tick applies, toggled after each tick.
     */
    private boolean blinkVisible = false;
    private int colorPrimary = -536870913;
    private int colorSecondary = -536870913;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder and the service comes from its serviceRef; the
            // null check below covers a reference that yields nothing.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist and it is the same playlist,
                // this screen adopts the service's object so its selection and state match
                // playback. If it is a different playlist, the service is left alone. For example,
                // while another podcast plays, this screen keeps its own list and the other keeps
                // playing.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Keep persisted and current play selection state.
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setPlayWhenReady(true);

                        // The adapter still holds the old object, so it is pointed at the adopted
                        // one.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so this screen's list is handed
                    // over.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                }

                // The sync needs the service to mark the current item's state, so it is restarted
                // now that the service exists.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // Autoplay from the first track, done once and then cleared.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }

            }

            // The menu is rebuilt so the go-to-current-track item reflects the new service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService still holds the last instance.
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheConnected = true;
            // The cache service is switched to this screen's own file. Its LOADED broadcast for
            // that name runs another sync in AudioCacheServiceReceiver.
            cacheService.switchCacheFile("Podcast29884_cache.dat");
            // Playback readiness is set only when the service is already playing this screen's
            // playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setPlayWhenReady(true);
                }
            }

            // Rows read download and resume state from the store, so the adapter gets it as soon
            // as it exists.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(cacheService);
            }

            // Async task will return immediately if services are not ready.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // Rows stop reading from the cache store as soon as the service goes away. Without a
        // store, the context menu offers only Share, Track info and the sound entries.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheConnected = false;
            dataSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((CacheStore) null);
            }
        }
    };
    /**
     * Rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Each tick shows the view if blinkVisible is true and hides it otherwise, then flips the
     * flag. Because the flag starts false, the first tick hides the time, the second shows it, and
     * so on.
     */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Bound to the thread that builds the activity. Track info results and errors are posted
     * through it so the dialogs are handled on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and time text, showing 0:00 when the position
     * is -1. It posts itself again after 1000 ms only while the service reports playing, so it
     * stops on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast29884.this.audioService != null) {
                if (Podcast29884.this.seekBar != null) {
                    int currentTime;
                    currentTime = Podcast29884.this.audioService.getPosition();
                    if (currentTime != -1) {
                        Podcast29884.this.seekBar.setProgress(currentTime);
                        Podcast29884.this.setTotalTime(TimeFormat.formatMillis(currentTime));
                    }
                    else {
                        Podcast29884.this.seekBar.setProgress(currentTime);
                        Podcast29884.this.setTotalTime("0:00");
                    }
                    if (Podcast29884.this.audioService.isPlaying()) {
                        Podcast29884.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes that count as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared helper with the theme name fixed to material.
        String theme = "material";
        return sharedHelper.isParentReachable(this, theme);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the same resource used for the toolbar title in onCreate.
        return getString(R.string.Podcast29884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int swatchIndex) {
        // A colour of -1 is ignored, so the previously stored toolbar colour stays.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        // The activity's layout must provide the recycler, seek bar, time and title views used
        // here.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first and calls the overridable setContentView, so findViewById
        // below can find the recycler.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast29884_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, which lets RecyclerView skip relayout on item
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance, because -1 is the unset marker.
        if (accentColor == -1) {
            accentColor = ResourceLookup.getResourceId(this);
        }
        boolean startInfoTask = false;
        // Restores track info state, the status line and refresh state after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Restart the info task if one was running.
            startInfoTask = (pendingItem != null) || showingTrackInfo;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Written back to the title view at once, so the restored error or status is visible
            // before any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // The saved refreshPending lets onCreateOptionsMenu bring back a spinner that was
            // pending when the activity went away.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity never autoplays.
        needsRefresh = false;
        // While the manager service is still loading or expanding, no second load is started,
        // because its broadcast will bring the result to PlaylistManagerReceiver. Only a fresh
        // start computes whether the playlist is expandable; a recreation keeps the restored
        // values.
        if (Podcast29884_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast29884_track_types, R.array.Podcast29884_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner stands for expansion only; a plain load shows none.
            if (Podcast29884_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        else {
            // With no manager work running, an expandable playlist is loaded from its saved file,
            // and otherwise it is built synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast29884_track_types, R.array.Podcast29884_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean infoPending = showingTrackInfo || startInfoTask;
                // For example, with track info restored as showing, the manager is asked for a
                // file no older than 0 ms instead of 86400000 ms.
                long maxAge = (infoPending) ? 0 : 86400000; // Expire after 24 hours unless track info is pending.
                loadPlaylist(maxAge);
            }
            else {
                // The id and activity class name here are the same ones refreshPlaylist gives its
                // builder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast29884/podcast_playlist_721966_245803_29884";
                // Files, titles, descriptions and types are parallel arrays, one entry per track.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast29884_track_files, R.array.Podcast29884_track_titles,
                        R.array.Podcast29884_track_descriptions, R.array.Podcast29884_track_types);
                resourceBuilder.sourceType = Playlist.SourceType.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29884_Episode";
                playlist = resourceBuilder.build();
                // Creates the adapter, or hands it this playlist if one exists, and restores the
                // saved scroll position.
                refreshAdapter();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ad placed in the layout's contentAdLayout container.
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Current rotation, kept in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the share text "title (album, artist, date) uri" inside the listening_to template,
     * showing only the parts that are present. For example, title Intro, artist Host, no album or
     * year, uri intro.mp3 gives the template filled with "Intro (Host) intro.mp3". An item with a
     * uri but no title shares just the uri; an item with neither, or a null item, passes an empty
     * string into the template.
     */
    private String describeTrack(AudioItem current) {
        String url = "";
        if ( current != null) {
            String title = current.title;
            if (title != null && title.length() > 0) {
                String album = current.album;
                String artist = current.artist;
                String year = current.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The brackets appear only when at least one of album, artist or year has text.
                if (hasAlbum || hasArtist || hasYear) {
                    String content = title + " (";
                    // Album comes first; artist and date follow after commas.
                    if (hasAlbum) {
                        content += album;
                        if (hasArtist) {
                            content += ", " + artist;
                        }
                        if (hasYear) {
                            // The stored date string is parsed and shown as an abbreviated date in
                            // the device's locale.
                            Date itemDate = DateParser.parse(year);
                            long itemDateMillis = itemDate.getTime();
                            content += ", " + DateUtils.formatDateTime(this, itemDateMillis,
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                        }
                    }
                    else if (hasArtist) {
                        // No album: the artist opens the brackets and the date follows after a
                        // comma.
                        content += artist;
                        if (hasYear) {
                            Date itemDate = DateParser.parse(year);
                            long itemDateMillis = itemDate.getTime();
                            content += ", " + DateUtils.formatDateTime(this, itemDateMillis,
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasYear) {
                        // Only a date: it goes inside the brackets with no leading comma.
                        Date itemDate = DateParser.parse(year);
                        long itemDateMillis = itemDate.getTime();
                        content += DateUtils.formatDateTime(this, itemDateMillis,
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    content += ")";
                    title = content;
                }
                // The title is non-empty at this point, so a space always separates it from the
                // uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += current.uri;
                url = title;
            }
            else if (current.uri != null && current.uri.length() > 0) {
                url = current.uri;
            }
        }
        return getString(R.string.listening_to, url);
    }

    /**
     * Stores the request in the pending fields, then applies the sound at once if storage is
     * already granted. Otherwise it asks for WRITE_EXTERNAL_STORAGE, using the type as the request
     * code, and onRequestPermissionsResult finishes the job. A refusal or cancellation in the
     * explanation dialog clears both pending fields.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Explain the request first if the user has denied it before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The response goes to onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast29884.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // Cancel and any other button drop the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // Back or a touch outside the dialog drops the request the same
                                // way.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult can tell the
                // three sounds apart.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission already granted.
            switch (type) {
                // Types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
                // other value does nothing but still clears the pending fields.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Starts the playlist manager service to load Podcast29884_playlist.json with the given
     * maximum age. Its PLAYLIST_LOADED broadcast installs the result, and PLAYLIST_NOT_LOADED
     * makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.action.LOAD", null,
                this, Podcast29884_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29884_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
        // Set up continues in the receiver when the load completes or fails.
    }

    /**
     * Rows build their menus in onCreateEpisodeMenu with the row index as the item id and the
     * action as the group id. An item id of -1, or an unknown group, goes to the base class. Every
     * known group reports the item as handled, even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound entries first need the system write-settings grant, which only API 23 and
                // later require, and then the storage permission; the two request methods chain
                // through the pending fields.
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // Share
                    // Shares the row's description as plain text. If the text comes back empty,
                    // the resource name text is used instead.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null) {
                                String url = describeTrack(selected);
                                if (url.length() == 0) {
                                    url = getString(R.string.listening_to,
                                            ResourceLookup.getResourceName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, url);
                            }
                            else {
                                Toast.makeText(Podcast29884.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(Podcast29884.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Records the item and shows the progress dialog; onPrepareDialog(3) starts the
                // actual fetch for pendingItem.
                case 6: // Show track info
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads and then plays. With the cache service bound the download is requested
                // directly; otherwise the service is started with an intent carrying the AUTOPLAY
                // extra. Either way, the DOWNLOADED broadcast with autoplay set starts playback in
                // AudioCacheServiceReceiver. Live streams and items that are not downloadable are
                // skipped.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true);
                            } else {
                                Intent autoCacheIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                autoCacheIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", selected.uri);
                                autoCacheIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
                                startService(autoCacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as download and play, but with autoplay off.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, false);
                            } else {
                                Intent autoCacheIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                autoCacheIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", selected.uri);
                                autoCacheIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                                startService(autoCacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Stream and Play both go through playTrack, which resumes from the stored
                // position.
                case 14: // Stream
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and Stop act only on the row that is the current track of the playlist the
                // service is playing, and reach the service through its own action strings.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setPlayWhenReady(true);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setPlayWhenReady(true);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                // Rewinding the playing track seeks the service to 0 and resets the stored resume
                // position. Any other row only resets its stored position, which needs the cache
                // service. For example, a non-current row stored at 90000 ms is set to 0, so the
                // next playTrack sends SEEK_TO 0.
                case 18: // Rewind
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setPlayWhenReady(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(index), 0);
                                rewound = true;
                            }
                        }

                        // Rows show resume state, so the list is redrawn only when something was
                        // reset.
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached file, directly when the cache service is bound and by a
                // DELETE intent otherwise; the DELETED broadcast then shows a toast.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selected.uri);
                            } else {
                                Intent autoCacheIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                autoCacheIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", selected.uri);
                                startService(autoCacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
     * in the shared preferences file named here. A toast is shown only for a non-empty message, so
     * the options menu, which passes null, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app721966.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before this method
                // returns.
                editor.commit();
            }
        }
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
     * Hands a newly loaded playlist to the service while keeping the track the service is on. If
     * the service holds a different playlist, nothing changes and the service is not touched. If
     * it holds no playlist, the new one is handed over as is. The comparison on the next lines
     * uses the field, while the index and state are applied to the parameter.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            if (!current.isEqualTo(this.playlist)) {
                if (!current.isSamePlaylist(playlist)) {
                    return;
                }

                // Select the service's current song, if any.
                int index = current.getCurrentIndex();
                if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    index = -1;
                    if (audioItem != null) {
                        index = playlist.indexOf(audioItem);
                        if (index == -1) {
                            index = playlist.indexOf(audioItem.uri);
                        }
                    }
                }
                // When the track is not found (-1), the new playlist keeps its own selection.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }

            // Row menus read playlist.playbackState, so the service's state is copied over here.
            playlist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
    }

    /**
     * On the first call it creates the adapter with this activity as both listeners and the
     * current cache service, which may be null. Later calls swap in the playlist and store. It
     * then scrolls to the row saved as listIndex by savePreferences, 0 if none. A pending autoplay
     * starts track 0 only when the service is stopped, or paused on another playlist, so playback
     * of this list is never restarted.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        cacheService, R.layout.podcast_list_row_podcast29884));
            } else {
                // Already have an adapter; just swap in the new playlist.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCacheStore(cacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int prefIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(prefIndex);
                }
            }

            if (needsRefresh && (playlist != null) && (audioService != null)) {
                boolean playingTheRightPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingTheRightPlaylist)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * The playlist travels to the manager through its static setLoadedPlaylist; the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.action.SAVE", null,
                this, Podcast29884_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29884_playlist.json");
        Podcast29884_PlaylistManager.setLoadedPlaylist(Podcast29884.this.playlist);
        startService(playlistIntent);
    }

    /**
     * audioBinding blocks a second bind while one is pending. Both flags are cleared only in
     * onStop, which unbinds whether the bind is pending or done.
     */
    private void startAudioService() {
        // Start audio service if it isn't started yet.
        if (!audioBound && !audioBinding) {
            // Marked before bindService, so a second call while the bind is pending does nothing.
            audioBinding = true;
            Intent configIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, this, AudioService.class);
            // The start intent carries player type 2, the same value this class writes to
            // playerType everywhere.
            configIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
            bindService(configIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStart() {
        // The base class runs first, then the services are bound and the receivers registered, all
        // undone in onStop.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();

        // The cache service is bound once per start; cacheBinding blocks a repeat while the bind
        // is pending.
        if (!cacheConnected && !cacheBinding) {
            cacheBinding = true;
            Intent cacheConfigIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(cacheConfigIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache broadcasts: download finished, state change, already cached, deleted, cache file
        // loaded, cancelled and error.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter here.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // Playback broadcasts: state, now-playing text, position, track change and error.
        // AudioServiceReceiver ignores them unless this playlist is the one playing.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Broadcasts from the ringtone service after a sound is set or fails.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * If the menu is not built yet, the request is remembered in refreshPending and
     * onCreateOptionsMenu calls this again. For example, onCreate during an expansion finds
     * refreshItem null and sets the flag; menu creation then shows the spinner and clears it.
     */
    private void showRefreshSpinner() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Also drops any remembered request, so a later menu build shows no spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Receives a fetch result, possibly from a background callback, and posts the dialog work to
     * the handler's thread. It dismisses the progress dialog, fills the info fields (title plus
     * the station name, and listener and bitrate lines when real info exists) and shows dialog 2.
     * Artist, album and year are always cleared, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo info) {
        // May have rotated during async task processing. Post a new task on the main thread queue.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Both null and the shared empty info give the title only and an empty station
                    // section.
                    if (info != null && info != MediaInfo.empty()) {
                        if (info.getName().length() > 0) {
                            infoTitle = item.title + newline + newline + info.getName();
                        } else {
                            infoTitle = item.title;
                        }
                        // A non-zero status shows the online text and zero the offline text,
                        // followed by listener, peak, maximum and bitrate lines, each ending with
                        // the platform line separator.
                        infoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    // The description comes from the playlist item, not from the fetched info.
                    infoDescription = item.description;

                    // A new track's info always opens scrolled to the top.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /** Stops the pending track info fetch. */
    void stopGettingStreamMetadata() {
        // Cancelling interrupts the task if it is running, and both references are cleared so
        // onPrepareDialog starts fresh next time.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
    }

    /** Starts the track info text at the top. */
    void setupTrackInfoForSharing() {
        scrollY = 0;
    }

    /** Nothing to register: the track info dialog reads the fields when it is shown. */
    void registerForStreamInfo() {
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false, so a live
     * stream with no uri gets empty info without a fetch.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }
    private boolean isPlayingPlaylist() {
        // True only when the service exists and is playing the same playlist as this screen.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    private boolean isCachedFileOnDisk(String url) {
        // The cache service maps the url to a stored path string, and the file at that path must
        // exist.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getString(url)).exists();
    }
    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is needed to write system settings, so it counts as
        // allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the whole playlist to the service and starts at its current index; 0 is
            // sent only when there is no playlist.
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, it moves to the previous track itself.
                // Otherwise only the on-screen selection moves back and the rows are redrawn, with
                // no playback.
                if (isPlayingPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Next works like previous, with a manual advance trigger for the local case.
                if (isPlayingPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());

                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle changes only the playlist's mode and shows a toast; the service is
                // not told here.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast each
                // time; a missing playlist or mode counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialogs created here are kept and reused, and onPrepareDialog fills them on every show;
        // id 2 shows track info and id 3 shows progress while it loads.
        switch (id) {
            case 2: // Track info
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can find its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Podcast29884.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Progress dialog while loading track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the request, but only
                // when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // The dialog is removed rather than kept, so the next showDialog(3)
                            // builds a new one.
                            removeDialog(3);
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
     * The playlist's mode wins, then the service's, then SEQUENTIAL when neither exists. Refresh
     * and loads use it to carry the current mode into the new playlist.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Builds the row's menu with the action as group id and the row as item id, which is how
     * onContextItemSelected decodes them. Nothing is added for an invalid index or a missing
     * playlist.
     */
    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int index) {
        boolean isCurrentTrack = true;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selected = playlist.getItem(index);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // With no cache service bound, only Share, Track info and the sound entries are added.
            if (cacheService != null) {
                // This branch is for remote, downloadable items not yet downloaded, whose state
                // comes from the cache service and the live service.
                if (selected != null && selected.isDownloadable() && !selected.isLocal()
                        && !cacheService.isDownloaded(selected.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState downloadState;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download and play is also hidden while streaming. For
                        // example, a streaming item gets only Download.
                        boolean canDownload = cacheService != null
                                && (downloadState = cacheService.getType(selected.uri)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getType(selected.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getType(selected.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                            && (streamState = cacheService.getType(selected.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // The row counts as current only when the service is playing this playlist and
                    // the row is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    // Pause needs actual playback, while Stop also accepts paused. Rewind appears
                    // for the current row only when its position is past 0.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getInt(selected.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Local, non-downloadable and downloaded items use the playback state that
                    // syncPlaylistWithService copied into the playlist, not the live service.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Play is offered everywhere except on the current row while it is playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Preparing counts as playing for Pause, and any state except Stopped
                        // offers Stop.
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getInt(selected.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache says are downloaded.
                    if (selected != null && cacheService.isDownloaded(selected.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share, Track info and the sound entries are added whether or not the cache service
            // is bound.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            if (ringtoneAllowed) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm);
            }
        }
    }

    /**
     * Returns false without a playlist, so the options menu reports the item as unhandled and
     * passes it to the base class.
     */
    private boolean setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist == null) {
            return false;
        }
        playlist.shuffleMode = mode;
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The sections are refilled only for a live request with an inflated view. Artist,
                // album, year, station info and description each show their heading, divider and
                // text when the field has text, and are removed from layout otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the no-title text instead.
                        if (infoTitle != null && infoTitle.length() > 0) {
                            titleText.setText(infoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out, when
                            // scrollTo has a real content height to work with.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // With no pending request, the error runnable is posted.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Podcast29884_TrackInfoError(this));
                    }
                } else {
                    final AudioItem item = pendingItem;

                    // Live streams are fetched only when the uri is not the remembered
                    // lastBadHtml; otherwise empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            LiveStreamInfoTask task = new LiveStreamInfoTask(new Podcast29884_StreamInfoCallback(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, MediaInfo.empty());
                        }
                    } else {
                        // Assets are read from a file descriptor, and other items are fetched by
                        // uri; both report to the same listener.
                        pendingItem = item;
                        MetadataListener infoHandler = new Podcast29884_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(infoHandler);
                            infoTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist's folder. For example,
                                // folder audio and uri ep1.mp3 open audio/ep1.mp3; a null or empty
                                // folder uses the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filePath);

                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast29884_ItemTrackInfo(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoFetcher task = new RemoteTrackInfoFetcher(infoHandler);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Inflates the list menu. The share item is pinned to the toolbar with its icon, or removed
     * when sharing is off. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only while the service plays this playlist and it has a
        // current index; connections and playlist loads call supportInvalidateOptionsMenu so this
        // runs again.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean isCurrentPlaylist = false;
            boolean currentTrackAvailable = false;
            if (playlist != null && audioService != null) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                currentTrackAvailable = (isCurrentPlaylist && index != -1);
            }
            gotoItem.setVisible(currentTrackAvailable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(Podcast29884.this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.share:
                // With a current service track, the text is the now-playing text in the
                // listening_to template, followed by the item's uri. A placeholder equal to the
                // no_track string is skipped. For example, now-playing Intro with uri intro.mp3
                // gives the filled template plus " intro.mp3"; with no usable text it is the uri
                // alone. Without a service track, the local current item is described instead.
                String url = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String servicePlaying = audioService.getNowPlayingText();
                    if (servicePlaying != null && servicePlaying.length() > 0
                            && !servicePlaying.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, servicePlaying);
                    }
                    AudioItem selected = audioService.getCurrentItem();
                    if (selected != null) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += selected.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        url = describeTrack(current);
                    }
                }
                // Nothing to describe, so the resource name text is shared instead.
                if (url.length() == 0) {
                    url = getString(R.string.listening_to, ResourceLookup.getResourceName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // The scroll position is saved before the expansion so refreshAdapter can restore it
            // when the result arrives.
            case R.id.refresh:
                savePreferences();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                break;
            }
            // Repeat items change the mode silently and report unhandled when there is no
            // playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && index != -1) {
                        // Opens the episode screen at the current track; CLEAR_TOP reuses an
                        // existing instance above this one.
                        intent = new Intent(this, Podcast29884_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // The playlist is passed by reference through the playlist manager.
                        Podcast29884_PlaylistManager.setLoadedPlaylist(Podcast29884.this.playlist);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
        }
        // The base class sees the item only when nothing here handled it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll and play state are stored each time the screen leaves the foreground.
        savePreferences();
        retainingInstance = false;
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // The first fully visible row; -1, when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save the current play state.
                    if (playlist != null) {
                        // The play state and current index are stored under playerState and
                        // currentTrack.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist holding this screen's id and modes, then asks it to
     * expand the resource arrays into that playlist and save the result to the playlist file. The
     * result comes back as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, both of which
     * end the spinner.
     */
    private void refreshPlaylist() {
        Intent prevServiceIntent = new Intent("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast29884_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast29884/podcast_playlist_721966_245803_29884";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29884_Episode";
        Podcast29884_PlaylistManager.setLoadedPlaylist(builder.build());

        // Pass resource ids for source files, titles, and descriptions.
        prevServiceIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast29884_track_files);
        prevServiceIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast29884_track_titles);
        prevServiceIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast29884_track_descriptions);
        prevServiceIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast29884_track_types);

        prevServiceIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29884_playlist.json");
        prevServiceIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(prevServiceIntent);

        showRefreshSpinner();
    }

    @Override
    public final void onEpisodeClick(int position) {
        // A negative position, such as a row no longer bound, is ignored.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast29884_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            // The episode screen gets the playlist through the manager's static slot and opens
            // after the interstitial, which ActivityLauncher starts.
            Podcast29884_PlaylistManager.setLoadedPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    private static String eventName() {
        // Gives podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists resume manager work. An EXPANDED status starts a new
        // expansion, SAVED reloads the file with a 24 hour limit, and any other status leaves the
        // current list.
        if (playlistExpandable) {
            AdLoader.onActivityRestarted();

            PlaylistStatus status = Podcast29884_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000; // 24 hours
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onStop() {
        // The base class runs first; then playlist, services, receivers and cached views are
        // released in turn.
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved unless the manager is already saving or expanding, which
            // writes the file itself.
            if (!Podcast29884_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running sync is cancelled, so its result never redraws a screen that is stopping.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even while the bind is pending, since bindService was already called.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The adapter drops its store before the cache service is unbound, so rows stop reading
        // from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((CacheStore) null);
        }
        if (cacheConnected || cacheBinding) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBinding = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next broadcast or status update finds the views again.
        titleView = null;
        seekBar = null;
        // Also clears refreshPending; an expansion still running is picked up again in onRestart
        // or on recreation.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any fetch still running is cancelled so it cannot post dialog work for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so a missing key on restore means no
        // fetch was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // The scroll is read from the live view only while the dialog is up; otherwise the saved
        // value is left out and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only the flag is recorded; the object returned comes from the base class unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the request in the pending fields and, after the user agrees, opens the system screen
     * for writing settings for this package with request code 50. onActivityResult then continues
     * with the storage step. Refusing or cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The response goes to onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app721966"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code does not matter; canWriteSettings is checked again. If
        // writing is now allowed and a request is pending, the storage step follows. Otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    // Continue with the storage permission check.
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by requestStoragePermission. Each sets
        // the sound for the stored row only when the first result is a grant.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared after every result, granted or not, including codes passed to
        // the base class.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by which; back or a touch
     * outside calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder(Podcast29884.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setStatusText(String text) {
        // Kept in statusText even when the title view cannot be found, so it is still saved with
        // the instance state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String totalTime) {
        // The text goes to the time_current view, which shows the current playback position.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(totalTime);
        }
    }

    /**
     * Starts the ringtone service for the row after a chain of checks, each failing one ending in
     * a toast. The checks are external storage mounted, a playlist, a valid row, not a live
     * stream, and, for the ringtone type only, a phone radio. So a device reporting
     * PHONE_TYPE_NONE can still set notification and alarm sounds. The service reports back
     * through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (!isLiveStream) {
                        boolean hasPhone = true;
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                                hasPhone = false;
                            }
                        }
                        if (hasPhone || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneServiceIntent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The playlist folder travels with the item, the same folder used to
                            // build asset paths for track info.
                            setRingtoneServiceIntent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneServiceIntent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneServiceIntent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name and throws for any other value;
     * setRingtone is only ever given the three constants handled here.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Moves the selection to the row even when no service is bound, then, with a service and an
     * adapter row, hands over the playlist and sends a play intent. The stored resume position is
     * added as SEEK_TO when it is 0 or more; for example, a stored 125000 resumes 125 seconds in.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayWhenReady(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int position = cacheService.getInt(selected.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", position);
                }
            }
            startService(intent);

            // Cleared so the next status update looks the view up again.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then syncs this screen with it.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * This runs on a worker thread. It works on the playlist held when the task was created and
     * the audio service held when it starts, and reads the other activity fields directly. It
     * returns Boolean.TRUE only if some cache entry changed, and only then is the list redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        // Taken on the main thread, so a later replacement of the activity's list does not
        // affect a scan in progress.
        private final Playlist playlist = Podcast29884.this.playlist;

        public CacheSyncTask() {
        }

        /**
         * Scans every row until cancelled. A downloaded flag whose file is gone, or whose storage
         * is unavailable, is reset. Queued downloads are resumed when auto-download is on. Playing
         * or streaming marks on rows that are not the service's current track become STOPPED. The
         * current row is marked streaming, playing or paused from the service. Without a service,
         * only the downloaded flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The service is read once, so a disconnect during the scan does not switch branches
            // halfway through.
            final AudioService audioService = Podcast29884.this.audioService;
            boolean changed;
            if (playlist != null && cacheService != null) {
                // isStorageWritable holds StorageUtils.isAutoDownloadEnabled() and only gates
                // resuming queued downloads.
                boolean isStored = StorageUtils.isExternalStorageAvailable();
                boolean isStorageWritable = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared against
                    // every row.
                    AudioItem current = (isCurrent) ? audioService.getCurrentItem() : AudioItem.empty();
                    int end = playlist.size();
                    changed = false;
                    for (int i = 0; i < end && !isCancelled(); i++) {
                        AudioItem someItem = playlist.getItem(i);
                        if (someItem != null) {
                            String url = someItem.uri;
                            boolean isSomeItemCurrent = someItem.matches(current);

                            if (cacheService.hasItem(url)) {
                                CacheItem aCacheItem = cacheService.getItem(url);
                                // Reset entries whose cached file is gone.
                                if (aCacheItem.downloaded && !(isStored && isCachedFileOnDisk(url))) {
                                    cacheService.putBoolean(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = aCacheItem.state;
                                if (isStorageWritable && state == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads.
                                    if (someItem.isDownloadable() && !someItem.type.isLiveStream()) {
                                        cacheService.download(someItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isSomeItemCurrent)) {
                                    cacheService.putAs(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's mark is written on every scan while playing or
                            // paused, which also marks the result as changed and redraws the list.
                            if (isCurrent && isSomeItemCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putAs(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.putAs(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.putAs(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int end = playlist.size();
                    changed = false;
                    for (int i = 0; i < end && !isCancelled(); i++) {
                        AudioItem someItem = playlist.getItem(i);
                        if (someItem != null) {
                            String url = someItem.uri;
                            if (cacheService.hasItem(url) && cacheService.getItem(url).downloaded
                                    && !(isStored && isCachedFileOnDisk(url))) {
                                cacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Only an uncancelled scan that changed something redraws the rows.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. It redraws on state changes, starts playback of a
     * finished download when asked to autoplay, shows toasts for deletions and errors, and reruns
     * the sync when this screen's cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (
                       "com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
            ) {
                String url = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Only urls in this screen's playlist are acted on.
                    int i = (playlist != null) ? playlist.indexOf(url) : -1;
                    if (i != -1) {
                        if (intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false)) {
                            // Start playing the now cached file.
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setPlayWhenReady(true);
                            }

                            // The play intent is built from the action string and class rather
                            // than the service object, so it works before the service is bound;
                            // startAudioService then binds it.
                            Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
                                    Podcast29884.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            startAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // The toast appears only for files that belong to this playlist.
                    if (playlist != null && playlist.indexOf(url) != -1) {
                        Toast.makeText(Podcast29884.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
                // Other screens' cache files also announce LOADED; only this screen's file
                // restarts the sync.
                if (filename != null && filename.equals("Podcast29884_cache.dat")) {
                    // Async task will return immediately if services are not ready.
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // Shows the error text as is, skipping missing or empty messages.
                    Toast.makeText(Podcast29884.this,
                            message, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Updates the list, seek bar and status line from playback broadcasts, but only while the
     * bound service plays this playlist; anything else, including every broadcast before the
     * service connects, is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is looked up on the first position update after each start.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int currentTime = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);

                        // Kept as the resume position, as the episode screens keep it.
                        if (cacheService != null) {
                            cacheService.putInt(intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE"), currentTime);
                        }
                        // The maximum comes from the service's duration, and the progress and time
                        // text from the broadcast position.
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(currentTime);
                        setTotalTime(TimeFormat.formatMillis(currentTime));
                    }
                }
                else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // A playback error replaces the status line; it is saved with the instance
                        // state.
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists that the manager has loaded or expanded, expands when loading failed, and
     * ends the spinner on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needSync is decided against the old playlist, before it is replaced. It is false
                // with no service, or when the service holds a different playlist, so playback of
                // another list is never replaced.
                boolean needSync = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needSync = false;
                }

                // Modes are read before the replacement: repeat from the stored preference,
                // shuffle from the outgoing playlist or the service.
                Playlist.RepeatMode selectedRepeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode selectedShuffleMode = currentShuffleMode();

                Playlist loaded = Podcast29884_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    // Repeat comes from the stored choice and shuffle is re-read on every load, so
                    // values stored with the playlist file do not carry over.
                    playlist = loaded;
                    playlist.repeatMode = selectedRepeatMode;
                    playlist.shuffleMode = selectedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // The loaded playlist, with its new modes, is written back to the file.
                    savePlaylist();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt by expanding the resource
                // arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that saving is left to the manager's
                // save-after-expanding option.
                boolean needSync = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needSync = false;
                }

                Playlist.RepeatMode selectedRepeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode selectedShuffleMode = currentShuffleMode();

                Playlist loaded = Podcast29884_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = selectedRepeatMode;
                    playlist.shuffleMode = selectedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The spinner ends even when no expanded playlist was handed over.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf needs the exact constant name and throws for any other string. Only
                    // ERROR_EXPANDING has an effect: it ends the spinner and shows the error.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            setStatusText(getString(R.string.error_expanding_playlist));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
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

}
