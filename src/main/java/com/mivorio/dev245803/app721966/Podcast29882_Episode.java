/*
 * Shows one podcast episode from the current playlist and drives its playback and download through
 * two bound services: an audio player service and an audio cache service. onStart chooses the
 * playlist and track, binds both services and registers three broadcast receivers. The service
 * connections then reconcile the activity's playlist with the player's and restore the saved seek
 * position from the cache. Broadcasts from the player, the cache and the downloader update the
 * status text, seek bar, play/pause buttons, blinking time label and download menu items. onStop
 * saves the cache file, unbinds and unregisters, so the service references are only usable between
 * onStart and onStop.
 */
package com.mivorio.dev245803.app721966;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev245803.app721966.AudioService.PlaybackState;
import com.mivorio.dev245803.app721966.CacheItem.CacheState;

import java.util.Date;

/**
 * The shown episode is the playlist entry at trackIndex, and most handlers compare an incoming URI
 * or index with getCurrentFileUri() or trackIndex before touching the UI, so broadcasts about
 * other episodes leave this screen alone.
 */
public class Podcast29882_Episode extends MivorioActivity {

	/**
	 * Receives cache-service broadcasts. LOADED is matched on the cache file name; every other
	 * branch acts only when its URI extra equals the shown episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
 
	 	@Override
		public void onReceive(Context context, Intent intent) {

	 		final String action = intent.getAction();
	 		
	 		// LOADED carries a cache file name instead of a URI, so only a reload of the file this
	 		// activity switches to in cacheConnection can change which download menu items apply.
	 		if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {	// got updated list of cached files
				String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
				if (filename != null && filename.equals("Podcast29882_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				// The length check matters because getCurrentFileUri() returns "" when no valid
				// track is shown; without it a broadcast with an empty URI would be taken as being
				// about the current file.
				if (fromURI != null && fromURI.length() > 0) {
					if (fromURI.equals(getCurrentFileUri())) {	// got a status change about our current playing file
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {	
				String fromURI = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (fromURI.equals(getCurrentFileUri())) {	// got a status change about our current playing file
						// The progress bar is found lazily because this may run before any other
						// code has cached it; if the layout has no such view the hide step is
						// skipped.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							// Completion must hide the bar here, because the FileDownloader
							// PROGRESS branch only hides it once the scaled progress reaches the
							// scaled total, which a finished download may never report.
							downloadProgress.setVisibility(View.GONE);
						}
						updateDownloadMenuItems();
						// Auto-play?
					    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
						// AUTOPLAY is false when missing. The menus' fallback DOWNLOAD intent sets
						// it true for download-and-play and false for a plain download.
						if (autoPlay) {
							// --- AUTOPLAY AFTER DOWNLOAD ---
							Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							// Set status to playing as soon as possible - otherwise the DOWNLOADED status will show which looks odd
							setStatusText(CacheState.PLAYING);
							// Save progress in cache if possible
							if (fromURI != null && audioCacheService != null && playlist != null) {
								// pos stays -1 unless the player is on this same playlist and
								// track; -1 selects putAs, which records the new state without a
								// position, while a real position is stored together with the
								// state.
								int pos = -1;
								if (isCurrentTrackActive()) 
									pos = audioService.getPosition();
								if (pos != -1)
									audioCacheService.putIntAs(fromURI, pos, CacheState.PLAYING);
								else
									audioCacheService.putAs(fromURI, CacheState.PLAYING);
							}
							// The track index and audio player type tell the service which
							// playlist entry to play; startAndBindAudio also binds when not yet
							// bound so the UI refreshes once connected.
							playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
							startAndBindAudio(playIntent);
						} else {	// just downloaded, not playing
							// Without autoplay the status becomes DOWNLOADED, and the position is
							// saved with that state by the same rule as the autoplay branch.
							setStatusText(CacheState.DOWNLOADED);
							// Save progress in cache if possible
							if (fromURI != null && audioCacheService != null && playlist != null) {
								int pos = -1;
								if (isCurrentTrackActive()) 
									pos = audioService.getPosition();
								if (pos != -1)
									audioCacheService.putIntAs(fromURI, pos, CacheState.DOWNLOADED);
								else
									audioCacheService.putAs(fromURI, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {	
				String fromURI = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (fromURI.equals(getCurrentFileUri())) {	// got a status change about our current playing file
						// A temporary "deleted" message is shown first and replaced after 4500 ms
						// by the real state; the toast below is shown even when no handler is
						// available.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (uiHandler != null) {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// default state: deleted
									if (audioService != null) {
										// Playback state wins over cache state: PLAYING or PAUSED
										// from the player, otherwise whatever the cache records.
										// The URI is read again when the runnable runs, so a track
										// changed during the delay gets its own state.
										if (audioService.isPlaying())
											setStatusText(CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheState.PAUSED);
										else if (audioCacheService != null)
											setStatusText(audioCacheService.getType(getCurrentFileUri()));
									} else {
										if (audioCacheService != null)
											setStatusText(audioCacheService.getType(getCurrentFileUri()));
									}
									updateDownloadMenuItems();
								}
							}, 4500);
						}
						// Uses the activity as context so the toast is tied to this screen.
						Toast.makeText(Podcast29882_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {	
				String fromURI = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (fromURI.equals(getCurrentFileUri())) {	// got a status change about our current playing file
						// A cancelled cache entry only changes the label and menus; the progress
						// bar is hidden by the FileDownloader CANCELLED branch.
						setStatusText(CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {	
				String fromURI = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (fromURI.equals(getCurrentFileUri())) {	// got a status change about our current playing file
						String errMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
						// An error with a message shows it through the error_message format
						// string; a missing or empty message falls back to the generic ERROR
						// label.
						if (errMessage != null && errMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {	
				// STATUS_CHANGE names the file in the FILE extra, not FROM_URI like the other
				// cache broadcasts.
				String fromURI = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
				if (fromURI != null && fromURI.length() > 0) {
					if (fromURI.equals(getCurrentFileUri())) {	// got a status change about our current playing file
						String statusString = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATUS");
						if (statusString != null) {
							// CacheState.valueOf throws IllegalArgumentException for a string that
							// names no constant, so senders must put the exact enum name in
							// STATUS.
							CacheState state = CacheState.valueOf(statusString);
							setStatusText(state);
							updateDownloadMenuItems();
						}
					}
				}
			}
	 	}
	}
	/**
	 * Receives byte-level download broadcasts for the shown episode. A FileDownloader DOWNLOADED
	 * broadcast is in the filter but matches no branch here and changes nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		 
	 	@Override
		public void onReceive(Context context, Intent intent) {

	 		final String action = intent.getAction();
	 		
	 		if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (fromURI.equals(getCurrentFileUri())) {	// got a status change about our current playing file

						long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.TOTAL_BYTES", 0);

						// TOTAL_BYTES defaults to 0 when missing; a non-positive total means the
						// size is unknown, so only the bytes received are shown and the progress
						// bar is left untouched.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormat.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								// Max and progress both go through TimeFormat.scaleBytes because
								// the counts are long while ProgressBar takes int; comparing the
								// scaled values keeps the bar visible until scaled progress
								// reaches the scaled total, then hides it.
								downloadProgress.setMax(TimeFormat.scaleBytes(totalBytes));
								downloadProgress.setProgress(TimeFormat.scaleBytes(progressBytes));
								downloadProgress.setVisibility(TimeFormat.scaleBytes(progressBytes) < TimeFormat.scaleBytes(totalBytes) ? View.VISIBLE : View.GONE);
							}
						} else {
							// Unknown total size: the label shows only the count received so far,
							// formatted with the downloading_x_bytesize string.
							setStatusMessage(TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(action)) {	
				String fromURI = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (fromURI.equals(getCurrentFileUri())) {	// got a status change about our current playing file
						// default state: cancelled
						setStatusText(CacheState.CANCELLED);
						// A cancelled download hides the progress bar, which otherwise would stay
						// at its last value.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(action)) {	
				String fromURI = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (fromURI.equals(getCurrentFileUri())) {	// got a status change about our current playing file
						String errMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
						// Same message rule as the cache receiver's ERROR branch, plus hiding the
						// progress bar.
						if (errMessage != null && errMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateDownloadMenuItems();
					}
				}
			}
	 	}
	}

	/**
	 * Attached to the play button and, while this track is not playing, to the whole buttons
	 * layout, so a tap anywhere there starts playback in the preferred mode.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
		
	}
	
	/**
	 * pausePlayback does nothing unless the player is on this playlist and track, so a tap during
	 * another episode's playback has no effect.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
		
	}

	/**
	 * Sent as the PLAYER_TYPE extra and assigned to audioService.playerType; the STATE_CHANGED
	 * branch and the service connection compare against it to accept only audio plays.
	 */
	private static final int PLAYER_TYPE_AUDIO = 2;

