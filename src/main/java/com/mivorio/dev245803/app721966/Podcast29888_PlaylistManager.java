/*
 * Runs playlist work on the IntentService worker thread and reports each outcome as a broadcast
 * with the default category. The work is loading a playlist file, expanding the current playlist
 * with tracks from string-array resources, and saving a playlist to a file. The playlist in use is
 * kept in a static field that other classes in the package reach through the getter and setter; a
 * successful load or expand replaces it. Every status change goes through setStatus, which records
 * it in a field and in a private preferences file, so the static is-helpers can read progress from
 * any context. A cancel intent is seen in onStartCommand before it is queued, so it can mark the
 * running loader or builder cancelled while the worker thread checks them.
 */
package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast29888_PlaylistManager extends IntentService {

	public Podcast29888_PlaylistManager() {
		// The name given to the superclass names the worker thread.
		super("Podcast29888_PlaylistManager");
	}

	/**
	 * Request actions; LOAD, EXPAND and SAVE are queued and handled one at a time in arrival
	 * order, while CANCEL acts as soon as it arrives.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.action.CANCEL";
	/**
	 * Result actions; NOT_LOADED and ERROR carry EXTRA_STATUS with the status name at send time.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.ERROR";

	/**
	 * The four res-id extras are string-array ids read with a default of 0;
	 * EXTRA_MAX_AGE_MILLISECS defaults to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile so onDestroy on the main thread sees what the worker thread last wrote.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and not cleared anywhere here; LOAD and EXPAND check it before
	 * reporting success.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The builder and file helper in use are kept in fields so a cancel or onDestroy on the main
	 * thread can mark them cancelled mid-run; savePlaylist also reassigns loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Static, so it outlives this service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only if the load ends without cancel or error and passes the age check.
	 * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status
	 * still LOADING when the loader reports cancel or error without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the load, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long ageMillis = now - loader.timestamp;
					// Zero or less turns the age check off, and a negative age (timestamp after
					// now) fails it; with the default 86,400,000, a timestamp 1,000 ms old is
					// FRESH and one 90,000,000 ms old is STALE.
					if (maxAgeMillis <= 0 || (ageMillis >= 0
							&& ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// This can be null
		return playlist;
	}

	/**
	 * Each branch sets an in-progress status before doing its work, so readStatus callers see
	 * LOADING, EXPANDING or SAVING while it runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load the playlist from a file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist loadedPlaylist = null;
				// A null or empty filename fails at once with ERROR_LOADING and the file is never
				// touched.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (!cancelRequested) {
					// Three signals count as cancel here: the service flag, the loader's own state
					// and the expander's state, which may remain from an earlier EXPAND on this
					// instance. Any one of them discards the loaded playlist and sends ERROR with
					// CANCELLED_LOADING.
					if (!(loader != null && loader.isCancelled())
							&& !(expander != null && expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only by a successful load that
								// was not cancelled.
								currentPlaylist = loadedPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							// Loaded playlist not found
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn the reason from the status name, for example STALE
							// or NOT_FOUND.
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist from given resources
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then turns the save into
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if (!cancelRequested) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlistId,
									playlist.name);
							if (expander != null) {
								// getStringArray throws Resources.NotFoundException for an id with
								// no array, including the default 0, so all four extras must name
								// existing arrays.
								String[] fileArray = resources
										.getStringArray(filesResId);
								String[] titleArray = resources
										.getStringArray(titlesResId);
								String[] descriptionArray = resources
										.getStringArray(descriptionsResId);
								String[] trackTypeArray = resources
										.getStringArray(trackTypesResId);
								// The metadata is copied across so the expanded playlist can
								// replace the current one without losing these fields.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.activityClassName = playlist.ownerClassName;
								expandedPlaylist = expander
										.addTracks(fileArray, titleArray, descriptionArray,
												trackTypeArray).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// A cancel that arrives while addTracks is running takes priority over any
					// playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving the playlist after it has expanded?
						if (saveAfterExpanding) {
							// The save runs on the same thread after the EXPANDED broadcast, so
							// receivers get EXPANDED before SAVED or ERROR.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current playlist; a null playlist or a null or empty filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it, so a cancel reaches
	 * work already running. The cancel intent is still queued and does nothing when onHandleIntent
	 * reaches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Request cancellation
				cancelRequested = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly and the builder
					// through cancel(). The worker checks both after load or build returns.
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The service stops itself once the queued intents, this one included, are handled.
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. Here the value is written only by setStatus as
	 * an enum name, which valueOf needs.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(
						"com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager",
						MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These report the last recorded status, which persists across service instances; they do not
	 * show whether work is running now.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends SAVED on success. It sends ERROR with ERROR_SAVING when the playlist is null, the
	 * filename is null or empty, or the write throws.
	 */
	private void savePlaylist(Playlist savedPlaylist, String filename) {
		if (savedPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the helper in loader makes it visible to onDestroy, which leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistFile(savedPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that new playlist has been saved
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
					// The return skips the shared failure path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Couldn't save the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status must be set before this call, because its name is copied into the broadcast;
	 * filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the write can run to completion; a pending or
		// running load or build is still marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit() writes synchronously, so the stored status is updated before the next step or
	 * broadcast; every caller runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesUpdater = preferences.edit();
			if (preferencesUpdater != null) {
				preferencesUpdater.putString("STATUS", status.name());
				preferencesUpdater.commit();
			}
		}
	}
}
