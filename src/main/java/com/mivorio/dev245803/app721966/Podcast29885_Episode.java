/*
 * Shows one episode from a playlist and lets the user play, pause, seek, download, share or delete
 * it. On start it takes the playlist from Podcast29885_PlaylistManager, binds AudioService and
 * AudioCacheService, and registers three receivers. loadTrack fills the screen for trackIndex, and
 * the receivers keep the play/pause buttons, seek bar, status text and menu items in step with
 * broadcasts from the player, the cache and the downloader. User actions call a bound service
 * directly, or send it an intent when it is not bound. Most checks compare playlist and trackIndex
 * with the service's playlist and currentTrackIndex; onStop saves the cache file, unbinds,
 * unregisters and drops cached views, so the next onStart rebuilds all of it.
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

import java.util.Date;

public class Podcast29885_Episode extends MivorioActivity {
	/**
	 * Stays -1 until onCreate resolves it through ResourceLookup from the activity's qualified
	 * name.
	 */
	int analyticsId = -1;
	/**
	 * Static, so it is shared by every instance; nothing in this class assigns it. When false,
	 * onPrepareOptionsMenu hides all three download entries and the context menu leaves out the
	 * two download entries.
	 */
	private static boolean downloadEnabled = true;
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
	/**
	 * -1 means no track is shown. loadTrack sets it only when the playlist has an item at the
	 * index, and onCreate reads it back from saved state under the key "Track".
	 */
	private int trackIndex = -1;
	/**
	 * True pins the share action in the toolbar with its own icon; false removes the share entry
	 * from the options menu.
	 */
	private boolean shareEnabled = true;
	/**
	 * These four references are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so every method that changes their visibility checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Replaced in each onStart by the default play mode from PodcastPreferences; the play button
	 * and the context menu's play entry both pass it to startPlayback.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Created with the activity, so its posted runnables run on the UI thread; it delays the
	 * status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int accentColor = 0xdfffffff;
	/**
	 * Kept as fields so updatePlayPauseButtons can swap the same two listener objects onto the
	 * buttons area instead of creating new ones.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ImageButton playButton, pauseButton;
	private ProgressBar downloadProgress;
	private View buttonsLayout;

	/**
	 * audioServiceBound turns true only once onServiceConnected gets a non-null service.
	 * serviceStartRequested is set as soon as bindService is called, so onStop unbinds even when
	 * the connection has not arrived yet.
	 */
	private boolean audioServiceBound;
	private boolean serviceStartRequested;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Same bound/requested pair as for the audio service, but here cacheBound is set in
	 * onServiceConnected even when the service reference comes back null.
	 */
	private boolean cacheBound, cacheBindRequested;
	private AudioCacheService audioCacheService;
	
	/**
	 * Flipped on each blinker tick; it decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean blinkVisible;
	
	/**
	 * Looks the seek bar up lazily. onStop sets the field to null, so the first call after a
	 * restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Uses the cache's state for uri, and the fallback when the cache service is unbound or
	 * reports NONE, or PAUSED from before the service played or stopped again. With the cache
	 * unbound and fallback PLAYING, the result is PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback) {
		CacheItem.CacheState cacheStatus = audioCacheService != null
				? audioCacheService.getType(uri)
				: CacheItem.CacheState.NONE;
		// With the cache bound and reporting DOWNLOADED for the uri, DOWNLOADED is shown in place
		// of the PLAYING or STOPPED fallback the callers pass.
		return cacheStatus == CacheItem.CacheState.NONE || cacheStatus == CacheItem.CacheState.PAUSED ? fallback : cacheStatus;
	}
	
	// -1 picks the color from the toolbar theme
	private void applyAccentColor(int swatch) {
		// When the toolbar theme attribute does not resolve (attr is 0), accentColor keeps its
		// previous value and that value is still applied to the views below.
		if (swatch == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				android.content.res.TypedArray value = ThemeUtils.resolveStyle(this, attr);
				accentColor = ThemeUtils.resolveColor(value);
			}
		} else {
			accentColor = swatch;
		}
		// Each view is looked up on every call and skipped when the layout lacks it, so this works
		// for layouts that omit any of these ids.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView ct = (TextView)findViewById(R.id.time_current);
		if (ct != null) {
			ct.setTextColor(accentColor);
		}
		TextView st = (TextView)findViewById(R.id.status_text);
		if (st != null) {
			st.setTextColor(accentColor);
		}
		TextView tt = (TextView)findViewById(R.id.time_total);
		if (tt != null) {
			tt.setTextColor(accentColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// A swatch of -1 leaves toolbarColor and both backgrounds unchanged. The body text color
		// is still passed on, and there -1 means the color is taken from the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(bodyTextColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast29885_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	/**
	 * Holds the last usable toolbar swatch; it is written only when a swatch other than -1
	 * arrives.
	 */
	private int toolbarColor;
	
	/**
	 * STOPPED and READY clear the status line; every other state shows the label that the state
	 * itself supplies for this context.
	 */
	private void setCacheStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Pausing only acts when the service is on this screen's playlist and track; see
	 * pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Starts playback in the mode read from preferences in onStart, not a fixed mode.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Shows exactly one of the two buttons and points the surrounding buttons area at the matching
	 * action. Example: playing true hides play, shows pause, and a tap on the area then pauses.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
			buttonsLayout.setOnClickListener(playing ? pauseListener : playListener);
		}		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Adds the entry only when its id is not already in the menu, so two branches adding the same
	 * id still leave a single entry. The ids 11 to 19 are the ones onContextItemSelected switches
	 * on.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * Progress is in milliseconds, since loadTrack sets the maximum to item.duration * 1000;
	 * without a seek bar the position is 0.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Empty when there is no playlist or trackIndex is out of range. Receivers require a non-empty
	 * URI before comparing, so an empty result never matches a broadcast.
	 */
	private String getCurrentUri() {
		return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
	}
	
	/**
	 * True only when the service holds the same playlist and its currentTrackIndex equals this
	 * screen's trackIndex; false whenever the service is unbound.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Null and empty names are rejected before comparing, so no broadcast matches when no track is
	 * loaded.
	 */
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
	}

	/**
	 * False while the cache service is unbound. Otherwise false for QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so a download is offered only when none is pending and the file is
	 * not already in use.
	 */
	private boolean isDownloadable(String uri) {
		boolean downloadable = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getType(uri);
			downloadable = (status != CacheItem.CacheState.QUEUED
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING);
		}
		return downloadable;
	}

	/**
	 * A download counts as queued while it waits or runs; false while the cache service is
	 * unbound.
	 */
	private boolean isQueued(String uri) {
		boolean queued = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getType(uri);
			queued = (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
		}
		return queued;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Without a bound cache service or a playlist, the menu carries only its header title.
			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Download, cancel and stream entries appear only for downloadable items that the
				// cache does not hold; downloaded or non-downloadable items fall to the plain
				// play, pause and stop branches.
				if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri())) {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					// Streaming is offered unless the cache already reports the URI as streaming,
					// downloading, downloaded, playing or paused.
					boolean streamable = false;
					String uri = getCurrentUri();
					if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getType(uri);
						streamable = (status != CacheItem.CacheState.STREAMING
										&& status != CacheItem.CacheState.DOWNLOADING
										&& status != CacheItem.CacheState.DOWNLOADED
										&& status != CacheItem.CacheState.PLAYING
										&& status != CacheItem.CacheState.PAUSED);
					}
					if (streamable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					// Pause and stop need the service to be on this very track; stop also shows
					// while paused so a paused track can be ended.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind appears only when the seek bar has moved past 0; it reads the field
				// directly, so a bar not yet looked up gives no rewind entry.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete from cache - only if file is in the cache
				if (audioCacheService.isDownloaded(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case 11:
			// The bound service is called directly; otherwise a DOWNLOAD intent starts
			// AudioCacheService with the URI and AUTOPLAY true, matching the last argument of the
			// direct call.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, true);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
			getActivityTitleForAnalytics();
			break;
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case 14:
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			break;
		case 18:
			// Acts only when the service holds this playlist. The stored position reset to 0
			// belongs to the playlist's current item, while the bar and time text are reset only
			// when that item is this screen's track.
			if (isPlaylistLoaded()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case 15:
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
			break;
		case 17:
			// Stop is sent as an intent so the service handles it through its start command;
			// nothing here changes the UI, which follows the resulting STATE_CHANGED broadcast.
			if (isPlaylistLoaded()) {
				Intent serviceIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			break;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Like isCurrentTrackActive but without the track check: true when the service holds the same
	 * playlist, whatever track it is on.
	 */
	private boolean isPlaylistLoaded() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);			
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shows "go to current track" when the service holds this playlist and the playlist's current
	 * index differs from trackIndex. Example: trackIndex 2 and current index 5 shows it. The menu
	 * is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean current = gotoTrackItem.isVisible();
			boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistLoaded() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (current != shouldShow) {
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Recomputes download, cancel and delete visibility from the cache state of the current URI
	 * and invalidates the menu once, only if at least one entry changed.
	 */
	private void updateDownloadItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean downloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			// An item is downloadable here only if it allows download and the cache does not yet
			// hold its file; both download and cancel depend on this.
			if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri)) {
				downloadable = true;
			}
			if (downloadItem != null) {
				boolean shouldShow = downloadable && isDownloadable(uri);
				boolean currentShow = downloadItem.isVisible();
				if (currentShow != shouldShow) {
					downloadItem.setVisible(shouldShow);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				// The cancel entry here follows only the DOWNLOADING state of the URI.
				boolean shouldShow = downloadable && audioCacheService != null && audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING;
				boolean currentShow = cancelDownloadItem.isVisible();
				if (currentShow != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				// Delete needs a downloadable item whose file the cache holds, independent of the
				// download entries above.
				boolean shouldShow = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri());
				boolean currentShow = deleteItem.isVisible();
				if (currentShow != shouldShow) {
					deleteItem.setVisible(shouldShow);
					invalidate = true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three entries are hidden, and the menu
			// is invalidated only if one of them was showing.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Acts only when the service is on this playlist and track. The cache entry is marked PAUSED
	 * before the PAUSE intent; resolveCacheStatus treats PAUSED like NONE, so a later Playing
	 * state shows PLAYING instead of this mark.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				if (audioCacheService != null) {
					audioCacheService.putAs(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				Intent serviceIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case R.id.share:
			// The share text is the item title, then artist, album and date in parentheses when
			// any is set, then the URI. Example: title "T", artist "A", album "B", no date gives
			// "T (A, B) " followed by the URI.
			String message = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null) {
					message = item2.title;
						String artist = item2.artist;
						String album = item2.album;
						String dateText = item2.date;
						boolean sArtist = artist != null && artist.length() > 0;
						boolean sAlbum = album != null && album.length() > 0;
						boolean sDate = dateText != null && dateText.length() > 0;
						if (sArtist || sAlbum || sDate) {
							message += " (";
							if (sArtist) {
								message += artist; 
								if (sAlbum) {
									message += ", " + album;
								}
								if (sDate) {
									// Dates that DateParser cannot read are dropped from the text;
									// parsed ones are formatted as an abbreviated date in the
									// device locale.
									Date date = DateParser.parse(dateText);
									if (date != null) {
										message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (sAlbum) {
								message += album;
								if (sDate) {
									Date date = DateParser.parse(dateText);
									if (date != null) {
										message += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (sDate) {
								Date date = DateParser.parse(dateText);
								if (date != null) {
									message += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							message += ")";
						}
						message += " ";
						message += item2.uri;
				}
			} else {
				// With no playlist the activity title is shared instead of episode details.
				message = title;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The message is wrapped in the listening_to string and offered to any app that
			// accepts plain text.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
			startActivity(shareIntent);			
			break;
		// Jumps to the playlist's current track; a toast explains when there is no current track
		// (-1) or no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				} else {
					Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
					t.show();
				}
			} else {
				Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				t.show();
			}
			break;
		// Same steps as the context menu rewind: seek the service to 0, zero the stored position
		// of the playlist's current item, and reset the bar only when this track is active.
		case R.id.rewind:
			if (isPlaylistLoaded()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		case R.id.stop:
			if (isPlaylistLoaded()) {
				Intent serviceIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			break;
		// Downloads without autoplay, through the bound service or, failing that, a DOWNLOAD
		// intent.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			break;
		case R.id.preferences:
			Intent settingsIntent = new Intent(this, PodcastPreferences.class);
			startActivity(settingsIntent);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());  
				int currentIndex = playlist.getCurrentIndex();
				// Visible only when the service holds this playlist and it has a current track
				// other than this one. Example: current index 3 and trackIndex 1 shows it; current
				// index -1 hides it.
				gotoTrackItem.setVisible(isMatch && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Any of these three conditions hides all three download entries.
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = false;
			if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri)) {
				downloadable = true;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				// Here cancel shows for a queued or running download of a file the cache does not
				// yet hold.
				cancelDownloadItem.setVisible(downloadable && isQueued(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Looks the view up on first use and ignores the call when the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}
	
	/**
	 * Resets only the progress and the current-time text; the maximum and the total-time text keep
	 * their values.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Re-finds the seek bar and then takes one of two paths. When the service is prepared on this
	 * track it shows the live position and duration and starts polling if playing; otherwise it
	 * shows the position saved in the cache. Nothing happens while the service is unbound.
	 */
	private void syncPlaybackProgress() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isMatch = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrent = isMatch && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isCurrent) {
				// The maximum comes from the service duration, in the same milliseconds that
				// formatMillis prints.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatMillis(position));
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
					// Starts the one-second polling loop; progressUpdater reposts itself only
					// while the service keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && currentItem != null) {
					int seekPosition = audioCacheService.getInt(currentItem.uri);
					if (seekPosition > 0) {
						// The maximum is widened first so the saved position is not cut down to a
						// smaller maximum. Example: max 60000 and saved 90000 raise the max to
						// 90000 before setting progress.
						seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is replaced on every sync, so only one is ever attached.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags count. On the active track the service seeks at once; either
					// way the position is stored in the cache, so a later start reads it back
					// through getSeekPosition and SEEK_TO.
					if (fromUser && audioService != null) {
						boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (isCurrent) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.putInt(getCurrentUri(), progress);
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
			// The pause button shows only when the service is playing this track; playing another
			// track shows play here.
			boolean isPlaying = audioService.isPlaying();
			boolean playPause = isPlaying && isCurrent;
			updatePlayPauseButtons(playPause);
        }
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Each tick flips the current-time text between visible and invisible. With timeCurrent still
	 * null the tick does nothing and blinkVisible is not flipped.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
		
	});
	
	/**
	 * After stopping the timer the text is forced visible, so a stop that lands on a hidden tick
	 * does not leave the time invisible.
	 */
	private void stopStatusBlink() {
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrent != null) {
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts only once the time view has been found by setCurrentTimeText; before that there is
	 * nothing to blink and the call is ignored.
	 */
	private void startStatusBlink() {
        if (blinker != null && timeCurrent != null) {
        	blinker.start();
			timeCurrent.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Polls the service once per second. While paused it updates the bar once and stops; it
	 * reposts itself only while playing, and only refreshes the bar when the service is on this
	 * track.
	 */
	private Runnable progressUpdater =  new Runnable() {
		@Override
		public void run() {
	        if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
	        	boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	        	if (isCurrent) {
		        	int currentPosition = audioService.getPosition();
		        	if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.formatMillis(currentPosition));
		        	} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
		        	}
	        	}
	        	
		        if (audioService.isPlaying()) {
		        	seekBar.postDelayed(progressUpdater, 1000);
		        }
	        }
		}
	};

	/**
	 * Indexes without an item in the playlist are ignored. trackIndex is set before the views are
	 * filled, so getCurrentUri and the active-track checks below already refer to the new track.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateText = "";
				// A parsable date becomes relative text such as minutes or days ago; an unparsable
				// one is shown as given, and a missing one hides the date view.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateText = item.date;
					}
				}
				
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown one-based. Example: trackIndex 0 in a playlist of 12 passes 1 and 12
					// to the x_of_y string.
					String trackNumber = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (trackText != null) {
						trackText.setText(trackNumber);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// A null artist is treated as empty, which hides the heading, the divider line and
				// the text together.
				String artist = item.artist != null ? item.artist : "";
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
				// Cache status and saved position come first; both are no-ops while the cache
				// service is unbound, and cacheServiceConnection repeats them once it connects.
				refreshCacheStatus(item.uri);
				restoreSavedProgress(item.uri);
				// item.duration is in seconds and the bar works in milliseconds. Example: 1800
				// shows formatSeconds(1800) and sets the maximum to 1800000.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormat.formatSeconds(item.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateGotoTrackItem();
				updateDownloadItems();
				// The controls and status mirror the service's current state. Preparing shows
				// buffering only for downloadable items that isDownloaded does not report for.
				if (audioService != null) {
					updatePlayPauseButtons(isCurrentTrackActive() && audioService.isPlaying());
					// The state is left null when the service is on another track, so none of the
					// branches below run and only the play/pause buttons were updated.
					AudioService.PlaybackState state = isCurrentTrackActive() ? audioService.getPlaybackState() : null;
					if (state == AudioService.PlaybackState.Playing) {
						syncPlaybackProgress();
						stopStatusBlink();
						CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
						setCacheStatus(status);
					} else if (state == AudioService.PlaybackState.Paused) {
						startStatusBlink();
						setCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startStatusBlink();
						CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
						setCacheStatus(status);
					} else if (state == AudioService.PlaybackState.Preparing) {
						startStatusBlink();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								if (currentItem.isDownloadable()) {
									if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
										String buffering = getString(R.string.buffering);
										setStatusText(buffering);
									}
								}
							}
						}
					}
				}
				String activityTitle = getActivityTitleForAnalytics();
				activityTitle = "Podcast (" + ResourceLookup.getResourceName(this, analyticsId) + ")";
			}
		}
	}

	/**
	 * Writes raw text, unlike setCacheStatus which maps a cache state to its label.
	 */
	private void setStatusText(String text) {
		if (this.statusText == null) {
			this.statusText = (TextView)findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(text);
		}
	}

	/**
	 * Does nothing while the cache service is unbound; the status is then set once the cache
	 * connects.
	 */
	private void refreshCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getType(uri);
			setCacheStatus(status);
		}
	}

	/**
	 * Only positive saved positions are applied; 0 or nothing saved leaves the bar as it is.
	 */
	private void restoreSavedProgress(String uri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getInt(uri);
			if (position > 0) {
				SeekBar seekbar = getSeekBar();
				if (seekbar != null) {
					seekbar.setMax(Math.max(seekbar.getMax(), position));
					seekbar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatMillis(position));
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key, so a recreated screen reopens the same track.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void setContentView() {
	    setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast29885_activity_title);
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Registering for a context menu lets a long press open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}		
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		// allow context menu on touch
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		if (analyticsId == -1) {
			analyticsId = ResourceLookup.getResourceId(this, "com.mivorio.dev245803.app721966.Podcast29885");
		}
        // The restored trackIndex is also what onStart passes to loadTrack once the playlist is
        // available.
        if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
        }
  		if (playlist != null && trackIndex == -1) {
  			Intent intent = getIntent();
  			if (intent != null) {
  				// This local shadows the field; loadTrack sets the field only when the playlist
  				// has an item at that index.
  				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
  				playlist = Podcast29885_PlaylistManager.getCurrentPlaylist();
  				loadTrack(trackIndex);
  			}
  		}
  		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 picks the accent color from the toolbar theme until a swatch arrives in
		// onToolbarSwatchReady.
		applyAccentColor(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = null;
			newPlaylist = Podcast29885_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (selectedTrackIndex != -1) {
				loadTrack(selectedTrackIndex);
			}
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast29885_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast29885_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
    			Intent intent = getIntent();
    			if (intent != null) {
    				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    				if (trackIndex != -1) {
    					loadTrack(trackIndex);
    				}
    			}
			}
		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// Start and bind to playback service
		if (!audioServiceBound && !serviceStartRequested) {
			serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The same PLAYER_TYPE value 2 is set on every intent here and checked in
            // AudioServiceReceiver and the connection callback.
            intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start; onStop sets the fields back to
		// null, so the next onStart registers fresh ones.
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
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerLocalReceiver(audioCacheReceiver, filter);
			}
		}
		// Runs before the service is bound in most cases, where it only re-finds the seek bar; the
		// connection callback syncs again.
		syncPlaybackProgress();
	}

	/**
	 * Reacts only to broadcasts whose FROM_URI equals the current track's URI; empty or null URIs
	 * are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long bytesRead = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.PROGRESS_BYTES", 0);
					long contentLength = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.TOTAL_BYTES", 0);
					// With a known length it shows bytes of total and a bar; with length 0 or less
					// only the bytes read are shown. Both byte counts go through scaleBytes for
					// the int bar, and the bar hides once progress reaches the maximum.
					if (contentLength > 0) {
			        	String downloadingStatus = TimeFormat.formatDownloadProgress(context, bytesRead, contentLength, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(downloadingStatus);
						int progress = TimeFormat.scaleBytes(bytesRead);
						int maxProgress = TimeFormat.scaleBytes(contentLength);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxProgress);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
						}
					} else {
			        	String downloadingStatus = TimeFormat.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
						setStatusText(downloadingStatus);
					}
		        	updateDownloadItems();
				}
			} else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setCacheStatus(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusText(context.getString(R.string.error_message, error));
					} else {
						setCacheStatus(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadItems();
				}
			}
		}
	}

	/**
	 * Follows cache broadcasts for the current URI, except LOADED, which is matched by the name of
	 * this screen's cache file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(intentAction)) {
				String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
				// Only this screen's own cache file triggers a menu refresh; loads of other cache
				// files are ignored.
				if (cacheFile != null && cacheFile.equals("Podcast29885_cache.dat")) {
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
					|| "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadItems();
					// After a download the service position is stored along with the new state. -1
					// means the service is not on this track, and then only the state is recorded.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
					// With autoplay the status shows PLAYING and a PLAY intent for trackIndex is
					// started and bound right away.
					if (autoPlay) {
						Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setCacheStatus(CacheItem.CacheState.PLAYING);
						if (fromUri != null && audioCacheService != null && playlist != null) {
							int currentPosition = -1;
							if (isCurrentTrackActive()) {
								currentPosition = audioService.getPosition();
							}
							if (currentPosition != -1) {
								audioCacheService.putIntAs(fromUri, currentPosition, CacheItem.CacheState.PLAYING);
							} else {
								audioCacheService.putAs(fromUri, CacheItem.CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
			            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
			            startAndBindAudio(playIntent);
					} else {
						setCacheStatus(CacheItem.CacheState.DOWNLOADED);
						if (fromUri != null && audioCacheService != null && playlist != null) {
							int currentPosition = -1;
							if (isCurrentTrackActive()) {
								currentPosition = audioService.getPosition();
							}
							if (currentPosition != -1) {
								audioCacheService.putIntAs(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.putAs(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
				        handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setCacheStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											setCacheStatus(audioCacheService.getType(getCurrentUri()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setCacheStatus(audioCacheService.getType(getCurrentUri()));
									}
								}
								updateDownloadItems();
							}
				        }, 4500L);
					}
					Toast.makeText(Podcast29885_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setCacheStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(intentAction)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusText(context.getString(R.string.error_message, error));
					} else {
						setCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
				// This action names the file in the FILE extra rather than FROM_URI.
				String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
					String status = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be the exact name of a CacheState constant;
						// valueOf accepts no other string.
						CacheItem.CacheState com = CacheItem.CacheState.valueOf(status);
						setCacheStatus(com);
						updateDownloadItems();
					}
				}
			}
		}
	}

	/**
	 * Follows player broadcasts. STATE_CHANGED updates the screen only for this track;
	 * POSITION_CHANGED and TRACK_CHANGED keep the bar and the shown track in step with the
	 * service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(intentAction)) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app721966.extra.CURRENT_ITEM");
				// Applies only when the player type is 2, the playlist's current index is this
				// track, and the broadcast item matches the playlist's current item.
				if (type == 2 && playlist != null  && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem())) {
					AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(ps == AudioService.PlaybackState.Playing);
			        if (ps == AudioService.PlaybackState.Playing) {
			        	syncPlaybackProgress();
			        	stopStatusBlink();
			        	CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
			        	setCacheStatus(status);
			        } else if (ps == AudioService.PlaybackState.Paused) {
			        	startStatusBlink();
			        	setCacheStatus(CacheItem.CacheState.PAUSED);
			        } else if (ps == AudioService.PlaybackState.Stopped) {
			        	resetSeekBar();
						startStatusBlink();
			        	CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
			        	setCacheStatus(status);
			        } else if (ps == AudioService.PlaybackState.Preparing) {
						startStatusBlink();
						if (playlist != null) {
							AudioItem currentItem2 = playlist.getItem(trackIndex);
							if (currentItem2 != null) {
								if (currentItem2.isDownloadable()) {
									if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem2.uri)) {
			        					String buffering = getString(R.string.buffering);
			        					setStatusText(buffering);
									}
								}
							}
						}
			        }
			        // The "go to current track" entry is refreshed only when playback starts.
			        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
			        	updateGotoTrackItem();
			        }
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startStatusBlink();
				}
			} else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(intentAction)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
				if (isCurrentFile(filename)) {
					// A missing SEEK_POSITION extra reads as 0. The position is also saved in the
					// cache so it survives this screen being closed.
					int currentPosition = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.formatMillis(currentPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.putInt(filename, currentPosition);
					}
				}
			} else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// ignore
			} else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(intentAction)) {
	            // A different index from the service switches the screen to that track; the same
	            // index leaves it alone.
	            int selectedTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", -1);
		        if (selectedTrackIndex != trackIndex) {
			        loadTrack(selectedTrackIndex);
				}
			} else if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(intentAction) && audioService != null) {
				setCacheStatus(CacheItem.CacheState.ERROR);
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// When the binder yields no service, nothing is set and audioServiceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService != null) {
				audioServiceBound = true;
				syncPlaybackProgress();
				// Take over player
				if (playlist != null) {
					Playlist playlistInProgress = audioService.getPlaylist();
					// If we already have a playlist in progress, return them to it 
					if (playlistInProgress != null && playlistInProgress.size() != 0) {
						// When the service already plays the same playlist, its instance is
						// adopted so both sides share one current index. A different playlist
						// replaces the service's only while it is not preparing, playing or
						// paused, so a running playback is not taken over.
						if (playlist.isSamePlaylist(playlistInProgress)) {
							playlist = playlistInProgress;
						} else if (playlistInProgress.playbackState != AudioService.PlaybackState.Preparing
								&& playlistInProgress.playbackState != AudioService.PlaybackState.Playing
								&& playlistInProgress.playbackState != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
				            audioService.playerType = 2;
						}
					} else {
						audioService.setPlaylist(playlist);
				        audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						boolean isCurrent = playlist.getCurrentIndex() == trackIndex;
						// The blink starts only when the playlist's current item is this track,
						// the service is paused, and the service's current item matches.
						if (isCurrent && audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
								startStatusBlink();
							}
						}
					}
				} else { // Attempt to restore last playlist
					Playlist safePlaylist = audioService.getPlaylist();
					if (safePlaylist != null) {
						if (safePlaylist.size() > 0) {
							if (audioService.getPlayerType() == 2) {
								String activityName = getClass().getName();
								if (activityName.equals(safePlaylist.ownerClassName) || activityName.contains(safePlaylist.classNameFragment)) {
									playlist = safePlaylist;
									loadTrack(playlist.getCurrentIndex());
								}
							}
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound is set even if the binder yields no service, so onStop still unbinds.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The cache file is switched before any lookups, so the states and positions below
				// come from this screen's file.
				audioCacheService.switchCacheFile("Podcast29885_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) { 
						refreshCacheStatus(item.uri);
						// Is this track the one the audio service is on?
						boolean audioIsSelected = false;
						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							audioIsSelected = playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex;
						}
						// Restore the saved position only when the service is not on this track
						if (!audioIsSelected) {
							restoreSavedProgress(item.uri);
						}
					}
					updateDownloadItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		
        if (audioCacheService != null) {
        	audioCacheService.saveCacheFile("Podcast29885_cache.dat");
        } else {
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", "Podcast29885_cache.dat");
            startService(serviceIntent);
        }
		stopStatusBlink();
		// Unbinding is keyed on the flags, so a bind still pending is released too; the service
		// fields are cleared because callbacks stop after unbinding.
		if (audioServiceBound || serviceStartRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			serviceStartRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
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
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Views found lazily are dropped, so they are looked up again after the next start.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Starting the service keeps it running beyond the binding. When not yet bound it binds and
	 * lets onServiceConnected sync; when bound it syncs the bar at once.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			serviceStartRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackProgress();
		}
	}

	/**
	 * Does nothing unless trackIndex is a valid index. Local or live items play from the seek bar
	 * position. For other downloadable items that are not stream-only: when isDownloaded reports true
	 * for the uri, or the mode is STREAM, the item plays; otherwise it is downloaded with
	 * autoplay.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist and is told to play when ready before any PLAY intent
			// is sent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
	            audioService.playerType = 2;
				audioService.setPlayWhenReady(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isLiveStream()) {
		            Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		            intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
			        intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
					// The seek bar position is both sent as SEEK_TO and stored in the cache, so
					// the service resumes where the user left the bar.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.putInt(item.uri, seekPosition);
					}
					setCacheStatus(CacheItem.CacheState.PLAYING);
		            startAndBindAudio(intent);
				} else {
					if (!item.isLiveStream() && item.isDownloadable()) {
						if (audioCacheService != null) {
							if (audioCacheService.isDownloaded(item.uri)) {
					            Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					            intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
						        intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekPosition);
				            	audioCacheService.putInt(item.uri, seekPosition);
								// The label depends on what the service is already doing with this
								// file: STREAMING while it streams it, PLAYING otherwise.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									setCacheStatus(CacheItem.CacheState.STREAMING);
								} else {
									setCacheStatus(CacheItem.CacheState.PLAYING);
								}
					            startAndBindAudio(intent);
							} else {
								// In STREAM mode the file plays without being downloaded first; in
								// any other mode it is downloaded with autoplay.
								if (playerType == PlayerType.STREAM) {
						            Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						            intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
							        intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekPosition();
									intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekPosition);
					            	audioCacheService.putInt(item.uri, seekPosition);
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
										setCacheStatus(CacheItem.CacheState.PLAYING);
									} else {
										setCacheStatus(CacheItem.CacheState.STREAMING);
									}
						            startAndBindAudio(intent);
								} else {
									// The download starts only when no download is pending and the
									// file is not in use; the seek position is stored first so
									// playback after download resumes there.
									if (isDownloadable(item.uri)) {
										String uri = item.uri;
										if (uri != null && uri.length() > 0) {
									        if (StorageUtils.isExternalStorageAvailable()) {
								            	audioCacheService.putInt(item.uri, getSeekPosition());
								            	boolean success = audioCacheService.download(uri, false, true);
								            	// A false return from download shows a toast; the
								            	// status line is not changed.
								            	if (!success) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								            	}
									        } else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									        }
										}
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
}
