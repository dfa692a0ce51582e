/*
 * Shows one podcast's episodes in a RecyclerView and controls their playback, caching and use as
 * device sounds through two bound services and several started ones. onCreate either builds the
 * playlist straight from resource arrays or asks Podcast29883_PlaylistManager to load or expand
 * it. PlaylistManagerReceiver then adopts the result into the shared playlist field, pushes it to
 * the audio service and refreshes the list. onStart binds AudioService and AudioCacheService and
 * registers four broadcast receivers; the connection callbacks hand the playlist to the service
 * and start a CacheSyncTask, which brings each track's cache state in line with the files on disk
 * and the player. onStop saves an expandable playlist, cancels the sync pass, unbinds both
 * services and unregisters the receivers, so each start is paired with one stop.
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

/**
 * Main podcast playlist activity for this app.
 */
public class Podcast29883 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.EpisodeMenuListener {

    /** Context menu group that sets the device ringtone */
    private static final int CONTEXT_RINGTONE_GROUP = 1;
    /** Context menu group that sets the device notification sound */
    private static final int CONTEXT_NOTIFICATION_GROUP = 2;
    /** Context menu group that sets the device alarm sound */
    private static final int CONTEXT_ALARM_GROUP = 3;
    /** Context menu group that shares the audio file */
    private static final int CONTEXT_SHARE_GROUP = 4;
    /** Context menu group that shows track info */
    private static final int CONTEXT_TRACK_INFO_GROUP = 6;
    /** Context menu group that downloads and plays */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP = 11;
    /** Context menu group that downloads */
    private static final int CONTEXT_DOWNLOAD_GROUP = 12;
    /** Context menu group that cancels a download */
    private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP = 13;
    /** Context menu group that streams */
    private static final int CONTEXT_STREAM_GROUP = 14;
    /** Context menu group that plays */
    private static final int CONTEXT_PLAY_GROUP = 15;
    /** Context menu group that pauses */
    private static final int CONTEXT_PAUSE_GROUP = 16;
    /** Context menu group that stops */
    private static final int CONTEXT_STOP_GROUP = 17;
    /** Context menu group that rewinds */
    private static final int CONTEXT_REWIND_GROUP = 18;
    /** Context menu group that deletes the downloaded file */
    private static final int CONTEXT_DELETE_FILE_GROUP = 19;

    /** Request code for setting ringtone */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    /** Request code for setting notification sound */
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    /** Request code for setting alarm */
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /** Request code for getting WRITE_SETTINGS permission */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /** Maximum age of a saved playlist before it is reloaded (one day) */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /** Should episode menus allow offline caching of audio files? */
    private static boolean offlineCacheEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity. In this class only
     * isParentReachable uses it, passing this activity and the "material" string.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /** Service used for controlling audio playback */
    private AudioService audioService;
    /** Receiver for broadcasts from {@link AudioService} */
    private AudioServiceReceiver audioServiceReceiver;
    /** When true there is a bound service connection to {@link #audioCacheService} */
    private boolean cacheServiceBound;
    /** True while a bind to the cache service is pending */
    private boolean cacheBindPending;
    /** Service used for caching audio files */
    private AudioCacheService audioCacheService;
    /** Receiver for broadcasts from {@link AudioCacheService} */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /** Receiver for broadcasts about {@link SetRingtoneService} */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver for broadcasts about {@link Podcast29883_PlaylistManager} */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** Async task that reflects the cache state of the tracks in the list */
    private CacheSyncTask cacheSyncTask;

    /** View shown in the track info dialog */
    private View trackInfoView;

    /** Scroll position of the track info text */
    int trackInfoScrollY;

    /** Title text of dialog information */
    String trackInfoTitle;
    /** Album text of dialog information */
    String trackInfoAlbum;
    /** Artist text of dialog information */
    String trackInfoArtist;
    /** Year text of dialog information */
    String trackInfoYear;
    /** Shoutcast text of dialog information. */
    String trackInfoShoutcast;
    /** Description text of dialog information */
    String trackInfoDescription;

    /** Item whose track info is being gathered */
    AudioItem pendingTrackInfoItem;

    /**
     * Active background task that is gathering track metadata. This is null when there is no task
     * running.
     */
    TrackInfoTask trackInfoTask;
    /** Page that could not be processed for stream metadata. */
    volatile String lastErrorHtml;

    /** True if the playlist can be auto-expanded */
    private boolean playlistExpandable;

    /** True if the first track should be played once the audio service is connected. */
    private boolean playlistPendingRefresh;

    /** True if the activity is being retained for a configuration change. */
    private boolean retainingForConfigChange;

    /** The list of episodes in the podcast. */
    protected RecyclerView recyclerView;

    /** Layout manager for the list control */
    protected LinearLayoutManager layoutManager;

    /** Refresh menu item, null when it is not shown */
    private MenuItem refreshMenuItem;
    /** True if the refresh animation should start once the menu item is available. */
    private boolean startProgressWhenReady;
    /** True when the refresh action should be shown in the options menu. */
    private boolean needRefreshAction;

    /** True when the track info dialog is showing. */
    boolean showingTrackInfo;

    /** Playlist of media this activity will be listening to. */
    private Playlist playlist;

    /** Information about the cache state */
    private CacheStore cacheState;

    /** Type of the audio player to use with this activity */
    private PlayerType playerType = PlayerType.STREAM;

    /** Update the seekbar current position */
    private SeekBar seekBar;

    /** Displays the time position of the {@link #seekBar} */
    private TextView currentTimeView;

    /** Displayed title of the current track */
    private TextView trackTitleView;

    /** Used to display temporary messages on the screen. */
    private Toast toast = null;

    private int listTextColor = -536870913;
    private int listBackgroundColor = -536870913;

    /** Color from the toolbar swatch */
    private int toolbarColor;

    /** Latest status text */
    private String statusText;

    /** Highlight color for theme for list items */
    int themeColor = -1;

    /**
     * Request code when there is a permission request pending, or -1 when there is no pending
     * permission request.
     */
    private int pendingRequestCode = -1;

    /**
     * Index of the item to use for the pending permission request, or -1 when there is no pending
     * permission request.
     */
    private int pendingItemPosition = -1;

    /** When true there is a bound service connection to {@link #audioService} */
    private boolean audioServiceBound = false;
    /** True while a bind to the audio service is pending */
    private boolean audioServiceBindPending = false;

