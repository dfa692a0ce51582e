/*
 * Shows one episode of the current podcast playlist and controls its playback and offline caching
 * through two bound services: an audio player and an audio cache. onStart loads the playlist,
 * binds both services and registers three receivers, for player events, download progress and
 * cache events. onStop saves the cache file, unbinds and unregisters everything again. The
 * receivers mostly ignore events for any URI other than getCurrentFile, and they update the status
 * text, seek bar, play/pause buttons and menu items. The seek position is stored per episode URI
 * in the cache service, so it can be restored when the episode is shown again.
 */
package com.mivorio.dev245803.app721966;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import com.mivorio.dev245803.app721966.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for one episode. Its state is trackIndex within playlist, plus audioService and
 * audioCacheService, which stay null while unbound.
 */
public class Podcast29883_Episode extends MivorioActivity {
/**
 * Stays -1 until onCreate resolves it through ResourceLookup. showEpisode later reads it to get a
 * resource name.
 */
int resourceClassId = -1;
/**
 * Flipped on every tick of blinkController, so the current-time label alternates between visible
 * and invisible while paused.
 */
private boolean blinkOn;
/**
 * Shared by every instance. When false, onCreateContextMenu drops the two download entries and
 * onPrepareOptionsMenu hides download, cancel and delete.
 */
private static boolean downloadsEnabled = true;
/**
 * Receives player broadcasts for state changes, position ticks, track changes and errors.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
			final String state = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
			final int playerType = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
			final AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app721966.extra.CURRENT_ITEM");
			
			// UI is updated only when the player runs type 2, the playlist's current index is the
			// shown track and the broadcast item matches that track. In any other case the shown
			// episode is treated as not playing.
			if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.matches(playlist.getCurrentItem())) {
				// The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
				// on a null or unknown name.
				setPlayPauseVisibility(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
					updateProgressUi();
					stopBlinking();
					// A cache type such as DOWNLOADED or STREAMING takes priority over the generic
					// PLAYING label. resolveCacheState falls back to PLAYING only for NONE or
					// PAUSED.
					setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
				} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
					startBlinking();
					setStatusText(CacheState.PAUSED);
				} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlinking();
					setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
				} else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							// Buffering is shown only for downloadable items that are not cached
							// yet. Local files and cached copies start without a network wait.
							if (currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				
				// Runs after the status update so the go-to-current menu item matches a player
				// that has just started.
				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
					updateGoToCurrentItem();
				}
			} else {
				// Another track, or another player type, is active. The shown episode therefore
				// gets a zeroed bar, the play button and steady text.
				resetSeekBar();
				setPlayPauseVisibility(false);
				stopBlinking();
			}
		} else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
			// Position ticks for other files are dropped. Otherwise they would move this episode's
			// seek bar.
			if (isCurrentFile(file)) {
				int position = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatMillis(position));
				}
				
				if (audioCacheService != null) {
					// Each tick stores the position under the file URI, so restoreSavedProgress
					// can resume from it after the activity is recreated.
					audioCacheService.putInt(file, position);
				}
			}
		} else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// nothing to update
		} else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
			// This local trackIndex shadows the field, so the comparison below names the field
			// through the outer instance.
			int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", -1);
			if (trackIndex != Podcast29883_Episode.this.trackIndex) {
				// Follows the player to its new track, so the screen keeps showing what is
				// playing.
				showEpisode(trackIndex);
			}
		} else if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
			// Errors are shown only while the audio service is bound.
			if (audioService != null) {
				setStatusText(CacheState.ERROR);
			}
		}
	}
}
private AudioServiceReceiver audioServiceReceiver;
/**
 * Receives progress, cancel and error broadcasts from the file downloader. Each one is filtered to
 * the shown episode's URI.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
				long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.TOTAL_BYTES", 0L);
				
				
				// A total of 0 means the size is unknown. In that case only the bytes received so
				// far are shown and the bar is left as it is.
				if (totalBytes > 0) {
					setStatusMessage(TimeFormat.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					
					// ProgressBar takes int values, so both byte counts go through the same
					// TimeFormat.scaleBytes before being used as progress and max.
					int progress = TimeFormat.scaleBytes(progressBytes);
					int max = TimeFormat.scaleBytes(totalBytes);
					
					// Looked up on first use and kept in the field for later broadcasts.
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					
					if (downloadProgress != null) {
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress);
						// The bar hides itself once scaled progress reaches max; for example, 100
						// of 100 gives GONE.
						downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
					}
				} else {
					setStatusMessage(TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}
				// Download progress can change the cache state, so the menu items for download,
				// cancel and delete are rechecked.
				refreshCacheMenu();
			}
		} else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
				setStatusText(CacheState.CANCELLED);
				
				if (downloadProgress == null) {
					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				}
				
				if (downloadProgress != null) {
					downloadProgress.setVisibility(View.GONE);
				}
				refreshCacheMenu();
			}
		} else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(action)) {
			String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
				// A message from the downloader is preferred. Without one, the generic ERROR label
				// is shown.
				if (errorMessage != null && errorMessage.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					setStatusText(CacheState.ERROR);
				}
				if (downloadProgress == null) {
					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				}
				
				if (downloadProgress != null) {
					downloadProgress.setVisibility(View.GONE);
				}
				refreshCacheMenu();
			}
		}
	}

}
private FileDownloaderReceiver fileDownloaderReceiver;
/**
 * Receives audio cache broadcasts: cache loaded, download started or finished, deletions, cancels,
 * errors and state changes.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
			// Only a load of this activity's own cache file affects its menu. Other activities'
			// cache files are ignored.
			if (filename != null && filename.equals("Podcast29883_cache.dat")) {
				refreshCacheMenu();
			}
		} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
				refreshCacheMenu();
			}
		} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
				if (downloadProgress == null) {
					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				}
				
				if (downloadProgress != null) {
					downloadProgress.setVisibility(View.GONE);
				}
				refreshCacheMenu();
				
				// AUTOPLAY is true when the download was requested as download-and-play, as the
				// DOWNLOAD intents in onContextItemSelected set it. The finished file is then
				// handed straight to the player.
				if (intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false)) {
					Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					setStatusText(CacheState.PLAYING);
					if (audioCacheService != null && playlist != null) {
						// -1 means no live position. putIntAs then stores the state together with
						// the player's position, while putAs stores only the state.
						int position = -1;
						if (isCurrentTrackPlaying()) {
							// isCurrentTrackPlaying is only true when audioService is non-null, so
							// this call is reached only with a bound service.
							position = audioService.getPosition();
						}
						if (position != -1) {
							audioCacheService.putIntAs(downloadUri, position, CacheState.PLAYING);
						} else {
							audioCacheService.putAs(downloadUri, CacheState.PLAYING);
						}
					}

					playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
					// Type 2 is the player type that AudioServiceReceiver and onServiceConnected
					// check for this screen.
					int playerType = 2;
					playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", playerType);
					
					startAudioIntent(playIntent);
				} else {
					// Download only: the status becomes DOWNLOADED, and the live position is kept
					// if the player already has this track.
					setStatusText(CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						int position = -1;
						if (isCurrentTrackPlaying()) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							audioCacheService.putIntAs(downloadUri, position, CacheState.DOWNLOADED);
						} else {
							audioCacheService.putAs(downloadUri, CacheState.DOWNLOADED);
						}
					}
				}
			}
		} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
			String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
				// The deleted message stays for 4.5 seconds. The delayed runnable then replaces it
				// with the real state.
				setStatusMessage(context.getString(R.string.status_deleted));
				
				if (handler != null) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Restore order: a playing or paused player wins, and otherwise the
							// state recorded in the cache is shown.
							if (audioService != null) {
								if (audioService.isPlaying()) {
									setStatusText(CacheState.PLAYING);
								} else if (audioService.isPaused()) {
									setStatusText(CacheState.PAUSED);
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getType(getCurrentFile()));
								}
							} else if (audioCacheService != null) {
								setStatusText(audioCacheService.getType(getCurrentFile()));
							}
							
							refreshCacheMenu();
						}
						
					}, 4500L);
				}
				// The toast is shown straight away, independent of the delayed status reset.
				Toast.makeText(Podcast29883_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {
			String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
				setStatusText(CacheState.CANCELLED);
				refreshCacheMenu();
			}
		} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
			String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					setStatusText(CacheState.ERROR);
				}

				refreshCacheMenu();
			}
		} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Unlike the other cache events, STATUS_CHANGE carries the URI in the FILE extra, not
			// in FROM_URI.
			String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
			if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentFile())) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATUS");
				if (state != null) {
					// The STATUS extra must be a CacheState constant name, or valueOf throws.
					CacheState cacheState = CacheState.valueOf(state);
					
					setStatusText(cacheState);
					refreshCacheMenu();
				}
			}
		}
	}
}
private AudioCacheServiceReceiver audioCacheServiceReceiver;
/**
 * The four menu item fields are null until onCreateOptionsMenu runs. Each user checks for null
 * first.
 */
private MenuItem deleteItem;
private MenuItem cancelDownloadItem;
private MenuItem downloadItem;
private MenuItem goToCurrentItem;
/**
 * Looks up the seek bar on first use. onStop clears the field, so the next call finds it again.
 */
private SeekBar getSeekBar() {
	if (seekBar == null) {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
	}
	return seekBar;
}
/**
 * -1 means no episode shown yet. It is saved under "Track" in onSaveInstanceState and read back in
 * onCreate.
 */
private int trackIndex = -1;
private boolean shareEnabled = true;
/**
 * Starts as STREAM and is replaced in each onStart by PodcastPreferences.getDefaultPlayMode.
 */
private PlayerType playMode = PlayerType.STREAM;

/**
 * Returns the cache's state for the file, or defaultState when the cache has nothing useful. For
 * example, DOWNLOADED returns DOWNLOADED, while NONE with default STOPPED returns STOPPED. An
 * unbound cache counts as NONE.
 */
private CacheState resolveCacheState(String currentFile, CacheState defaultState) {
	CacheState state;
	if (audioCacheService != null) {
		state = audioCacheService.getType(currentFile);
	} else {
		state = CacheState.NONE;
	}
	// A PAUSED is left from before: callers pass the state that the service plays or stops in.
	if (state == CacheState.NONE || state == CacheState.PAUSED) {
		state = defaultState;
	}
	return state;
}
/**
 * Created during construction, so posted runnables run on the thread that built the activity.
 */
private final Handler handler = new Handler();
/**
 * Initial tint, replaced as soon as applyToolbarColor runs from onCreate.
 */
private int tintColor = 0xDFFFFFFF;
private int themeColor;

/**
 * WHITE is a signal here: it means use the text colour from the theme's toolbar style. Any other
 * colour is used as given. The tint is then applied to both buttons and all five labels.
 */
private void applyToolbarColor(int color) {
	if (color == Color.WHITE) {
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		// If the theme has no toolbar_theme attribute, the tint resolved earlier is kept.
		if (toolbarThemeId != 0) {
			tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, toolbarThemeId));
		}
	} else {
		tintColor = color;
	}
	
	ImageView playBtn = (ImageView) findViewById(R.id.play);
	if (playBtn != null) {
		// SRC_IN repaints the icon's opaque pixels in the tint, so the shape stays and the colour
		// changes.
		playBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
	if (pauseBtn != null) {
		pauseBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}
	TextView textView = (TextView) findViewById(R.id.time_current);
	if (textView != null) {
		textView.setTextColor(tintColor);
	}
	textView = (TextView) findViewById(R.id.status_text);
	if (textView != null) {
		textView.setTextColor(tintColor);
	}
	textView = (TextView) findViewById(R.id.time_total);
	if (textView != null) {
		textView.setTextColor(tintColor);
	}
	textView = (TextView) findViewById(R.id.track_text);
	if (textView != null) {
		textView.setTextColor(tintColor);
	}
	textView = (TextView) findViewById(R.id.date_text);
	if (textView != null) {
		textView.setTextColor(tintColor);
	}
}

