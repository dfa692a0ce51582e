package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists. Supports
 * loading (from file), saving (to file) and expanding a playlist
 * with the tracks given as resource arrays.<br /><br />
 * 
 * It will broadcast messages when finished: <br />
 * - <code>com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_LOADED</code> <br />
 *     extras: <br />
 *     <code>com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME</code> (the <code>String</code> filename the playlist was loaded from) <br />
 * - <code>com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code> <br />
 *     extras: <br />
 *     <code>com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS</code> (the <code>String</code> status name) <br />
 *     <code>com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME</code> (the <code>String</code> filename) <br />
 * - <code>com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code> <br />
 *     extras: <br />
 *     <code>com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID</code> (the <code>String</code> playlist Id) <br />
 * - <code>com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_SAVED</code> <br />
 *      extras: <br />
 *     <code>com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME</code> (the <code>String</code> filename the playlist was saved as) <br />
 * - <code>com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.ERROR</code> <br />
 *      extras: <br />
 *     <code>com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS</code> (the <code>String</code> status name) <br />
 *     <code>com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME</code> (if known) <br />
 *     <code>com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID</code> (if known) <br />
 */
public class Podcast29885_PlaylistManager extends IntentService {
	/** Actions supported in Intent */
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.action.CANCEL";
	/** Extras supported in Intent - depending on Action */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME";
	/** Extras supplied in broadcasts */
	public static final String EXTRA_STATUS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID";

	/** Default max age of a loaded Playlist file (one day) */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

	/** Broadcast actions used */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Name of Preferences File to use for storing parameters */
	private final static String PREFS_FILE_NAME = "com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager";
	
	/** Current playlist in memory, shared with other classes */
	private static Playlist currentPlaylist;
	
	/** Status of the Service when the request is terminated */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** PlaylistFile currently being read or written */
	private volatile Playlist.PlaylistFile playlistFile;
	/** PlaylistBuilder currently expanding a Playlist */	
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * Set only by ACTION_CANCEL in onStartCommand on the main thread and read by the worker
	 * thread, hence volatile. Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	
	public Podcast29885_PlaylistManager() {
		super("Podcast29885_PlaylistManager");
	}
	
	/**
	 * Get the {@link Playlist} currently loaded into memory.
	 * @return The {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		// This is shared across the process. A successful load or expand replaces it, and
		// ACTION_EXPAND and ACTION_SAVE read it.
		return currentPlaylist;
	}
	
	/**
	 * Set the {@link Playlist} to use.
	 * @param currentPlaylist The {@link Playlist}
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast29885_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Get the current status of the PlaylistManager.
	 * @param contextWrapper ContextWrapper used to access SharedPreferences
	 * @return The current {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
		// Read status from SharedPreferences
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		// Status lives in SharedPreferences so callers can query it without a service instance. A
		// missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			resultStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return resultStatus;
	}

	/** True if the PlaylistManager is in the middle of Expanding a Playlist. */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** True if the PlaylistManager is in the middle of Loading or Expanding a Playlist. */
	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
		// a save.
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** True if the PlaylistManager is in the middle of Saving or Expanding a Playlist. */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Stop the file if it is busy, unless it is being saved
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		// The builder is cancelled whatever the status, unlike the file above, which a save is
		// allowed to finish.
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Load the Playlist (i.e. feed items from previous runs) into memory.
	 * @param filename Name of the Playlist file to be loaded
	 * @param maxAgeMillis Only load if the Playlist file was saved within the Max Age milliseconds (0 or less means ignore Max Age). 
	 * @return The Playlist loaded or null if problem
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				boolean fresh = true;
				long nowMillis = System.currentTimeMillis();
				// timestamp is only used after load() returns without being cancelled or
				// failing. If load() was cancelled or failed, no status is set here and the
				// caller's LOADING stands.
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					long ageMillis = nowMillis - playlistFile.timestamp;
					// A maxAgeMillis of 0 or less turns the age check off. A negative age, meaning
					// a timestamp later than now, also counts as stale. With the one-day default
					// of 86,400,000 ms, a file saved 25 hours ago has an age of 90,000,000 ms. It
					// is STALE, it is not read, and null is returned.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						fresh = false;
						setStatus(PlaylistStatus.STALE);
					}
					if (fresh) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save the {@link Playlist} and broadcast PLAYLIST_SAVED.
	 * N.B. If the playlist or filename is missing, or saving fails, ERROR is broadcast.
	 * @param playlist The {@link Playlist} to be saved.
	 * @param filename Filename to save the {@link Playlist} with.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a null playlist never reaches save(). ERROR_SAVING is
		// broadcast without the FILENAME extra when the filename is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING must be set before writing so that onDestroy leaves this file running instead
			// of cancelling it.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast Playlist saved to inform any waiting receivers
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Set the PlaylistManager status.
	 * @param status Status to be set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences are written. commit() writes synchronously, so
		// getStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcast the Error with the current status.
	 * @param filename Filename to add, if not null
	 * @param playlistId Playlist Id to add, if not null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @see IntentService#onHandleIntent(Intent)
	 * Errors are stored as the Status and sent as part of the corresponding
	 * Broadcasts (e.g. BROADCAST_ERROR).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, one day is the default.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// - Load Playlist from previous run
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Store so available to other classes
						currentPlaylist = playlist;
						// Broadcast PLAYLIST_LOADED
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}					
					} else {
						// Broadcast PLAYLIST_NOT_LOADED
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expanding needs a playlist already in memory. Without one, ERROR_EXPANDING is
				// sent with no playlist id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// All four ids must be supplied. An id of 0 makes getStringArray throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = true;
					// Saving happens only when the extra is true and the filename is not empty. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = false;
					}
					// - Expand the Playlist with the tracks from the resources
					Playlist newExpandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null){
						Resources r = getResources();
						if (r != null) {
							// The builder takes the old id, name and feed fields, so the expanded
							// playlist keeps the same identity.
							playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, 
									oldPlaylist.name);
							if (playlistBuilder != null){
								// Add all the tracks from the resource arrays
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);								
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								playlistBuilder.description = oldPlaylist.description;
								playlistBuilder.link = oldPlaylist.link;
								playlistBuilder.author = oldPlaylist.author;
								playlistBuilder.imageUrl = oldPlaylist.imageUrl;
								newExpandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancelled builder wins over any result it returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newExpandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newExpandedPlaylist != null) {
							// Broadcast PLAYLIST_EXPANDED
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store as current Playlist so available to other classes
							currentPlaylist = newExpandedPlaylist;					
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newExpandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newExpandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When no playlist is in memory, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	/**
	 * @see IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would queue it behind the running work.
			if (ACTION_CANCEL.equals(action)) { 
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// The service stops itself once the queued intents, this one included, are handled.
			}
		}
	    // The CANCEL intent is still queued by the super call, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
}
