/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and keeps it only if it is fresh enough, EXPAND rebuilds the held playlist with
 * tracks from four string-array resources, and SAVE writes the held playlist to a file. The
 * current playlist lives in a static field that every caller shares. Each step writes its status
 * both to a volatile field and to shared preferences, which the static query methods read, and
 * outcomes are announced by broadcasts. CANCEL is caught before it is queued, so it can stop work
 * that is already running.
 */
package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast29884_PlaylistManager extends IntentService {

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Current load or save task
     */
    private volatile Playlist.PlaylistFile loadTask;

    /**
     * Current expand task
     */
    private volatile Playlist.PlaylistBuilder expandTask;

    /**
     * Cancelled
     */
    private volatile boolean cancelled;

    /**
     * Currently loaded playlist
     */
    private static Playlist loadedPlaylist;

    public Podcast29884_PlaylistManager() {
        // The name is given to the single worker thread that runs onHandleIntent.
        super("Podcast29884_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while a queued intent may be running on the worker.
                // The flag is never cleared afterwards, so any LOAD or EXPAND this instance
                // handles later also ends as cancelled.
                cancelled = true;
                if (loadTask != null) {
                    // The state is set directly so that the running load sees isCancelled() and
                    // returns without a playlist. During a save the same field holds the save
                    // task.
                    loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // The service stops itself once the queued intents, this one included, are handled.
            }
        }

        // The super call still queues the CANCEL intent, and onHandleIntent ignores it when it
        // reaches the worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loadTask field holds the save task, so this check leaves a save's
        // state untouched while the service is torn down.
        if (status != PlaylistStatus.SAVING) {
            // Stop loading any playlist
            if (loadTask != null && (loadTask.isPending() || (loadTask.isRunning()))) {
                loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // An expansion is cancelled only if it has not finished, which leaves a completed
        // builder's state as it is.
        if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // Get values
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit. Zero or a negative value turns off the
                // age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An empty or missing name fails at once, and no load task is created for it.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the load returns because CANCEL can arrive while
                // the file is being read. A cancelled load is reported as an error even if a
                // playlist was read.
                if (cancelled || ((loadTask != null) && (loadTask.isCancelled())) || ((expandTask != null) && (expandTask.isCancelled()))) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (playlist != null) {
                        // Broadcast playlist loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getLoadedPlaylist() see the new one. The status
                            // stays FRESH, as loadPlaylist left it.
                            setLoadedPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Broadcast playlist not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed. It is STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist, or still LOADING when the load
                        // task reported an error without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding = false;
                String playlistId = null;

                // The static field is read once into a local, so a concurrent setLoadedPlaylist
                // cannot swap the playlist partway through the expansion.
                Playlist loadingPlaylist = loadedPlaylist;
                if (loadingPlaylist != null) {
                    playlistId = loadingPlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Each resource id defaults to 0, which is not a valid id, so getStringArray below
                // throws Resources.NotFoundException unless the caller supplies all four extras.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing (null) filename passes this test. In that case savePlaylist later
                // rejects it and reports ERROR_SAVING.
                if (!("".equals(filename))
                    && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                    saveAfterExpanding = true;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadingPlaylist.id);
                    return;
                }
                else if (loadingPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is kept in a field rather than a local so that
                        // onStartCommand and onDestroy can cancel it while tracks are being added.
                        expandTask = new Playlist.PlaylistBuilder(loadingPlaylist.id, loadingPlaylist.name);
                        if (expandTask != null) {
                            // The new playlist keeps the loaded playlist's id, name and metadata,
                            // and only its tracks come from the resources.
                            expandTask.author = loadingPlaylist.author;
                            expandTask.imageUrl = loadingPlaylist.imageUrl;
                            expandTask.description = loadingPlaylist.description;
                            expandTask.link = loadingPlaylist.link;
                            expandTask.activityClassName = loadingPlaylist.ownerClassName;

                            String[] files     = resources.getStringArray(filesResId);
                            String[] titles    = resources.getStringArray(titlesResId);
                            String[] desc      = resources.getStringArray(descriptionsResId);
                            String[] trackType = resources.getStringArray(trackTypesResId);

                            // The four arrays are handed to the builder together. How entries at
                            // the same index are paired is up to addTracks.
                            playlist = expandTask.addTracks(files, titles, desc, trackType).build();
                        }
                    }
                }

                // An expansion cancelled through the builder is reported as an error under the old
                // playlist's id, and the shared playlist is not replaced.
                if ((expandTask != null) && (expandTask.isCancelled())) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        // Broadcast playlist expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the shared one before the broadcast,
                        // which carries only its id.
                        setLoadedPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // The save happens only after the expanded broadcast, so receivers hear of the
                    // expansion even if the save then fails.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is shared at the moment it runs. If none is loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Podcast29884_PlaylistManager.getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    // Playlist Intents
    private static final String ACTION_CANCEL  = "com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD    = "com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND  = "com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE  = "com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.action.SAVE";

    // Broadcast Intents
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED   = "com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extras for Playlist Intents
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREFS_NAME = "com.mivorio.dev245803.app721966.Podcast29884.PlaylistManager";

    // Preferences
    private static final String STATUS = "STATUS";

    /**
     * Set the status and store it in the preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field serves this instance's broadcasts, while the preference lets other components
        // read the status through the static methods, which have no instance.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit() writes synchronously, so a getStatus call made after this returns sees
                // the new value. The value persists, so it can still show a status written by an
                // earlier instance.
                editor.commit();
            }
        }
    }

    /**
     * Get the status stored in the preferences.
     *
     * @return  the status
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS))) {
            // valueOf throws IllegalArgumentException if the stored text does not match any
            // constant name.
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Checks if the {@link Playlist} is loading or expanding
     *
     * @return  <tt>true</tt> if it is, and <tt>false</tt> if it isn't
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        // These helpers read the persisted status, not the volatile field, so they work from any
        // context without a reference to the service.
        final PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks if the {@link Playlist} is saving or expanding.
     *
     * @return  <tt>true</tt> if it is, and <tt>false</tt> if it isn't
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks if the {@link Playlist} is expanding.
     *
     * @return  <tt>true</tt> if it is, and <tt>false</tt> if it isn't
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Broadcast an error.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name comes from the field, so each caller sets the failure status before
        // calling this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The field is static and unsynchronized. The worker thread writes it on load and expand, and
     * readers on other threads may see the change late.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Load a playlist from a file, unless it is older than the given maximum age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // The new task is stored in the shared field before loading starts, so a CANCEL that
        // arrives during the read can mark it.
        loadTask = new Playlist.PlaylistFile();
        if (loadTask == null) {
            return playlist;
        }

        try {
            // The time is taken before the read, so the time the read itself takes is not counted
            // in the file's age.
            long now = System.currentTimeMillis();
            loadTask.load(Podcast29884_PlaylistManager.this, filename);
            if ((loadTask.isCancelled() || (loadTask.hasError()))) {
                return playlist;
            }

            long ageMillis = now - loadTask.timestamp;
            // A future timestamp, which gives a negative age, also counts as stale. For example,
            // with the default limit of 86,400,000 ms, a file written 90,000,000 ms ago is stale
            // and returns null, while one written 3,600,000 ms ago is fresh.
            if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                // Stale
                setStatus(PlaylistStatus.STALE);
            }
            else {
                // Fresh
                playlist = loadTask.getPlaylist(Podcast29884_PlaylistManager.this);

                setStatus(PlaylistStatus.FRESH);
            }
        }
        catch (FileNotFoundException e) {
            // Not found
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            // FileNotFoundException is caught first because it is a subclass of IOException, which
            // keeps NOT_FOUND separate from other read failures such as this one.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Save a playlist to a file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING broadcast below.
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // The save task reuses the load-task field, so onStartCommand can mark a save as
            // cancelled, while onDestroy leaves it alone during SAVING.
            loadTask = new Playlist.PlaylistFile(playlist);
            if (loadTask == null) {
                return;
            }

            try {
                loadTask.save(Podcast29884_PlaylistManager.this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast playlist saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

                // The method returns early on success, so only a failure reaches the error status
                // and broadcast after the if block.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Error saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename is included even when it is null or empty, and broadcastError adds it only
        // when it is not null.
        broadcastError(filename, null);
    }
}