	/**
	 * Context menu ids; onContextItemSelected dispatches on them and passes any other id to the
	 * superclass.
	 */
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;	
	private static final int MENU_DELETE_RECENT = 19;
	
	/**
	 * Download-related context menu ids, added only when the shown item can be downloaded and is
	 * not yet in the cache.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	
	
	/**
	 * Static, so shared by every instance of this activity; when false, no download entries are
	 * offered and the download items are hidden in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Comes from Podcast29882_PlaylistManager.getCurrentPlaylist() and may be replaced by the
	 * player's own instance when isSamePlaylist matches, so the current index then comes from the
	 * player.
	 */
	private Playlist playlist = null;
	/**
	 * -1 means no track is shown. It is changed only by showTrack when the index resolves to an
	 * item, or from the saved instance state in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Tint for the play and pause icons and header texts until applyToolbarColor resolves or
	 * receives another colour.
	 */
	private int iconColor = -536870913;
	
	// Cached views
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	/**
	 * statusText and seekBar are set back to null in onStop, and each helper that uses a cached
	 * view looks it up again when it finds null.
	 */
	private TextView statusText = null;
	private TextView currentTimeText = null;
	private TextView totalTimeText = null;
	private SeekBar seekBar = null;
	private View buttonsLayout = null;
	private ProgressBar downloadProgress = null;
	
	/**
	 * Non-null only between onServiceConnected and onStop or a disconnect, so every use must check
	 * for null.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
	/**
	 * Set before bindService so onStart does not bind twice while the connection is pending;
	 * onStop unbinds when either this or audioBound is set.
	 */
	private boolean audioBindRequested = false;
	
	private AudioCacheService audioCacheService;
	/**
	 * Same bound and requested pair as for the audio service, guarding the cache binding.
	 */
	private boolean cacheBound = false, cacheBindRequested = false;
	

	/**
	 * Static helper shared by all instances, used only to answer isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * STREAM until onStart loads the saved preference; playTrack uses it to choose between
     * streaming and downloading a remote file.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
	/**
	 * Captured in onCreateOptionsMenu; they stay null until the menu is built, and the update
	 * methods skip null items.
	 */
	private MenuItem goToTrackItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;

	/**
	 * Last background colour from onToolbarSwatchReady, applied to the controls and the episode
	 * header.
	 */
	private int accentColor;

