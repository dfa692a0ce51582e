/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. onStart binds an audio playback service and an
 * audio cache service and registers three receivers for their broadcasts. onStop saves the cache
 * file, unbinds both services and unregisters the receivers, so the service fields are null
 * outside that window and the code checks them before use. trackIndex names the shown item:
 * loadTrack fills the views from it, and most checks compare it with the service's playlist and
 * current track. Playback, download and cache events arrive as broadcasts and drive the status
 * text, seek bar, blinking time display and menu visibility, while user commands go out as direct
 * service calls or, when the cache is unbound, as service-start intents.
 */
package com.mivorio.dev245803.app721966;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

import java.util.Date;

import com.mivorio.dev245803.app721966.AudioService.PlaybackState;

public class Podcast29880_Episode extends MivorioActivity {
	/**
	 * Handles playback broadcasts by action; each branch returns once handled, so at most one
	 * branch runs per broadcast.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
				// Position updates for any other file are ignored, so another track's progress
				// never moves this seek bar or overwrites this episode's stored position.
				if (isCurrentFile(uri)) {
					int progress = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
					SeekBar seek = getSeekBar();
					if (seek != null) {
						// getSeekBar stores the view it finds in the seekBar field, so seekBar and
						// seek are the same object here.
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.formatMillis(progress));
					}
					
					// The position is stored per uri, which lets restoreProgress put the seek bar
					// back when this episode is opened again.
					if (audioCache != null) {
						audioCache.putInt(uri, progress);
					}
				}

				return;
			}
			
			if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app721966.extra.CURRENT_ITEM");

				// The controls follow the broadcast only when it is for player type 2, the
				// playlist's current index equals the shown track and the broadcast item matches
				// that current item; any other state change means the service is busy elsewhere,
				// so the else branch shows this screen as idle.
				if (playerType == 2 && playlist != null && 
						audioItem != null && playlist.getCurrentIndex() == trackIndex && 
						audioItem.matches(playlist.getCurrentItem())) {
					// Enum valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException when the STATE extra is missing.
					PlaybackState pbState = PlaybackState.valueOf(state);
					updateControls(pbState == PlaybackState.Playing);
					if (pbState == PlaybackState.Playing) {
						updateProgressUi();
						stopBlinking();
						// resolveStatus lets a stored cache state such as DOWNLOADED replace the
						// plain PLAYING label.
						setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (pbState == PlaybackState.Paused) {
						// Paused makes the current time blink and sets PAUSED directly, without
						// consulting the cache.
						startBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (pbState == PlaybackState.Stopped) {
						// Stopped puts the seek bar back to 0 and the time to 0:00.
						resetProgress();
						stopBlinking();
						setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (pbState == PlaybackState.Preparing) {
						stopBlinking();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// Buffering is shown only when the audio must come over the network:
							// the item is downloadable and either the cache is unbound or the file
							// is not in it.
							if (item != null && item.isDownloadable() && 
									(audioCache == null || !audioCache.isDownloaded(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// The goto-track menu item is refreshed only when a track starts playing.
					PlaybackState state2 = PlaybackState.valueOf(state);
					if (state2 == PlaybackState.Playing) {
						updateGotoMenu();
					}
				}	
				else {
					resetProgress();
					updateControls(false);
					stopBlinking();
				}				

				return;
			}
			
			// This action is registered in onStart but needs no work on this screen.
			if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				return;
			}
			
			if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1. The screen reloads only when the service has moved to
				// an index other than the one shown, so it follows the service as the playlist
				// advances.
				int index = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", -1);
				if (index != trackIndex) {
					loadTrack(index);
				}
				
				return;
			}
			
			if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the playback service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
				
				return;
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() { 
		return true; 
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the screen's title string resource.
		return getString(R.string.Podcast29880_activity_title);
	}
	
	/**
	 * Pauses only if the shown track is the one the service is on; pausePlayback checks that.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Starts playback with the player type read from preferences in onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Static, so one helper instance is shared by every instance of this screen.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Handles cache broadcasts; apart from LOADED, each branch acts only when the broadcast's uri
	 * equals the shown episode's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
				// Only the load of this screen's own cache file matters, the same file name passed
				// to switchCacheFile and saveCacheFile.
				if (filename != null && filename.equals("Podcast29880_cache.dat")) {
					updateDownloadMenu();
				}

				return;
			}

			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				// An empty uri is rejected first because getCurrentUri returns an empty string
				// when no track is loaded, and the two would otherwise match.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateDownloadMenu();
				}
				
				return;
			}

			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateDownloadMenu();
					// AUTOPLAY is true when the download was started through a download-and-play
					// path, such as context item 11 or startPlayback.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
					if (autoPlay) {
						// The play intent is built here but sent only by startAudio at the end,
						// after the status and cache have been updated.
						Intent playService = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheItem.CacheState.PLAYING);

						if (audioCache != null && playlist != null) {
							int audioPosition = -1;
							if (isCurrentTrackActive()) {
								audioPosition = audioService.getPosition();
							}

							// -1 means the audio service is not on this track, so only the
							// state is recorded and the stored position is kept.
							if (audioPosition != -1) {
								audioCache.putIntAs(uri, audioPosition, CacheItem.CacheState.PLAYING);
							}
							else {
								audioCache.putAs(uri, CacheItem.CacheState.PLAYING);
							}
						}

						// The track index and player type 2 tell the service which playlist item
						// to play.
						playService.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
						playService.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
						startAudio(playService);
					}
					else {
						// Without autoplay, only the DOWNLOADED state is shown and recorded,
						// keeping the service's live position when it is on this track.
						setStatusText(CacheItem.CacheState.DOWNLOADED);

						if (audioCache != null && playlist != null) {
							int audioPosition = -1;
							if (isCurrentTrackActive()) {
								audioPosition = audioService.getPosition();
							}

							if (audioPosition != -1) {
								audioCache.putIntAs(uri, audioPosition, CacheItem.CacheState.DOWNLOADED);
							}
							else {
								audioCache.putAs(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
				
				return;
			}
			
			// A deletion shows a message first; the lasting status is restored later by the
			// delayed runnable.
			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The 4500 ms delay keeps the deleted message readable. The runnable reads
						// the service and cache fields when it runs, because onStop may have
						// cleared them in the meantime.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Priority is service playing, then service paused, then the
								// cached state; with no service bound the cached state is used,
								// and with neither bound only the menu is refreshed.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else {
										if (audioCache != null) {
											setStatusText(audioCache.getType(getCurrentUri()));
										}
									}
								}
								else if (audioCache != null) {
									setStatusText(audioCache.getType(getCurrentUri()));
								}

								updateDownloadMenu();
							}
						}, 4500);
					}
					Toast.makeText(Podcast29880_Episode.this,
									context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				
				return;
			}
			
			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// A cancelled download shows CANCELLED and the menu is recomputed so the
					// download items can come back.
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateDownloadMenu();
				}
				
				return;
			}
			
			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
					// A non-empty error text is formatted into the status line; otherwise the
					// generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					
					updateDownloadMenu();
				}
				
				return;
			}
			
			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries its uri in the FILE extra, not FROM_URI.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String statusName = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATUS");
					if (statusName != null) {
						// valueOf throws IllegalArgumentException if the status name is not a
						// CacheState constant.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						setStatusText(status);
						updateDownloadMenu();
					}
				}
				
				return;
			}
		}
	};
	
	/**
	 * Handles the downloader's progress, cancel and error broadcasts for the shown episode and
	 * keeps the download progress bar in step.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					long currentProgress = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.TOTAL_BYTES", 0);

					// A total of 0 means the size is unknown, so only the byte count so far is
					// shown and the progress bar is left unchanged.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormat.formatDownloadProgress(context, currentProgress, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both values go through TimeFormat.scaleBytes, so the bar's max and
						// progress share one scale.
						int mbProgress = TimeFormat.scaleBytes(currentProgress);
						int mbTotal = TimeFormat.scaleBytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(mbTotal);
							downloadProgress.setProgress(mbProgress);
							// The bar hides once progress reaches the total, for example 40 of 40
							// on the scaled values, and stays visible at 39 of 40.
							if (mbProgress >= mbTotal) {
								hideDownloadProgress();
							}
							else {
								downloadProgress.setVisibility(View.VISIBLE);
							}
						}
					}
					else {
						setStatusMessage(TimeFormat.formatBytes(context, currentProgress,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenu();
				}

				return;
			}

			if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}

				return;
			}

			if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateDownloadMenu();
				}

				return;
			}
		}
	};
	
	/**
	 * Looks the bar up lazily and hides it; it does nothing when the layout has no such view.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the seek bar on first use; onStop clears the field, so the next call looks it up
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * A cached state other than NONE overrides the fallback, so a downloaded track reads as
	 * downloaded rather than playing. With no cache service bound, the fallback is used, and so
	 * it is for a PAUSED left from before, since callers pass the state the service plays or stops in.
	 */
	private CacheItem.CacheState resolveStatus(String uri, CacheItem.CacheState defaultStatus) {
		// Starting from NONE means the fallback is returned whenever the cache service is unbound.
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCache != null) {
			status = audioCache.getType(uri);
		}
		
