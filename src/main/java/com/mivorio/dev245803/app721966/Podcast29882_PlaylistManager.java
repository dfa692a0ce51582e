package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL is handled in
 * onStartCommand on the main thread so it can reach a job that is already running. Status is
 * stored in shared preferences, so it can still be read after the service stops.
 */
public class Podcast29882_PlaylistManager extends IntentService {

	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * The playlist most recently loaded, expanded or set.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A flag indicating whether the PlaylistManager has been asked to stop loading,
	 * expanding or saving.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The loader used for the most recent load or save, kept so that it can be cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	/**
	 * The expander used for the most recent expansion, kept so that it can be cancelled.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * The current status of the PlaylistManager. 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Constructor.
	 */
	public Podcast29882_PlaylistManager() {
		// The name given here labels the worker thread.
		super("Podcast29882_PlaylistManager");
	}

	/**
	 * Gets the playlist that the <code>PlaylistManager</code> has most recently loaded or expanded.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// This is static and shared by every instance and caller. It is null until a playlist has
		// been loaded, expanded or set.
		return currentPlaylist;
	}

	/**
	 * <p>Gets the last-saved status of the PlaylistManager.</p>
	 * <p>This method can be used to determine the currently known status of the service 
	 * when it is not running and hence cannot be queried.</p>
	 * @throws NullPointerException if context is null
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException
		// if the stored text is not the name of a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String statusname = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status  = PlaylistStatus.valueOf(statusname);
		}
		return status;
	}
	
	/**
	 * <p>Checks whether the <code>PlaylistManager</code> is currently expanding a playlist.</p>
	 * <p>Note that due to persistence of status, this method should generally only be called
	 * after confirming that <code>PlaylistManager</code> is actually running.</p>
	 * @param context the context from which to call the method
	 * @return <code>true</code> if the <code>PlaylistManager</code> is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Checks whether the <code>PlaylistManager</code> is currently loading or expanding a playlist.</p>
	 * <p>Note that due to persistence of status, this method should generally only be called
	 * after confirming that <code>PlaylistManager</code> is actually running.</p>
	 * @param context the context from which to call the method
	 * @return <code>true</code> if the <code>PlaylistManager</code> is current loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Checks whether the <code>PlaylistManager</code> is currently saving or expanding a playlist.</p>
	 * <p>Note that due to persistence of status, this method should generally only be called
	 * after confirming that <code>PlaylistManager</code> is actually running.</p>
	 * @param context the context from which to call the method
	 * @return <code>true</code> if the <code>PlaylistManager</code> is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Sets the playlist that <code>PlaylistManager</code> will consider to be current.</p> 
	 * <p>It does <b>NOT</b> affect the <code>Playlist</code> data that is saved to file.</p> 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist in a background thread.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		// Returns null when the playlist is stale, missing, unreadable, cancelled or failed. When
		// a load is cancelled or fails without an exception, the status stays LOADING.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// Age of the saved file. If it was saved 5,000 ms before now, the age is 5000.
					long timestamp = now - playlistLoader.timestamp;
					// A max age of 0 or less turns the age check off. A negative age, meaning a
					// save time in the future, counts as stale. With the one-day default of
					// 86,400,000, an age of 90,000,000 is stale.
					if (maxAgeInMilliseconds <= 0 || (timestamp >= 0 && timestamp <= maxAgeInMilliseconds)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else { //loaded playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING, without ever
		// setting SAVING.
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Kept in the field so CANCEL can mark it. onDestroy leaves it alone while the
				// status is SAVING.
				playlistLoader = new Playlist.PlaylistFile(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
				if (saved) {
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException. The error
		// broadcast carries ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets and saves the service's status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the write because broadcastError reads this.status. commit()
		// writes synchronously, so getStatus elsewhere sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an ERROR.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers must set it before broadcasting.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the file object is not marked cancelled, so the write is left to run.
		if (status != PlaylistStatus.SAVING) {
			//mark an unfinished loader as cancelled
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		//cancel an unfinished expander
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding is true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 86,400,000 ms, which is 24 hours.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				boolean loaded = false;
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Any cancel discards the result and reports CANCELLED_LOADING, even if a
					// playlist was read.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							loaded = true;
							currentPlaylist = playlist;
						}
						if (loaded) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
						else {
							// The status sent here is the one left by loadPlaylist: STALE,
							// NOT_FOUND, ERROR_LOADING or LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// A local copy of the static playlist, so a later setCurrentPlaylist does not
				// change the source partway through.
				final Playlist sourcePlaylist = currentPlaylist; 
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					// Missing extras give 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only for a non-empty filename. A null filename passes this
					// check and then ends in ERROR_SAVING inside savePlaylist.
					boolean saveAfterExpanding = !"".equals(filename) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
							: false;
					if (!cancelled) {
						if (sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Stored in the field so a CANCEL from onStartCommand can stop the
								// build.
								playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId); 
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Metadata is copied from the source playlist. The items come
									// from the four resource arrays.
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.language = sourcePlaylist.language;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.imageUrl = sourcePlaylist.imageUrl;
									playlistExpander.activityClassName = sourcePlaylist.ownerClassName;
									newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						// Cancelled before the build started.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					// A cancel during the build wins, even if a playlist was produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The status then moves from EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) { //save whatever the current playlist is
				// A null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);				
			}
			else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Sets the flag and marks the live loader and expander so the running job notices.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The service stops itself once the queued intents, this one included, are handled.
			}
		}
		// The super call still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