    /** True if the context menu commands for setting the ringtone are enabled. */
    private boolean ringtoneMenuEnabled = true;
    /** True if the context menu commands for setting the notification sound are enabled. */
    private boolean notificationMenuEnabled = true;
    /** True if the context menu commands for setting the alarm sound are enabled. */
    private boolean alarmMenuEnabled = true;
    /** True if the context menu for sharing a link to a media file is enabled. */
    private boolean shareMenuEnabled = true;
    /** True if the share action should be shown in the toolbar */
    private boolean shareActionEnabled = true;

    /** Is the time label visible (used for flashing) */
    private boolean timeLabelVisible = false;

    /** Handler used to run code on the UI thread */
    private final Handler uiHandler = new Handler();

    /** Display rotation when the activity was created */
    private int displayRotation = -1;

    /** Service connection for bound {@link AudioService} */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The binder is the app's ServiceBinder, whose serviceRef yields the service object. This
        // callback reconciles the activity's playlist with the one the service already holds, so
        // that the list and the player agree on one playlist before any play request is made.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the local ServiceBinder type. audioService can still be null after
            // the get below, which is why the block that follows tests it before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // Marks the bind as complete. onStop checks this flag, together with the pending flag,
            // to decide whether unbindService has to be called.
            audioServiceBound = true;