	/**
	 * Resolved once in onCreate from the activity's resource name.
	 */
	int activityId = -1;
	/**
	 * A no-argument Handler uses the looper of the creating thread, the main thread for an
	 * activity, so the delayed DELETED runnable may touch views.
	 */
	private final Handler uiHandler = new Handler();
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Podcast29882_activity_title);
		return title;
	}
	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	/**
	 * Bundle key for trackIndex; onSaveInstanceState always writes it and onCreate reads it back.
	 */
	private static final String BUNDLE_TRACK = "Track"; 
   
	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
	 */
	private boolean shareEnabled = true;
   
    @Override
   	public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	
    	// Set up UI
    	setToolbarTitle(R.string.Podcast29882_activity_title);
		// Each control gets its click listener and is registered for the context menu, so a long
		// press on play, pause or the buttons area opens onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		
	    // Resolved only once per instance; -1 means not yet looked up.
	    if (activityId == -1) {
	    	activityId = ResourceLookup.getResourceId(this,  "com.mivorio.dev245803.app721966.Podcast29882");
	    }
	    
		// getInt yields 0 when the key is missing, but onSaveInstanceState always writes it. The
		// restored index is shown here only if a playlist is already set; otherwise onStart shows
		// it.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(BUNDLE_TRACK);
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		
		// Do we have a track index?
		if (playlist != null && trackIndex == -1) {
			// The local trackIndex read from the intent hides the field; showTrack stores it in
			// the field only if the index resolves to an item.
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast29882_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		// The banner goes into contentAdLayout; if that view is missing the cast passes null to
		// the loader.
		AdLoader.loadBanner(Podcast29882_Episode.this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set page flipper button colors
		applyToolbarColor(-1);
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
	@Override
    protected void onStart() {
       	super.onStart();
       	// Does this activity have a parent playlist?
      	if (playlist == null) {
      		// get from current
    		playlist = Podcast29882_PlaylistManager.getCurrentPlaylist();
    		playlist = Podcast29882_PlaylistManager.getCurrentPlaylist();
        }
       	
        // Do we have a track index?
        if (playlist != null) {
			// A kept trackIndex, restored or shown before a stop, takes priority over the intent's
			// TRACK_INDEX extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
	        	Intent intent = getIntent();
	        	if (intent != null) {
	        		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        		if (trackIndex != -1) {
	        			showTrack(trackIndex);
	        		}
	        	}
			}
        }

        
        // Load preferred player type
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
    	 
    	// Bind to service
    	if (!audioBound && !audioBindRequested) {
	       	// bind to Music service
			audioBindRequested = true;
			
			// BIND_AUTO_CREATE creates the player service if needed; audioService is filled later
			// in audioConnection.onServiceConnected, not by this call.
			Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
        // Binding the cache service is independent of the audio binding; cacheConnection switches
        // to this podcast's cache file once connected.
        if (!cacheBound && !cacheBindRequested) {
	       	// bind to cache service
        	cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
       	}
        
        
    	// Register receivers
 		if (audioReceiver == null) {
 			// The actions added here must match AudioServiceReceiver's branches; an action left
 			// out never reaches it.
 			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			 
			// Add playback status
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerLocalReceiver(audioReceiver, intentFilter);
			}
 		}

 		if (fileDownloadReceiver == null) {
 			// DOWNLOADED is registered too, though FileDownloaderReceiver only acts on PROGRESS,
 			// CANCELLED and ERROR.
 			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			 
			// Add download status
			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null) {
				registerLocalReceiver(fileDownloadReceiver, intentFilter);
			}
 		}
 		
 		if (cacheReceiver == null) {
 			// Eight cache actions, each handled by a branch in AudioCacheServiceReceiver.
 			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
 			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			 
			// -- Add audio cache status
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerLocalReceiver(cacheReceiver, intentFilter);
			} 
 		}

 		// When audioService is still null, as it is right after a fresh bind, this only re-finds
 		// the seek bar; audioConnection calls it again once connected.
 		refreshPlaybackUi();
    }
	
    @Override
    protected void onResume() {
     	super.onResume();
    }
    
    @Override
    protected void onNewIntent(Intent newIntent) {
    	if (newIntent != null) {
    		// setIntent makes later getIntent() calls see the new extras; the playlist is replaced
    		// only when the manager has one.
    		setIntent(newIntent);
    		// Does this activity have a parent playlist?
    		Playlist playlist = Podcast29882_PlaylistManager.getCurrentPlaylist();
    		if (playlist != null) {
    			this.playlist = playlist;
    		}
    		
    		// Do we have a track index?
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			// -1 means the new intent names no track, so the shown episode stays as it was.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
    	}
    }
    
    @Override
    protected void onPause() {
     	super.onPause();
    }
    
    
    @Override
    protected void onStop() {
       	super.onStop();
       	
		// The cache file is written directly when bound, otherwise through a SAVE_CACHE intent, so
		// stored positions and states persist either way.
		if (audioCacheService != null) {
	        // Make urls persistent
			audioCacheService.saveCacheFile("Podcast29882_cache.dat");
		} else {
	        // Make urls persistent
			Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", "Podcast29882_cache.dat");
			startService(intent);
		}

		// Stopping the blink here leaves the time label visible before the views are dropped
		// below.
		stopBlinking();

       	// Unbind from music service
       	if (audioBound || audioBindRequested) {
           	// The flags and the reference are cleared together so the next onStart binds again and
           	// no handler uses the service after unbinding.
           	unbindService(audioConnection);
           	audioBound = false;
           	audioBindRequested = false;
           	audioService = null;
       	}

		// Unbind from cache service
       	if (cacheBound || cacheBindRequested) {
           	// Same teardown for the cache binding; a later cacheConnection callback is needed
           	// before cache state is read again.
           	unbindService(cacheConnection);
           	cacheBound = false;
           	cacheBindRequested = false;
           	audioCacheService = null;
       	}
       	
		
       	// Unregister our broadcast receivers
		if (audioReceiver != null) {
			// Receivers are nulled so onStart creates and registers fresh ones.
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloadReceiver != null) {
			unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		
		// clear cache
		statusText = null;
		// With the cached views dropped, the helpers look them up again after a restart.
		seekBar = null;
    }
	
    // --- state ---
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // trackIndex is written after super so onCreate can restore the shown episode.
        super.onSaveInstanceState(savedInstanceState);
    	// Save tag
    	savedInstanceState.putInt(BUNDLE_TRACK, trackIndex);
    }

    @Override
    protected boolean isDetailActivity() {
     	return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
     	return false;
    }
    
	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}
	@Override
    public void onBackPressed() {  
		// finish() runs before the default back handling, so the activity closes even if the
		// superclass would navigate elsewhere.
		finish();
		super.onBackPressed();  
    } 
    
    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------
    // ------- CACHE SERVICE INTERFACE
    // ----------------------------------------------------------------------------
 	// ----------------------------------------------------------------------------

    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
       		// The binder is a ServiceBinder whose serviceRef.get() can return null; cacheBound is
       		// set either way, but the setup below runs only with a service.
       		audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
       		cacheBound=true;

       		if (audioCacheService != null) {
       			// request to lazy-load cache file
				audioCacheService.switchCacheFile("Podcast29882_cache.dat");

				// With a playlist, the status comes from the cache. The saved position is restored
				// only when the player is not on this track, since then refreshPlaybackUi shows
				// the live position.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Set status
						refreshStatus(item.uri);
						
						// Refresh progress
						boolean isCurrentTrack = false;
						// Without a connected player the track counts as not current, so the
						// cached position is used.
						if (audioService != null) {
							isCurrentTrack = (
									playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.currentTrackIndex == trackIndex
									);
						}
						// For example, when the player is on track 2 and this screen shows track
						// 4, track 4's stored position fills the seek bar.
						if (!isCurrentTrack) {
							// Update from cache
							restoreSavedProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
       		}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes the helpers treat the cache as unavailable until the
			// next connection.
			cacheBound = false;
			audioCacheService = null;
		}
    };
    
    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------
    // ------- PLAYER SERVICE INTERFACE
    // ----------------------------------------------------------------------------
    // ----------------------------------------------------------------------------
    
	private ServiceConnection audioConnection = new ServiceConnection() {
 
		@Override
	    public void onServiceConnected(ComponentName name, IBinder binder) {
	       	// As with the cache binding, serviceRef.get() can yield null, and then nothing is
	       	// marked bound or refreshed.
	       	audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
	       	if (audioService != null) {
	       		audioBound=true;
 	       		// refresh state from service
				refreshPlaybackUi();
				
				if (playlist != null) {
					// Do we have something in our service queue?
					Playlist servicePlaylist = audioService.getPlaylist();
					// Reconciling playlists: an identical playlist is taken from the service; a
					// different one that is preparing, playing or paused is left alone; an idle
					// one, or an empty or missing one, is replaced by this activity's playlist.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
						} else if (servicePlaylist.playbackState == PlaybackState.Preparing || servicePlaylist.playbackState == PlaybackState.Playing || servicePlaylist.playbackState == PlaybackState.Paused) {
							// Keep the playlist the service is busy with
						} else {
							// Replacing the service playlist also marks the service as playing
							// audio, matching PLAYER_TYPE_AUDIO checks in the receivers.
							audioService.setPlaylist(playlist);
							audioService.playerType = PLAYER_TYPE_AUDIO;
						}
					} else {
						// Fill the audioService with activity's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_AUDIO;
					}
					
					// Update menu options
					supportInvalidateOptionsMenu();
					
					// Check if current item is active and set state
					if (audioService != null) {
						// If the service is paused on this very item, the time blinks to show it.
						if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
							// A player paused on this very item makes the time label blink,
							// matching the Paused branch of STATE_CHANGED.
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.matches(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				} else {
					// Try to set up state from service
					Playlist servicePlaylist = audioService.getPlaylist();
					// Without a playlist of its own, the activity adopts the service's playlist
					// only when it is an audio play owned by this class name or whose
					// classNameFragment this class name contains, then shows its current track.
					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						// find out if this is a good match?
						if (audioService.getPlayerType() == PLAYER_TYPE_AUDIO) {
							String className = Podcast29882_Episode.this.getClass().getName();
							// The owner class name is compared with this activity's runtime class
							// name.
							if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.classNameFragment)) {
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
	       	}
	    }
	    
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    	// After a disconnect, audioBindRequested stays as it was, so onStart does not request
	    	// another binding until onStop resets it.
	    	audioBound = false;
        	audioService = null;
	    }
	};
 
  	
	private void startAndBindAudio(Intent playIntent) {
    	// startService delivers the play intent even while bound, so the command runs whether or
    	// not a binding exists.
    	startService(playIntent);
    	// Binding happens only when not yet bound; when already bound the UI is refreshed right
    	// away instead of waiting for onServiceConnected.
    	if (!audioBound) {
	    	audioBindRequested = true;
	    	bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    	} else {
    		refreshPlaybackUi();
    	}
	}
	/**
	 * Receives player broadcasts about state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
	 	@Override
		public void onReceive(Context context, Intent intent) {

	 		final String action = intent.getAction();
	 		
	 		if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
				// STATE_CHANGED acts only for an audio player type when the playlist's current
				// index is the shown track and the broadcast item matches that entry; otherwise
				// the controls fall back to the not-playing look.
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app721966.extra.CURRENT_ITEM");
				// We only care about audio plays of the shown track
				if (type == PLAYER_TYPE_AUDIO && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem())) {
					// The STATE string must be an exact PlaybackState name, or valueOf throws
					// IllegalArgumentException.
					PlaybackState state = PlaybackState.valueOf(statusString);

					updatePlayPauseButtons(state == PlaybackState.Playing);
					
					// Playing restarts the live refresh and stops blinking; the label comes from
					// resolveStatus, so a cache state such as DOWNLOADED or STREAMING can replace
					// PLAYING.
					if (state == PlaybackState.Playing) {
						refreshPlaybackUi();
						stopBlinking();
						setStatusText(resolveStatus(getCurrentFileUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						// Stopped clears the seek bar and time label before the label is resolved
						// against the cache.
						resetProgress();
						stopBlinking();
						setStatusText(resolveStatus(getCurrentFileUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						// Preparing shows "buffering" only for a downloadable item that is not in
						// the cache, or when the cache service is not bound.
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								// Set status
								if (item.isDownloadable()) {
									if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
										// Buffering
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					
					// The goto-track menu item is rechecked only when playback starts.
					if (PlaybackState.valueOf(statusString) ==  PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					// Be defensive, make sure button state is fixed
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
				// Positions are milliseconds, the unit of the seek bar max; each position is also
				// written to the cache so restoreSavedProgress can show it later.
				if (isCurrentFile(filename)) {	// got a status change about our current playing file
					int pos = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(pos);	// update progress
						setCurrentTimeText(TimeFormat.formatMillis(pos));
					}
					// The cache key is the broadcast's FILE value, which isCurrentFile has checked
					// against the shown URI.
					if (audioCacheService != null) {
						// write to cache
						audioCacheService.putInt(filename, pos);
					}
				}
			} else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			    // nothing to show
			 } else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
				// The player moved to another track, so the screen follows it; an index equal to
				// the shown one changes nothing.
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast29882_Episode.this.trackIndex) {
			    	showTrack(trackIndex);
				}
			 } else if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
					// Change status
					if (audioService != null) {
						// Errors are shown only while bound to the player; the service's message
						// is not read.
						setStatusText(CacheState.ERROR);
					}
			 }
	 	}
	}
	
	private void refreshPlaybackUi() {
		
		// The seek bar is always looked up again here, unlike the lazy helpers, so a view dropped
		// in onStop is restored.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// Without a bound player the seek bar is only re-found; nothing else changes.
		if (seekBar != null && audioService != null) {
			// Is it our current playlist and track?
			final boolean isCurrentTrack = (
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex
					);
			
			// It's a playlist with the expected track, use actual value to update UI
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition(); 
				// A position of 0 or below shows "0:00" and an empty bar.
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormat.formatMillis(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// positionUpdater reposts itself each 1000 ms only while playing, so this
					// starts a chain that ends on pause or stop.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				// Use cached value to update UI
				
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				// Cached fallback when the player is not prepared on this track: the stored
				// position is shown, or zero when none is stored.
				if (audioCacheService != null && item != null) {
					int pos = audioCacheService.getInt(item.uri);
					if (pos > 0) {
						// Raising max first keeps setProgress from being clamped; with max 1000
						// and a stored position of 90000, max becomes 90000.
						seekBar.setMax(Math.max(seekBar.getMax(), pos));
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
				
			}
			
			// A new listener is installed on each call; it acts only on user touches, not on
			// progress set by code.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
			
	                @Override
	                public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
	                    // Off the current track, dragging only moves the label and the cached
	                    // position, so the next play starts there through getSeekPosition() and
	                    // SEEK_TO.
	                    if (fromTouch) {
	                    	if (audioService != null) {
	            				boolean isCurrentTrack = (
	            						playlist != null &&
	            						playlist.isSamePlaylist(audioService.getPlaylist()) &&
	            						audioService.currentTrackIndex == trackIndex
	            						);
	            				// It's a playlist with the expected track
	                    		if (isCurrentTrack) { 
	                    			// seek current track
	                    			audioService.seekTo(progress);
	                    		}
                   				// Runs only while bound to the player; without a service a drag
                   				// changes only the bar.
                   				setCurrentTimeText(TimeFormat.formatMillis(progress));
                   				if (audioCacheService != null) {
                   					String file = getCurrentFileUri();
                   					// write to cache
                   					audioCacheService.putInt(file, progress);
                   				}
	                    	}
	                    }
	                }
	                @Override
	                public void onStartTrackingTouch(SeekBar sb) {}
	                @Override
	                public void onStopTrackingTouch(SeekBar sb) {
	                }
	            }
		    );

			// show pause button only while this track is playing
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
		
	}
	
	/**
	 * Returns "" when there is no playlist or the index is not valid; callers compare URIs against
	 * this value.
	 */
	private String getCurrentFileUri() {
		return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
	}
	
	/**
	 * Exactly one of the two buttons is visible, and the buttons area gets the matching listener,
	 * so a tap there toggles between play and pause.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			// The same area that opens the context menu on a long press acts as a large play or
			// pause target.
			buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTimeText(String formattedTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(formattedTime);
		}
	}
	
	private void setTotalTimeText(String formattedTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(formattedTime);
		}
	}
	
	private void setStatusText(CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the label instead of showing a word.
			if (state == CacheState.STOPPED || state == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Clears the seek bar and sets the current time to "0:00"; the total time and max are kept.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean blinkVisible;
	/**
	 * Each tick flips the current time label between visible and invisible; nothing happens when
	 * the label has not been cached yet.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
 	    @Override
 	    public void run() {
 	    	if (currentTimeText != null) {
	 			// blinkVisible is read first and then flipped, so successive ticks alternate
	 			// visible and hidden.
	 			if (blinkVisible) {
	 				currentTimeText.setVisibility(View.VISIBLE);
	 			} else {
	 				currentTimeText.setVisibility(View.INVISIBLE);
	 			}
	 			blinkVisible = !blinkVisible;
 	    	}
 	    }
	});


	/**
	 * The label is forced visible so a stop mid-blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null)
			blinker.stop();
		if (currentTimeText != null)
			currentTimeText.setVisibility(View.VISIBLE);
	}
	
	private void startBlinking() {
		// Blinking starts only when the time label is already cached; otherwise the pause is not
		// shown by blinking.
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null and empty names are rejected before the compare, so an empty name never matches the ""
	 * returned when no track is shown.
	 */
	private boolean isCurrentFile(String filename) {
		return (
				filename != null &&
				filename.length() > 0 &&
				filename.equals(getCurrentFileUri())
				);
	}

	/**
	 * Field initializers run while the activity is constructed, so these listeners exist before
	 * onCreate attaches them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Runs while the player is playing or paused; it updates the bar only on the shown track and
	 * reposts after 1000 ms only while playing, so a pause ends the chain.
	 */
	private Runnable positionUpdater = new Runnable() {
		
		@Override
		public void run() {
			
			// Checks seekBar because onStop nulls it, which ends the chain after the screen stops.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				
				// Is it our current playlist and track?
				boolean isCurrentTrack = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
					isCurrentTrack = true;
				}
				
				// When another track is playing the bar keeps this track's value, but the chain
				// keeps running.
				if (isCurrentTrack) {	// only update when we're on the right track
					int pos = audioService.getPosition(); 
					
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
				} 
				
				// The repost happens even when the track is not current, so following the track
				// back resumes updates.
				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
			}
		}
	};
	

	/**
	 * Shows an episode only when the playlist returns an item for the index; trackIndex changes
	 * then, and the texts, status, position, seek range, menus and controls are all rebuilt from
	 * that item.
	 */
	private void showTrack(int index) {

		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
	
				String title = item.title;
				String description = item.description;
				
				String dateString = "";
				// A parsable date is shown relative to now at minute resolution; an unparsable
				// date string is shown as is.
				if (item.date != null && item.date.length() > 0) {
					Date parsedDate = DateParser.parse(item.date);
					Date today = new Date();
					if (parsedDate != null) {
						// Abbreviated relative and month flags keep the date short.
						CharSequence relative = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateString = relative.toString();
					} else {
						dateString = item.date;
					}
				}
				
				// Set text in UI
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				// Set text in UI
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The string gets a 1-based position: index 0 in a 12-item playlist is
					// formatted with 1 and 12.
					String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(text);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				
				TextView dateText = (TextView)findViewById(R.id.date_text);
				// An empty date hides the date view instead of leaving a blank line.
				if (dateString != null && dateString.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description text.
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				// OK in here we show/hide artist based on how the data resolves
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// A null artist counts as empty; heading, divider line and text are shown or
				// hidden together.
				final String artist = item.artist != null ? item.artist : "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				// Set status
				refreshStatus(item.uri);
				// The saved position is restored before the max is set from the duration;
				// restoreSavedProgress raises the max to the position if needed.
				restoreSavedProgress(item.uri);
				
				// Build seekbar max
				if (item.duration > 0) {
					setTotalTimeText(TimeFormat.formatSeconds(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				
				// Update menu options
				updateGotoMenuItem();
				updateDownloadMenuItems();
				
				// Check if current item is active and set state
				if (audioService != null) {
					// The pause button is shown only when the player is playing this exact track.
					updatePlayPauseButtons(isCurrentTrackActive() && audioService.isPlaying());
					
					// state is null when the player is on another track, so no branch runs and the
					// label from refreshStatus stays.
					PlaybackState state = isCurrentTrackActive() ? audioService.getPlaybackState() : null;
					if (state == PlaybackState.Playing) {
						refreshPlaybackUi();
						stopBlinking();
						setStatusText(resolveStatus(getCurrentFileUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusText(resolveStatus(getCurrentFileUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem pItem = playlist.getItem(trackIndex);
							if (pItem != null) {
								// Set status
								if (pItem.isDownloadable()) {
									if (audioCacheService == null || !audioCacheService.isDownloaded(pItem.uri)) {
										// Buffering
	    								setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}

			    
			    // Builds the analytics page name
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceLookup.getResourceName(this, activityId)).append(")");
			}
		}
	}
	
	/**
	 * -1 means take the colour from the toolbar theme; if the theme attribute resolves to 0,
	 * iconColor keeps its previous value. The colour tints both icons with SRC_IN and the header
	 * texts.
	 */
	private void applyToolbarColor(int color) {
		// -1 means: take the icon color from the toolbar theme
		if (color == -1) {
			// Get the theme
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// 0 means the theme attribute could not be resolved.
			if (themeId != 0) {
				// Resolve the theme and take its text color
				android.content.res.TypedArray styles = ThemeUtils.resolveStyle(this, themeId);
				iconColor = ThemeUtils.resolveColor(styles);
			}
		} else
			// Set the pre-determined color here
			iconColor = color;

		// Apply to play icon
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		// The play and pause buttons are ImageButtons, which are ImageViews, so they can take a
		// colour filter.
		if (playIcon != null)
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		// Apply to pause icon
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		// Apply to the header texts
		TextView textView;
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(iconColor);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int imageColor) {
		// -1 leaves the controls and header backgrounds as they are.
		if (bgColor != -1) {
			accentColor = bgColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(accentColor);
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(accentColor);
			
		}
		// An imageColor of -1 is passed on and again means the theme's colour.
		applyToolbarColor(imageColor);
	}
	
	private void refreshStatus(String fromUri) {
		// The file's cache state is shown as is; STOPPED and READY clear the label.
		if (audioCacheService != null) {	// if no cache-service, don't set any status
				CacheState state = audioCacheService.getType(fromUri);
				setStatusText(state);
		}
	}
		
	private void restoreSavedProgress(String currentFileUri) {
		if (audioCacheService != null) {
			// A stored position of 0 or below leaves the seek bar and time untouched.
			int pos = audioCacheService.getInt(currentFileUri);
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setMax(Math.max(seekBar.getMax(), pos));
				seekBar.setProgress(pos);	// update progress
				setCurrentTimeText(TimeFormat.formatMillis(pos));
			}
		}
	}
	
	private boolean isQueuedOrDownloading(String file) {
		// Reports false without a cache service, so the cancel action is not offered then.
		if (audioCacheService != null) {	// if no cache-service, don't set any status
			CacheState state = audioCacheService.getType(file);
			return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
		}
		return false;
	}
	
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private CacheState resolveStatus(String fromUri, CacheState state) {
		// Example: with a cache state of DOWNLOADED and PLAYING passed, DOWNLOADED is shown; with
		// NONE, PLAYING is shown; without a cache service the passed state is returned.
		CacheState actualState = state;
		if (audioCacheService != null) {	// if no cache-service, don't set any status
			actualState = audioCacheService.getType(fromUri);
		}
		// NONE means the cache has no record of the file, so the caller's playback state is shown
		// instead. A PAUSED is left from before the service played or stopped again.
		if (actualState == CacheState.NONE || actualState == CacheState.PAUSED)
			return state;
		else
			return actualState;
	}

	private boolean isDownloadable(String file) {
		// Without the cache service nothing can be downloaded.
		// Otherwise allow download unless it is queued, downloading, downloaded or playing.
		if (audioCacheService != null) {
			// States such as CANCELLED or ERROR allow a new download.
			CacheState state = audioCacheService.getType(file);
			return !(state == CacheState.QUEUED || state == CacheState.DOWNLOADING ||
			   state == CacheState.DOWNLOADED || state == CacheState.PLAYING);
		}
		return false;
	}
    
	private void pausePlayback() {
		
		// Is it our current playlist and track?
		boolean isCurrentTrack = false;
		// Pausing applies only when the player holds this playlist at the shown index.
		if (audioService != null && playlist != null) {
			isCurrentTrack = (
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex
					);
		}
		if (isCurrentTrack) {	
		
		// Mark the file as paused in the cache
		if (audioCacheService != null) {
			String currentFileUri = getCurrentFileUri();
			// Marking the file PAUSED before sending PAUSE lets the cache show the paused state;
			// resolveStatus later treats PAUSED like NONE and shows the caller's state.
			audioCacheService.putAs(currentFileUri, CacheState.PAUSED);
		}
					
		// The pause goes through startService, so it reaches the service even while no binding is
		// active.
		Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
		}
	}
	
	private boolean isCurrentTrackActive() {
		boolean isCurrentTrack = false;
		if (audioService != null && playlist != null) {
			isCurrentTrack = (
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex
					);
		}
		return isCurrentTrack;
	}

	private boolean isPlaylistActive() {
		boolean isCurrentPlaylist = false;
		if (audioService != null && playlist != null) {
			isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isCurrentPlaylist;
	}
    
	/**
	 * Local items and live streams play directly. Remote non-live items play if cached, stream in
	 * STREAM mode, or else download with autoplay. Other items do nothing. Remote
	 * items without a cache service only show a toast.
	 */
	private void playTrack(PlayerType playbackMode) {
		// Set up intent for default playlist player type (START or PLAY)
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
        	
        	// Handing over the playlist and setting play-when-ready happens before the PLAY intent
        	// is sent, replacing whatever playlist the player held.
        	if (audioService != null) {
        		audioService.setPlaylist(playlist);
        		audioService.playerType = PLAYER_TYPE_AUDIO;
        		audioService.setPlayWhenReady(true);
        	}

        	// A local item or live stream plays directly and skips the cache check.
        	AudioItem item = playlist.getItem(trackIndex);
        	// For such an item the seek bar position is sent as SEEK_TO and also stored in the
        	// cache.
        	if (item != null && (item.isLocal() || item.isLiveStream())) {
				// Local item or live stream, no cache needed
				Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
				
		        // save current position to cache
				int pos = getSeekPosition();
				// SEEK_TO is in milliseconds, read from the seek bar; 0 when no seek bar is found.
				playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", pos);
				if (audioCacheService != null) {
					audioCacheService.putInt(item.uri, pos);
				}

				setStatusText(CacheState.PLAYING);
				startAndBindAudio(playIntent);
        	} else if (item != null && !item.isLiveStream() && item.isDownloadable()) {
				// External URI, may not be available locally
				if (audioCacheService != null) {
					// A downloaded file always plays through the PLAY action; the label says
					// STREAMING only if the player is already streaming this same file.
					if (audioCacheService.isDownloaded(item.uri)) {
			        	// play, we have the file locally - always use default player
						Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
						
				        // save current position to cache
						int pos = getSeekPosition();
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", pos);
						audioCacheService.putInt(item.uri, pos);

			        	// set status (if allowed)
			        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							setStatusText(CacheState.STREAMING);
						} else {
							setStatusText(CacheState.PLAYING);
						}
						startAndBindAudio(playIntent);
					} else {
						// Not downloaded yet: STREAM mode plays the remote file right away; in any
						// other mode a download is started, described in the javadoc as download
						// with autoplay, provided the cache state still allows one.
						if (playbackMode == PlayerType.STREAM) {
							// START PLAYER with streaming mode
							Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
							
                            // save current position to cache
                            int pos = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", pos);
                            audioCacheService.putInt(item.uri, pos);

							// set status (if allowed)
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
								setStatusText(CacheState.PLAYING);
							} else {
					        	setStatusText(CacheState.STREAMING);
							}
							startAndBindAudio(playIntent);
						} else if (isDownloadable(item.uri)) {
		            		// Take the uri
							String url = item.uri;
							// The download needs a non-empty URI and available external storage;
							// each failure shows a toast and nothing else.
							if (url != null && url.length() > 0) {
								// need to download item first before playing
								// Check that external storage is available for use before downloading
							    if (StorageUtils.isExternalStorageAvailable()) {
									// OK to download
			                        // save current position to cache
									audioCacheService.putInt(item.uri, getSeekPosition());
									// download returns false when it cannot start, which the toast
									// reports.
									if (!audioCacheService.download(url, false, true)) {
										Toast.makeText(Podcast29882_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
				            	} else {
									// Error, external storage not available for use
									Toast.makeText(Podcast29882_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
		                    }
						}
					}
				} else {
					Toast.makeText(Podcast29882_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int pos = 0;
		if (getSeekBar() != null) {
			pos = seekBar.getProgress();
		}
		return pos;
	}
	
	// --------------------------------------------------------------------------
	// CONTEXT MENU
	// --------------------------------------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The menu is built on each long press. Download, stream, pause and stop entries appear
		// only when the cache service is bound, a playlist is set and the item is downloadable but
		// not yet downloaded.
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Already downloaded or not downloadable items get the play, pause and stop set
				// instead.
				if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
					if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
						// add download and autoplay, download
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					
					// Cancel is offered while the file is queued or downloading.
					if (isQueuedOrDownloading(getCurrentFileUri()))
	    				addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					
					// Stream file if we've never downloaded it
					String file = getCurrentFileUri();
					CacheState state = audioCacheService.getType(file);
					// Stream is offered only when the file is not streaming, downloading,
					// downloaded, playing or paused.
					if (!(state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED 
							|| state == CacheState.PLAYING || state == CacheState.PAUSED)) {
						addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
					}
					
					// PAUSE only if we're playing this one
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						// Pause and stop are offered only while the shown track is the player's
						// current one.
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					
					// STOP only if we're playing this one
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
					
				} else {
					if (audioService != null) {
						// Play is offered unless this exact track is already playing.
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}
						// PAUSE only if we're playing this one
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
						}
						// STOP only if we're playing this one
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}
					}
				}
				
				// Rewind needs progress above 0; the seekBar field may be null after onStop until
				// a helper finds it again.
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);	
					}
				}
				
				// Delete is offered only when the file is in the cache.
				if (audioCacheService.isDownloaded(getCurrentFileUri())) {
					addMenuItem(menu, MENU_DELETE_RECENT, R.string.audio_context_menu_delete);	
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handled ids return true; any other id goes to the superclass.
		boolean success = true;
		switch (item.getItemId()) {
			// Stream forces STREAM mode regardless of the preferred mode.
			case MENU_STREAM:
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				break;
			case MENU_PLAY:
				playTrack(playbackMode);
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE:
				// pausePlayback checks the current track again, so a stale menu does not pause
				// another episode.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			case MENU_STOP:
				// Stop is sent only when the player holds this playlist, even if it is on another
				// track.
				if (isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;
			// Rewind seeks the player to 0 and clears the stored position of the playlist's
			// current item, which may differ from the shown one; the shown seek bar is reset only
			// when the shown track is the active one.
			case MENU_REWIND:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem item1 = playlist.getCurrentItem();
						if (item1 != null) {
							audioCacheService.putInt(item1.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			case MENU_DOWNLOAD_AND_PLAY:
				// Without a bound cache service the DOWNLOAD intent with FROM_URI and AUTOPLAY
				// true carries the request instead.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false, true);
            	} else {
    				Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    				intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
    				intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
    				startService(intent);
            	}
				getActivityTitleForAnalytics();
				break;
			case MENU_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false, false);
            	} else {
    				Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    				intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
    				intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
    				startService(intent);
            	}
				break;
			// Cancel needs a bound cache service; without one the choice does nothing.
			case MENU_CANCEL_DOWNLOAD:
    			if (audioCacheService != null) {
    				audioCacheService.cancelDownload(getCurrentFileUri());
            	}
    			break;
			case MENU_DELETE_RECENT:
				if (audioCacheService != null) {
					// Without a bound cache service the DELETE intent carries the request instead.
					audioCacheService.deleteCachedFile(getCurrentFileUri());
            	} else {
    				Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    				intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
    				startService(intent);
            	}
				break;
			default:
				success = super.onContextItemSelected(item);
				break;
		}
		return success;
	}

	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		// An id already present is not added again, so a second add of the same entry is ignored.
		MenuItem item = menu.findItem(id);
		if (item == null)
			menu.add(0, id, 0, titleRes);
	}
	
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	// ---------- OPTIONS MENU
	// --------------------------------------------------------------------------
	// --------------------------------------------------------------------------
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        
        // The inflated items are kept in fields so updateDownloadMenuItems and updateGotoMenuItem
        // can change them without rebuilding the menu.
        MenuInflater inflater = getMenuInflater(); // get menu inflater
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);  // populate menu
        
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // Do we need to apply share option to this menu?
        if (shareEnabled) {
			// Share is always shown as an action with the share icon; when sharing is off the item
			// is removed.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
        } else {
        	// With the share item removed, onOptionsItemSelected's share branch cannot be reached
        	// from this menu.
        	menu.removeItem(R.id.share);
        }
        
        // Pass to parent
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
     
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        boolean success = true;
        
        // Visibility is recomputed from scratch each time the menu is prepared, so invalidating
        // the menu brings it up to date.
        if (goToTrackItem != null) {
        
        	if (playlist != null && audioService != null) {
        		boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		int currentTrack = playlist.getCurrentIndex();
        		// Example: with the shown track 3 and the playlist's current index 5 on the active
        		// playlist, the goto item appears; with 5 shown it stays hidden.
        		goToTrackItem.setVisible(isCurrentPlaylist && currentTrack != -1 && currentTrack != trackIndex);
        	} else {
        		goToTrackItem.setVisible(false);
        	}
        }
        
    	// Download items are computed only when downloads are enabled and both the cache service
    	// and a playlist are available; otherwise all three are hidden.
    	if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String file = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadOk = false;
			if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(file)) {
				downloadOk = true;
			}

			if (downloadItem != null) {
            	downloadItem.setVisible(downloadOk && isDownloadable(file));
			}
            if (cancelDownloadItem != null) {
        		cancelDownloadItem.setVisible(downloadOk && isQueuedOrDownloading(file));
			}
            if (deleteItem != null) {
        		// Delete depends only on the file being in the cache, not on downloadOk.
        		deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
            if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(false);
			}
            if (deleteItem != null) {
    			deleteItem.setVisible(false);
			}
		}
        // pass to parent method
        return success && super.onPrepareOptionsMenu(menu);
        }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; others go to the superclass.
        boolean success = false;
        int itemId = item.getItemId();
		
    	switch (itemId) {
			case R.id.preferences:
		        Intent prefsIntent = new Intent(Podcast29882_Episode.this, PodcastPreferences.class);
		        startActivity(prefsIntent);
                success = true;
                break;
            case R.id.share:
            	// Start share intent
            	String text = "";
            	// The share text falls back to the activity title without a playlist; with a
            	// playlist but no item at trackIndex, the text stays "".
            	String title = getTitle().toString();
            	if (playlist != null) {
            		AudioItem item1 = playlist.getItem(trackIndex);
            		if (item1 != null) {
            			title = item1.title;
                		String artist = item1.artist;
                		String album = item1.album;
                		String pubDate = item1.date;
            			boolean hasArtist = artist != null && artist.length() > 0;
            			boolean hasAlbum = album != null && album.length() > 0;
            			boolean hasDate = pubDate != null && pubDate.length() > 0;
            			
            			// Extras go in parentheses separated by commas: artist "A", album "B" and
            			// a parsable date give "Title (A, B, date) uri".
            			if (hasArtist || hasAlbum || hasDate) {
            				title += " (";
            				if (hasArtist) {
            					title += artist;
            					if (hasAlbum) {
            						title += ", " + album;
            					}
            					if (hasDate) {
            						// An unparsable date is left out of the share text.
            						Date date = DateParser.parse(pubDate);
            						if (date != null) {
            							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            						}
            					}
            				} else if (hasAlbum) {
            					title += album;
            					if (hasDate) {
            						Date date = DateParser.parse(pubDate);
            						if (date != null) {
            							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            						}
            					}
            				} else if (hasDate) {
            					Date date = DateParser.parse(pubDate);
            					if (date != null) {
            						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            					}
            				}
            				title += ")";
            			}
            			title += " ";
                		title += item1.uri;
                		text = title;
            		}
            		
            	} else {
            		text = title;
            	}
        		
        		// A plain-text ACTION_SEND lets the user pick any app that accepts text.
        		Intent share = new Intent(Intent.ACTION_SEND);
        		share.setType("text/plain");
        		
        		// The built text is inserted into the listening_to format string.
        		share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        		startActivity(share);
        		
            	success = true;
            	break;
            case R.id.goto_current_track:
            	// The playlist's current index is shown, or a toast explains that there is no
            	// current track or no playlist.
            	if (playlist != null) {
                	int currentTrack = playlist.getCurrentIndex();
                	if (currentTrack != -1) {
                		showTrack(currentTrack);
                	} else {
                    	Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            	success = true;
            	break;
            case R.id.stop:
    			// Stop and rewind act only when the player holds this playlist, like the context
    			// menu actions.
    			if (isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
            	success = true;
            	break;
            case R.id.rewind:
				// Same rewind rule as the context menu: the cached position of the playlist's
				// current item is cleared, and the seek bar only when this track is the active
				// one.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem item1 = playlist.getCurrentItem();
						if (item1 != null) {
							audioCacheService.putInt(item1.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
	           	success = true;
            	break;
            // Plain download, without autoplay; the fallback intent sets AUTOPLAY false.
            case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false, false);
            	} else {
    				Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    				intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
    				intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
    				startService(intent);
            	}
            	success = true;
            	break;
            case R.id.cancel_download:
    			if (audioCacheService != null) {
    				audioCacheService.cancelDownload(getCurrentFileUri());
            	}
            	success = true;
            	break;
            case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
            	} else {
    				Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    				intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
    				startService(intent);
            	}
            	success = true;
				break;
            default:
            	
            	success = super.onOptionsItemSelected(item);
		}
    	
    	return success;
    }

	/**
	 * The item is changed and the menu invalidated only when its visibility actually differs, so
	 * repeated calls cost nothing.
	 */
	private void updateGotoMenuItem() {
		if (goToTrackItem != null) {
			boolean isShowing = goToTrackItem.isVisible();
			
			boolean shouldBeShowing = true;
			// Hidden without a player, without a shown track, when the player holds another
			// playlist, or when the shown track is already the current one.
			if (audioService == null || trackIndex == -1 || !isPlaylistActive()
					|| (playlist != null && playlist.getCurrentIndex() == trackIndex)) {
				shouldBeShowing = false;
			}
			// Invalidating makes onPrepareOptionsMenu run again and apply its own visibility
			// rules.
			if (isShowing != shouldBeShowing) {
				goToTrackItem.setVisible(shouldBeShowing);
				supportInvalidateOptionsMenu();
			}
        }
	}

	private void updateDownloadMenuItems() {
		// Set whenever any item's visibility changes, so the menu is invalidated at most once per
		// call.
		boolean invalidate = false;
		// Download and cancel need a downloadable item not yet in the cache; delete needs the file
		// in the cache.
		if (audioCacheService != null && playlist != null) {
			String file = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadOk = false;
			if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(file)) {
				downloadOk = true;
			}
			
			if (downloadItem != null) {
				boolean isShowing = downloadItem.isVisible();
				boolean shouldBeShowing = false;
				if (downloadOk) {
    				shouldBeShowing = isDownloadable(file);
				} else {
					shouldBeShowing = false;
				}
				if (isShowing != shouldBeShowing) {
    				downloadItem.setVisible(shouldBeShowing);
    				invalidate = true;
				}
			}
			
	        if (cancelDownloadItem != null) {
    			boolean isShowing = cancelDownloadItem.isVisible();
    			boolean shouldBeShowing = false;
				if (downloadOk) {
    				// Here cancel is shown only while the state is DOWNLOADING;
    				// onPrepareOptionsMenu also shows it while QUEUED.
    				shouldBeShowing = audioCacheService.getType(file) == CacheState.DOWNLOADING;
				} else {
					shouldBeShowing = false;
				}
				if (isShowing != shouldBeShowing) {
    				cancelDownloadItem.setVisible(shouldBeShowing);
    				invalidate = true;
				}
			}
	        
            if (deleteItem != null) {
    			boolean isShowing = deleteItem.isVisible();
    			boolean shouldBeShowing = false;
				// Delete uses the same rule as onPrepareOptionsMenu: a downloadable item whose
				// file is in the cache.
				if (item != null && item.isDownloadable()) {
    				shouldBeShowing = audioCacheService.isDownloaded(getCurrentFileUri());
				} else {
					shouldBeShowing = false;
				}
				if (isShowing != shouldBeShowing) {
					deleteItem.setVisible(shouldBeShowing);
    				invalidate = true;
				}
			}    			
			
		} else {
			// Without a cache service or playlist every download-related item is hidden.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
    				invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
    				invalidate = true;
				}
			}
	        if (deleteItem != null) {
	        	if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
    				invalidate = true;
	        	}
			}    	        
		}
		// One invalidation covers every change made above.
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}
}
