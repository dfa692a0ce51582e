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
 * Runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so it does not wait behind queued work.
 */
public class Podcast29881_PlaylistManager extends IntentService {
	
	/**
	 * The current playlist, if it has been loaded.
	 */
	private static Playlist            currentPlaylist;
	
	/**
	 * The {@link Playlist.PlaylistBuilder} that is currently expanding the playlist.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	
	/**
	 * The {@link Playlist.PlaylistFile} that is currently loading or saving the playlist.
	 */
	private volatile Playlist.PlaylistFile      fileTask;
	
	/**
	 * Flag gets set when a <code>CANCEL</code> intent was received. It gets checked in {@link #onHandleIntent(Intent)}.
	 */
	private volatile boolean                      cancelled;
	
	/**
	 * The current playlist status.
	 */
	private volatile PlaylistStatus               status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Creates the service, naming its worker thread.
	 */
	public Podcast29881_PlaylistManager() {
		super("Podcast29881_PlaylistManager");
	}
	
	/**
	 * Held only in memory, so it is lost when the process dies. The status, by contrast, is
	 * persisted.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, not found or unreadable; the status
	 * records which. A maxAgeMillis of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist list = null;
		
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				// (Cancel might have been called during the call to fileTask.load)
				if (fileTask.isCancelled() || fileTask.hasError()) {
					// Abort because it was cancelled or failed.
				} else {
					// Example: max 86,400,000 ms and a file saved 25 hours ago gives an age of
					// 90,000,000, which is STALE. A timestamp in the future gives a negative age,
					// which is also STALE.
					long age = now - fileTask.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						list = fileTask.getPlaylist(this);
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
		return list;
	}

	/**
	 * Reads the persisted status, so it still answers after the service and its process are gone.
	 * Returns UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Must be the same preferences file and key that setStatus writes.
		SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, is reported as ERROR_SAVING without touching
	 * any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// No playlist or filename, flag it as an error.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileTask lets a CANCEL arriving during the save reach this task.
			fileTask = new Playlist.PlaylistFile(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets the current status and saves it to the <code>SharedPreferences</code> file so that it can be restored after the service has finished and the app process has died.
	 * 
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// Callers set the status before broadcasting, because the broadcasts carry status.name()
		// and receivers may call getStatus.
		this.status = status;

		// Save status to preferences so we can restore it after our process dies.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the value is on disk before the following
				// broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * The FILENAME and PLAYLIST_ID extras are added only when non-null. STATUS is always included.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send failed broadcast to let the app know we failed.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		return (getStatus(activity) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus loadStatus = getStatus(activity);
		return (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus loadStatus = getStatus(activity);
		return (loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut off mid-write. Other file
		// work is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Anything other than saving should be ok to be terminated, if we have a file cancel it.
			// (This would have been done in onStartCommand with a CANCEL intent, but it's safer to do it here too.)
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		
		// If it's expanding the playlist cancel it.
		// (This would have been done in onStartCommand with a CANCEL intent, but it's safer to do it here too.)
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours: 3600 × 24 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(3600L * 24 * 1000));

				// Validate parameters
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A cancel wins even when a playlist was loaded, and that playlist is then
					// discarded.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						// Load cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Let the app know the playlist was loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						// The STATUS extra tells receivers whether the playlist was STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.setAction("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						broadcastIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist            = null;
				String   playlistId          = null;
				// A local copy, so a concurrent setCurrentPlaylist cannot change the playlist in
				// the middle of an expand.
				final Playlist currentPlaylist = Podcast29881_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each of the four ids must name a string-array resource.
					final int FILES_RES_ID         = intent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID", 0);
					final int TITLES_RES_ID        = intent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int DESCRIPTIONS_RES_ID  = intent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int TRACK_TYPES_RES_ID   = intent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename              = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test. In that case savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Published before the arrays are read, so a CANCEL during
								// addTracks can reach the builder.
								expandTask = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
								if (expandTask != null) {
									final String[] files         = resources.getStringArray(FILES_RES_ID);
									final String[] titles        = resources.getStringArray(TITLES_RES_ID);
									final String[] descriptions  = resources.getStringArray(DESCRIPTIONS_RES_ID);
									final String[] trackTypes    = resources.getStringArray(TRACK_TYPES_RES_ID);
									final Playlist.PlaylistBuilder builder = expandTask;
									builder.author = currentPlaylist.author;
									builder.description = currentPlaylist.description;
									builder.imageUrl   = currentPlaylist.imageUrl;
									builder.link = currentPlaylist.link;
									playlist               = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// (A cancel that came in during the build is reported by the expand task.)
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Let the app know the playlist was expanded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// Set before sending, for the same reason as on load.
							Podcast29881_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME");
				// Saves the in-memory playlist. If none is loaded, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.action.CANCEL".equals(action)) {
				// (Nothing to do here, it has already been done in onStartCommand.)
			}
		}
	}

	/*
	 * Called via Context.startService(). Return value indicates how to treat the process if it is killed while running. Note: This method is always called on the main thread
	 * 
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread before the intent is queued.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.action.CANCEL".equals(action)) {
				// Set a flag that is checked in onHandleIntent()
				cancelled = true;
				// If it's loading or saving a file cancel it so that it stops sooner.
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				// If it's expanding the playlist cancel it so that it stops sooner.
				if (expandTask != null) {
					expandTask.cancel();
				}
				// The service stops itself once the queued intents, this one included, are handled.
			}
		}
		// CANCEL is still queued by the superclass and later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