            // Nothing is reconciled until both a playlist and the service exist. If the playlist
            // arrives later, PlaylistManagerReceiver does this work through syncServicePlaylist
            // instead.
            if (playlist != null && audioService != null) {
                // Check for an existing playlist on the service
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches by isSamePlaylist replaces the local
                // one, so the list shows the service's position and state. A non-empty playlist
                // that does not match is left untouched on the service. A null or empty one falls
                // to the else branch.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Replace the local playlist with the one being listened to.
                        playlist = audioPlaylist;
                        // playerType and setPlayWhenReady are set as a pair here, as they are
                        // before every play request made from this class.
                        audioService.playerType = 2;
                        audioService.setPlayWhenReady(true);

                        // The adapter is moved to the service's playlist object, so the list rows
                        // and the service read the same instance and its current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // The service has no playlist, pass it this one.
                else {
                    // A service with no playlist, or an empty one, adopts this list, so later
                    // play, next and previous requests act on it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                }

                // Cache states depend on which track the service is playing, so a fresh sync pass
                // starts now that the service is known.
                startCacheSyncTask();
                // When the start of the first track was deferred until the service connected, it
                // happens now. The flag is cleared so that this happens only once.
                if (playlistPendingRefresh) {
                    playTrackAt(0);
                    playlistPendingRefresh = false;
                }
            }
            // Rebuilds the options menu, so onPrepareOptionsMenu can decide on the
            // go-to-current-track item now that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it, so code that tests audioService for null still reaches the old object.
            audioServiceBound = false;
        }
    };

    /** Service connection for bound {@link AudioCacheService} */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // The cache service connects separately from the audio service, so each step below first
        // checks whatever it needs from the other side.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // From here on, the download, cancel and delete commands call this object directly
            // instead of sending intents to the cache service.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // onStop reads this flag, together with cacheBindPending, to decide whether to unbind.
            cacheServiceBound = true;

            // Start reading the cache file; a broadcast reports when it is loaded.
            audioCacheService.switchCacheFile("Podcast29883_cache.dat");

            // If the audio service is already on this same playlist, it is told again to play when
            // ready, as every other place that touches a running service does.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlayWhenReady(true);
            }

            // The adapter gets the cache service as its CacheStore, so each row can show that
            // track's download state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter may not exist yet: in the expandable case updateList creates it only
                // when the playlist arrives, and it then passes audioCacheService itself.
                adapter.setCacheStore(audioCacheService);
            }

            // Starts a sync pass at once. A second pass runs when the LOADED broadcast for this
            // screen's cache file arrives, because the file may still be loading at this point.
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The flag is cleared and cacheState is dropped, but audioCacheService keeps its
            // reference, so methods that test it for null still reach the old service.
            cacheServiceBound = false;
            cacheState = null;

            // The adapter no longer reads download states from the disconnected service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((CacheStore) null);
            }
        }
    };

    /** Timer that blinks the time label under the seekbar */
    private BlinkTimer timeLabelBlinker = new BlinkTimer(new Runnable() {

        // Each tick applies the current timeLabelVisible and then flips it, so successive ticks
        // alternate between VISIBLE and INVISIBLE. The tick does nothing until showCurrentTime has
        // looked up the label.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip happens after the visibility is set, so a first tick with the flag
                // false hides the label and the next tick shows it.
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /** Updates the seekbar to the current position periodically while playing */
    private Runnable progressUpdater = new Runnable() {

        // Re-posts itself on the seek bar every 1000 ms while the service reports playing, so the
        // loop ends by itself when playback pauses or stops. Something must post it once to start
        // it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none. The bar still receives -1 and
                    // the label is reset to 0:00, while a real position such as 65000 ms is
                    // formatted by TimeFormat.formatMillis.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        showCurrentTime(TimeFormat.formatMillis(pos));
                    } else {
                        seekBar.setProgress(pos);
                        showCurrentTime("0:00");
                    }
                    // The loop also ends once onStop nulls seekBar, because the seekBar null check
                    // comes before the re-post.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text to share: the track title with artist, album and date if available,
     * followed by the track URI.
     */
    private String buildNowPlayingText(AudioItem track) {
        // Example: title "Ep 1", artist "A", no album and a date give "Ep 1 (A, " followed by the
        // formatted date, then ") " and the uri. That text fills the listening_to string. A null
        // track gives an empty title.
        String title;
        if (track != null) {
            String name = track.title;
            // A null or empty title skips the bracketed details completely and falls back to the
            // uri, even when artist, album or date are set.
            if (name != null && name.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String date = track.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The brackets are added only when at least one detail exists. The first detail
                // present is written without a leading comma, and each later one is joined with ",
                // ".
                if (hasArtist || hasAlbum || hasDate) {
                    String text = name + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasDate) {
                            // Relies on DateParser.parse returning a Date for any non-empty date
                            // string. Its millisecond value is formatted to show the date with an
                            // abbreviated month.
                            text = text + ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        // With no artist, the album comes first. Example: "Ep 1" with album "B"
                        // and no date becomes "Ep 1 (B)".
                        text = text + album;
                        if (hasDate) {
                            text = text + ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        // Only a date is known, so it alone fills the brackets.
                        text = text + DateUtils.formatDateTime(this,
                            DateParser.parse(date).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    // Closing the bracket turns the working text into the name that is joined with
                    // the uri below.
                    name = text + ")";
                }
                // Pad name for following URI
                title = (name.length() > 0 ? name + " " : name) + track.uri;
            } else {
                // A track with no title but with a uri shares just the uri. With neither, the
                // title is the empty string.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    title = track.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        // The result is always the listening_to resource formatted with the title, including when
        // the title is empty.
        return getString(R.string.listening_to, title);
    }

    /** Sets the track as a ringtone, requesting external storage permission first if needed. */
    private void setRingtoneWithPermission(int requestCode, int itemPosition) {
        // Store the current settings so they can be acted upon when they are granted.
        pendingRequestCode = requestCode;
        // Both pending fields are stored before any dialog or request is shown, because the dialog
        // buttons, onRequestPermissionsResult and onActivityResult read these fields rather than
        // the arguments.
        pendingItemPosition = itemPosition;

        // Callers reach this method only once canWriteSettings holds, so the storage permission is
        // the second of the two steps.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and the request is sent from its OK button. Otherwise the request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the yes button requests the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // showPermissionDialog wires this one listener to both buttons, so the
                            // which value tells OK from Cancel. Cancel, and any other value, clear
                            // the pending pair.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingRequestCode at the
                                    // moment of the click, so onRequestPermissionsResult can map
                                    // it back to a ringtone, notification or alarm.
                                    ActivityCompat.requestPermissions(Podcast29883.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog with back or an outside touch clears the
                            // pending pair, just as Cancel does.
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                        }
                    });
            } else {
                // The request code later picks the sound type in onRequestPermissionsResult. The
                // pending pair stays set until that callback clears it.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the action runs now. Codes 1, 2 and 3 map to
            // ringtone, notification and alarm. Any other code does nothing but still clears the
            // pending pair.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setTrackAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setTrackAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setTrackAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here keeps a finished request from being replayed by a later
            // onActivityResult.
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /** Asks the playlist manager to load the saved playlist. */
    private void loadPlaylist(long maxAgeMillis) {
        // The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver, which onStart registers.
        Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.action.LOAD", null,
                this, Podcast29883_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29883_playlist.json");
        // onCreate passes one day normally and 0 while a track info dialog is being restored.
        // onRestart always passes one day.
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Shows the track info dialog on the UI thread. */
    void showTrackInfo(final AudioItem item, final MediaInfo mediaInfo) {
        // Mark the task as finished
        trackInfoTask = null;
        // The task and item are cleared first, so onSaveInstanceState stops saving a pending fetch
        // once its results are in.
        pendingTrackInfoItem = null;

        // Posting lets this method be called from any thread. uiHandler is tied to the looper of
        // the thread that built the activity.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // Removes the progress indicator.
                    removeDialog(3);
                    // The fields are filled, and showingTrackInfo is set, before showDialog(2).
                    // onPrepareDialog runs inside showDialog and skips filling when the flag is
                    // false.
                    fillTrackInfo(item, mediaInfo);
                    // Start scrolling at the top
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Updates the player state of this activity and the audio service, writes prefs and shows the message */
    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        // The service and the local playlist are updated separately, because they can hold
        // different Playlist objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // The mode is stored under REPEAT_MODE as the enum name in a named private preferences
        // file, so it outlasts this activity.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.mivorio.dev245803.app721966.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously on the calling thread, here the UI thread.
                editor.commit();
            }
        }

        // Display a message
        if (msg != null && msg.length() > 0) {
            // A null or empty msg, as the options menu repeat items pass, skips the toast.
            if (msg != null && msg.length() > 0) {
                // One Toast is created lazily and then reused, so quick repeated taps replace its
                // text instead of queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /** Fills the track info fields from the item and the stream metadata. */
    private void fillTrackInfo(AudioItem item, MediaInfo mediaInfo) {
        // The test against MediaInfo.empty() uses !=, so it compares references, not contents.
        if (mediaInfo != null && mediaInfo != MediaInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (mediaInfo.getName().length() > 0) {
                // Example: item title "Live" with stream name "Radio" gives "Live", two line
                // separators, then "Radio". An empty name leaves the title as it is.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + mediaInfo.getName();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines joined by the system line separator: online or offline (any
            // non-zero status counts as online), current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(mediaInfo.status != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(mediaInfo.currentListeners),
                        Integer.valueOf(mediaInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(mediaInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                        Integer.valueOf(mediaInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                        Integer.valueOf(mediaInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            // Without stream metadata, the statistics text is empty, so onPrepareDialog hides that
            // section.
            trackInfoShoutcast = "";
        }
        // These three are blanked on every call, so onPrepareDialog hides their rows. Only title,
        // stream statistics and description can show unless restored text says otherwise.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description may be null. onPrepareDialog treats null like empty and hides that row.
        trackInfoDescription = item.description;
    }

    /** Shows an alert dialog that requests permission */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener callback,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons get the same click listener, told apart by the which value. The cancel
        // listener covers a dismissal by back press or outside touch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelListener).create().show();
    }

    /** Returns true if the downloaded file for the URI exists in the cache folder. */
    private boolean isCachedFileOnDisk(String uri) {
        // getString(uri) on the cache service supplies the path of the local file for that uri.
        // Short-circuiting means no File is built when the service or the uri is missing or empty.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    /** Stops the pending track info fetch. */
    void stopGettingStreamMetadata() {
        // cancel(true) may interrupt the task's thread. The reference is dropped so that
        // onPrepareDialog and the progress dialog's cancel listener both see no running task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The item is cleared even when no task ran, so onSaveInstanceState won't save it.
        pendingTrackInfoItem = null;
    }

    /** Starts the track info text at the top. */
    void setupTrackInfoForSharing() {
        // onPrepareDialog posts a scroll to this value, so 0 opens the description at its top.
        trackInfoScrollY = 0;
    }

    /** Nothing to register: the track info dialog reads the fields when it is shown. */
    void registerForStreamInfo() {
    }

    /** Returns true if the page differs from the last one that failed analysis. */
    private boolean isNewHtml(String html) {
        // Callers pass a track uri. A null value, or one equal to the stored lastErrorHtml, counts
        // as not new, and onPrepareDialog then skips the network fetch for that live stream.
        return html != null && !html.equals(lastErrorHtml);
    }

    /** Explains and requests the runtime write settings permission */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        // Store the current settings so they can be acted upon when they are granted.
        pendingRequestCode = requestCode;
        // The pending pair outlasts the trip to the system settings screen. onActivityResult picks
        // it up when that screen returns with REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
        pendingItemPosition = itemPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen for this package's write settings switch.
                            // The package name is written into the uri string, not read from the
                            // context.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev245803.app721966"));
                            // The result arrives in onActivityResult, which checks
                            // canWriteSettings again rather than using the result code.
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // A dismissed explanation clears the pending pair, so nothing runs on a later
                    // return.
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
            });
    }

    /** Replaces the playlist on the audio service with the loaded one, keeping the current track. */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Gives the freshly loaded list to the service while keeping the current track and
        // playback state. Example: the service holds an older copy at index 4 whose item still
        // matches the service's current item, so index 4 is set on the loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceActivePlaylist = audioService.getPlaylist();
            if (serviceActivePlaylist != null) {
                // The receiver has already replaced playlist with the loaded list before calling
                // this. When the service's list equals it, the index search is skipped and only
                // the playback state is copied.
                if (!serviceActivePlaylist.isEqualTo(playlist)) {
                    // A service that plays some other playlist is left alone. This early return
                    // also skips the setPlaylist below.
                    if (!serviceActivePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Find the current track in the new list
                    int currentIndex = serviceActivePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while that slot still holds the
                    // item the service reports as current. Otherwise the current item is looked up
                    // in the new list, first as an item, then by uri.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(
                            serviceActivePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                // Look for a URI match
                                currentIndex = loadedPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A result of -1 or out of range leaves the loaded list's own current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state onto the loaded list. onCreateEpisodeMenu
                // reads it back through playlist.playbackState.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service holds no playlist, so an idle service adopts the
            // loaded list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /** Shows a status in the track title view, if there is one. */
    private void showStatus(String status) {
        // Store so it can be restored on instance state restore
        statusText = status;
        // The view is looked up lazily and cached. playTrackAt and onStop null it, so the next
        // call finds it again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /** Plays the track by index in the current playlist. */
    private void playTrackAt(int index) {
        // The index is set on the playlist before the service receives it, so the service sees the
        // chosen track as current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track;
        if (adapter != null) {
            // The track comes from the adapter, not the playlist. With no adapter nothing is
            // played, even though the playlist's index has already moved.
            track = (AudioItem) adapter.getItem(index);
        } else {
            track = null;
        }
        // Without a connected service nothing starts, and only the local index change remains.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayWhenReady(true);
            // The intent uses the service's own play action and class, and carries the track
            // index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", index);

            // Resume from the saved position of the track
            if (audioCacheService != null) {
                // The cache service keeps a resume position per uri, written from POSITION_CHANGED
                // broadcasts and reset to 0 by Rewind. A negative value means no SEEK_TO extra is
                // sent, while 0 is sent as SEEK_TO 0.
                int seekTo = audioCacheService.getInt(track.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Force the title view to be looked up again
            trackTitleView = null;

            // startService does not bind. If the service is not bound at this point, the same
            // intent binds it so that audioServiceConnection runs again.
            if (!audioServiceBound) {
                audioServiceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /** Starts the service that sets the track as ringtone, notification or alarm sound. */
    private void setTrackAsRingtone(int itemPosition, int ringtoneType) {
        // External storage must be mounted. Otherwise a toast names the sound type through
        // getRingtoneTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem;
                // An out-of-range position gives no item and leads to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(itemPosition)) {
                    selectedItem = playlist.getItem(itemPosition);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    // A live stream can't be set
                    if (selectedItem.type.isLiveStream()) {
                        // Live stream items are refused, with a toast that names the sound type.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // The device counts as a phone unless a TelephonyManager exists and
                        // reports PHONE_TYPE_NONE, so a missing manager counts as a phone. Only
                        // the ringtone type is blocked on non-phones; notification and alarm still
                        // go ahead.
                        boolean isPhone = !(manager != null
                                && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService does the work with the item, the playlist folder
                            // and the RingtoneManager type. Its replies come back as broadcasts to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /** Returns text label for the type of ringtone being set */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        // Only the three RingtoneManager types used in this class are accepted. Any other value
        // throws IllegalArgumentException, so callers must pass one of them.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /** Event name for analytics */
    private static String getEventName() {
        // Always yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /** Asks the playlist manager to expand the playlist from the resource arrays. */
    private void startPlaylistExpand() {
        // Builds a playlist with the fixed id, MANUAL source, the current shuffle mode and repeat
        // OFF, with no tracks added here. It parks that playlist in the manager's static slot,
        // then asks the manager to fill it from the four resource arrays.
        Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast29883_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast29883/podcast_playlist_721966_245803_29883";
        builder.sourceType = Playlist.SourceType.MANUAL;
        // getShuffleMode runs before anything is replaced, so the expanded list keeps the shuffle
        // mode of the list now shown.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29883_Episode";
        // The playlist is stored before the service starts, so it is in place by the time the
        // EXPAND intent is handled.
        Podcast29883_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast29883_track_files);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast29883_track_titles);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast29883_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast29883_track_types);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29883_playlist.json");
        // Asks the manager to save the expanded list under the same file name that loadPlaylist
        // and savePlaylist use.
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR status of ERROR_EXPANDING, reaches
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    /** Populates the list from the playlist and restores the list position. */
    private void updateList() {
        if (recyclerView != null) {
            // The adapter is created only once, with this activity as its context, click listener
            // and menu listener. Later calls only swap in the playlist and, when bound, the cache
            // store.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast29883));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }
            // getPreferences(0) is this activity's own private preferences. The list index written
            // by saveListState is restored here, defaulting to 0, the top row.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A deferred first-track start runs only when the service is stopped, or paused on a
            // different playlist. The flag is cleared either way.
            if (playlistPendingRefresh && playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrackAt(0);
                }
                playlistPendingRefresh = false;
            }
        }
    }

    /** Returns the shuffle mode to use */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // Order of choice: the playlist's mode, then the service's mode, then SEQUENTIAL when
            // neither exists.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** Saves the list position and the player state. */
    private void saveListState() {
        if (layoutManager != null) {
            // Uses the first fully visible row. -1, meaning no row is fully visible, is stored as
            // 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state is stored by enum name, together with the current
                        // index, and only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Runs from onPause and before a refresh, so the position is written
                    // synchronously before the list can change.
                    editor.commit();
                }
            }
        }
    }

    /** Shows the text in the current time label. */
    private void showCurrentTime(String time) {
        // The label is looked up lazily and kept, and timeLabelBlinker also uses it once found.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /** Returns true if the {@link #playlist} is playing. */
    private boolean isPlayingPlaylist() {
        // True only when the service's playlist matches by isSamePlaylist. The receivers, the
        // context menu and the previous and next buttons use this to choose between service
        // intents and local changes.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Returns true if the app is allowed to modify system settings. */
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime check for writing settings, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Starts the refresh animation, or marks it to start once the menu item exists. */
    private void startRefreshAnimation() {
        // The menu item may not exist yet, because onCreate can run before onCreateOptionsMenu. In
        // that case the request is kept in startProgressWhenReady and replayed there.
        if (refreshMenuItem != null) {
            // Replacing the action view with the refresh_progress layout is what shows the spinner
            // in the toolbar.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Stops the refresh animation. */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removing the action view restores the plain refresh icon. The deferred start is
            // cancelled too.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /** Asks the playlist manager to save the playlist. */
    private void savePlaylist() {
        // The intent carries only the file name, so the playlist is placed in the manager's static
        // slot before the service starts.
        Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.action.SAVE", null,
                this, Podcast29883_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29883_playlist.json");
        Podcast29883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Starts the task that links files in cache to tracks in the list. */
    private void startCacheSyncTask() {
        // Each call cancels the task still held and starts a new one. execute() queues it on
        // AsyncTask's serial executor, so passes run one at a time.
        if (cacheSyncTask != null) {
            // cancel(true) sets the cancelled flag and may interrupt the thread. The old pass
            // stops at its next isCancelled check, and its onPostExecute does not redraw.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            // The empty Void array fills the raw varargs parameter; doInBackground ignores its
            // params.
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /** Binds the audio service if it is not bound yet. */
    private void startAndBindAudioService() {
        // The pending flag stops a second bind while the first is still in progress. onStop clears
        // both flags after unbinding.
        if (!audioServiceBound && !audioServiceBindPending) {
            audioServiceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, this,
                    AudioService.class);
            // BIND_AUTO_CREATE creates the service if needed. The START action and the player type
            // extra travel on the bind intent.
            intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Opens the episode activity for the clicked track. */
    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast29883_Episode.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen that is already in the task rather
            // than stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // The episode screen receives only the index in its intent. The playlist itself goes
            // through the manager's static slot.
            Podcast29883_PlaylistManager.setCurrentPlaylist(playlist);
            // The start is handed to AdLoader.showInterstitial wrapped in an ActivityLauncher
            // rather than started directly.
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /** Adds the context menu commands for the track at the position. */
    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int position) {
        // Starts true and is cleared when this row is not the service's current track on this same
        // playlist. It decides which pause, stop and rewind entries appear.
        boolean isSelectedTrackActive = true;
        // No playlist, or an invalid position, leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem menuAudioItem = playlist.getItem(position);
            if (menuAudioItem != null) {
                menu.setHeaderTitle(menuAudioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, only share, track info and the sound commands appear.
            if (audioCacheService != null) {
                // Caching commands are only supported for remote files that are not cached.
                if (menuAudioItem != null && menuAudioItem.isDownloadable() && !menuAudioItem.isLocal()
                        && !audioCacheService.isDownloaded(menuAudioItem.uri)) {
                    // Download entries appear only while offline caching is on and the cache state
                    // allows a start. Download-and-play is left out while the track is marked
                    // STREAMING.
                    if (offlineCacheEnabled) {
                        if (isSelectedTrackDownloadable(menuAudioItem.uri)) {
                            if (audioCacheService.getType(menuAudioItem.uri)
                                    != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_DOWNLOAD_AND_PLAY_GROUP, position, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_DOWNLOAD_GROUP, position, Menu.NONE,
                                R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the track is in the DOWNLOADING state.
                    if (isSelectedTrackDownloading(menuAudioItem.uri)) {
                        menu.add(CONTEXT_CANCEL_DOWNLOAD_GROUP, position, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                    }
                    if (isSelectedTrackStreamable(menuAudioItem.uri)) {
                        menu.add(CONTEXT_STREAM_GROUP, position, Menu.NONE,
                            R.string.audio_context_menu_stream);
                    }
                    // In this branch, for remote tracks not yet downloaded, pause and stop follow
                    // the service's live state rather than the stored playback state.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isSelectedTrackActive = false;
                    }
                    // isSelectedTrackActive can be true only with a non-null service, because the
                    // test above clears it when audioService is null.
                    if (isSelectedTrackActive && audioService.isPlaying()) {
                        menu.add(CONTEXT_PAUSE_GROUP, position, Menu.NONE,
                            R.string.audio_context_menu_pause);
                    }
                    if (isSelectedTrackActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_STOP_GROUP, position, Menu.NONE,
                            R.string.audio_context_menu_stop);
                        // Rewind for the active row requires a position above 0 from the service.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_REWIND_GROUP, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(menuAudioItem.uri) > 0) {
                        // A row that is not active can still be rewound when its stored resume
                        // position is above 0. Rewinding writes 0.
                        menu.add(CONTEXT_REWIND_GROUP, position, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                } else {
                    // In this branch, for local, asset or downloaded tracks, play, pause and stop
                    // follow the stored playlist.playbackState rather than asking the service.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isSelectedTrackActive = false;
                    }
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is active and the stored state is Playing.
                    // Example: an active row in Paused shows Play and Stop but not Pause.
                    if (!isSelectedTrackActive || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_PLAY_GROUP, position, Menu.NONE,
                            R.string.audio_context_menu_play);
                    }
                    if (isSelectedTrackActive) {
                        // Pause is offered for an active row while it is Playing or Preparing.
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_PAUSE_GROUP, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_STOP_GROUP, position, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_REWIND_GROUP, position, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(menuAudioItem.uri) > 0) {
                        // As in the remote branch, a stored resume position above 0 offers Rewind
                        // for a row that is not active.
                        menu.add(CONTEXT_REWIND_GROUP, position, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for a track the cache service reports as downloaded.
                    if (menuAudioItem != null && audioCacheService.isDownloaded(menuAudioItem.uri)) {
                        menu.add(CONTEXT_DELETE_FILE_GROUP, position, Menu.NONE,
                            R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share, track info and the three sound entries are added for any valid row, whether
            // or not the cache service is bound.
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE_GROUP, position, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
            // Track info has no enable flag, so it appears on every valid row.
            menu.add(CONTEXT_TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            if (ringtoneMenuEnabled) {
                menu.add(CONTEXT_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm);
            }
        }
    }

    /** Sets the shuffle mode of the playlist and shows the message. */
    private boolean setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
        // Returns false without a playlist, so onOptionsItemSelected falls through to the
        // superclass. Only the local playlist's mode changes here; no preference is written.
        if (playlist == null) {
            return false;
        }
        playlist.shuffleMode = shuffle;
        // The toast shows whatever message the caller passes.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        return true;
    }

    /** If a track download is allowed to start */
    private boolean isSelectedTrackDownloadable(String trackLinkUrl) {
        CacheItem.CacheState cacheState;
        // A download may start from any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
        // so STREAMING and STOPPED qualify. The assignment inside the expression reads the state
        // once.
        return audioCacheService != null
                && (cacheState = audioCacheService.getType(trackLinkUrl)) != CacheItem.CacheState.QUEUED
                && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED
                && cacheState != CacheItem.CacheState.PLAYING;
    }

    /** If a track is being downloaded */
    private boolean isSelectedTrackDownloading(String trackLinkUrl) {
        // True only in the DOWNLOADING state. QUEUED does not count, so a queued track shows no
        // Cancel entry.
        return audioCacheService != null
                && audioCacheService.getType(trackLinkUrl) == CacheItem.CacheState.DOWNLOADING;
    }

    /** If a track stream is allowed to start */
    private boolean isSelectedTrackStreamable(String trackLinkUrl) {
        CacheItem.CacheState cacheState;
        // Streaming may start from any state except STREAMING, DOWNLOADING, DOWNLOADED and
        // PLAYING, so a QUEUED track can still be streamed.
        return audioCacheService != null
                && (cacheState = audioCacheService.getType(trackLinkUrl)) != CacheItem.CacheState.STREAMING
                && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED
                && cacheState != CacheItem.CacheState.PLAYING;
    }

    /** Returns the name of the activity for analytics. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast29883_activity_title);
    }

    /** Returns the type of the activity for analytics. */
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
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the "material" string.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Handles the return from the write settings permission screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not read; canWriteSettings is checked again. If it holds and a
        // request is pending, the storage step runs next with the saved code and position.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                // Without the settings permission, the pending request is abandoned.
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Handle clicks */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play button
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and asks it to play the current
                // index, or index 0 when there is no playlist. Without a connected service the
                // button does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            // Pause button
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            // Stop button
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            // Previous button
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go through service
                // intents. Otherwise only the local index moves and the rows redraw, and no
                // playback starts.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Next button
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Shuffle indicator; toggles between shuffle and sequential order
            else if (id == R.id.indicator_shuffle) {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
                }
            }
            // Repeat button
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
                // playlist the cycle starts from OFF, and only the service and the preferences
                // receive the new mode.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // Item ids are the row positions set in onCreateEpisodeMenu, and the group id picks the
        // command.
        int position = item.getItemId();
        // Ends up true for any handled group, or holds the superclass result when no position is
        // given.
        boolean b;

        // No action is taken if no track is marked
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_RINGTONE_GROUP:
                    if (ringtoneMenuEnabled) {
                        // The write settings permission comes first. With it, the storage
                        // permission flow runs now. Without it, the settings screen is requested
                        // and the flow resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                    }
                    break;

                case CONTEXT_NOTIFICATION_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                    }
                    break;

                case CONTEXT_ALARM_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_ALARM, position);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
                    }
                    break;

                case CONTEXT_SHARE_GROUP:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            // No index check is made here; positions come from menus built only
                            // for valid indexes.
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String text = buildNowPlayingText(track);
                                // An empty text falls back to listening_to with the name
                                // ResourceLookup gives for themeColor.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to,
                                            ResourceLookup.getResourceName(this, themeColor))
                                        : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Only the item is stored. showDialog(3) runs onPrepareDialog, which
                            // starts the metadata fetch for that item.
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Download this file to cache and start playing after downloading is complete.
                case CONTEXT_DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // When the cache service is bound the download is requested
                                // directly, with the third argument matching the AUTOPLAY value of
                                // the fallback intent. Otherwise the intent starts the cache
                                // service, and its DOWNLOADED broadcast triggers playback in
                                // AudioCacheServiceReceiver.
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Download this file to cache. Do not start playing when complete.
                case CONTEXT_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                                // Leaving the switch here skips the intent fallback after a direct
                                // call.
                                break;
                            }
                            Intent downloadIntent = new Intent(
                                "com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;

                // Cancel download if possible.
                case CONTEXT_CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // The cancel is addressed by uri; the cache service finds the download
                            // itself.
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case CONTEXT_STREAM_GROUP:
                    // Stream and Play both go through playTrackAt, and neither command passes any
                    // mode of its own.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_PLAY_GROUP:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_PAUSE_GROUP:
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist. Other rows are ignored, and the item still counts as handled.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setPlayWhenReady(true);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_STOP_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setPlayWhenReady(true);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                // Rewinds the track to the beginning
                case CONTEXT_REWIND_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean change;
                        // Active row: the service seeks to 0 and the stored resume position is
                        // cleared. Other rows: only the stored position is set to 0, which
                        // playTrackAt later sends as SEEK_TO 0.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setPlayWhenReady(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            change = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            change = true;
                        } else {
                            change = false;
                        }
                        // Rows redraw only when a position was actually reset.
                        if (change) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes a local file from cache.
                case CONTEXT_DELETE_FILE_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                // Deleting directly ends the case here; without the cache service,
                                // a DELETE intent starts it instead.
                                audioCacheService.deleteCachedFile(track.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent(
                                "com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass. Known groups report true even when a
                    // guard skipped the action.
                    return super.onContextItemSelected(item);
            }
            b = true;
        } else {
            // A position of -1 means no row was marked, so the superclass decides.
            b = super.onContextItemSelected(item);
        }
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findViewById below needs the layout already in place; this class supplies audio_main
        // through its setContentView override.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast29883_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1 for each new instance, so it is looked up once here.
        if (themeColor == -1) {
            themeColor = ResourceLookup.getResourceId(this);
        }

        // True if the track info dialog was showing or being prepared
        boolean getTrackInfo;

        if (savedInstanceState != null) {
            // A restored instance gets back the dialog state, the track info text, the status line
            // and the refresh flags. A pending item or a showing dialog sets getTrackInfo.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status text back into the title view.
                showStatus(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getTrackInfo = false;
        }

        // A deferred first-track start is off for every new instance.
        playlistPendingRefresh = false;

        // If the manager is idle, an expandable list is loaded from its saved file, and any other
        // list is built straight from the four resource arrays. If the manager is busy, the
        // receiver handles its result and only the flags and the spinner are set here.
        if (!Podcast29883_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast29883_track_types, R.array.Podcast29883_track_files);

            if (playlistExpandable) {
                // needRefreshAction makes onCreateOptionsMenu keep the refresh item.
                needRefreshAction = true;
                // Ignore the age of the saved playlist when the track info dialog is restored
                loadPlaylist(!showingTrackInfo && !getTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            // Build the playlist from the resource arrays
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast29883/podcast_playlist_721966_245803_29883";
                // addTracks returns the builder that receives the remaining settings and builds
                // the list.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                    R.array.Podcast29883_track_files,
                    R.array.Podcast29883_track_titles,
                    R.array.Podcast29883_track_descriptions,
                    R.array.Podcast29883_track_types);
                tracksBuilder.sourceType = Playlist.SourceType.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29883_Episode";
                playlist = tracksBuilder.build();
                // A list built from resources shows at once, with no broadcast to wait for.
                updateList();
            }
        } else {
            // Only a fresh start works out expandability here; a restored instance keeps its saved
            // flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast29883_track_types, R.array.Podcast29883_track_files);
            }
            // An expand already in progress gets its spinner back.
            if (Podcast29883_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Track info dialog
            case 2:
                // The view is inflated each time the dialog is created and kept in trackInfoView,
                // which onPrepareDialog and onSaveInstanceState search for child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // restore the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            // Progress indicator while getting track info
            case 3: {
                // An indeterminate progress dialog; cancelling it stops a running fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cleanup runs only when a task is still running. With none, the cancel
                        // just dismisses the dialog and the pending item stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog drops the managed dialog, so the next showDialog(3)
                            // rebuilds it and runs onPrepareDialog.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isSupported = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With sharing on, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist. Its reference is saved for
        // startRefreshAnimation, and a spinner requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass gets the inflater and the supported flag together with the menu.
        return super.onCreateOptionsMenu(inflater, menu, isSupported);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Abort any pending track info task
        if (trackInfoTask != null) {
            // Cancels a metadata fetch that is still running and drops the pending item.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Clearing audioService stops any later code in this instance from reaching the service;
        // onStop has already unbound.
        audioService = null;
    }

    /** Handles menu clicks for each item on the activity menu */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                b = true;
                break;

            // Share the current track
            case R.id.share: {
                String trackName = "";
                // Share prefers the service's now-playing text, and a text equal to the no_track
                // string counts as none. The current item's uri is added after a space. Without a
                // current service track, the local current item builds the text.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, text);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with the theme resource name.
                String shareText = trackName.length() == 0
                        ? getString(R.string.listening_to, ResourceLookup.getResourceName(this, themeColor))
                        : trackName;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                b = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                b = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expand, since updateList restores it when
                // the expanded list arrives.
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                b = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                b = setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                b = setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
                break;
            }

            // The repeat items pass a null message, so no toast appears. Without a playlist they
            // return false and fall to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;

            // Go to the current track
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // The episode screen opens only when the service plays this playlist and it
                    // has a current index. Both failure cases show the same toast.
                    if (isActive && trackIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast29883_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast29883_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                b = true;
                break;

            default:
                b = false;
                break;
        }
        // Any handled item returns true; otherwise the superclass decides.
        return b || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Make sure the list index is saved
        saveListState();
        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again.
        retainingForConfigChange = false;
    }

    /** Fills the dialogs before they are shown. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Track info dialog
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each
            // section shows its heading, divider and text when the text is non-empty, and hides
            // all three with View.GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the track_has_no_title string.
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // fillTrackInfo sets artist, album and year to empty, so these sections stay
                // hidden unless restored text says otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Release year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast listeners and server status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream statistics block comes from fillTrackInfo only for live streams with
                // metadata; files get an empty string and the section hides.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description; the scroll position is restored after layout
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once could be limited to the old content height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Progress indicator while getting track info
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackInfoItem. The progress dialog stays up
            // until showTrackInfo or an error runnable removes it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams: fetch the stream metadata
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals the last failed page skips the network and
                    // shows the dialog at once with empty metadata.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // The callback is given this activity and the item, and the task runs on
                        // the stream uri.
                        LiveStreamInfoTask task = new LiveStreamInfoTask(new Podcast29883_StreamInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, MediaInfo.empty());
                    }
                }
                // Files: read the track metadata
                else {
                    pendingTrackInfoItem = item;
                    MetadataListener callback = new Podcast29883_TrackInfoListener(this, item);
                    // Asset items are read through an AssetFileDescriptor, under the playlist
                    // folder when one is set. Example: folder "audio" and uri "ep1.mp3" open
                    // "audio/ep1.mp3"; a null or empty folder opens "ep1.mp3".
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are dropped and a
                            // Podcast29883_ItemTrackInfo runnable for the item is posted instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Podcast29883_ItemTrackInfo(this, item));
                            }
                        }
                    } else {
                        // Remote files are read by RemoteTrackInfoFetcher, given the item's uri.
                        RemoteTrackInfoFetcher task = new RemoteTrackInfoFetcher(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            // Nothing to do, remove the progress indicator
            else if (uiHandler != null) {
                // With no pending item, for example after a restore that saved none, the error
                // runnable is posted.
                uiHandler.post(new Podcast29883_TrackInfoError(this));
            }
        }
    }

    /** Shows the current track menu item only when the playlist is playing a track. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackMenuItem != null) {
            // The item shows only when the service plays this playlist and that playlist has a
            // current index.
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                currentTrackMenuItem.setVisible(isActive && trackIndex != -1);
            } else {
                currentTrackMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type, and the position comes from pendingItemPosition.
        // An empty grantResults array counts as denied.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including codes passed
        // to super.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return. EXPANDED runs the expand again, SAVED
        // reloads with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestarted();
            PlaylistStatus status = Podcast29883_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            // Reload the playlist from disk
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
        // Marks a retained restart; onPause clears the flag again.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is under way. onCreate reads it back to
        // choose the playlist age limit.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read from the dialog's ScrollView, so the restored dialog
        // opens at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View svView = trackInfoView.findViewById(R.id.scrollview);
            if (svView != null) {
                trackInfoScrollY = svView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /** Binds the services and registers the receivers */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        startAndBindAudioService();

        // The cache service bind uses the same pending-flag guard as the audio bind.
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if none is held. onStop unregisters and nulls all four,
        // so starts and stops stay paired.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist unless the playlist manager is about to do it
        if (playlistExpandable && !Podcast29883_PlaylistManager.isSaving(this)) {
            // The playlist is written while the list still holds its latest state, before the
            // services are unbound.
            savePlaylist();
        }

        // The sync pass is cancelled before the unbinds, since it reads both services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called only after a bind was issued. Both flags reset, so the next
        // onStart binds again.
        if (audioServiceBound || audioServiceBindPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindPending = false;
        }

        // The adapter's cache store is cleared before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((CacheStore) null);
        }

        if (cacheServiceBound || cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
        }

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped; showStatus and the POSITION_CHANGED handler look them up
        // again. A null seekBar also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a later menu build does not start a spinner left
        // over from before.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTextColor, int swatchDarkColor) {
        // A value of -1 is ignored and the previous color kept.
        if (swatchTextColor != -1) {
            toolbarColor = swatchTextColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the recycler, time label, seek bar, title
        // and ad views that this class looks up.
        setContentView(R.layout.audio_main);
    }

    /** Receives responses from {@link SetRingtoneService}; nothing is shown for them. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app721966.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives reports from {@link Podcast29883_PlaylistManager} */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The playlist has been loaded from the saved file.
            if ("com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service exists and either
                // has no playlist or holds one that matches the current list.
                boolean nowPlayingThisList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat mode comes from the stored choice, shuffle mode from getShuffleMode
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // getShuffleMode still sees the old playlist here, so the loaded list takes over
                // the shuffle mode already in use.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast29883_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Adopt the list, apply the modes, sync it into the service, refresh the rows,
                    // then save it back to the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    // When the service was idle or on this list, it gets the new object again
                    // after syncServicePlaylist.
                    if (nowPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            // The playlist is not there or invalid, expand it from the resource arrays
            else if ("com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or rejected saved file falls back to a full expand, which answers with
                // PLAYLIST_EXPANDED.
                startPlaylistExpand();
            }
            // The playlist has been expanded.
            else if ("com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, without the save; the manager was asked to save
                // after expanding.
                boolean nowPlayingThisList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast29883_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (nowPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            // Errors carry a status that tells the type of error
            else if (!"com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name. valueOf throws IllegalArgumentException for
                // a name outside the enum. Only ERROR_EXPANDING stops the spinner.
                String s = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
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

    /** Receives broadcasts from {@link AudioCacheService}. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row, which reads its state from the adapter's cache
            // store.
            if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                    // The toast shows only for uris in this playlist; deletions for other lists
                    // are ignored.
                    if (fromUri != null && fromUri.length() > 0 && playlist != null
                            && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast29883.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
                    // LOADED is acted on only for this screen's cache file: it starts a sync pass
                    // and redraws.
                    if (filename != null && filename.equals("Podcast29883_cache.dat")) {
                        startCacheSyncTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
                    // Error messages from the cache service are shown as they arrive, when
                    // non-empty.
                    String msg = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Toast.makeText(Podcast29883.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // The file is downloaded or already cached; play it if asked to.
            else {
                // DOWNLOADED and ALREADY_IN_CACHE arrive here. If the uri is in this playlist and
                // the broadcast has AUTOPLAY set, playback starts at that index.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index;
                    if (playlist != null) {
                        index = playlist.indexOf(fromUri);
                    } else {
                        index = -1;
                    }
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setPlayWhenReady(true);
                        }
                        // The play intent names the PLAY action and AudioService directly, since
                        // audioService may be null here; startAndBindAudioService then binds if
                        // needed.
                        Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY",
                            null, Podcast29883.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        startAndBindAudioService();
                    }
                }
            }
        }
    }

    /** Receives broadcasts from {@link AudioService} while it plays this playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service plays this playlist.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
                    // A state change can move the current row, so every row redraws.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                // Update the seek bar and time label
                else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // The position comes from the broadcast, defaulting to 0 when the extra is
                        // missing.
                        int position = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
                        // Kept as the resume position, as the episode screens keep it.
                        if (audioCacheService != null) {
                            // The FILE extra is the cache key; the stored value is what
                            // playTrackAt later sends as SEEK_TO.
                            audioCacheService.putInt(intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE"), position);
                        }
                        // isPlayingPlaylist has already confirmed a non-null audioService, so
                        // getDuration is safe to call for the bar's range.
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormat.formatMillis(position));
                    }
                } else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to update
                }
                // Relay error messages
                else if (!"com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
                    // Errors go to the title view through showStatus, which also keeps them for a
                    // restore.
                    String msg = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        showStatus(msg);
                    }
                }
            }
        }
    }

    /** Brings the cache states of the playlist tracks in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread and reports whether any cache entry changed, so
         * onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // One snapshot of the list and of the audio service is used for the whole pass.
            final AudioService audioService = Podcast29883.this.audioService;
            Playlist playlist = Podcast29883.this.playlist;
            if (playlist != null && audioCacheService != null) {
                // Both checks are taken once per pass and apply to every track.
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean networkReady = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item for the matches test.
                    AudioItem currentItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked before each track, so a newer startCacheSyncTask ends
                    // this pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // The downloaded file is gone
                                if (cacheItem.downloaded && !(storageReady && isCachedFileOnDisk(uri))) {
                                    // A download marked done whose file is missing, or whose
                                    // storage is unavailable, is marked not downloaded.
                                    audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are sent to download when auto download is on and
                                // the track is downloadable; live streams are skipped.
                                if (networkReady && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is reset to STOPPED.
                                    audioCacheService.putAs(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is then marked STREAMING or PLAYING according to
                            // the service, or PAUSED; a stopped service leaves the earlier marks.
                            // Every write here counts as a change, even if the value stays the
                            // same.
                            if (isActivePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putAs(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.putAs(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putAs(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only missing files are reconciled and play marks are
                    // left as they are.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(storageReady && isCachedFileOnDisk(uri))) {
                                audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The result is boxed for the raw AsyncTask signature.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when the pass changed something, was not cancelled and the list still
            // exists.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
