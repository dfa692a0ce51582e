/*
 * Runs playlist jobs on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the held playlist with tracks from
 * string-array resources, and SAVE writes the held playlist to a file. The result is kept in a
 * static field that other components read and replace through package-level accessors. Every step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so readStatus and
 * the is* helpers can query progress from another context. Results and failures go out as
 * broadcasts carrying the filename, playlist id or status name. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags the running task directly instead of waiting in
 * the queue.
 */
package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// This is a support service for Podcast29887

public class Podcast29887_PlaylistManager extends IntentService {
	
	// Private
	private volatile boolean cancelled;

	/**
	 * Shared by every instance and by callers of the static accessors; LOAD and a successful
	 * EXPAND replace it, while EXPAND and SAVE read from it.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Written on the worker thread but read and flagged from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;

	/**
	 * In-process copy of the last status; broadcastError and the not-loaded broadcast read its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast29887_PlaylistManager () {
		super("Podcast29887_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough; on a stale, missing,
	 * failed or cancelled load it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist p = null;
		
		loadTask = new Playlist.PlaylistFile();
		if (loadTask == null) {
			return null;
		}
		
		try {
			long nTimeNow = System.currentTimeMillis();
			
			loadTask.load(this, filename);

			if (loadTask.isCancelled() || loadTask.hasError()) {
				return null;
			}
			
			// Example: a file stamped one hour ago gives 3600000 ms, which is within the 86400000
			// ms default, so the playlist is FRESH; a timestamp in the future gives a negative age
			// and counts as STALE; a maxAge of zero or less accepts any age.
			long nPlaylistAge = nTimeNow - loadTask.timestamp;
			if ((maxAgeMilliseconds <= 0) || ((nPlaylistAge >= 0) && (nPlaylistAge <= maxAgeMilliseconds))) {
				p = loadTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				// Playlist is stale.
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// Not a problem
			setStatus(PlaylistStatus.NOT_FOUND);
			p = null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			p = null;
		}
		
		return p;
	}

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast29887_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * A null or empty filename, or an IOException while writing, falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			try {
				setStatus(PlaylistStatus.SAVING);

				loadTask = new Playlist.PlaylistFile(playlist);
				if (loadTask == null) {
					return;
				}
				loadTask.save(this, filename);
				// The SAVED broadcast is sent only after the write returns, and the early return
				// skips the error path below.
				setStatus(PlaylistStatus.SAVED);
					
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the file task is left untouched, so a write under way is not
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loadTask != null)) {
			if (loadTask.isPending() || loadTask.isRunning()) {
			 loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		Resources resources = null;

		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.action.LOAD".equals(action)) {
				// Load a playlist from a file

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME");
				// A value of zero or less turns the age check off in loadPlaylist.
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);	// ie 24 hours

				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after the load returns, so a CANCEL that arrived during loading wins
				// over any result.
				if ((cancelled) || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand a playlist

				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works only on a playlist already held from LOAD or setLoadedPlaylist;
				// with none it reports ERROR_EXPANDING.
				playlist = loadedPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Missing id extras default to 0, which getStringArray cannot resolve, so it
				// throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME");
				// A null filename still passes the empty-string test, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					// cancelled stays true for the rest of this instance, so later LOAD and EXPAND
					// intents in the same queue also end as cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
					resources = getResources();
					if (resources != null) {
							// The builder keeps the old id and name, and the lines below copy the
							// remaining metadata so the expanded playlist replaces the old one
							// under the same id.
							expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expandTask != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypesStr = resources.getStringArray(trackTypesResId);
								expandTask.author = playlist.author;
								expandTask.imageUrl = playlist.imageUrl;
								expandTask.description = playlist.description;
								expandTask.link = playlist.link;
								// The four arrays are handed to addTracks together; how entries
								// are paired is decided inside PlaylistBuilder.
								playlist = expandTask.addTracks(files, titles, descriptions, trackTypesStr).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

				// A cancel that reached the builder during addTracks or build takes priority over
				// any playlist it returned.
				if ((expandTask != null) && (expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcast);
					}

					if (savePlaylistAfterExpanding) {
						// Runs on the same worker thread right after the EXPANDED broadcast, so
						// status moves on to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.action.SAVE".equals(action)) {
				// Save a playlist to file

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is currently held; with none held, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
		// reach a job the worker thread is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.Podcast29887.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					// Setting the state field directly is what loadTask.isCancelled later reports
					// to loadPlaylist and onHandleIntent.
					loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}

				// The service stops itself once the queued intents, this one included, are handled.
			}
		}
		// The superclass still queues the CANCEL intent, which then reaches onHandleIntent and
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