@Override
protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	if (backgroundColor != Color.WHITE) {
		themeColor = backgroundColor;
		
		LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setBackgroundColor(themeColor);
		}
		LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
		if (episodeHeader != null) {
			episodeHeader.setBackgroundColor(themeColor);
		}
	}
	// The text colour always goes to applyToolbarColor; a white text colour makes it use the theme
	// tint.
	applyToolbarColor(textColor);
}
/**
 * Click handler that pauses; setPlayPauseVisibility installs it on the buttons container while
 * playing.
 */
private final class PauseClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		pausePlayback();
	}
}

/**
 * Click handler that starts the shown episode in the preferred play mode.
 */
private final class PlayClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		startPlayback(playMode);
		getActivityTitleForAnalytics();
	}
}
/**
 * Static, so every instance of this screen shares one helper.
 */
private static ActivityHelper activityHelper = new ActivityHelper();

private PlayClickListener playClickListener = new PlayClickListener();
private PauseClickListener pauseClickListener = new PauseClickListener();
/**
 * startService keeps the player alive after the activity unbinds. The bind is made only if none
 * exists, and the pending flag stops onStart from binding a second time. When already bound, no
 * connection callback will come, so the UI is refreshed here.
 */
private void startAudioIntent(Intent intent) {
	startService(intent);
	if (!audioServiceBound) {
		audioServiceBindPending = true;
		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	} else {
		updateProgressUi();
	}
}


