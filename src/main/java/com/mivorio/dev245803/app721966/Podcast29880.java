/*
 * Shows a podcast's episodes in a RecyclerView through PlaylistAdapter and drives playback by
 * binding to AudioService and sending it action intents. The playlist is built straight from
 * resource arrays, or, when expandable, loaded and expanded by Podcast29880_PlaylistManager, which
 * answers through broadcasts caught by PlaylistManagerReceiver. AudioCacheService is bound
 * alongside for download state and per-episode resume offsets, and CacheStatusTask reconciles
 * those entries with files on disk and the live player state. onStart binds both services and
 * registers four receivers, and onStop undoes all of it, so the playlist, audioService and
 * audioCacheService fields may be null or replaced between callbacks. Setting an episode as a
 * ringtone runs through a write-settings check, then a storage permission request, then
 * SetRingtoneService.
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
 * Three listener roles meet here: onClick serves the player buttons and mode indicators,
 * onEpisodeClick opens the episode screen, and onCreateEpisodeMenu builds the long-press menu that
 * onContextItemSelected later decodes.
 */
public class Podcast29880 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener {
    /**
     * Static, so every instance shares one helper; the only use shown is isParentReachable, which
     * passes it the "material" theme name.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    /**
     * Sent as the FILENAME extra on the LOAD, EXPAND and SAVE intents, so all three playlist
     * manager actions read and write the same stored playlist.
     */
    public static final String PLAYLIST_FILENAME = "Podcast29880_playlist.json";
    /**
     * Handed to switchCacheFile when the cache service connects; a LOADED broadcast naming any
     * other file is ignored by AudioCacheServiceReceiver.
     */
    static final String CACHE_FILENAME = "Podcast29880_cache.dat";
    /**
     * getEventName derives "podcast_event" from this by lowercasing it.
     */
    private static final String TAG = "Podcast";

    /**
     * Most handlers call recyclerView.getAdapter() without a null check, so onCreate must assign
     * this before any click, menu, broadcast or service callback runs.
     */
    protected RecyclerView recyclerView;
    /**
     * Supplies the first fully visible row to savePlaylistPosition and scrolls back to the stored
     * "listIndex" in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Whether download entries are offered in the episode context menu
     */
    private static boolean cacheEnabled = true;
    /**
     * -1 marks "not yet resolved"; onCreate fills it from ResourceLookup.getResourceId, and the
     * share paths turn it back into a name when no track text can be built.
     */
    int accentColor = -1;
    /**
     * Updated only when onToolbarSwatchReady reports a swatch other than -1, so a missing swatch
     * keeps the previous color.
     */
    private int toolbarColor;

    /**
     * When set, the next refreshList or audio service connection plays episode 0 and clears the
     * flag, so autoplay fires at most once per request.
     */
    private boolean needsAutoPlay;

    /**
     * Either built from resource arrays in onCreate or replaced by the playlist manager's result
     * or the service's own copy; it stays null while a load is in flight, hence the null checks
     * throughout.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheSnapshot;

    /**
     * Re-read from PodcastPreferences in every onStart so preference changes made elsewhere apply
     * on return.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Set in onCreateOptionsMenu only while refreshNeeded holds; showRefreshSpinner and
     * hideRefreshSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu shows
     * the spinner once refreshMenuItem is found. Survives recreation via
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinnerPending;
    /**
     * Decides whether the refresh action stays in the options menu; true for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Whether the playlist can be expanded by the playlist manager
     */
    private boolean playlistExpandable;

    /**
     * Caching
     */
    private boolean cacheBindRequested;
    /**
     * Together with cacheBindRequested this guards one bind/unbind pair: onStart binds only when
     * both are false, and onStop unbinds when either is true, covering a bind that has not yet
     * connected.
     */
    private boolean cacheServiceBound;
    /**
     * Obtained from the binder in cacheConnection; while null, download and delete fall back to
     * startService intents and the cache-dependent context menu entries are left out.
     */
    private AudioCacheService audioCacheService;
    /**
     * Both receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null test there prevents registering twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Updates the cache states of the playlist items
     */
    private CacheStatusTask cacheTask;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configurationChanging;

    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState while the dialog is
     * shown and re-applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The episode whose info is being fetched; onContextItemSelected sets it, onPrepareDialog
     * reads it to start the fetch, and it is saved as a Parcelable so a rotation mid-fetch
     * restarts the request.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, of whichever loader type was chosen; cancelled when the progress dialog
     * is cancelled and in onDestroy, and cleared when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream URI by isNewHtml; a match skips the network fetch. Volatile
     * because fetch results may come from another thread.
     */
    volatile String lastBadHtml;
    /**
     * True from onTrackInfoLoaded until the dialog's OK button or cancel; it decides whether the
     * dialog and its scroll offset are restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and reused; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Builds the share text for an item. With title "Ep 1", artist "A", no album and a date, the
     * inner text is "Ep 1 (A, <short date>) <uri>"; with no title it is just the URI, and with
     * neither it is empty. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasDate;
        String trackName = "";
        // A null item leaves trackName empty, so only the listening_to wrapper remains.
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasDate = date != null && date.length() > 0;
                trackName = t;
                // The parenthesis is added only when at least one of artist, album or date is
                // non-empty; the nested branches put ", " only between parts that exist.
                if (hasArtist || hasAlbum || hasDate) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted with the date
                            // shown and the month abbreviated, following the device locale.
                            trackName += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasDate) {
                            trackName += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        trackName += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    trackName += ")";
                }
                // trackName already holds the non-empty title here, so the separating space is
                // always added before the URI.
                trackName += (trackName.length() > 0 ? " " : "") + item.uri;
            } else {
                // Without a title the URI alone is used, and only when it is non-empty.
                String u = item.uri;
                if (u != null && u.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        // listening_to takes the built text as its single format argument.
        return getString(R.string.listening_to, trackName);
    }

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Returns "podcast_event": TAG lowercased plus a suffix.
     */
    private static String getEventName() {
        return TAG.toLowerCase() + "_event";
    }

