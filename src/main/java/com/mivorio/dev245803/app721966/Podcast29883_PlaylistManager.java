/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a broadcast. A load reads a saved file and keeps it only if it is young enough.
 * An expand rebuilds the shared current playlist from four string-array resources and can then
 * save it. A save writes that playlist to a named file. Every step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can poll progress through the
 * static status helpers. A cancel request arrives through onStartCommand and reaches the running
 * task before the queued work ends.
 */
package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast29883_PlaylistManager extends IntentService {

	/**
	 * Actions a caller puts on the start intent; onHandleIntent dispatches on them, while CANCEL
	 * is acted on in onStartCommand.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.action.SAVE";

	/**
	 * ERROR carries EXTRA_STATUS plus the filename or playlist id when known; the other results
	 * carry only the filename or playlist id.
	 */
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file holding the last status, stored under PREFS_KEY_STATUS as the enum
	 * constant's name.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev245803.app721966.Podcast29883.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read from the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile Playlist.PlaylistFile playlistTask;

	/**
	 * Set only by a CANCEL request, and checked by the load and expand branches after their work
	 * returns.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist = null;

	public Podcast29883_PlaylistManager() {
		super("Podcast29883_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the file's playlist only when it loaded without cancel or error and is within
	 * maxAgeMillis, otherwise null; the status it sets tells callers why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist returnPlaylist = null;

		playlistTask = new Playlist.PlaylistFile();
		if (playlistTask != null) {
			try {
				final long nowTime = System.currentTimeMillis();
				// The clock is read before loading, so the age is measured from when the request
				// began.
				playlistTask.load(Podcast29883_PlaylistManager.this, filename);

				// No status is written here, so a cancelled or failed read leaves the status at
				// LOADING.
				if (playlistTask.isCancelled() || playlistTask.hasError()) {
					// nothing loaded
				} else {
					final long ageMillis = nowTime - playlistTask.timestamp;
					// A non-positive limit disables the age check; a negative age (timestamp in
					// the future) is always stale, e.g. with the one-day default, a file 90000000
					// ms old is STALE and null is returned.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						returnPlaylist = playlistTask.getPlaylist(Podcast29883_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// A missing file is a distinct status from a read failure, so callers can tell
				// "nothing saved yet" from a broken file.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return returnPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; the stored string must be a constant name as
	 * written by setStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			final String r = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(r);
		}
		return result;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to the file and broadcasts SAVED; a null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the file task exists so onDestroy, which skips cancelling while
			// saving, leaves the write alone.
			setStatus(PlaylistStatus.SAVING);

			playlistTask = new Playlist.PlaylistFile(playlist);
			if (playlistTask == null) {
				return;
			}
			try {
				playlistTask.save(Podcast29883_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too, since an expand produces a new current playlist.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an expand may end in a save.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled, so an interrupted stop does not abandon a write in
		// progress.
		if (status != PlaylistStatus.SAVING && playlistTask != null && (playlistTask.isPending() || playlistTask.isRunning())) {
			// Cancel reading the playlist
			playlistTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			// Cancel expanding the playlist
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoading is true for the whole request, including
				// the early error exit.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day (24 × 60 × 60 × 1000).
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist tempPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the null result, because a cancelled load also returns null
					// and must be reported as cancelled rather than not loaded.
					if (cancelled || (playlistTask != null && playlistTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (tempPlaylist == null) {
						// The status extra tells why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the file task failed without throwing.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					} else {
						// Playlist loaded
						if (tempPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast so receivers
							// can read it through getCurrentPlaylist.
							currentPlaylist = tempPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding works on whatever currentPlaylist holds, so a load or
				// setCurrentPlaylist must come first; with none set, the request ends in
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist inputPlaylist = currentPlaylist;
				String playlistId = null;
				if (inputPlaylist != null) {
					boolean saveAfterExpanding = false;
					playlistId = inputPlaylist.id;
					// Resource IDs default to 0 when the extra is absent.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					boolean cancelReported = false;
					// A cancel that arrived before this request began is reported right away, and
					// no builder is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						cancelReported = true;
					} else if (inputPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
							if (expandTask != null) {
								final String[] filesList = resources.getStringArray(filesId);
								final String[] titlesArray = resources.getStringArray(titlesId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesId);

								// The builder also takes the name, description, author and image
								// URL from the input playlist.
								final Playlist.PlaylistBuilder builder = expandTask;
								// Add basic playlist details
								builder.name = inputPlaylist.name;
								builder.description = inputPlaylist.description;
								builder.author = inputPlaylist.author;
								builder.imageUrl = inputPlaylist.imageUrl;
								expandedPlaylist = builder
										// Add URLs, tracks, etc. to playlist
										.addTracks(filesList, titlesArray, descriptionsArray, trackTypesArray)
										// Expand playlist
										.build();
							}
						}
					}
					// This flag keeps an early cancel from being broadcast a second time below.
					if (cancelReported) {
						// already reported as CANCELLED_EXPANDING
					} else if (expandTask != null && expandTask.isCancelled()) {
						// A cancel from onStartCommand during build shows up here even if build
						// returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Playlist expanded
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the input as the shared current
							// playlist before receivers are told.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get that first
						// and then SAVED or an error.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; this earlier write covers the missing-playlist
				// and bad-filename paths, which go straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, not in the queue, because the worker may be blocked
			// in a load or build; setting the flags lets the running task stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistTask != null) {
					// Cancel reading the playlist
					playlistTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expandTask != null) {
					// Cancel expanding the playlist
					expandTask.cancel();
				}
				// The service stops itself once the queued intents, this one included, are handled.
			}
		}
		// The parent still queues the intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