/**
 * Skips ids already in the menu, so the overlapping blocks in onCreateContextMenu never add an
 * entry twice.
 */
private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
	if (menu.findItem(id) == null) {
		menu.add(0, id, 0, titleRes);
	}
}

/**
 * STOPPED and READY clear the label; every other state shows its own label.
 */
private void setStatusText(CacheState state) {
	if (statusText == null) {
		statusText = (TextView) findViewById(R.id.status_text);
	}
	if (statusText != null) {
		// state must not be null, since switching on a null enum throws.
		switch (state) {
		case STOPPED:
		case READY:
			statusText.setText("");
			break;
		default:
			statusText.setText(state.getLabel(this));
		}
	}
}

/**
 * Picks how to play the shown episode. Local files and live streams play directly, and cached
 * copies play locally. Uncached downloadable items stream in STREAM mode and are otherwise
 * downloaded. Every play path sends the seek bar position as SEEK_TO and stores it in the cache.
 */
private void startPlayback(PlayerType playMode) {
	// With no playlist or an out-of-range trackIndex, nothing happens.
	if (playlist != null && playlist.isValidIndex(trackIndex)) {
		if (audioService != null) {
			// The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to the
			// same list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);
		}

		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem != null) {
			if (currentItem.isLocal() || currentItem.isLiveStream()) {
				// local file or live stream: play it directly
				Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
				
				int playerType = 2;
				// The seek bar counts milliseconds: a bar at 90000 resumes the episode at 1:30.
				int seekPosition = getSeekPosition();
				
				playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", playerType);
				playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekPosition);
				
				if (audioCacheService != null) {
					audioCacheService.putInt(currentItem.uri, seekPosition);
				}
				
				setStatusText(CacheState.PLAYING);
				
				startAudioIntent(playIntent);
			} else if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
				if (audioCacheService != null) {
					if (audioCacheService.isDownloaded(currentItem.uri)) {
						// already cached: play the local copy
						Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
						int playerType = 2;
						int seekPosition = getSeekPosition();
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", playerType);
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekPosition);
						
						audioCacheService.putInt(currentItem.uri, seekPosition);
						
						// Shows STREAMING if the player is still streaming this same file;
						// otherwise shows PLAYING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							setStatusText(CacheState.STREAMING);
						} else {
							setStatusText(CacheState.PLAYING);
						}
						
						startAudioIntent(playIntent);
					} else {
						// Not cached: STREAM mode plays over the network, and any other mode
						// downloads first.
						if (playMode == PlayerType.STREAM) {
							// stream from the network
							Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
							int playerType = 2;
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", playerType);
							playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekPosition);
							
							audioCacheService.putInt(currentItem.uri, seekPosition);
							
							// The reverse case: if the player already serves this file from cache,
							// PLAYING is shown instead of STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
								setStatusText(CacheState.PLAYING);
							} else {
								setStatusText(CacheState.STREAMING);
							}
							startAudioIntent(playIntent);
						} else if (isDownloadable(currentItem.uri)) {
							String downloadUri = currentItem.uri;
							if (downloadUri != null) {
								if (downloadUri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										// The position is stored before the download so playback
										// can resume there once the file arrives.
										audioCacheService.putInt(currentItem.uri, getSeekPosition());
										
										// The same arguments as the download-and-play context
										// entry. A false return means the cache could not start
										// the download.
										if (!audioCacheService.download(downloadUri, false, true)) {
											Toast.makeText(Podcast29883_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(Podcast29883_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				} else {
					// Without a bound cache service, nothing can be checked or downloaded, so only
					// the toast appears.
					Toast.makeText(Podcast29883_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
/**
 * Button and container views are looked up lazily by setPlayPauseVisibility and onCreate.
 */
private ImageButton playButton;
private ImageButton pauseButton;
private View buttonsView;

/**
 * Shows exactly one of play or pause. It also points a click on the buttons container at the
 * opposite action, so tapping anywhere there toggles playback.
 */
private void setPlayPauseVisibility(boolean playing) {
	if (playButton == null) {
		playButton = (ImageButton) findViewById(R.id.play);
	}
	if (pauseButton == null) {
		pauseButton = (ImageButton) findViewById(R.id.pause);
	}

	if (buttonsView == null) {
		buttonsView = findViewById(R.id.buttons);
	}
	if (buttonsView != null) {
		buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
	}

	if (playButton != null) {
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
	}
	if (pauseButton != null) {
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
}

/**
 * True only with a bound cache and a state outside QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
 * For example, NONE or CANCELLED returns true; an unbound cache returns false.
 */
private boolean isDownloadable(String downloadUri) {
	boolean downloadable = false;
	if (audioCacheService != null) {
		CacheState cacheState = audioCacheService.getType(downloadUri);
		downloadable = cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
	}
	return downloadable;
}

/**
 * Bound means the connection delivered a service. Pending means bindService was called and the
 * bind is not yet released. onStop clears both.
 */
private boolean audioServiceBound;
private boolean audioServiceBindPending;
/**
 * Connection to the audio player. On connect it reconciles this screen's playlist with the one the
 * service holds.
 */
private ServiceConnection audioServiceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		// If the binder's reference yields null, nothing is marked bound and the UI is left as it
		// is.
		audioService = (AudioService) binder.serviceRef.get();
		if (audioService != null) {
			audioServiceBound = true;
			updateProgressUi();
			
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// Same list: the service's instance is adopted, so current index and playback
					// state come from the player.
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
					} else {
						// A different list replaces the service's only while that player is idle,
						// so playback started elsewhere is not interrupted.
						if (serviceList.playbackState != AudioService.PlaybackState.Preparing && serviceList.playbackState != AudioService.PlaybackState.Playing && serviceList.playbackState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// The service has no list or an empty one, so it simply takes ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// Reopening the screen on a paused episode resumes the blinking time label.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						boolean sameFile = currentItem.matches(audioService.getCurrentItem());
						if (sameFile) {
							startBlinking();
						}
					}
				}
			} else {
				// This screen has no playlist yet, so it adopts the service's list. That happens
				// only if the list belongs to this class, judged by exact owner class name or by
				// name fragment.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						boolean match = false;
						String className2 = Podcast29883_Episode.this.getClass().getName();
						if (className2.equals(serviceList.ownerClassName)) {
							match = true;
						} else {
							if (className2.contains(serviceList.classNameFragment)) {
								match = true;
							}
						}
						
						if (match) {
							playlist = serviceList;
							// Shows whatever track the player is on.
							showEpisode(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// The service went away unexpectedly; the next onStart binds again because the bound flag
		// is cleared.
		audioServiceBound = false;
		audioService = null;
	}
};
private boolean cacheServiceBound;
private boolean cacheBindPending;
/**
 * Connection to the audio cache. It selects this activity's cache file and then refreshes status,
 * seek position and menu.
 */
private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		audioCacheService = (AudioCacheService) binder.serviceRef.get();
		cacheServiceBound = true;
		
		if (audioCacheService != null) {
			// The file is switched before any query, so getType and getInt read this activity's
			// entries.
			audioCacheService.switchCacheFile("Podcast29883_cache.dat");
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					updateCacheStatus(currentItem.uri);
					// If the player already holds this track, its live position is correct and the
					// saved one would be stale. The saved position is restored only otherwise.
					boolean moveSeek = true;
					if (audioService != null) {
						Playlist serviceList = audioService.getPlaylist();
						boolean sameList = playlist.isSamePlaylist(serviceList);
						if (sameList && audioService.currentTrackIndex == trackIndex) {
							moveSeek = false;
						}
					} else {
						moveSeek = true;
					}
					if (moveSeek) {
						restoreSavedProgress(currentItem.uri);
					}
				}
				refreshCacheMenu();
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		cacheServiceBound = false;
		audioCacheService = null;
	}
};
/**
 * Null until the matching ServiceConnection connects, and reset to null in onStop.
 */
private AudioCacheService audioCacheService;
private AudioService audioService;
/**
 * The episode list. It comes from Podcast29883_PlaylistManager, or from the player service when
 * this screen has none.
 */
private Playlist playlist;
@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Podcast29883_activity_title);
}
@Override
protected String getActivityTypeForAnalytics() {
	return "Podcast Episode";
}

@Override
protected boolean getHandleCustomWindowColor() {
	return false;
}

@Override
public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity() {
	return true;
}

@Override
protected boolean isParentReachable() {
	return activityHelper.isParentReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

@Override
protected void setContentView() {
	setContentView(R.layout.audio_episode_main);
}

/**
 * Wires the play and pause buttons and registers both, plus their container, for the long-press
 * context menu.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setToolbarTitle(R.string.Podcast29883_activity_title);
	
	if (playButton == null) {
		playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
		playButton.setOnClickListener(playClickListener);
		registerForContextMenu(playButton);
	}
	if (pauseButton == null) {
		pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
		pauseButton.setOnClickListener(pauseClickListener);
		registerForContextMenu(pauseButton);
	}
	if (buttonsView == null) {
		buttonsView = findViewById(R.id.buttons);
	}
	if (buttonsView != null) {
		registerForContextMenu(buttonsView);
	}
	
	// Resolved only once per instance, since the field starts at -1.
	if (resourceClassId == -1) {
		resourceClassId = ResourceLookup.getResourceId(this, "com.mivorio.dev245803.app721966.Podcast29883");
	}
	
	// The playlist is still null on a fresh instance here. onStart loads it and then shows the
	// restored index.
	if (savedInstanceState != null) {
		trackIndex = savedInstanceState.getInt("Track");
		if (playlist != null && trackIndex != -1) {
			showEpisode(trackIndex);
		}
	}
	
	if (playlist != null && trackIndex == -1) {
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			int launchTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
			playlist = Podcast29883_PlaylistManager.getCurrentPlaylist();
			showEpisode(launchTrackIndex);
		}
	}
	
	AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	// Hardware volume keys now adjust music volume while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	// WHITE asks for the theme's toolbar tint, which onToolbarSwatchReady may replace later.
	applyToolbarColor(Color.WHITE);
}

@Override
public void onBackPressed() {
	finish();
	super.onBackPressed();
}


@Override
public boolean onContextItemSelected(MenuItem item) {
	boolean consumed = true;
	switch (item.getItemId()) {
	case 14: {
		// 14 streams even when the preferred play mode downloads.
		startPlayback(PlayerType.STREAM);
		getActivityTitleForAnalytics();
		break;
	}
	case 15: {
		startPlayback(playMode);
		getActivityTitleForAnalytics();
		break;
	}
	case 16: {
		// 16 pauses only when the shown episode is the player's current track.
		if (isCurrentTrackPlaying()) {
			pausePlayback();
		}
		break;
	}
	case 17: {
		// 17 stops the player only if it holds this playlist.
		if (isPlaylistActive()) {
			Intent stopIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			startService(stopIntent);
		}
		break;
	}
	case 18: {
		if (isPlaylistActive()) {
			// 18 rewinds the player and stores 0 for the playlist's current item. The seek bar is
			// reset only when that item is the shown episode.
			audioService.seekTo(0);
			if (audioCacheService != null) {
				if (playlist != null) {
					AudioItem item2 = playlist.getCurrentItem();
					if (item2 != null) {
						audioCacheService.putInt(item2.uri, 0);
					}
				}
			}
			if (getSeekBar() != null && isCurrentTrackPlaying()) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
		break;
	}
	case 11: {
		if (audioCacheService != null) {
			// 11 is download-and-play. When the cache is not bound, the DOWNLOAD intent carries
			// AUTOPLAY true, which AudioCacheServiceReceiver acts on.
			audioCacheService.download(getCurrentFile(), false, true);
		} else {
			Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFile());
			downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
			startService(downloadIntent);
		}
		
		getActivityTitleForAnalytics();
		break;
	}
	case 12: {
		if (audioCacheService != null) {
			// 12 downloads without autoplay.
			audioCacheService.download(getCurrentFile(), false, false);
		} else {
			Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFile());
			downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
			startService(downloadIntent);
		}
		break;
	}
	case 13: {
		if (audioCacheService != null) {
			// 13 cancels the download; this needs a bound cache, since there is no intent
			// fallback.
			audioCacheService.cancelDownload(getCurrentFile());
		}
		break;
	}
	case 19: {
		if (audioCacheService != null) {
			// 19 deletes the cached copy. Without a bound cache it sends a DELETE intent for the
			// shown file.
			audioCacheService.deleteCachedFile(getCurrentFile());
		} else {
			Intent deleteIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFile());
			startService(deleteIntent);
		}
		break;
	}
	default:
		consumed = super.onContextItemSelected(item);
	}
	
	return consumed;
}
/**
 * True when the player holds this playlist and its current track is the shown one. Playback state
 * is not checked, so a paused or stopped track also counts.
 */
private boolean isCurrentTrackPlaying() {
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
}
private SeekBar seekBar;
private TextView currentTimeView;
/**
 * Zeroes the bar and shows 0:00 when the player is on another track or has stopped.
 */
private void resetSeekBar() {
	if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
	if (seekBar != null) {
		seekBar.setProgress(0);
	}
	setCurrentTime("0:00");
}
/**
 * Marks the file PAUSED in the cache before the PAUSE intent. resolveCacheState then treats that
 * PAUSED as stale once playback resumes.
 */
private void pausePlayback() {
	boolean playingThisTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	if (playingThisTrack) {
		if (audioCacheService != null) {
			audioCacheService.putAs(getCurrentFile(), CacheState.PAUSED);
		}
		Intent pauseIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(pauseIntent);
	}
}
private ProgressBar downloadProgress;
private TextView totalTimeView;
private TextView statusText;
/**
 * True only with a bound cache and the file in QUEUED or DOWNLOADING state; this decides whether
 * cancel is offered.
 */
private boolean isQueuedOrDownloading(String downloadUri) {
	boolean queuedOrDownloading = false;
	if (audioCacheService != null) {
		CacheState cacheState = audioCacheService.getType(downloadUri);
		queuedOrDownloading = cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}
	return queuedOrDownloading;
}
private void setStatusMessage(String message) {
	if (statusText == null) {
		statusText = (TextView) findViewById(R.id.status_text);
	}
	if (statusText != null) {
		statusText.setText(message);
	}
}
private void setTotalTime(String totalTime) {
	if (totalTimeView == null) {
		totalTimeView = (TextView) findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
		totalTimeView.setText(totalTime);
	}
}
/**
 * Milliseconds from the seek bar, or 0 when the bar is not in the layout.
 */
private int getSeekPosition() {
	int position = 0;
	if (getSeekBar() != null) {
		position = seekBar.getProgress();
	}
	return position;
}
/**
 * True when the bound player holds this playlist, whatever its track.
 */
private boolean isPlaylistActive() {
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
}
/**
 * Null or empty input does not match. A screen with no valid episode therefore matches no
 * broadcast.
 */
private boolean isCurrentFile(String file) {
	return file != null && file.length() > 0 && file.equals(getCurrentFile());
}
/**
 * URI of the shown episode, or an empty string with no playlist or an invalid trackIndex.
 */
private String getCurrentFile() {
	return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
}

private void updateCacheStatus(String downloadUri) {
	if (audioCacheService != null) {
		CacheState cacheState = audioCacheService.getType(downloadUri);
		setStatusText(cacheState);
	}
}

/**
 * Only positive saved positions are applied. Max is widened first because SeekBar clamps progress
 * to max; for example, a saved 600000 with max 100 raises max to 600000.
 */
private void restoreSavedProgress(String downloadUri) {
	if (audioCacheService != null) {
		int position = audioCacheService.getInt(downloadUri);
		if (position > 0) {
			if (getSeekBar() != null) {
				seekBar.setMax(Math.max(seekBar.getMax(), position));
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.formatMillis(position));
			}
		}
	}
}

/**
 * The go-to-current item shows when the player holds this playlist but its current index is not
 * the shown track. The menu is invalidated only when visibility actually changes.
 */
private void updateGoToCurrentItem() {
	if (goToCurrentItem != null) {
		boolean mustShow = audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
		if (goToCurrentItem.isVisible() != mustShow) {
			goToCurrentItem.setVisible(mustShow);
			
			supportInvalidateOptionsMenu();
		}
	}
}

/**
 * Works like onPrepareOptionsMenu but invalidates only when a visibility changes, which avoids
 * menu rebuilds on every progress broadcast. Cancel is offered here only in the DOWNLOADING state.
 */
private void refreshCacheMenu() {
	boolean mustInvalidate = false;
	
	if (audioCacheService != null && playlist != null) {
		boolean downloadableSource = false;
		
		String currentFile = getCurrentFile();
		AudioItem currentItem = playlist.getItem(trackIndex);
		
		// A source is downloadable when the item allows download and is not cached yet.
		if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(currentFile)) {
			downloadableSource = true;
		}
		
		if (downloadItem != null) {
			boolean mustDownload = downloadableSource && isDownloadable(currentFile);
			if (downloadItem.isVisible() != mustDownload) {
				downloadItem.setVisible(mustDownload);
				mustInvalidate = true;
			}
		}
		if (cancelDownloadItem != null) {
			boolean mustCancelDownload = downloadableSource && audioCacheService != null && audioCacheService.getType(currentFile) == CacheState.DOWNLOADING;
			if (cancelDownloadItem.isVisible() != mustCancelDownload) {
				cancelDownloadItem.setVisible(mustCancelDownload);
				mustInvalidate = true;
			}
		}
		if (deleteItem != null) {
			// Delete is offered for any downloadable item whose file is cached.
			boolean mustDelete = currentItem != null && currentItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());

			if (deleteItem.isVisible() != mustDelete) {
				deleteItem.setVisible(mustDelete);
				mustInvalidate = true;
			}
		}
	} else {
		// Without cache or playlist nothing can be checked, so all three cache items are hidden.
		if (downloadItem != null && downloadItem.isVisible()) {
			downloadItem.setVisible(false);
			mustInvalidate = true;
		}
		
		if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
			cancelDownloadItem.setVisible(false);
			mustInvalidate = true;
		}
		
		if (deleteItem != null && deleteItem.isVisible()) {
			deleteItem.setVisible(false);
			mustInvalidate = true;
		}
	}
	
	if (mustInvalidate) {
		supportInvalidateOptionsMenu();
	}
}

private void setCurrentTime(String currentTime) {
	if (currentTimeView == null) {
		currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	
	if (currentTimeView != null) {
		currentTimeView.setText(currentTime);
	}
}
/**
 * Ignores indexes for which getItem returns null. Otherwise it makes the index current and fills
 * the text views. It then shows the cache status and saved position, sets the duration, and syncs
 * controls with the player the same way AudioServiceReceiver does.
 */
private void showEpisode(int trackIndex) {
	if (playlist != null) {
		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem != null) {
			this.trackIndex = trackIndex;
			
			String title = currentItem.title;
			String description = currentItem.description;
			String artist = currentItem.artist != null ? currentItem.artist : "";
			String dateText = "";
			// A parseable date becomes a relative span at minute resolution, for example three
			// hours before now; an unparseable date is shown as the raw string.
			if (currentItem.date != null && currentItem.date.length() > 0) {
				Date date = DateParser.parse(currentItem.date);
				Date now = new Date();
				
				if (date != null) {
					dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					dateText = currentItem.date;
				}
			}
			
			TextView titleText = (TextView) findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(title);
			}
			
			TextView trackText = (TextView) findViewById(R.id.track_text);
			String trackMessage = "";
			if (this.trackIndex != -1 && playlist != null) {
				// Shown 1-based: trackIndex 0 in a 12-item list gives 1 and 12.
				trackMessage = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
				if (trackText != null) {
					trackText.setText(trackMessage);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}
			TextView dateView = (TextView) findViewById(R.id.date_text);
			if (dateText != null && dateText.length() > 0) {
				if (dateView != null) {
					dateView.setText(dateText);
					dateView.setVisibility(View.VISIBLE);
				}
			} else {
				if (dateView != null) {
					dateView.setVisibility(View.GONE);
				}
			}
			TextView descriptionText = (TextView) findViewById(R.id.description_text);
			if (descriptionText != null) {
				if (description != null) {
					descriptionText.setText(description);
				} else {
					// Missing descriptions get a placeholder string instead of an empty view.
					descriptionText.setText(getString(R.string.no_description));
				}
			}
			TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView) findViewById(R.id.artist_text);

			// artist was set to "" when null, so an empty artist hides the heading, divider and
			// text together.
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

			// The cache status and saved position are set before the duration, so setMax below
			// sets the bar's range last.
			updateCacheStatus(currentItem.uri);
			restoreSavedProgress(currentItem.uri);

			if (currentItem.duration > 0) {
				setTotalTime(TimeFormat.formatSeconds(currentItem.duration));
				if (getSeekBar() != null) {
					// duration is in seconds and the bar in milliseconds: 1800 seconds gives max
					// 1800000.
					seekBar.setMax(currentItem.duration * 1000);
				}
			}
			
			updateGoToCurrentItem();
			
			refreshCacheMenu();

			if (audioService != null) {
				setPlayPauseVisibility(isCurrentTrackPlaying() && audioService.isPlaying());

				// Null when the player is on another track. No branch then matches, and the cache
				// status set above stays.
				AudioService.PlaybackState state = isCurrentTrackPlaying() ? audioService.getPlaybackState() : null;
				if (state == AudioService.PlaybackState.Playing) {
					updateProgressUi();
					stopBlinking();
					setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
				} else if (state == AudioService.PlaybackState.Paused) {
					startBlinking();
					setStatusText(CacheState.PAUSED);
				} else if (state == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlinking();
					setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
				} else if (state == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem currentItem2 = playlist.getItem(this.trackIndex);
						if (currentItem2 != null) {
							if (currentItem2.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(currentItem2.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
			getActivityTitleForAnalytics();
			new StringBuilder("Podcast (").append(ResourceLookup.getResourceName(this, resourceClassId)).append(")");
		}
	}
}

/**
 * Shows the live position when the player is prepared on the shown track and the saved position
 * otherwise. It also installs the seek listener and sets the buttons. The seek bar is looked up
 * again each call because onStop clears the field.
 */
private void updateProgressUi() {
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null && audioService != null) {
		boolean currentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		if (audioService.isPrepared() && currentTrackPlaying) {
			// getDuration is in milliseconds, the same unit as getPosition and the saved
			// positions.
			seekBar.setMax(audioService.getDuration());

			int currentTime = audioService.getPosition();
			if (currentTime > 0) {
				seekBar.setProgress(currentTime);
				setCurrentTime(TimeFormat.formatMillis(currentTime));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int totalTime = audioService.getDuration();
			 if (totalTime > 0) {
				 setTotalTime(TimeFormat.formatMillis(totalTime));
			 } else {
				 setTotalTime("0:00");
			 }
			
			if (audioService.isPlaying()) {
				// Starts polling once a second. progressUpdater keeps rescheduling itself while
				// playback continues.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			// not the track loaded in the player: show the saved position
			AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && currentItem != null) {
				int currentTime = 0;
				currentTime = audioCacheService.getInt(currentItem.uri);
				
				if (currentTime > 0) {
					seekBar.setMax(Math.max(seekBar.getMax(), currentTime));
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormat.formatMillis(currentTime));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		// The listener is replaced on every call. Only user drags seek the player, and each drag
		// saves the position, so a later play starts there through getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean currentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					if (currentTrackPlaying) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.formatMillis(progress));
					
					if (audioCacheService != null) {
						audioCacheService.putInt(getCurrentFile(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Pause is shown only if the player is playing the shown track.
		setPlayPauseVisibility(audioService.isPlaying() && currentTrackPlaying);
	}
}
private void startBlinking() {
	if (blinkController != null) {
		blinkController.start();
	}
}

/**
 * Needs currentTimeView as well as the timer. The label is left visible so a stopped blink never
 * leaves the time hidden.
 */
private void stopBlinking() {
	if (blinkController != null && currentTimeView != null) {
		blinkController.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}

/**
 * Each tick flips the current-time label's visibility, which gives the paused blink effect.
 */
private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
	@Override
	public void run() {
		if (currentTimeView != null) {
			if (blinkOn) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			blinkOn = !blinkOn;
		}
	}
});

/**
 * Polls the player's position. It reschedules only while playing, so a pause ends the loop after
 * one more update.
 */
private Runnable progressUpdater = new Runnable() {

	@Override
	public void run() {
		// A stopped player, an unbound service or a cleared seek bar ends polling without
		// rescheduling.
		if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
			boolean currentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

			if (currentTrackPlaying) {
				int currentTime = audioService.getPosition();
				if (currentTime > 0) {
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormat.formatMillis(currentTime));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	}
};
@Override
protected void onDestroy() {
	super.onDestroy();
}

@Override
protected void onPause() {
	super.onPause();
}

@Override
protected void onResume() {
	super.onResume();
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
	// trackIndex is restored in onCreate and shown again in onStart.
	savedInstanceState.putInt("Track", trackIndex);
}

/**
 * Keeps references to the cache and go-to items so refreshCacheMenu and onPrepareOptionsMenu can
 * toggle them later.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	
	goToCurrentItem = menu.findItem(R.id.goto_current_track);

	downloadItem = menu.findItem(R.id.download);
	cancelDownloadItem = menu.findItem(R.id.cancel_download);
	deleteItem = menu.findItem(R.id.delete);
	
	// When enabled, share is forced into the toolbar with its own icon; when disabled, it is
	// removed from the menu.
	if (shareEnabled) {
		MenuItem item = menu.findItem(R.id.share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	} else {
		menu.removeItem(R.id.share);
	}
	return super.onCreateOptionsMenu(inflater, menu, true);
}

/**
 * Two branches. An uncached downloadable episode gets download, cancel, stream, pause and stop
 * entries as its state allows. Any other episode gets play, pause and stop. Both can add rewind
 * and delete.
 */
@Override
public void onCreateContextMenu(ContextMenu menu, View v , ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);
	
	if (menu != null) {
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {
				if (downloadsEnabled) {
					if (isDownloadable(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				boolean showStream = false;
				String downloadUri = getCurrentFile();
				CacheState cacheState;
				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused; a QUEUED file still offers it.
				if (audioCacheService != null && (cacheState = audioCacheService.getType(downloadUri)) != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED) {
					showStream = true;
				}
				if (showStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Cached or non-downloadable episode: play is offered whenever it is not the track
				// playing now.
				if (audioService != null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}
			// Rewind appears only once the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
}
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean consumed = true;
	
	switch (item.getItemId()) {
	// Options menu handlers. Download, cancel and delete mirror the context entries 12, 13 and 19.
	case R.id.preferences: {
		Intent prefIntent = new Intent(Podcast29883_Episode.this, PodcastPreferences.class);
		startActivity(prefIntent);
		break;
	}
	case R.id.stop: {
		if (isPlaylistActive()) {
			Intent stopIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			startService(stopIntent);
		}
		break;
	}
	case R.id.download: {
		if (audioCacheService != null) {
			audioCacheService.download(getCurrentFile(), false, false);
		} else {
			Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFile());
			downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
			startService(downloadIntent);
		}
		break;
	}
	case R.id.cancel_download: {
		if (audioCacheService != null) {
			audioCacheService.cancelDownload(getCurrentFile());
		}
		break;
	}
	case R.id.delete: {
		if (audioCacheService != null) {
			audioCacheService.deleteCachedFile(getCurrentFile());
		} else {
			Intent deleteIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFile());
			startService(deleteIntent);
		}
		break;
	}
	// Jumps to the player's current track in this playlist. -1 means the playlist has no current
	// track.
	case R.id.goto_current_track: {
		int currentTrackIndex = -1;
		
		if (playlist != null) {
			currentTrackIndex = playlist.getCurrentIndex();
			if (currentTrackIndex != -1) {
				showEpisode(currentTrackIndex);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		
		break;
	}
	case R.id.rewind: {
		if (isPlaylistActive()) {
			// Same rewind as context entry 18: the player's current item is reset to 0 and the
			// seek bar is reset only for the shown track.
			audioService.seekTo(0);
			if (audioCacheService != null) {
				if (playlist != null) {
					AudioItem item2 = playlist.getCurrentItem();
					if (item2 != null) {
						audioCacheService.putInt(item2.uri, 0);
					}
				}
			}
			if (getSeekBar() != null && isCurrentTrackPlaying()) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
		break;
	}
	// Builds the share text: the title, then the optional artist, album and date in parentheses,
	// then the URI. For example, title T with artist A and no album or date gives T (A) followed
	// by the URI. A date that does not parse is left out.
	case R.id.share: {
		String title = "";
		
		String activityTitle = getTitle().toString();
		
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				title = currentItem.title;

				// author holds the item's artist field and artist holds its album field.
				String author = currentItem.artist;
				String artist = currentItem.album;
				String date = currentItem.date;

				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasArtist =  artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if (hasAuthor || hasArtist || hasDate) {
					title = title + " (";

					if (hasAuthor) {
						title = title + author;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasDate) {
							Date itemDate = DateParser.parse(date);
							if (itemDate != null) {
								title = title + ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasDate) {
							Date itemDate = DateParser.parse(date);
							if (itemDate != null) {
								title = title + ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					} else if (hasDate) {
						Date itemDate = DateParser.parse(date);
						if (itemDate != null) {
							title = title + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = title + ")";
				}

				title = title + " ";
				title = title + currentItem.uri;
			}
		} else {
			// Without a playlist, only the activity title is shared.
			title = activityTitle;
		}
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The composed text is wrapped in the listening_to string before sharing as plain text.
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
		startActivity(sendIntent);
		break;
	}
	default:
		consumed = super.onOptionsItemSelected(item);
	}
	
	return consumed;
}

/**
 * Runs on each menu rebuild. Go-to-current shows when the player holds this playlist with a
 * current index of neither -1 nor the shown track, and the cache items follow the same rules as
 * refreshCacheMenu.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	if (goToCurrentItem != null) {
		if (playlist != null && audioService != null) {
			boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			int trackIndex = playlist.getCurrentIndex();
			goToCurrentItem.setVisible(thisPlaylist && trackIndex != -1 && trackIndex != this.trackIndex);
		} else {
			goToCurrentItem.setVisible(false);
		}
	}
	
	if (downloadsEnabled && audioCacheService != null && playlist != null) {
		boolean downloadableSource = false;
		
		String currentFile = getCurrentFile();
		AudioItem currentItem = playlist.getItem(trackIndex);
		
		if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(currentFile)) {
			downloadableSource = true;
		}
		
		if (downloadItem != null) {
			boolean mustDownload = downloadableSource && isDownloadable(currentFile);
			downloadItem.setVisible(mustDownload);
		}
		if (cancelDownloadItem != null) {
			// Unlike refreshCacheMenu, cancel is also shown for a QUEUED file.
			boolean mustCancelDownload = downloadableSource && isQueuedOrDownloading(currentFile);
			cancelDownloadItem.setVisible(mustCancelDownload);
		}
		if (deleteItem != null) {
			boolean mustDelete = currentItem != null && currentItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
			deleteItem.setVisible(mustDelete);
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
	return super.onPrepareOptionsMenu(menu);
}
/**
 * Loads the playlist if needed, shows the saved or launch track and reads the play mode. It then
 * binds both services, registers the three receivers and refreshes progress.
 */
@Override
protected void onStart() {
	super.onStart();
	
	if (playlist == null) {
		playlist = Podcast29883_PlaylistManager.getCurrentPlaylist();
		playlist = Podcast29883_PlaylistManager.getCurrentPlaylist();
	}
	
	if (playlist != null) {
		// A track kept in trackIndex, from instance state or an earlier start, takes priority over
		// the launch intent's TRACK_INDEX.
		if (trackIndex != -1) {
			showEpisode(trackIndex);
		} else {
			Intent launchIntent = getIntent();
			if (launchIntent != null) {
				int trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
				if (trackIndex != -1) {
					showEpisode(trackIndex);
				}
			}
		}
	}

	playMode = PodcastPreferences.getDefaultPlayMode(this);

	if (!audioServiceBound) {
		// The pending flag prevents a second bind when startAudioIntent has already bound but the
		// connection has not arrived yet.
		if (!audioServiceBindPending) {
			audioServiceBindPending = true;

			Intent startIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
			// Binding only: bindService does not deliver this intent to onStartCommand, so it
			// creates the service without starting playback.
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	if (!cacheServiceBound) {
		if (!cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	// Each receiver is created and registered once per start. onStop unregisters it and sets the
	// field to null, so the next start registers a fresh one.
	if (audioServiceReceiver == null) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
		filter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
		filter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null) {
			registerLocalReceiver(audioServiceReceiver, filter);
		}
	}

	if (fileDownloaderReceiver == null) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		fileDownloaderReceiver = new FileDownloaderReceiver();
		if (fileDownloaderReceiver != null) {
			registerLocalReceiver(fileDownloaderReceiver, filter);
		}
	}

	if (audioCacheServiceReceiver == null) {
		IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
		filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING");
		filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
		filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		audioCacheServiceReceiver = new AudioCacheServiceReceiver();
		if (audioCacheServiceReceiver != null) {
			registerLocalReceiver(audioCacheServiceReceiver, filter);
		}
	}
	// Until the audio service connects, this only looks up the seek bar. onServiceConnected calls
	// it again with a live service.
	updateProgressUi();
}
/**
 * Saves the cache file, stops blinking, then releases both services and all three receivers. The
 * cached view fields are cleared last.
 */
@Override
protected void onStop() {
	super.onStop();
	if (audioCacheService != null) {
		// A bound cache saves directly. Otherwise a SAVE_CACHE intent starts the service to write
		// the same file.
		audioCacheService.saveCacheFile("Podcast29883_cache.dat");
	} else {
		Intent saveCacheIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
		saveCacheIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", "Podcast29883_cache.dat");
		startService(saveCacheIntent);
	}
	if (blinkController != null) {
		blinkController.stop();
	}
	if (currentTimeView != null) {
		currentTimeView.setVisibility(View.VISIBLE);
	}
	// A pending bind is unbound too, so a connection still in flight is released. Both flags are
	// reset for the next onStart.
	if (audioServiceBound || audioServiceBindPending) {
		unbindService(audioServiceConnection);
		audioServiceBound = false;
		audioServiceBindPending = false;
		audioService = null;
	}
	if (cacheServiceBound || cacheBindPending) {
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		cacheBindPending = false;
		audioCacheService = null;
	}
	if (audioServiceReceiver != null) {
		unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	if (fileDownloaderReceiver != null) {
		unregisterReceiver(fileDownloaderReceiver);
		fileDownloaderReceiver = null;
	}
	if (audioCacheServiceReceiver != null) {
		unregisterReceiver(audioCacheServiceReceiver);
		audioCacheServiceReceiver = null;
	}
	// These views are looked up again lazily after the next start.
	statusText = null;
	seekBar = null;
}
/**
 * Runs when a new intent reaches this instance. It replaces the playlist with the manager's
 * current one, if any, and shows the requested track.
 */
@Override
protected void onNewIntent(Intent intent) {	
	if (intent != null) {
		// setIntent makes the new TRACK_INDEX visible to later getIntent calls in onStart.
		setIntent(intent);
		Playlist currentPlaylist = Podcast29883_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist != null) {
			playlist = currentPlaylist;
		}
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

		if (trackIndex != -1) {
			showEpisode(trackIndex);
		}
	}
}
	

}