    /**
     * -1 means no request in progress. These two hold the request code and the chosen playlist
     * index across the permission dialog and the system settings round trip, and every exit path
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Second step of setting a ringtone, notification or alarm sound; type is the playlist index,
     * not a RingtoneManager type. If storage access is already granted, setMediaAsRingtone runs at
     * once; otherwise the system request answers in onRequestPermissionsResult with the same
     * request code.
     */
    private void requestStoragePermissionForSet(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        // Already granted skips straight to the else branch below, with no dialog.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons of showPermissionDialog, so it must tell them
                // apart by the button id.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode rather than the parameter, so
                                // the code is still right when the dialog outlives this call.
                                ActivityCompat.requestPermissions(Podcast29880.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                // Back key or touch outside drops the pending request, just as the negative button
                // does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                // The rationale dialog is shown only when the platform says a previous request was
                // refused.
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; for example
            // NOTIFICATION_REQUEST_CODE (2) with index 5 sets episode 5 as the notification sound.
            // An unknown code does nothing but still clears the pending pair.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setMediaAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setMediaAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setMediaAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file; the outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.action.LOAD", null,
                Podcast29880.this, Podcast29880_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // onCreate passes 86400000 ms, one day, normally and 0 while track info is being restored;
        // onRestart also passes one day.
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion point of a track info fetch: it takes the item and the fetched info, fills the
     * dialog fields and swaps the progress dialog for TRACK_INFO_DIALOG.
     */
    void onTrackInfoLoaded(final AudioItem item, final MediaInfo mediaInfo) {
        // Cleared before posting, so a recreation from here on no longer restarts the fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // UI work is posted to the handler, which was created with the activity and so runs it
            // on the main thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // The identity check against MediaInfo.empty() treats the empty sentinel like
                    // null; both lead to the title-only branch below.
                    if (mediaInfo != null && mediaInfo != MediaInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty server name goes under the item title after a blank line,
                        // giving "Title\n\nName".
                        if (mediaInfo.getName().length() > 0) {
                            trackTitle = item.title + newline + newline + mediaInfo.getName();
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines of server status: offline when status is 0 and online
                        // otherwise, then current/unique listeners, peak, maximum and bitrate.
                        trackShoutcast = (mediaInfo.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + newline +
                                getString(R.string.metadata_current_listeners, mediaInfo.currentListeners, mediaInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, mediaInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, mediaInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those sections; only title, status and description can show.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh result starts at the top rather than reusing the scroll offset of an
                    // earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use via onCreateDialog, then
                    // onPrepareDialog fills it each time it is shown.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns false when there is no playlist, so onOptionsItemSelected falls back to super and no
     * toast appears. Only the playlist object is changed; nothing is persisted.
     */
    private boolean setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist == null) {
            return false;
        }
        // The service shares this object only when it holds the same playlist instance.
        playlist.shuffleMode = shuffleMode;
        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Applies the repeat mode to the service and the playlist, then persists it; a null or empty
     * toastText skips the toast, which is how the options menu entries change it silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The preferences file name is shared with other screens, so the stored REPEAT_MODE is
        // common to all of them.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app721966.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved as the enum name, so renaming a RepeatMode constant breaks reading older
                // values.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // One Toast instance is reused, so rapid taps on the repeat indicator replace its text
        // instead of queuing several toasts.
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons report to clickListener, which must switch on the button id; a dismissal
     * without a button goes to cancelListener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null URI except the one stored in lastBadHtml; onPrepareDialog uses it to
     * decide whether a live stream fetch is worth starting.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Reused only by setRepeatMode; created lazily on the first toast.
     */
    private Toast toast = null;
    /**
     * Request codes 1 to 3 pick the sound type in requestStoragePermissionForSet and
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Last text put on the track title view; saved and re-applied on recreation.
     */
    private String statusText;

    /**
     * Handles the player bar: the transport buttons and the shuffle and repeat indicators. Play,
     * pause and stop need a bound service and are silently ignored without one.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the whole playlist to the service and starts at the playlist's current index,
        // or index 0 when there is no playlist.
        if (id == R.id.play) {
            // Handle clicks for playButton
            if (audioService != null) {
                // playerType is set to the same value sent as the PLAYER_TYPE extra, keeping the
                // field and the intent in step.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,  audioService.getClass());
                intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Handle clicks for pauseButton
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,  audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            // Handle clicks for stopButton
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,  audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Handle clicks for prevButton
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,  audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Handle clicks for nextButton
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,  audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on resolveShuffleMode; with no
            // playlist, setShuffleMode refuses and no toast is shown.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or repeat mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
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
            }
        }
    }

    private int volumeFlagsA = -536870913;
    private int volumeFlagsB = -536870913;

    /**
     * Same guard pair as the cache flags: startAudioService binds only when both are false, and
     * onStop unbinds when either is true.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBindRequested;
    /**
     * These flags gate both the menu entries in onCreateEpisodeMenu and their handlers in
     * onContextItemSelected; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Builds the long-press menu for a row. Each entry's item id is the playlist index and its
     * group id the action, which is how onContextItemSelected knows both. An invalid index
     * produces no entries.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int index) {
        // Playback and download entries need a bound cache service; share, track info and the
        // sound entries are added without one.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without the cache service, download state and resume offsets are unknown, so those
            // entries are left out.
            if (audioCacheService != null) {
                // First branch: remote, downloadable episodes not yet downloaded, offered
                // download, cancel and stream. The else branch covers local, non-downloadable or
                // downloaded episodes with play and delete.
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri)) {
                    if (cacheEnabled) {
                        // Download menu items:
                        CacheItem.CacheState downloadState = audioCacheService.getType(item.uri);
                        // Download is offered only when the episode is not already queued,
                        // downloading, downloaded or playing.
                        if (downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING) {
                            // Download-and-play is dropped while the episode streams, since it is
                            // already playing.
                            if (audioCacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_MENU_GROUP, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_MENU_GROUP, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is running.
                    if (audioCacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CANCEL_DOWNLOAD_MENU_GROUP, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming menu item:
                    CacheItem.CacheState streamState = audioCacheService.getType(item.uri);
                    // Stream is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    if (streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING) {
                        menu.add(STREAM_MENU_GROUP, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Play/pause/stop playback menu item:
                    boolean canControl = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // canControl holds only when the service is bound, plays this same playlist,
                    // and this row is its current item.
                    if (canControl && audioService.isPlaying()) {
                        menu.add(PAUSE_MENU_GROUP, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused, and rewind when the service position
                    // is past 0.
                    if (canControl && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_MENU_GROUP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_MENU_GROUP, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For rows the service is not playing, rewind appears when the cache holds
                        // a saved resume offset above 0.
                        if (audioCacheService.getInt(item.uri) > 0) {
                            menu.add(REWIND_MENU_GROUP, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Same test as the download branch above.
                    boolean canControl = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // The state comes from the playlist object, which holds the service's state
                    // once adopted in audioConnection or syncWithServicePlaylist.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is hidden only when this is the service's current row and it is
                    // playing.
                    if (!canControl || state != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_MENU_GROUP, index, 0, R.string.audio_context_menu_play);
                    }
                    if (canControl) {
                        // Pause also shows while preparing, so a start that is still buffering can
                        // be stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_MENU_GROUP, index, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop shows in every state except Stopped.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_MENU_GROUP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_MENU_GROUP, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getInt(item.uri) > 0) {
                            menu.add(REWIND_MENU_GROUP, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for episodes whose file the cache reports as
                    // downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(DELETE_MENU_GROUP, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share
            if (shareEnabled) {
                // Sharing text is built per item in onContextItemSelected.
                menu.add(NOW_PLAYING_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
            }
            // Track info is always offered; the fetch route is chosen later in onPrepareDialog.
            menu.add(TRACK_INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
            if (ringtoneMenuEnabled) {
                menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, index, 0, R.string.audio_context_menu_notification);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm);
            }
        }
    }

    /**
     * Plays episode i through the service, resuming from the cache's saved offset. Nothing plays
     * unless the adapter returns an item and the service reference is set.
     */
    private void playEpisode(int i) {
        if (playlist != null) {
            // The selection moves even when playback cannot start, so the list still highlights
            // the chosen row.
            playlist.setCurrentIndex(i);
        }
        // The item comes from the adapter rather than the playlist, so the adapter must hold the
        // current playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayWhenReady(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast29880.this,  audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", i);
            if (audioCacheService != null) {
                // The saved offset is the resume position that AudioServiceReceiver stores on
                // every POSITION_CHANGED.
                int savedOffset = audioCacheService.getInt(item.uri);
                // Any offset from 0 up is sent, so a rewound episode (offset 0) is sent as SEEK_TO
                // 0.
                if (savedOffset >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", savedOffset);
                }
            }
            startService(intent);
            // Forgets the cached title view so the next setStatusText looks it up again.
            trackTitleView = null;
            // After onServiceDisconnected the bound flag is false while audioService may still be
            // set; binding with the play intent reconnects.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Opens the episode screen for row i, handing over the playlist through the playlist manager's
     * static setter rather than the intent.
     */
    @Override
    public void onEpisodeClick(int i) {
        // Negative indexes, which an adapter reports for rows no longer in the list, are ignored.
        if (i < 0) {
            return;
        }
        Intent intent = new Intent(Podcast29880.this, Podcast29880_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", i);
        Podcast29880_PlaylistManager.setPlaylist(playlist);
        // Launching goes through AdLoader.showInterstitial, with an ActivityLauncher wrapping the
        // intent.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * On API 23 and later, the app must hold the system's write-settings grant; earlier versions
     * need no check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true; // permission check not required on older versions
        }
    }

    /**
     * Menu group ids; each context menu action has its own group, and the item id carries the
     * playlist index.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int NOW_PLAYING_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int STREAM_MENU_GROUP = 14;
    private static final int PLAY_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int REWIND_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    /**
     * Decodes a context menu choice: item id is the playlist index and group id the action. A
     * matched group returns true; an unknown group or an index of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // onCreateEpisodeMenu stored the playlist index as the item id.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_MENU_GROUP:
                    if (ringtoneMenuEnabled) {
                        // Sound entries first need write-settings; when it is missing,
                        // requestWriteSettingsThenSet asks for it and onActivityResult resumes
                        // with the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(RINGTONE_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsThenSet(RINGTONE_REQUEST_CODE, index);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(NOTIFICATION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsThenSet(NOTIFICATION_REQUEST_CODE, index);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(ALARM_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsThenSet(ALARM_REQUEST_CODE, index);
                        }
                    }
                    break;
                // Shares a plain-text line for the chosen item through the system chooser.
                case NOW_PLAYING_MENU_GROUP:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem2 = playlist.getItem(index);
                            if (audioItem2 != null) {
                                String text = buildNowPlayingText(audioItem2);
                                // Builds a fallback line from the accent color resource name when
                                // the built text is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceLookup.getResourceName(Podcast29880.this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog for GETTING_TRACK_INFO_DIALOG.
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach
                            // it.
                            pendingTrackItem = item2;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Live streams are excluded; the finished download comes back as a DOWNLOADED
                // broadcast, and with AUTOPLAY set AudioCacheServiceReceiver starts playback.
                case DOWNLOAD_AND_PLAY_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem2 = playlist.getItem(index);
                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The bound call passes true in the same place where the intent
                                // path below sets AUTOPLAY true.
                                audioCacheService.download(audioItem2.uri, false, true);
                            } else {
                                // Without a bound cache service, the request goes by intent so the
                                // service starts and downloads on its own.
                                String uri = audioItem2.uri;
                                Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", uri);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case DOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem2 = playlist.getItem(index);
                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem2.uri, false, false);
                            } else {
                                String uri = audioItem2.uri;
                                Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", uri);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel works only through a bound cache service; there is no intent fallback.
                case CANCEL_DOWNLOAD_MENU_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem2 = playlist.getItem(index);
                        if (audioItem2 != null) {
                            audioCacheService.cancelDownload(audioItem2.uri);
                        }
                    }
                    break;
                // Stream and Play both go through playEpisode; whether the service streams or
                // plays a cached file is left to it.
                case STREAM_MENU_GROUP:
                    playEpisode(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_MENU_GROUP:
                    playEpisode(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the row is the current item of the service's playlist; otherwise
                // the choice is consumed with no effect.
                case PAUSE_MENU_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setPlayWhenReady(true);
                        startService(new Intent(audioService.getPauseAction(), null, this,  audioService.getClass()));
                    }
                    break;
                case STOP_MENU_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setPlayWhenReady(true);
                        startService(new Intent(audioService.getStopAction(), null, this,  audioService.getClass()));
                    }
                    break;
                // For the playing row, the service seeks to 0 and the saved offset is reset; for
                // any other row only the saved offset is reset, so the next play starts at the
                // beginning.
                case REWIND_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean handledRewind = false;
                        // Same "this row is playing" test as canControl in onCreateEpisodeMenu.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setPlayWhenReady(true);
                            audioService.seekTo(0);
                            handledRewind = true;
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            // Resetting the stored offset is what hides the Rewind entry the next
                            // time the menu opens.
                            audioCacheService.putInt(playlist.getUri(index), 0);
                            handledRewind = true;
                        }
                        // Rows are redrawn so progress shown from the cache reflects the reset.
                        if (handledRewind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or by a DELETE intent; the
                // DELETED broadcast then shows a toast.
                case DELETE_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem2 = playlist.getItem(index);
                        if (audioItem2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem2.uri);
                            } else {
                                String uri = audioItem2.uri;
                                Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups not listed here return super's result directly, skipping the handled =
                // true below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Final step of the sound flow: validates storage, playlist, index, stream type and phone
     * capability, then asks SetRingtoneService to do the work. Each failure shows its own toast
     * instead.
     */
    private void setMediaAsRingtone(int selectedIndex, int ringtoneType) {
        // The episode has to be copied to external storage, so an unmounted card stops here.
        boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isExternalStorageMounted) {
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
                if (audioItem != null) {
                    // Live streams have no file to copy, so they are refused with the sound type
                    // named in the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as
                        // ready, so only a device that reports no phone radio is refused.
                        boolean phoneReady = !(manager != null && manager.getPhoneType() == 0);
                        // Such a device is refused only for ringtones; notification and alarm
                        // sounds still go ahead.
                        if (phoneReady || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service's answer comes back as RINGTONE_SET or ERROR to
                            // SetRingtoneReceiver, which takes no action on either.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the label for a sound type in error messages; any type other than alarm, notification
     * or ringtone throws, and the callers here pass only those three.
     */
    private String getMediaTypeName(int ringtoneType) {
        String ret = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ret = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ret = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ret = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ret;
    }

    /**
     * Legacy dialog ids for showDialog and onCreateDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Sets up the list, restores saved state, then picks the playlist source: built from resource
     * arrays, loaded by the playlist manager, or left to a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate is expected to set the content view, since findViewById follows
        // immediately.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast29880_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker; a retained value other than -1 is kept.
        if (accentColor == -1) {
            accentColor = ResourceLookup.getResourceId(this);
        }

        boolean restoringTrackInfo;
        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when either a fetch was pending or the dialog was open.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved status line to the track title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Refresh flags and expandability are restored so the options menu looks the same
            // after rotation.
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        /*
         * An expandable playlist is loaded through the playlist manager;
         * otherwise the playlist is built from the embedded resources.
         */
        needsAutoPlay = false;
        // When the playlist manager is not already busy, the source is chosen now; otherwise a
        // load or expand is in flight and the screen waits for its broadcast.
        if (!Podcast29880_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast29880_track_types, R.array.Podcast29880_track_files);
            // A fixed playlist is built at once and needs no refresh action.
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id, mode and activity class are used in expandPlaylist.
                builder.id = "Podcast29880/podcast_playlist_721966_245803_29880";
                builder = builder.addTracks(this, R.array.Podcast29880_track_files,
                        R.array.Podcast29880_track_titles,
                        R.array.Podcast29880_track_descriptions,
                        R.array.Podcast29880_track_types);
                builder.sourceType = Playlist.SourceType.MANUAL;
                // On a fresh create playlist and audioService are both still null, so this yields
                // SEQUENTIAL.
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29880_Episode";
                playlist = builder.build();
                // The adapter may be created with a null cache store; cacheConnection supplies it
                // later.
                refreshList();
            } else {
                // An expandable playlist gets the refresh action in the options menu.
                refreshNeeded = true;
                // Max age is one day normally; 0 while track info is being restored, so the stored
                // playlist is accepted without an age limit being applied.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated activity trusts its saved
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29880_track_types, R.array.Podcast29880_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows the spinner, or marks it pending until the menu exists.
            if (Podcast29880_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in lastRotation.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    /**
     * The platform calls this once per id until removeDialog; the track info dialog is built once
     * and refilled in onPrepareDialog, while the progress dialog is removed after each fetch and
     * built again the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog hosts the view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState and onCreate from
                                // reopening the dialog later.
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
            case GETTING_TRACK_INFO_DIALOG:
                // Indeterminate because no fetch reports progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch; the cleanup runs only when a
                // task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(true) also interrupts the task's thread if it is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * Inflates the list menu, shows share as an always-visible icon or removes it, and keeps
     * refresh only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // shareMenuVisible starts true; the else branch drops the share action entirely.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                MenuItem menuItem = item;
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removal keeps a hidden share action from being reachable through the overflow menu.
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here so showRefreshSpinner can reach it later.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner request made before this menu existed.
            if (refreshSpinnerPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            // refreshMenuItem is nulled with the item so the spinner methods do nothing.
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super variant receives the inflater and the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Service unbinding already happened in onStop; this only stops the fetch and drops
     * references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Only the reference is dropped; the service itself keeps running.
        audioService = null;
    }

    /**
     * Same cleanup as the progress dialog's cancel, without removing the dialog.
     */
    void stopGettingStreamMetadata() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
    }

    /**
     * Only resets the dialog scroll offset to the top.
     */
    void setupTrackInfoForSharing() {
        trackInfoScrollY = 0;
    }

    void registerForStreamInfo() {
    }

    /**
     * Runs when the audio service binds. It reconciles the service's playlist with ours, restarts
     * the cache status pass with the now-known player state, and plays episode 0 if autoplay was
     * requested.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // The binder is expected to be a ServiceBinder holding a reference to the service.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            audioServiceBound = true;

            // Without a playlist there is nothing to reconcile; only the menu is refreshed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service, with no or an empty playlist, takes ours.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the audio service's copy of the playlist
                    playlist = servicePlaylist;

                    // The adopted playlist is the service's own instance, so its current index and
                    // playback state match what is playing.
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);

                    // The adapter must switch to the same instance, or rows would show the stale
                    // copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Cancels any running pass so only one pass writes to the cache at a time.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheStatusTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // Autoplay waits for this connection when refreshList ran before the service was
                // bound.
                if (needsAutoPlay) {
                    playEpisode(0);
                    needsAutoPlay = false;
                }
            }

            // Re-evaluates goto_current_track visibility in onPrepareOptionsMenu now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; audioService keeps its reference, which is why playEpisode can
        // still rebind.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Runs when the cache service binds: selects this screen's cache file, gives the adapter the
     * cache store and starts a status pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's file; its LOADED broadcast for
            // CACHE_FILENAME triggers another pass in AudioCacheServiceReceiver.
            audioCacheService.switchCacheFile(CACHE_FILENAME);
            // When the service already plays this playlist, it is told to play as soon as it is
            // ready.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlayWhenReady(true);
            }
            // The adapter reads download states and offsets through this store.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }
            // A new pass replaces any running one, as in audioConnection.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheStatusTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // Detaches the store so rows stop reading from a service that is gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Also drops cacheSnapshot.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }

    };

    /**
     * Background pass over the playlist that brings cache entries in line with files on disk and
     * with the player. It reports true when it changed an entry, and onPostExecute redraws the
     * list only then.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] input) {
            // The playlist and the audio service are read once, so the whole pass uses the same ones.
            final AudioService audioService = Podcast29880.this.audioService;
            // The same single read applies to the playlist, so a playlist swap mid-pass cannot mix
            // two lists.
            Playlist playlist = Podcast29880.this.playlist;
            // Set by any write below; it decides whether onPostExecute redraws.
            boolean changes = false;
            // Without a playlist or a bound cache service the pass changes nothing and returns
            // false.
            if (playlist != null && audioCacheService != null) {
                // With storage unavailable, fixMissingFiles is false, so the test below evaluates
                // !(false) and every downloaded flag is cleared; with storage present, only
                // entries whose file is missing are cleared.
                boolean fixMissingFiles = StorageUtils.isExternalStorageAvailable();
                // When auto-download is on, entries left in the QUEUED state are started by this
                // pass.
                boolean downloadQueued = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Playing state is mapped onto rows only when the service plays this playlist;
                    // otherwise AudioItem.empty() is used so no row matches.
                    boolean usesPlaylistPosition = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem audioItem =
                            usesPlaylistPosition ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks cancellation on every row so a replaced pass stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            // matches compares the row with the service's current item.
                            boolean isCurrentItem = playlistItem.matches(audioItem);
                            // Rows without a cache entry skip the file and state checks but can
                            // still receive a playback state below.
                            boolean cached = audioCacheService.hasItem(uri);
                            if (cached) {
                                CacheItem item = audioCacheService.getItem(uri);
                                // Example: an entry marked downloaded whose file was removed
                                // outside the app gets downloaded=false, so the Download entry
                                // returns to the menu.
                                if (item.downloaded && !(fixMissingFiles && cachedFileExists(uri))) {
                                    audioCacheService.putBoolean(uri, false);
                                    changes = true;
                                }
                                // The state is read from the item fetched before the flag was
                                // cleared.
                                CacheItem.CacheState cacheState = item.state;
                                // Queued entries are started only for downloadable, non-live
                                // items, with the same arguments as the plain Download menu entry.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!usesPlaylistPosition || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current item is stale from an earlier track and is
                                    // reset to STOPPED.
                                    audioCacheService.putAs(uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                            // The current row takes its state from the live service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (usesPlaylistPosition && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putAs(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.putAs(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    // This counts as a change on every pass during playback, so
                                    // the list redraws each time.
                                    changes = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putAs(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the missing-file check runs; playback
                    // states are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            // Same downloaded-but-missing test as above.
                            if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(fixMissingFiles && cachedFileExists(uri))) {
                                audioCacheService.putBoolean(uri, false);
                                changes = true;
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask returns an Object, so the flag is boxed.
            return new Boolean(changes);
        }

        /**
         * Nothing to undo on cancel; every write is made immediately through the cache service.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled pass or one with no changes leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Cancelled passes skip the redraw even when they changed entries.
            if (isCancelled() || !changed.booleanValue()) {
                return;
            }
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Handles the options menu; unhandled ids and shuffle or repeat choices refused for lack of a
     * playlist go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled;
        // Opens the podcast preferences screen; the play mode chosen there is read again in
        // onStart.
        if (id == R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.share) {
            // Share currently playing item
            String text = "";
            // Prefers the service's now-playing text, skipping the no_track placeholder, then
            // appends the current item's URI.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String status = audioService.getNowPlayingText();
                // The placeholder comparison uses the current locale's no_track string.
                if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, status);
                }

                // The URI is added even when the status text was rejected, giving a bare URI in
                // that case.
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    text += (text.length() > 0 ? " " : "") + audioItem.uri;
                }
            } else {
                // If there isn't an audio service currently playing the list,
                // use current track from the playlist, if there
                // is one:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service track, the playlist's current item is described
                    // the same way as in the context menu.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            // Same resource-name fallback as the context menu share.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ResourceLookup.getResourceName(this, accentColor));
            }
            // Sent as plain text so any sharing app can take it.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            // Stop currently playing item
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,  audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // Refresh playlist
            savePlaylistPosition();
            // The scroll position is saved first so the refreshed list can return to it.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            // Returns false when there is no playlist, passing the item to super.
            handled = setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.repeat_mode_off) {
            // Turn off repeat & save in preferences
            if (playlist != null) {
                // The menu choice uses a null toast text, so it changes the mode silently.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            // Repeat current item & save in preferences
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            // Repeat playlist & save in preferences
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            // Opens the episode screen for the current track only when the service plays this
            // playlist and an index is selected; otherwise a toast explains.
            if (playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                // Same condition that onPrepareOptionsMenu uses to show this item.
                if (playlistIsPlaying && position != -1) {
                    Intent intent = new Intent(this, Podcast29880_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", position);
                    Podcast29880_PlaylistManager.setPlaylist(playlist);
                    // Unlike onEpisodeClick, this launch goes directly without AdLoader.
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else {
            handled = false;
        }

        // Handled items return true; everything else goes to super.
        return handled
                ? true
                : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on every pause so a return or recreation restores the scroll.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Also stores playback state and current index, as well as the scroll index.
        savePlaylistPosition();
        configurationChanging = false;
    }

    /**
     * Fills the track info dialog each time it is shown, or, for the progress dialog, starts the
     * fetch suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // A dialog restored by the platform without restored fields stays as it was.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title falls back to track_has_no_title.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        tv.setText(trackTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section has a heading, a divider line and a text view, and all three are
                // hidden together when the value is empty; artist, album, year, status and
                // description follow the same pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // onTrackInfoLoaded blanks artist, album and year, so these sections are hidden
                // after a fetch through this screen.
                if (trackArtist == null || trackArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description decides whether the scroll offset is restored; only this section
                // re-applies it.
                if (trackDescription == null || trackDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {

                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The fetch route depends on the item: a live stream, a bundled asset or a remote
            // file.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams query the stream server for status instead of reading file tags.
                if (item.type.isLiveStream()) {
                    final String html = item.uri;
                    // A URI matching lastBadHtml skips the network and goes straight to
                    // onTrackInfoLoaded with the empty sentinel, giving a title-only dialog.
                    if (isNewHtml(html)) {
                        pendingTrackItem = item;
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new Podcast29880_StreamInfoCallback(this, item));
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    } else {
                        // onTrackInfoLoaded removes the progress dialog and opens the info dialog.
                        onTrackInfoLoaded(item, MediaInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // The listener is created per item, so its result can name the item it belongs
                    // to.
                    MetadataListener listener = new Podcast29880_TrackInfoListener(this, item);
                    // Bundled assets are opened locally as file descriptors; everything else goes
                    // to RemoteTrackInfoFetcher.
                    if (item.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(listener);
                        trackInfoTask = loader;
                        try {
                            String uri = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the URI when a folder is
                            // set: folder "audio" with URI "ep1.mp3" gives "audio/ep1.mp3"; an
                            // empty or null folder uses the URI alone.
                            String path = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
                            // openFd throws IOException for a missing asset, which is caught
                            // below.
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // The failure clears the fetch state, then posts
                            // Podcast29880_ItemTrackInfo for the same item instead of leaving the
                            // progress dialog open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Posted through the handler, as in onTrackInfoLoaded.
                                handler.post(new Podcast29880_ItemTrackInfo(this, item));
                            }
                        }
                    } else {
                        // Remote files are fetched by URI on a background task.
                        RemoteTrackInfoFetcher fetcher = new RemoteTrackInfoFetcher(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // The progress dialog was shown with no pending item, as after a restore that lost
                // it, so an error runnable is posted instead.
                handler.post(new Podcast29880_TrackInfoError(this));
            }
        }
    }

    /**
     * Shows goto_current_track only when the service plays this playlist and an index is selected;
     * audioConnection invalidates the menu to recompute this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                // Same condition the goto_current_track handler checks before opening the episode
                // screen.
                item.setVisible(playlistIsPlaying && position != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Created with the activity, so runnables posted here run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Blinks the current time text
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        // Each run flips the current-time view between visible and invisible.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag is toggled only while the view exists, so the phase does not drift when
                // it is missing.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;
    /**
     * Updates the seek bar and time text from the service position and reposts itself every second
     * while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the seek bar is still given -1, and
                    // the time text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormat.formatMillis(position));
                        }
                    } else {
                        // ProgressBar clamps -1 to its minimum of 0.
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    // Repeats only while playing, so pausing or stopping ends the loop until it is
                    // posted again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Answer to the storage request: on a grant, the sound is set for the playlist index stored in
     * pendingRequestType; on a denial nothing happens. Both pending fields are cleared on every
     * path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String arg1[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // An empty grantResults array, as when the request was interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, arg1, grantResults);
                break;
            }
        }
        // Cleared for unrelated request codes too, since only one request is tracked at a time.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * First step when write-settings is missing: explains why, then sends the user to the system
     * screen for this app. onActivityResult picks the flow up again.
     */
    private void requestWriteSettingsThenSet(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        String message = getString(R.string.write_settings_permission_request);
        // As in requestStoragePermissionForSet, one listener handles both buttons.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI has to name this app so the system screen opens on its
                        // own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app721966"));
                        // The system screen returns no useful result code, so onActivityResult
                        // re-checks canWriteSettings itself.
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog drops the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Resumes the sound flow after the write-settings screen closes: if the grant is now present
     * and a request is pending, the storage permission step follows with the stored code and
     * index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // Ignores resultCode and checks the actual grant.
            if (canWriteSettings()) {
                // Both fields must be set; a cancel in between would have reset them.
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermissionForSet(pendingRequestCode, pendingRequestType);
                }
            } else {
                // A refusal ends the flow and clears the pending pair.
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        // super still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On return to an expandable list, refetches what the manager last finished: an expansion is
     * run again, and a saved playlist is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed playlists built from resources need nothing here.
        if (playlistExpandable) {
            AdLoader.onActivityRestarted();
            PlaylistStatus status = Podcast29880_PlaylistManager.getStatus(this);
            // Other manager statuses leave the current playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Everything set up here is undone in onStop: both service bindings and the four broadcast
     * receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Picks up a play mode changed in the preferences screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds the audio service; the connection arrives later in audioConnection.
        startAudioService();
        // The flag is set before binding so a second onStart before the connection does not bind
        // twice.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // One receiver covers every cache action the screen reacts to; the action strings must
        // match those the cache service broadcasts.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        // Audio service events: state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for the outcome of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager results for LOAD, SAVE and EXPAND; these actions carry this screen's
        // own prefix, so other screens' managers are not heard.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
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
    /**
     * Saves track info, dialog and refresh state under the same keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending; onCreate then sees a non-null item and restarts the
        // fetch when the dialog is prepared.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key spelling must match onCreate exactly.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows; otherwise onCreate falls back
        // to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Strings are saved even when null; onCreate reads them back as null.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist, then tears down in order: the cache pass, the audio binding,
     * the adapter's cache store, the cache binding and the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so its result is not overwritten by
        // the list on screen.
        if (playlistExpandable && !Podcast29880_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling first stops the pass from writing through a service about to be unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in progress is unbound as well, which is why the requested flag is checked.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        // The adapter is detached before the cache service is unbound, so rows never read through
        // a dead binding.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }
        // Same requested-or-bound test as for the audio service.
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        // Each receiver is nulled after unregistering so onStart registers a fresh one.
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        // The spinner is cleared; an expansion still running is shown again by onCreate or
        // onCreateOptionsMenu.
        hideRefreshSpinner();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    /**
     * A swatch of -1 keeps the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result. It answers with PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and the spinner
     * shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast29880_PlaylistManager.class);
        // The builder gets the same id, modes and activity class as in onCreate, but no tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast29880/podcast_playlist_721966_245803_29880";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29880_Episode";
        // The seed playlist is handed over through the static setter before the intent starts the
        // service.
        Podcast29880_PlaylistManager.setPlaylist(builder.build());
        // Resource ids, not the arrays themselves, are passed, so the manager reads them itself.
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast29880_track_files);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast29880_track_titles);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast29880_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast29880_track_types);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The expanded playlist is saved by the manager, which is why the EXPANDED handler does
        // not call savePlaylist.
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown now, or marked pending when the menu is not yet built.
        showRefreshSpinner();
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to save to
     * PLAYLIST_FILENAME; the answer is a PLAYLIST_SAVED broadcast that needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.action.SAVE", null,
                Podcast29880.this, Podcast29880_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The setter must run before startService so the manager sees this playlist.
        Podcast29880_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio service if no bind is active or pending; the connection is handled in
     * audioConnection.
     */
    private void startAudioService() {
        // Both flags are reset in onStop, so each start binds once.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, Podcast29880.this,
                    AudioService.class);
            // The same player type value as the playerType assignments elsewhere.
            intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Supplies the layout holding the recycler, player bar and banner container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast29880_activity_title);
    }

    /**
     * The parent check is delegated to the shared helper with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent activity classes come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows text on the track title line and remembers it for saving.
     */
    private void setStatusText(String text) {
        statusText = text;
        // The view is looked up lazily and cached; playEpisode and onStop reset the cache so the
        // next call looks again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Precedence is the playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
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

    /**
     * Saves the first fully visible row and the playlist's state to the activity's private
     * preferences; refreshList restores "listIndex".
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list or one tall row, and is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences is scoped to this activity class, so other screens keep their own
            // positions.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state is saved by its enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist reports as this one; the
     * button and broadcast handlers use it to decide whether the service is playing this list.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Shows the progress view on the refresh action, or records the request when the menu item
     * does not exist yet.
     */
    private void showRefreshSpinner() {
        // onCreateOptionsMenu captures this item only while refreshNeeded holds.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinnerPending = false;
        } else {
            // onCreateOptionsMenu sees the pending flag and applies it.
            refreshSpinnerPending = true;
        }
    }

    /**
     * Removes the progress view, if any, and drops a pending request either way.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the scroll position and handles pending autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter receives this activity as context and as both click and menu listener.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                                R.layout.podcast_list_row_podcast29880));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }
            // Restores the row saved by savePlaylistPosition; 0 when nothing was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Start the first episode when autoplay is pending
            if (needsAutoPlay && playlist != null && audioService != null) {
                // Autoplay starts only when the service is stopped, or paused on another playlist;
                // a paused episode of this playlist is left alone.
                boolean isPlayingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, with the service paused on a different podcast, episode 0 of this
                // one starts.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingOurs)) {
                    playEpisode(0);
                }
                needsAutoPlay = false;
            }
        }
    }

    /**
     * True only when uri is non-empty and the path the cache stores for it names an existing file.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getString(uri)).exists();
    }

    /**
     * Keeps the current track of a newly loaded playlist in step with the
     * audio service, then hands the playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new playlist must exist; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign playlist = newPlaylist before calling, so this compares the
                // service's playlist with the new one; an equal one needs no index fixing.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist keeps it; the new playlist is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the track the service
                    // is actually playing.
                    int current = servicePlaylist.getCurrentIndex();
                    // Otherwise the current track is searched for in the new playlist by item,
                    // then by URI. For example, if the service's current URI is found at index 5,
                    // the new playlist's current index becomes 5.
                    if (current == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // indexOf(AudioItem) matches the whole item; the URI lookup below
                            // catches tracks whose other fields changed.
                            current = newPlaylist.indexOf(audioItem);
                            if (current == -1) {
                                // -1 here leaves the new playlist's own current index unchanged.
                                current = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // Invalid indexes, including -1, are not applied.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new playlist takes the service's playback state so rows show it correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist, an equal one, or the same one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the two outcomes of SetRingtoneService; neither one triggers any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set - nothing to do at this point
            } else if ("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR".equals(action)) {
                // Error occurred - nothing to do at this point
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace the current one, a
     * failed load starts an expansion, and an expansion error hides the spinner and shows a status
     * line.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares against the old
                // playlist; a service with no playlist also counts.
                boolean usesPlaylistPosition = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(
                                        playlist));
                // The repeat mode is read back from storage; the shuffle mode comes from the old
                // playlist, because resolveShuffleMode runs before the replacement.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Keeping the old shuffle mode means a reload does not undo a toggle made on this
                // screen.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Podcast29880_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // A null result from the manager leaves the current playlist and list
                    // untouched.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the current track with what the service plays before the list is
                    // drawn.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again at once, to the same file it came from.
                    savePlaylist();
                    // Hands the new instance to the service when it was idle or playing the old
                    // version of this playlist.
                    if (usesPlaylistPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated stored playlist falls back to a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded case; no save follows, since the manager saves after
                // expanding.
                boolean usesPlaylistPosition = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(
                                        playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Podcast29880_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // Same hand-over to the service as in the loaded case.
                    if (usesPlaylistPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action
            } else if ("com.mivorio.dev245803.app721966.Podcast29880.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name travels as a string and is turned back into a PlaylistStatus
                // below.
                String errorStatus = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException when the string names no
                    // PlaylistStatus constant.
                    PlaylistStatus errorId = PlaylistStatus.valueOf(
                            errorStatus);
                    // Only ERROR_EXPANDING is shown; other error statuses are ignored.
                    switch (errorId) {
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

    /**
     * Handle broadcast messages from the Audio Cache Service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Refreshes rows on cache changes, starts playback when a download requested with autoplay
         * finishes, reports deletions and errors, and restarts the status pass when this screen's
         * cache file loads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row, since the broadcast is not tied to one row
            // here.
            if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // ALREADY_IN_CACHE is treated like a finished download, so download-and-play of a
                // cached file still plays.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index = -1;
                    if (playlist != null) {
                        // Downloads of files not in this playlist are ignored.
                        index = playlist.indexOf(fromUri);
                    }
                    if (index != -1) {
                        // Only requests made through Download and Play carry AUTOPLAY true.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setPlayWhenReady(true);
                            }
                            // The intent uses the literal play action, so it works without a bound
                            // service; startAudioService then binds if needed.
                            Intent audioIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
                                    Podcast29880.this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", index);
                            audioIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                            startService(audioIntent);
                            // Binding afterwards lets the screen receive the service reference for
                            // later controls.
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
                // Deletions of files from other playlists pass without a toast.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast29880.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache service can load files for other screens too; only this screen's file
                // triggers a pass.
                String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
                // A null filename fails the test and is ignored.
                if (filename != null && filename.equals(CACHE_FILENAME)) {
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheStatusTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do at this point
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing error messages are not shown.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast29880.this,
                            errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handle actions sent from the Audio Service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to audio service broadcasts only while the service plays this playlist, updating
         * rows, the seek bar and the status line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Requires the bound service; events arriving before it connects are dropped.
            if (isPlayingOurPlaylist()) {
                if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is looked up lazily and cached; onStop clears it.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // Position in milliseconds, 0 when the extra is missing.
                        int position = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
                        // Kept as the resume position, as the episode screens keep it.
                        if (audioCacheService != null) {
                            audioCacheService.putInt(intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE"), position);
                        }
                        // The maximum is set from the service duration on every update, so a track
                        // change resizes the bar.
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            // Formatted by TimeFormat from milliseconds.
                            timeCurrentView.setText(TimeFormat.formatMillis(position));
                        }
                    }
                } else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
                    // A null message leaves the status line unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            } // else ignore event from different playlist
        }
    }

}
