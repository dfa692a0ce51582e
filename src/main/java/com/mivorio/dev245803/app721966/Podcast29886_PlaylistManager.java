/*
 * Loads, expands and saves a podcast playlist on the IntentService worker thread, and reports each
 * outcome by broadcast. Intents are handled one at a time by onHandleIntent: LOAD reads a local
 * file and keeps the playlist only if it is young enough, EXPAND builds a new playlist from the
 * held one plus string-array resources, and SAVE writes the held playlist to a file. The loaded or
 * expanded playlist lives in a static field that all instances share, with static accessors for
 * other components. Each status change is stored both in a volatile field and in shared
 * preferences, so static helpers can read the last status from any context. CANCEL is acted on in
 * onStartCommand on the main thread, by flagging the current file store and builder so the worker
 * can notice it.
 */
package com.mivorio.dev245803.app721966;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast29886_PlaylistManager extends IntentService {
    /**
     * Intent actions handled in onHandleIntent; CANCEL is also intercepted in onStartCommand
     * before it is queued.
     */
    public static final String  ACTION_EXPAND =
                                        "com.mivorio.dev245803.app721966.Podcast29886.PlaylistManager.action.EXPAND";
    public static final String  ACTION_LOAD = 
                                        "com.mivorio.dev245803.app721966.Podcast29886.PlaylistManager.action.LOAD";
    public static final String  ACTION_SAVE = 
                                        "com.mivorio.dev245803.app721966.Podcast29886.PlaylistManager.action.SAVE";
    public static final String  ACTION_CANCEL = 
                                        "com.mivorio.dev245803.app721966.Podcast29886.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcasts are sent with CATEGORY_DEFAULT: LOADED and SAVED carry the filename, EXPANDED
     * carries the playlist id, and NOT_LOADED and ERROR carry the status name plus whatever
     * filename or id is known.
     */
    public static final String  BROADCAST_PLAYLIST_LOADED = 
                                        "com.mivorio.dev245803.app721966.Podcast29886.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String  BROADCAST_PLAYLIST_NOT_LOADED = 
                                        "com.mivorio.dev245803.app721966.Podcast29886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String  BROADCAST_PLAYLIST_EXPANDED = 
                                        "com.mivorio.dev245803.app721966.Podcast29886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String  BROADCAST_PLAYLIST_SAVED = 
                                        "com.mivorio.dev245803.app721966.Podcast29886.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String  BROADCAST_ERROR = 
                                        "com.mivorio.dev245803.app721966.Podcast29886.PlaylistManager.broadcast.ERROR";

    public static final String  EXTRA_FILENAME = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME";
    /**
     * Read by LOAD and defaults to one day; zero or a negative value turns the age check off
     * entirely.
     */
    public static final String  EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras are read by EXPAND and fall back to 0 when absent.
     */
    public static final String  EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID";
    public static final String  EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID";
    public static final String  EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String  EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND intent also carries a non-empty filename extra.
     */
    public static final String  EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String  EXTRA_STATUS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS";
    public static final String  EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * A private preferences file whose single key holds the name of the last status set.
     */
    private static final String  PREFS_NAME =   "com.mivorio.dev245803.app721966.Podcast29886.PlaylistManager";
    private static final String  PREFS_STATUS_KEY = "STATUS";
    
    /**
     * Static, so a playlist loaded by one service instance stays available to later instances and
     * to getCurrentPlaylist; LOAD, EXPAND and setCurrentPlaylist replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, so a cancel always reaches the store most recently created.
     */
    private volatile Playlist.PlaylistFile fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only CANCEL sets this and nothing in the class clears it, so any LOAD or EXPAND later
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    public Podcast29886_PlaylistManager() {
        // The name given to the worker thread.
        super("Podcast29886_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is told to stop.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isPending() || fileStore.isRunning()) {
                    // Ask the running load/write to stop.
                    fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        
        // The builder is cancelled whatever the status, so an interrupted expansion cannot finish
        // after the service is destroyed.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String  action;
            
            action = intent.getAction();
            // Handled here because queued intents run one after another; a CANCEL that waited in
            // the queue would only arrive after the job it meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                // Ask any running load/write to stop.
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // The service stops itself once the queued intents, this one included, are handled.
            }
        }
        
        // The superclass queues every intent for the worker, CANCEL included, and its handling
        // there does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String    filename;
                final long      maxAgeMilliSecs;
                Playlist        playlist;

                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a file more than a day old is treated as stale.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // An empty or missing filename fails at once; the error broadcast omits the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Three sources count as cancellation. The expander may be left over from an
                    // earlier EXPAND, so an expansion cancelled earlier also marks this load as
                    // cancelled.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Loading and/or expanding may have been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        Intent newIntent;

                        // Broadcast that the playlist could not be loaded.

                        newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        sendBroadcast(newIntent);
                    }
                    else {
                        Intent newIntent;

                        // Got a fresh playlist.
                        
                        if (playlist != null) {

                            // Broadcast that the playlist has been loaded.
                            newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The status stays FRESH and the static playlist is replaced before
                            // receivers are told.
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            
                            sendBroadcast(newIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                final String    playlistId;
                final int       filesResId;
                final int       titlesResId;
                final int       descriptionsResId;
                final int       trackTypesResId;
                final String    filename;
                final Playlist  current;
                Playlist        playlist;

                setStatus(PlaylistStatus.EXPANDING);
                current = currentPlaylist;
                // EXPAND needs a playlist left by an earlier LOAD or by setCurrentPlaylist.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    
                    playlistId = current.id;
                    
                    // An absent extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    playlist = null;
                    // After an earlier CANCEL the build is skipped, and the status set here makes
                    // the checks below skip a second broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);        
                    }
                    else if (current != null) {
                        final Resources               res;
                        
                        res = getResources();
                        if (res != null) {
                            // Expand the currently loaded playlist,
                            // using the resource arrays specified.
                            
                            playlist = null;
                            // The builder is stored in the field before building, so CANCEL or
                            // onDestroy can cancel it while tracks are being added.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (expander != null) {
                                String[]                        srcFiles;
                                String[]                        titles;
                                String[]                        descriptions;
                                String[]                        trackTypes;
                                Playlist.PlaylistBuilder        builder;

                                srcFiles = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                
                                // Carry the current playlist's details over to the expanded one.
                                builder = expander;
                                builder.description = current.description;
                                builder.imageUrl = current.imageUrl;
                                builder.author = current.author;
                                builder.link = current.link;
                                builder.activityClassName = current.ownerClassName;
                                // The result may be null, and a null playlist is reported below as
                                // ERROR_EXPANDING.
                                playlist = builder
                                                .addTracks(
                                                        srcFiles,
                                                        titles,
                                                        descriptions,
                                                        trackTypes)
                                                .build();
                            }
                        }
                    }
                    
                    // CANCELLED_EXPANDING at this point means the error was already broadcast in
                    // the skipped-build branch.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when expansion was skipped.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        final boolean saveAfterExpanding;

                        // A null filename passes the empty check, because "".equals(null) is
                        // false. With the flag set, savePlaylist then reports ERROR_SAVING right
                        // after the EXPANDED broadcast.
                        saveAfterExpanding =
                                ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        
                        // Got fully expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent  newIntent;

                             // Broadcast that an expanded playlist is ready.

                            newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            sendBroadcast(newIntent);
                        }

                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED to SAVING and ends as SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                final String    filename;
                
                // SAVING is recorded before validation, so a missing filename or playlist still
                // passes through SAVING before ending as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist is held statically, and a null one yields ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand(), nothing to do here.
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        /*
         *  Save the given playlist to the named local file.
         */
        
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            Intent          newIntent;

            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so CANCEL can flag it. onDestroy leaves it alone because the
            // status is SAVING.
            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore == null) {
                return;
            }
            else {
                try {
                    // The service itself is passed as the Context the store uses to save the file.
                    fileStore.save(Podcast29886_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast that the playlist has been saved to the named file.

                    newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    sendBroadcast(newIntent);
                }
                catch (IOException ex) {
                    // Any IOException, a file that cannot be found included, ends as ERROR_SAVING
                    // with the filename in the error broadcast.
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist;
        
        playlist = null;
        
        // A new store for each load ties any cancel to this read.
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                long currentTimeMilliSecs;
                
                // The time is taken before reading, so the time the read takes does not count
                // toward the file's age.
                currentTimeMilliSecs = System.currentTimeMillis();
                
                fileStore.load(Podcast29886_PlaylistManager.this, filename);
                
                // A cancelled or failed read leaves the playlist null without setting a new
                // status; onHandleIntent then checks for cancellation.
                if (! fileStore.isCancelled()) {
                    if (! fileStore.hasError()) {
                        // File was read completely.
                        // Check whether the local file is too old.
                        
                        final long ageMilliSecs;
                        
                        // For example, a timestamp 10 hours old gives 36,000,000 ms, which is
                        // within the default 86,400,000, so the file is FRESH. A timestamp in the
                        // future gives a negative age and is STALE unless the limit is zero or
                        // less.
                        ageMilliSecs = currentTimeMilliSecs - fileStore.timestamp;
                        if (maxAgeMilliSecs <= 0
                                || (ageMilliSecs >= 0
                                        && ageMilliSecs <= maxAgeMilliSecs)) {
                            playlist = fileStore.getPlaylist(Podcast29886_PlaylistManager.this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return (playlist);
    }
    
    /**
     * Returns the last persisted status, or UNKNOWN if none was ever stored. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status;
        
        status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences   prefs;
        
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Use any previously completed status.
            if (prefs.contains(PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return (status);
    }
    
    /**
     * These helpers read the persisted status rather than a live field, so they report the last
     * recorded step even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean rc;
        
        rc = false;
        
        PlaylistStatus status;
        
        status = readStatus(context);
        rc = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        
        return (rc);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean rc;
        
        rc = false;
        
        PlaylistStatus status;
        
        status = readStatus(context);
        // True for EXPANDING too, because an EXPAND with its save flag set can go on to write a
        // file.
        rc = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        
        return (rc);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        boolean rc;
        
        rc = false;
        
        PlaylistStatus status;
        
        status = readStatus(context);
        rc = status == PlaylistStatus.EXPANDING;
        
        return (rc);
    }
    
    static Playlist getCurrentPlaylist ()
    {
        // Returns the shared static playlist, which is null until a load, an expansion or
        // setCurrentPlaylist supplies one.
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts from this instance, and the stored copy feeds the static
        // helpers.
        this.status = status;
        saveStatus(this, status);
    }
    
    private static void saveStatus(ContextWrapper context, PlaylistStatus status) {
        SharedPreferences   prefs;
        
        // Store status for future reference.
        
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor      editor;
        
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcast that an error occurred with a particular playlist file or general operation.
     * @param filename  The name of the corresponding file, or null.
     * @param playlistId The corresponding playlist ID, or null;
     */
    private void broadcastError(String filename, String playlistId) {
        Intent  newIntent;
        
        newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The status name tells receivers why this failed, for example CANCELLED_LOADING versus
        // ERROR_LOADING.
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(newIntent);
    }
    
}