		if (status != CacheItem.CacheState.NONE && status != CacheItem.CacheState.PAUSED) {
			return status;
		}
		
		return defaultStatus;
	}

	/**
	 * Static, so one setting governs the download menu items for every instance of this screen.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Stays -1 until onCreate looks up the resource id; loadTrack uses it for a resource name.
	 */
	int screenId = -1;
	
	/**
	 * -1 means no track is loaded; loadTrack sets it only after it finds an item at the index.
	 */
	private int trackIndex = -1;
	private SeekBar seekBar;
	private boolean showShareOption = true;
	private boolean audioBindRequested;
	/**
	 * bindRequested is set before bindService and bound is set in onServiceConnected. onStart
	 * checks both so it does not bind twice, and onStop unbinds when either is set.
	 */
	private boolean audioBound;
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private int layoutColor;
	private AudioService audioService;
	private AudioCacheService audioCache;
	private Playlist playlist;
	/**
	 * Starts as STREAM and is replaced in onStart by the preference value; the play button passes
	 * it to startPlayback.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	/**
	 * The Handler is created with the activity on its looper and is used for the delayed status
	 * restore after a deletion.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on each blink tick so the current time alternates between visible and invisible.
	 */
	private boolean blinkOn;
	// Toggles the current time display on and off while it blinks.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	private TextView timeTotal;
	private TextView timeCurrent;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;

	/**
	 * Default tint for the player controls and texts until a theme or swatch color replaces it.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * A swatch color of -1 means none is available, so the toolbar theme's color is used; if the
	 * theme attribute is 0, the previous tint stays. The tint is then applied to the play and
	 * pause icons and to the time, status, track and date texts.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == -1) {
			final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(
						this, themeRes));
			}
		}
		else {
			tintColor = swatchColor;
		}

		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(tintColor);
		}

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(tintColor);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(tintColor);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(tintColor);
		}
	}

	/**
	 * False while the cache is unbound. Otherwise true for any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR all allow a new download.
	 */
	private boolean isDownloadable(String uri) {
		boolean downloadable = false;
		if (audioCache != null) {
			CacheItem.CacheState type = audioCache.getType(uri);
			downloadable = (type != CacheItem.CacheState.QUEUED && type != CacheItem.CacheState.DOWNLOADING && 
					type != CacheItem.CacheState.DOWNLOADED && type != CacheItem.CacheState.PLAYING);
		}

		return downloadable;
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;

		switch (id) {
			// Id 14 always streams, whatever the preferred player type.
			case 14:
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Id 15 plays with the player type from preferences.
			case 15:
				startPlayback(playerType);
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 16:
				// Pausing only applies when the shown track is the service's current one.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				handled = true;
				break;
			case 17:
				// Stop is sent when the service holds this playlist, even if it is on a different
				// track of it.
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				handled = true;
				break;
			case 18:
				// Rewind seeks the service to 0 and stores 0 for the service's current item; the
				// seek bar is reset only when that item is the shown one.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCache.putInt(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				handled = true;
				break;
			// Id 12 downloads without autoplay; with the cache unbound, the same request goes out
			// as a DOWNLOAD start intent.
			case 12:
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, false);
				}
				else {
					Intent svc = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svc.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
					svc.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
					startService(svc);
				}
				handled = true;
				break;
			// Id 11 downloads with autoplay, so the DOWNLOADED or ALREADY_IN_CACHE broadcast later
			// starts playback.
			case 11:
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, true);
				}
				else {
					Intent svc = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svc.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
					svc.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
					startService(svc);
				}

				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Cancel has no intent fallback, so it does nothing while the cache is unbound.
			case 13:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				handled = true;
				break;
			// Id 19 deletes the cached file, directly or through a DELETE start intent.
			case 19:
				if (audioCache != null) {
					audioCache.deleteCachedFile(getCurrentUri());
				}
				else {
					Intent delIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					delIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
					startService(delIntent);
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}

		return handled;

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast29880_activity_title);

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}

		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		// The screen's resource id is looked up only once.
		if (screenId == -1) {
			screenId =  ResourceLookup.getResourceId(this, "com.mivorio.dev245803.app721966.Podcast29880");
		}

		// Only the index is restored here; onStart fetches the playlist and calls loadTrack when
		// trackIndex is not -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast29880_PlaylistManager.getPlaylist();
				loadTrack(index);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		// Routes the hardware volume keys to the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 applies the theme tint before any toolbar swatch is ready.
		applyToolbarColor(-1);
	}
	
	/**
	 * Created with the activity, so both listeners exist before onCreate wires them to the buttons
	 * and updateControls swaps them on the button row.
	 */
	private View.OnClickListener playListener = new PlayClickListener();
	private View.OnClickListener pauseListener = new PauseClickListener();

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// This branch covers downloadable items that are not yet in the cache; items
				// already cached or not downloadable take the else branch.
				if (item != null && item.isDownloadable() && 
						!audioCache.isDownloaded(getCurrentUri())) {
					// The download items appear only when the static flag allows it and the cached
					// state permits a new download.
					boolean isDownloadable = downloadEnabled && isDownloadable(getCurrentUri());
					if (isDownloadable) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					// Cancel appears for both QUEUED and DOWNLOADING.
					if (isQueued(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered unless the cached state is already streaming, downloading,
					// downloaded, playing or paused.
					boolean onlineOnly = false;
					if (audioCache != null) {
						CacheItem.CacheState type = audioCache.getType(getCurrentUri());
						onlineOnly = (type == CacheItem.CacheState.STREAMING || type == CacheItem.CacheState.DOWNLOADING ||
								type == CacheItem.CacheState.DOWNLOADED || type == CacheItem.CacheState.PLAYING ||
								type == CacheItem.CacheState.PAUSED);
					}

					if (!onlineOnly) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					// With the service bound, Play appears unless the shown track is the one
					// playing, and Pause and Stop follow the service's state for this track.
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}

						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}

						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}

				// Rewind appears only when the seek bar is past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete appears whenever the file is in the cache, in either branch.
				if (audioCache.isDownloaded(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist p = Podcast29880_PlaylistManager.getPlaylist();
			if (p != null) {
				playlist = p;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCache.putInt(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				handled = true;
				break;
			// Jumps to the playlist's current track; -1 means none is current and shows a toast
			// instead.
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						loadTrack(index);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.download:
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, false);
				}
				else {
					Intent svc = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svc.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
					svc.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
					startService(svc);
				}
				handled = true;
				break;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				handled = true;
				break;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteCachedFile(getCurrentUri());
				}
				else {
					Intent delIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					delIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
					startService(delIntent);
				}
				handled = true;
				break;
			case R.id.preferences:
				// Opens the podcast preferences screen; the play mode is re-read from it in the
				// next onStart.
				Intent prefs = new Intent(this, PodcastPreferences.class);
				startActivity(prefs);
				handled = true;
				break;			
			// The shared text is the title, optionally followed by parentheses holding the artist,
			// album and formatted date, then a space and the uri; for example title T, artist A
			// and date D give "T (A, D) uri".
			case R.id.share:
				String shareTo = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String shareTitle = audioItem.title;
						String author = audioItem.artist;
						String artist = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						if (hasAuthor || hasArtist || hasDate) {
							shareTitle += " (";
							if (hasAuthor) {
								shareTitle += author;
								if (hasArtist) {
									shareTitle += ", " + artist;
								}
								if (hasDate) {
									// A date that fails to parse is left out; when the date was
									// the only extra part, the title gets empty parentheses.
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										shareTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasArtist) {
								shareTitle += artist;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										shareTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									shareTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareTitle += ")";
						}

						shareTo = shareTitle + " ";
						shareTo += audioItem.uri;
					}
				}
				else {
					// With no playlist, the activity title is shared. With a playlist but no item
					// at trackIndex, shareTo stays an empty string.
					shareTo = title;
				}

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				// The text goes into the listening_to string and is sent as plain text to any app
				// that accepts ACTION_SEND.
				share.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTo));
				startActivity(share);
				handled = true;
				break;			
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled; 
	    
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	    
	/**
	 * True when the service is bound and holds the same playlist as this screen, whichever track
	 * it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Narrower than isPlaylistActive: the service must also be on the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist()) &&  
			audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * An empty uri never matches, since getCurrentUri returns an empty string when no track is
	 * loaded.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (!downloadEnabled || audioCache == null || playlist == null) {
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
		else {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable() && !audioCache.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(uri));
			}

			if (cancelDownloadItem != null) {
				// Cancel is shown for a queued or downloading file that is not yet downloaded.
				cancelDownloadItem.setVisible(isDownloadable && isQueued(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isDownloaded(getCurrentUri()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The index is stored under "Track", the key onCreate reads back.
		savedInstanceState.putInt("Track", trackIndex);
	}
	    
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast29880_PlaylistManager.getPlaylist();
			playlist = Podcast29880_PlaylistManager.getPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
			    
		// Re-read on each start, so a change made in the preferences screen takes effect on
		// return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);	    
			    
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The START intent carries player type 2, the same value used for every play request
			// from this screen.
			startIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop clears the
		// fields so the next start registers them again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerLocalReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerLocalReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerLocalReceiver(cacheReceiver, filter);
			}
		}
		
		// Usually returns early here because the service connection has not been delivered yet;
		// onServiceConnected calls it again.
		updateProgressUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (audioCache != null) {
			audioCache.saveCacheFile("Podcast29880_cache.dat");
		}
		else {
			Intent saveIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", "Podcast29880_cache.dat");
			startService(saveIntent);
		}
		
		if (blinker != null) {
			blinker.stop();
		}

		if (timeCurrent != null) {
			timeCurrent.setVisibility(View.VISIBLE);
		}

		// Unbinds even when only a request was made and the connection has not arrived yet, and
		// resets both flags so onStart binds afresh.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// The lazy getters and finders look these views up again after the next start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Takes the service from the binder. With a playlist of its own, the screen gives it to a
	 * service that holds none, adopts the service's instance when it holds the same playlist, and
	 * replaces a different playlist only when it is not preparing, playing or paused.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService != null) {
				audioBound = true;
				updateProgressUi();
				if (playlist != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(p)) {
						// Adopting the service's instance makes later getCurrentIndex calls
						// reflect the service's position.
						playlist = p;
					}
					else if (p.playbackState != PlaybackState.Preparing && 
							p.playbackState != PlaybackState.Playing && p.playbackState != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Invalidating the options menu makes onPrepareOptionsMenu recompute the goto
					// item now that the service is known.
					supportInvalidateOptionsMenu();
					// A service paused on the shown track starts the blinking time, as the Paused
					// broadcast would.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && 
							audioService.playbackState == PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
				else {
					// Without a playlist, this screen takes the service's playlist only when it is
					// non-empty, uses player type 2 and names this class as owner, then shows its
					// current track.
					Playlist p = audioService.getPlaylist();
					if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
						String className = Podcast29880_Episode.this.getClass().getName();
						if (className.equals(p.ownerClassName) || className.contains(p.classNameFragment)) {
							playlist = p;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag and service field when the service connection drops.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Selects this screen's cache file, then shows the cached state of the shown item. The stored
	 * position is restored only when the service is not on this track; otherwise the live position
	 * from the service takes priority.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCache = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (audioCache != null) {
				audioCache.switchCacheFile("Podcast29880_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.uri);

						boolean isCurrent = false;
						if (audioService != null) {
							isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.currentTrackIndex == trackIndex;
						}

						if (!isCurrent) {
							restoreProgress(item.uri);
						}
					}

					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag and cache field when the cache connection drops.
			cacheBound = false;
			audioCache = null;
		}
	};

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			layoutColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(layoutColor);
			}

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(layoutColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView() {
		// Inflates the episode layout that the view lookups in this class rely on.
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Refreshes the seek bar about once a second by re-posting itself while the service is
	 * playing. It stops re-posting once playback pauses or stops, the service is unbound or the
	 * seek bar is cleared in onStop. The bar is only moved when the service is on the shown track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused())) {
				return;
			}

			int position = -1;
			boolean isCurrent = false;
			if (playlist != null) {
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			}
			
			if (isCurrent && audioService.currentTrackIndex == trackIndex) {
				position = audioService.getPosition();
				// A position of 0 or below shows 0:00.
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Looks the seek bar up again on every call. For the prepared current track, max, position and
	 * total time come from the service; otherwise the cached position is shown, and the max is
	 * raised when needed, for example a max of 100000 with a cached 120000 becomes 120000.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isCurrent = false;
		if (playlist != null) {
			isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		}

		if (audioService.isPrepared() && isCurrent) {
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
			if (progress > 0) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormat.formatMillis(progress));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(TimeFormat.formatMillis(duration));
			}
			else {
				setTotalTime("0:00");
			}

			if (audioService.isPlaying()) {
				// Starts the once-a-second updater only while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			AudioItem item;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			else {
				item = null;
			}

			if (audioCache != null && item != null) {
				int progress = audioCache.getInt(item.uri);
				if (progress > 0) {
					seekBar.setMax(Math.max(seekBar.getMax(), progress));
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.formatMillis(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else {
				seekBar.setProgress(0);
			}
		}
				
		// Reacts only to user drags: it seeks the service when it is on the shown track and always
		// stores the position for the shown uri, so a drag while idle sets where playback will
		// start.
		SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser || audioService == null) {
					return;
				}
				
				boolean isCurrent = false;
				if (playlist != null) {
					isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				}

				if (isCurrent && audioService.currentTrackIndex == trackIndex) {
					audioService.seekTo(progress);
				}
				
				setCurrentTime(TimeFormat.formatMillis(progress));
				
				if (audioCache != null) {
					audioCache.putInt(getCurrentUri(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};

		seekBar.setOnSeekBarChangeListener(seekListener);
				
		// The pause control is shown only when the service is playing the shown track.
		updateControls(audioService.isPlaying() && isCurrent);
	}
	
	/**
	 * Shows either play or pause, never both, and points the button row's click at the matching
	 * listener.
	 */
	private void updateControls(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}

		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(isPlaying ? pauseListener : playListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setCurrentTime(String time) {
		// The view is found on first use and kept in the field.
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}
	
	/**
	 * Puts the seek bar at 0 and the time at 0:00, looking the bar up if the field was cleared.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Skips an id already in the menu, so the same id is never added twice.
	 */
	private void addMenuItem(ContextMenu menu, int id, int stringResourceId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringResourceId);
		}
	}
	
	/**
	 * Goto is visible when the service holds this playlist and its current index differs from the
	 * shown track; the menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoMenu() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean visible2 = false;
			if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
				if (playlist != null && playlist.getCurrentIndex() != trackIndex) {
					visible2 = true;
				}
			}

			if (visible != visible2) {
				gotoTrackItem.setVisible(visible2);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete items, marking the menu for invalidation only
	 * when a visibility changes. With the cache unbound or no playlist, all three are hidden.
	 */
	private void updateDownloadMenu() {
		boolean shouldInvalidate = false;

		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable() && !audioCache.isDownloaded(uri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean visible2 = isDownloadable && isDownloadable(uri);

				if (visible != visible2) {
					downloadItem.setVisible(visible2);
					shouldInvalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean visible2 = false;
				if (isDownloadable) {
					if (audioCache != null) {
						// Here cancel appears only while DOWNLOADING, whereas onPrepareOptionsMenu
						// also shows it for QUEUED.
						visible2 = audioCache.getType(uri) == CacheItem.CacheState.DOWNLOADING;
					}
				}

				if (visible != visible2) {
					cancelDownloadItem.setVisible(visible2);
					shouldInvalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean visible2 = item != null && item.isDownloadable() && audioCache.isDownloaded(getCurrentUri());

				if (visible != visible2) {
					deleteItem.setVisible(visible2);
					shouldInvalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				shouldInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				shouldInvalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				shouldInvalidate = true;
			}
		}

		if (shouldInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Only a positive stored position is applied; otherwise the seek bar keeps its current value.
	 * The max is raised to fit the position when it would exceed it.
	 */
	private void restoreProgress(String uri) {
		if (audioCache != null) {
			int progress = audioCache.getInt(uri);
			if (progress > 0) {
				SeekBar seek = getSeekBar();
				if (seek != null) {
					seekBar.setMax(Math.max(seekBar.getMax(), progress));
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * Returns an empty string when there is no playlist or trackIndex is not a valid index.
	 */
	private String getCurrentUri() {
		return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
	}
	
	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ?  seekBar.getProgress() : 0;
	}	
	
	/**
	 * Sends the intent and, when not yet bound, binds with the same intent so the connection
	 * callback refreshes the screen; when already bound, the progress is refreshed at once.
	 */
	private void startAudio(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else {
			updateProgressUi();
		}
	}

	/**
	 * Does nothing without a playlist or a valid track index. Local items and live streams play
	 * directly. Items that must be downloaded play from the cache when their entry has expired,
	 * stream in STREAM mode, and are otherwise downloaded with autoplay. Each path stores the
	 * current seek position in the cache before acting.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service is given this playlist before any play intent, so the track index in the
		// intent refers to it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);
		}
					
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			if (item.isLocal() || item.isLiveStream()) {
				Intent playService = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playService.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
				playService.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);

				// The current seek position becomes both the start point and the stored position.
				int audioPosition = getSeekPosition();
				playService.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", audioPosition);
				if (audioCache != null) {
					audioCache.putInt(item.uri, audioPosition);
				}
				setStatusText(CacheItem.CacheState.PLAYING);
				startAudio(playService);
				return;
			}

			if (!item.isLiveStream() && item.isDownloadable()) {
				if (audioCache != null) {
					if (audioCache.isDownloaded(item.uri)) {
						Intent playService = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playService.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
						playService.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
						int audioPosition = getSeekPosition();
						playService.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", audioPosition);
						audioCache.putInt(item.uri, audioPosition);

						// A cached file plays as PLAYING unless the service is on this same file
						// and reports streaming.
						CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isStreaming()) {
								status = CacheItem.CacheState.STREAMING;
							}
						}

						setStatusText(status);
						startAudio(playService);
					}
					else if (playerType == PlayerType.STREAM) {
						Intent playService = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playService.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
						playService.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
						int audioPosition = getSeekPosition();
						playService.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", audioPosition);
						audioCache.putInt(item.uri, audioPosition);

						// Streaming shows STREAMING unless the service is on this file and reports
						// playing from the cache.
						CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isPlayingFromCache()) {
								status = CacheItem.CacheState.PLAYING;
							}
						}

						setStatusText(status);
						startAudio(playService);
					}
					else if (isDownloadable(item.uri)) {
						String uri = item.uri;
						if (uri != null && uri.length() > 0) {
							// The download needs external storage; without it a toast is shown and
							// nothing is queued.
							if (!StorageUtils.isExternalStorageAvailable()) {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
							else {
								// The position is stored before the download starts.
								audioCache.putInt(item.uri, getSeekPosition());
								// A false result from download means it could not start, which is
								// reported with a toast.
								if (!audioCache.download(uri, false, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Does nothing without a playlist or an item at the index; otherwise sets trackIndex and fills
	 * the title, track number, date, description and artist views, then restores status, position,
	 * duration and controls.
	 */
	private void loadTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String pubDate = item.date;

		if (pubDate != null && pubDate.length() > 0) {
			Date date = DateParser.parse(pubDate);
			Date today = new Date();
			if (date != null) {
				// A parsed date becomes an abbreviated relative span counted in minutes or more;
				// an unparseable date is shown as the raw text.
				pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				pubDate = item.date;
			}
		}
		else {
			pubDate = "";
		}
		
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}
		
		TextView trackView = (TextView) findViewById(R.id.track_text);	
		if (trackIndex != -1 && playlist != null) {
			// The count is 1-based, so index 0 of a 12-item playlist reads as 1 of 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			} 
		}
		else {
			if (trackView != null) {
				trackView.setVisibility(View.GONE);
			}
		}
		
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0) {
			if (dateView != null) {
				dateView.setText(pubDate);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null) {
			if (description != null) {
				descriptionView.setText(description);
			}
			else {
				descriptionView.setText(getString(R.string.no_description));
			}
		}
		
		TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = (View) findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		// A null artist counts as empty, which hides the artist heading, line and text.
		String artist = item.artist != null ? item.artist : "";
		if (artist.length() > 0) {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}			
		}
		
		// The cached state and position are shown first; the service state below can then replace
		// them.
		refreshStatus(item.uri);
		restoreProgress(item.uri);
		
		int length = item.duration;
		
		if (length > 0) {
			// Duration is in seconds and the seek bar in milliseconds, so 1800 seconds gives a max
			// of 1800000.
			setTotalTime(TimeFormat.formatSeconds(length));
			if (getSeekBar() != null) {
				seekBar.setMax(length * 1000);
			}
		}
		
		updateGotoMenu();
		updateDownloadMenu();

		if (audioService != null) {
			updateControls(isCurrentTrackActive() && audioService.isPlaying());
            // state is null when the service is on another track, so no branch runs and the cached
            // status from refreshStatus stays.
            PlaybackState state = isCurrentTrackActive() ? audioService.getPlaybackState() : null;
            if (state == PlaybackState.Playing) {
                updateProgressUi();
                stopBlinking();
                setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() &&
                            (audioCache == null || !audioCache.isDownloaded(item2.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
		}

		String titleForAnalytics = getActivityTitleForAnalytics();
		String typeForAnalytics = "Podcast (" + ResourceLookup.getResourceName(this, screenId) + ")";
	}

	/**
	 * Runs only once the time view has been found, and always leaves it visible so blinking never
	 * ends on the hidden phase.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The blink runnable toggles the time view on each tick until stopBlinking or onStop stops it.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing while the cache is unbound.
	 */
	private void refreshStatus(String uri) {
		if (audioCache != null) {
			CacheItem.CacheState status = audioCache.getType(uri);
			setStatusText(status);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Shows free text, such as an error or download progress, instead of a state label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Acts only on the service's current track. PAUSED is recorded in the cache before the PAUSE
	 * intent is sent, so the stored state is right even if the screen closes at once.
	 */
	private void pausePlayback() {
		if (!isCurrentTrackActive()) {
			return;
		}

		if (audioCache != null) {
			audioCache.putAs(getCurrentUri(), CacheItem.CacheState.PAUSED);	
		}

		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PAUSE", null, context, AudioService.class);
		startService(intent);
	}

	/**
	 * False while the cache is unbound; true for both QUEUED and DOWNLOADING.
	 */
	private boolean isQueued(String uri) {
		boolean queued = false;
		if (audioCache != null) {
			CacheItem.CacheState type = audioCache.getType(uri);
			queued = (type == CacheItem.CacheState.QUEUED || type == CacheItem.CacheState.DOWNLOADING);
		}

		return queued;
	}
}
