/*
 * Shows one episode of the current podcast playlist and controls its playback and download through
 * two bound services: one plays audio, and one caches files with a position and state for each
 * file. onStart fetches the playlist, shows the chosen track, binds both services and registers
 * three receivers. onStop saves the cache file, unbinds and unregisters, so the service fields
 * stay null until the next connection callback. Broadcasts and connection callbacks, filtered to
 * the shown track or file, flow into showTrack, syncWithService, setStatus and the menu updaters.
 * These redraw the seek bar, times, buttons, status text and menu items.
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

import java.util.Date;

public class Podcast29881_Episode extends MivorioActivity {
	/**
	 * Ids of the entries built in onCreateContextMenu and matched in onContextItemSelected. They
	 * must stay distinct, since addMenuItem skips an id already in the menu and the switch takes
	 * the first matching case.
	 */
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE = 19;

	/**
	 * Static and private. When false, onPrepareOptionsMenu hides the download, cancel and delete
	 * items, and onCreateContextMenu leaves out both download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * A single helper shared by every instance, used only to answer isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Stays -1 until onCreate looks up the id for this podcast page; the lookup is skipped once a
	 * value is set.
	 */
	int pageId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 while none is shown. showTrack sets it only
	 * for an index that yields an item, and onSaveInstanceState saves it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * When true, the share item is pinned to the toolbar with its own icon; when false,
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareItem = true;
	/**
	 * Starts as STREAM and is replaced with the stored preference in each onStart. The play button
	 * and the play context entry pass it to playItem, which may download before playing when it is
	 * not STREAM.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	/**
	 * Bound audio service. It is set in onServiceConnected and cleared on disconnect and in
	 * onStop, so code that runs between onStop and the next connection sees null.
	 */
	private AudioService audioService;
	private android.view.View controlsView;
	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	private SeekBar seekBar;
	private Playlist playlist;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * serviceBound turns true once the connection arrives, while serviceBindRequested turns true
	 * at the bindService call. So onStart does not bind twice while waiting, and onStop still
	 * unbinds a binding that has not connected yet.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Created with the activity, so it posts to the main thread; it restores the status text after
	 * a delete.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for text and icons. Masking Color.WHITE keeps the white color bits and lowers the alpha
	 * to 0xDF; applyThemeColor later replaces it with a given or theme-derived color.
	 */
	private int themeColor = Color.WHITE & 0xdfffffff;
	/**
	 * The last toolbar swatch other than -1, used as the background of the controls row and the
	 * header row.
	 */
	private int swatchColor;
	/**
	 * Bound cache service, with the same lifecycle as audioService. The download, delete and save
	 * actions fall back to a start command to AudioCacheService when it is null.
	 */
	private AudioCacheService audioCache;
	/**
	 * Same pair of flags as serviceBound and serviceBindRequested, applied to the cache
	 * connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * One instance each, shared by the two buttons and the controls container; updateControls
	 * swaps which one the container uses.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Returns "" with no playlist or an invalid index. Receivers require a non-empty incoming uri
	 * before comparing, so an empty current uri never matches a broadcast.
	 */
	private String getCurrentFileUri() {
		return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
	}

	/**
	 * False while the cache is unbound. Otherwise true for any state outside QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING; for example, an entry left CANCELLED or ERROR can be downloaded
	 * again, and so can a PAUSED or STREAMING one.
	 */
	private boolean canDownload(String uri) {
		boolean result = false;
		if (audioCache != null) {
			final CacheItem.CacheState state = audioCache.getType(uri);
			if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
					&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * False while the cache is unbound; it decides whether the options menu and the context menu
	 * offer to cancel.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if (audioCache != null) {
			final CacheItem.CacheState state = audioCache.getType(uri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Finds the bar lazily because onStop clears the field. Callers test this result and then use
	 * the field seekBar directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * NONE, or an unbound cache, falls back to defaultState, so a real cache state wins over the
	 * playback-derived default. A PAUSED left from before yields to it too, since callers pass the
	 * state that the service plays or stops in.
	 */
	private CacheItem.CacheState getCacheStateOr(String file, CacheItem.CacheState defaultState) {
		final CacheItem.CacheState currentState = audioCache != null ? audioCache.getType(file) : CacheItem.CacheState.NONE;
		return currentState == CacheItem.CacheState.NONE || currentState == CacheItem.CacheState.PAUSED ? defaultState : currentState;
	}

	/**
	 * STOPPED and READY clear the text instead of showing their label, so an idle track shows no
	 * status. Any other state shows the label the enum supplies for this context.
	 */
	private void setStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
				statusText.setText(status.getLabel(this));
			}
			else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Each time setter looks up its view on first use and does nothing when the layout lacks that
	 * view.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Sets free text, such as buffering, progress or error messages, in the same view setStatus
	 * writes, so the next setStatus call replaces it.
	 */
	private void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * An itemColor of -1 means no color was given. The theme's toolbar color is then used if the
	 * theme defines one; otherwise the previous themeColor stays. The result tints the play and
	 * pause icons with SRC_IN, which keeps each icon's shape and replaces its color, and it also
	 * colors the five text views below.
	 */
	private void applyThemeColor(int itemColor) {
		if (itemColor == -1) {
			// Derive the item color from the toolbar theme, if the app theme defines one.
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				final int toolbarColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, toolbarTheme));
				themeColor = toolbarColor;
			}
		}
		else {
			themeColor = itemColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView elapsedTimeText = (TextView)findViewById(R.id.time_current);
		if (elapsedTimeText != null) {
			elapsedTimeText.setTextColor(themeColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(themeColor);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(themeColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(themeColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(themeColor);
		}
	}

	/**
	 * Adds the entry only when its id is absent, so calling it twice for one id leaves a single
	 * entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
		}
	}

	/**
	 * Starts the shown track. Local files and live streams play at once. Other remote files play
	 * from the cache when cached, stream when mode is STREAM, and otherwise start a download whose
	 * third argument is true, matching the autoplay download in the context menu. A missing
	 * playlist or track does nothing.
	 */
	private void playItem(PlayerType mode) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				if (audioService != null) {
					// Handing the playlist to the service first makes the TRACK_INDEX sent below
					// refer to this screen's playlist. Player type 2 is the same value sent as
					// PLAYER_TYPE and checked in STATE_CHANGED broadcasts.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayWhenReady(true);
				}
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isLocal() || item.isLiveStream()) {
						final Intent startIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						startIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
						// The start offset is the seek bar position. The same value is stored in
						// the cache, so a later showTrack or sync shows the bar there again.
						final int seekTo = getSeekPosition();
						startIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
						if (audioCache != null) {
							audioCache.putInt(item.uri, seekTo);
						}
						setStatus(CacheItem.CacheState.PLAYING);
						startAudioService(startIntent);
					}
					else if (!item.isLiveStream() && item.isDownloadable()) {
						if (audioCache != null) {
							if (audioCache.isDownloaded(item.uri)) {
								final Intent startIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								startIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
								startIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
								final int seekTo = getSeekPosition();
								startIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
								audioCache.putInt(item.uri, seekTo);

								// Keep the "STREAMING" state if the audio service is already streaming this file.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									setStatus(CacheItem.CacheState.STREAMING);
								}
								else {
									setStatus(CacheItem.CacheState.PLAYING);
								}
								startAudioService(startIntent);
							}
							else if (mode == PlayerType.STREAM) {
								if (audioCache != null) {
									final Intent startIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									startIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
									startIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
									final int seekTo = getSeekPosition();
									startIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
									audioCache.putInt(item.uri, seekTo);

									// Keep the "PLAYING" state if the audio service is already playing this file locally.
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
										setStatus(CacheItem.CacheState.PLAYING);
									}
									else {
										setStatus(CacheItem.CacheState.STREAMING);
									}
									startAudioService(startIntent);
								}
							}
							else if (canDownload(item.uri)) {
								final String uri = item.uri;
								if (uri != null && uri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCache.putInt(item.uri, getSeekPosition());
										// The bar position is stored first so the cached entry
										// keeps it during the download. A false return is reported
										// to the user as a failure to start.
										if (!audioCache.download(uri, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else {
							// Without a bound cache there is no way to check for a cached copy, so
							// a remote file is neither played nor downloaded.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * startService keeps the service running apart from this binding. A first bind reuses the same
	 * intent and syncs later in onServiceConnected; an existing binding syncs right away.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncWithService();
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so 0 is then sent and stored as the offset.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * The container's listener is swapped so a tap anywhere on it acts like the visible button:
	 * pause while playing, play otherwise. Exactly one of the two buttons is visible after each
	 * call.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A swatch of -1 leaves the backgrounds as they are. The text color is always passed on, and a
	 * -1 there makes applyThemeColor fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.swatchColor);
			}
			LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast29881_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Wires the buttons and their context menu, resolves the page id, restores the saved index,
	 * loads the banner and sets the initial tint. The track itself is shown from onStart, once the
	 * playlist has been fetched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast29881_activity_title);

		// A long press on either button or on the controls container opens the menu built in
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = (android.widget.ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		// Resolved only while still -1, so an id that is already set is kept.
		if (pageId == -1) {
			pageId = ResourceLookup.getResourceId(this, "com.mivorio.dev245803.app721966.Podcast29881");
		}

		if (savedInstanceState != null) {
			// Restored under the key that onSaveInstanceState writes; onStart shows this index
			// after it fetches the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast29881_PlaylistManager.getCurrentPlaylist();
				showTrack(intentTrackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 asks applyThemeColor for the theme's toolbar color until onToolbarSwatchReady
		// supplies one.
		applyThemeColor(-1);
	}

	/**
	 * Binds the services, registers the receivers and shows the track on each start. Everything
	 * set up here is undone in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The playlist comes from the shared manager; if the manager returns null, playlist stays
		// null and no track is shown.
		if (playlist == null) {
			playlist = Podcast29881_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast29881_PlaylistManager.getCurrentPlaylist();
		}

		// A restored or earlier index wins over the launch intent's TRACK_INDEX, so returning to
		// this screen keeps the episode that was shown.
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						showTrack(intentTrackIndex);
					}
				}
			}
		}

		// Re-read on every start, so a change made on the preferences screen applies after
		// returning.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The bind intent carries the START action and player type 2. BIND_AUTO_CREATE creates the
		// service if needed, and the flag blocks a second bind while the connection is pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent startIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service binds the same way. Its connection callback switches to this podcast's
		// cache file before reading any state.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent startIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Receivers are registered only while their field is null, and onStop resets the fields,
		// so each start registers one of each.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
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

		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerLocalReceiver(fileDownloaderReceiver, filter);
			}
		}

		// Cache broadcasts carry FROM_URI or FILE and are matched to the shown file in the
		// receiver; the LOADED broadcast is matched by cache file name instead.
		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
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

		// Until a connection arrives, audioService is null and this call only looks up the seek
		// bar; the full sync runs again in onServiceConnected.
		syncWithService();
	}

	/**
	 * Saves the cache, then undoes what onStart set up: the two bindings, the three receivers and
	 * the cached view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// When bound, the cache is written to this podcast's file directly; otherwise a SAVE_CACHE
		// start command names the same file.
		if (audioCache != null) {
			audioCache.saveCacheFile("Podcast29881_cache.dat");
		}
		else {
			final Intent saveIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", "Podcast29881_cache.dat");
			startService(saveIntent);
		}

		// Blinking stops and the time is forced visible, so it is not left hidden after a paused
		// state.
		if (blinker != null) {
			blinker.stop();
		}

		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}

		// A pending request is unbound too, since bindService was already called. Clearing both
		// flags lets the next onStart bind again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached view references are dropped and looked up again on next use.
		statusText = null;
		seekBar = null;
	}

	/**
	 * True when the bound service holds the same playlist as this screen, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True whenever the service is on this playlist at this screen's track, whether playing,
	 * paused or stopped; callers test isPlaying or isPaused on top of it.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty file never matches, so a broadcast without a file cannot update the shown
	 * track.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
	}

	/**
	 * Acts only when the service is on this track. The cache entry is marked PAUSED before the
	 * PAUSE command, and getCacheStateOr later treats that mark as no state.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			if (audioService.currentTrackIndex == trackIndex) {
				if (audioCache != null) {
					audioCache.putAs(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
				}
				final Intent pauseIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * The item shows when the service is bound, a track is shown, the playlist is active and its
	 * current index differs from the shown one. For example, the service on index 2 while index 5
	 * is shown makes it visible. The menu is invalidated only when visibility changes.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentItem != null) {
			final boolean visible = gotoCurrentItem.isVisible();
			final boolean showingCurrentItem =
					audioService == null ||
					trackIndex == -1 ||
					!isPlaylistActive() ||
					(playlist != null && playlist.getCurrentIndex() == trackIndex);
			final boolean showingCurrentItem2 = !showingCurrentItem;
			if (visible != showingCurrentItem2) {
				gotoCurrentItem.setVisible(showingCurrentItem2);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows the cache state of the uri, or changes nothing while the cache is unbound.
	 */
	private void updateCacheStatus(String uri) {
		if (audioCache != null) {
			final CacheItem.CacheState state = audioCache.getType(uri);
			setStatus(state);
		}
	}

	/**
	 * Reads the integer the cache keeps for the uri, which this screen writes with seek positions
	 * in milliseconds. Only a positive value moves the bar, raising its max when needed: a bar
	 * with max 60000 and a stored 90000 gets max 90000 and progress 90000, and the time text shows
	 * that value.
	 */
	private void updateDownloadProgress(String uri) {
		if (audioCache != null) {
			final int downloadProgress = audioCache.getInt(uri);
			if (downloadProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setMax(Math.max(seekBar.getMax(), downloadProgress));
					seekBar.setProgress(downloadProgress);
					setCurrentTime(TimeFormat.formatMillis(downloadProgress));
				}
			}
		}
	}

	/**
	 * doesFileExist holds for a downloadable item that is not cached yet. Download shows when that
	 * holds and canDownload agrees, cancel while the state is DOWNLOADING, and delete once the
	 * file is cached. Each item changes only when its visibility differs, and the menu is
	 * invalidated once at the end. With no cache or no playlist, all three are hidden.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidateMenu = false;
		if (audioCache != null && playlist != null) {
			final String uri = getCurrentFileUri();
			final AudioItem currentItem = playlist.getItem(trackIndex);
			final boolean doesFileExist = currentItem != null && currentItem.isDownloadable() && !audioCache.isDownloaded(uri);
			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean showDownloadItem = doesFileExist && canDownload(uri);
				if (visible != showDownloadItem) {
					downloadItem.setVisible(showDownloadItem);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				final boolean isDownloading = audioCache != null && audioCache.getType(uri) == CacheItem.CacheState.DOWNLOADING;
				final boolean showCancelItem = doesFileExist && isDownloading;
				if (visible != showCancelItem) {
					cancelDownloadItem.setVisible(showCancelItem);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				final boolean showDeleteItem = currentItem != null && currentItem.isDownloadable() && audioCache.isDownloaded(getCurrentFileUri());
				if (visible != showDeleteItem) {
					deleteItem.setVisible(showDeleteItem);
					invalidateMenu = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}
		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Puts the bar and the elapsed time back to zero; the total time is left unchanged.
	 */
	private void resetProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Connection for the audio service. The binder exposes the service through serviceRef; when
	 * get returns null, nothing is marked bound.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			if (audioService != null) {
				serviceBound = true;

				// Sync the seek bar position with the current playback position
				// in case the user has already been using the app.
				syncWithService();

				// Playlist hand-off. An empty service takes this playlist. A matching one replaces
				// this screen's instance, so both share one current index and playback state. A
				// different one is replaced only when it is not preparing, playing or paused, so
				// active playback of another playlist is left alone.
				if (playlist != null) {
					final Playlist serviceCurrentPlaylist = audioService.getPlaylist();
					if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
						playlist = serviceCurrentPlaylist;
					}
					else if (!(serviceCurrentPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
								serviceCurrentPlaylist.playbackState == AudioService.PlaybackState.Playing ||
								serviceCurrentPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Recomputes the goto and download items now that the service is known.
					supportInvalidateOptionsMenu();

					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						// Check if the user selected the same episode as the one that is paused
						// so we need to start blinking.
						if (audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.matches(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				} else {
					// With no playlist yet, this screen adopts the service's non-empty playlist
					// when its player type is 2 and it names this activity's class.
					final Playlist p = audioService.getPlaylist();
					if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
						// Take over the service's playlist if it was started from this activity.
						final String activityClassName = Podcast29881_Episode.this.getClass().getName();
						if (activityClassName.equals(p.ownerClassName) || activityClassName.contains(p.classNameFragment)) {
							playlist = p;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Only the audio fields are cleared; the seek bar keeps its last position until the next
		// sync.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection for the cache service; cacheBound is set even when the reference turns out null.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCache = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			if (audioCache != null) {
				// Switching to this podcast's cache file must come before the reads below, which
				// look up the shown uri in it.
				audioCache.switchCacheFile("Podcast29881_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// When the service is on this track, syncWithService supplies the position
						// instead, so the stored value is not applied over it.
						final boolean sameFile = audioService != null ?
							playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex :
							false;
						if (!sameFile) {
							updateDownloadProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Receives audio service broadcasts; only those about the shown track change the controls and
	 * status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
				final int playerTypeId = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app721966.extra.CURRENT_ITEM");
				// A STATE_CHANGED broadcast counts only when it is for player type 2, the
				// playlist's current index is the shown one and the broadcast item matches it.
				// Anything else resets the bar and shows the play button.
				if (playerTypeId == 2 &&
					playlist != null &&
					currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.matches(playlist.getCurrentItem())) {
					// Playing the current track of this activity so update the UI
					// to reflect the current playback state.
					final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
					updateControls(newState == AudioService.PlaybackState.Playing);
					if (newState == AudioService.PlaybackState.Playing) {
						syncWithService();
						stopBlinking();
						final CacheItem.CacheState defaultStatus = CacheItem.CacheState.PLAYING;
						setStatus(getCacheStateOr(getCurrentFileUri(), defaultStatus));
					} else if (newState == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatus(CacheItem.CacheState.PAUSED);
					} else if (newState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						final CacheItem.CacheState defaultStatus = CacheItem.CacheState.STOPPED;
						setStatus(getCacheStateOr(getCurrentFileUri(), defaultStatus));
					} else if (newState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							final AudioItem item = playlist.getItem(trackIndex);
							// Buffering shows only for a remote downloadable file without a cached
							// copy; other prepares leave the status text as it was.
							if (item != null && item.isDownloadable() && !(audioCache != null && audioCache.isDownloaded(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					if (newState == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					// The chosen episode is not the one playing so stop the seek
					// bar progress and set the buttons to the default state.
					resetProgress();
					updateControls(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored. The shown file's position moves the bar
				// and the time text and updates the cached position, so reopening the episode
				// shows it there.
				final String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
				if (isCurrentFile(file)) {
					final int seek = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormat.formatMillis(seek));
					}
					if (audioCache != null) {
						// Keep the cached playback position of this file up to date.
						audioCache.putInt(file, seek);
					}
				}
			} else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored on this screen.
			} else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
				// A -1 default, or an index with no item, is ignored by showTrack. A different
				// valid index makes this screen follow the service to the new track.
				final int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
				// Errors show only while the service is bound, and the status stays until another
				// state change replaces it.
				if (audioService != null) {
					setStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives file downloader broadcasts for the shown file: progress text and bar, cancellation
	 * and errors, each followed by a menu refresh.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					final long bytesDownloaded = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows the downloaded and total sizes and the
					// bar appears; a zero total reports only the bytes so far.
					if (totalBytes > 0) {
						setStatusText(TimeFormat.formatDownloadProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Progress is set in kilobytes, and the bar hides once the
						// downloaded kilobytes reach the total.
						final int mbDownloaded = TimeFormat.scaleBytes(bytesDownloaded);
						final int mbTotal = TimeFormat.scaleBytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(mbTotal);
							downloadProgress.setProgress(mbDownloaded);
							downloadProgress.setVisibility(mbDownloaded < mbTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormat.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					setStatus(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
					// A non-empty message is shown in the error format; without one, the generic
					// ERROR label is used. Either way the progress bar hides.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatus(CacheItem.CacheState.ERROR);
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

	/**
	 * Receives cache service broadcasts. LOADED is matched on this podcast's cache file name; the
	 * others are matched on the shown file's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
				if (fileName != null && fileName.equals("Podcast29881_cache.dat")) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
					// With autoplay the finished file is played at once. In both branches the
					// service's current position, when the service is on this track, is stored
					// with the new state so the cached entry resumes from there.
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
					if (autoplay) {
						final Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatus(CacheItem.CacheState.PLAYING);
						if (fromUri != null && audioCache != null && playlist != null) {
							// For example, with the service on this track at 42000 ms, the entry
							// becomes 42000 with PLAYING. With the service elsewhere or unbound,
							// only the state is written.
							final int currentSeekPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							if (currentSeekPosition != -1) {
								audioCache.putIntAs(fromUri, currentSeekPosition, CacheItem.CacheState.PLAYING);
							}
							else {
								audioCache.putAs(fromUri, CacheItem.CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
						startAudioService(playIntent);
					}
					else {
						// Without autoplay, the entry is marked DOWNLOADED and no playback starts.
						setStatus(CacheItem.CacheState.DOWNLOADED);
						if (fromUri != null && audioCache != null && playlist != null) {
							final int currentSeekPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							if (currentSeekPosition != -1) {
								audioCache.putIntAs(fromUri, currentSeekPosition, CacheItem.CacheState.DOWNLOADED);
							}
							else {
								audioCache.putAs(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The deleted message shows for 4.5 seconds. Then the status comes from the
					// service when it is playing or paused, otherwise from the cache state, and
					// the menu is refreshed.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatus(CacheItem.CacheState.PAUSED);
									}
									else if (audioCache != null) {
										final String currentFileUri = getCurrentFileUri();
										final CacheItem.CacheState cacheState = audioCache.getType(currentFileUri);
										setStatus(cacheState);
									}
								}
								else if (audioCache != null) {
									final String currentFileUri = getCurrentFileUri();
									final CacheItem.CacheState cacheState = audioCache.getType(currentFileUri);
									setStatus(cacheState);
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast29881_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
					final String statusValue = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATUS");
					if (statusValue != null) {
						// The STATUS extra must name a CacheState constant exactly, or valueOf
						// throws; a missing extra is skipped.
						final CacheItem.CacheState newState = CacheItem.CacheState.valueOf(statusValue);
						setStatus(newState);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Plays with the preferred mode, the same as the play context entry.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playItem(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is on this track; otherwise the tap does nothing.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Refreshes the seek bar from the service when it is prepared on this track, otherwise from
	 * the position stored in the cache. It then reinstalls the drag listener and sets the buttons.
	 * While the service is unbound, only the view lookup happens.
	 */
	private void syncWithService() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isAudioServiceOnCurrentList = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean currentItem = isAudioServiceOnCurrentList &&
				audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && currentItem) {
				// Duration and position are in milliseconds. The one-second updater starts only
				// while playing, and each later sync during playback posts it again.
				seekBar.setMax(audioService.getDuration());
				final int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.formatMillis(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormat.formatMillis(duration));
				}
				else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Off this track, the bar shows the stored position: a bar with max 0 and a stored
				// 30000 gets max 30000. With no cache or no item, the bar goes to 0 and the time
				// text is left as it is.
				final AudioItem currentItem2 = playlist != null ? playlist.getItem(trackIndex) : (AudioItem)null;
				if (audioCache != null && currentItem2 != null) {
					final int seekPosition = audioCache.getInt(currentItem2.uri);
					if (seekPosition > 0) {
						seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.formatMillis(seekPosition));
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
			// A user drag seeks the service only when it is on this track, but the time text and
			// the cached position always follow. So the next play starts from the dragged point
			// through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						final boolean isAudioServiceOnCurrentList = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
						final boolean currentItem = isAudioServiceOnCurrentList &&
							audioService.currentTrackIndex == trackIndex;
						if (currentItem) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.formatMillis(progress));
						if (audioCache != null) {
							audioCache.putInt(getCurrentFileUri(), progress);
						}
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) { }
				public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			// The pause button shows only while the service is playing this track.
			updateControls(audioService.isPlaying() && currentItem);
		}
	}

	/**
	 * Ticks once a second. It moves the bar while the service is on this track and reposts itself
	 * only while playing, so a pause or stop ends the chain until syncWithService posts it again.
	 */
	private Runnable progressUpdater =
		new Runnable() {
			public void run() {
				if (seekBar != null && audioService != null) {
					// Only update while the audio service is playing or paused
					if (audioService.isPlaying() || audioService.isPaused()) {
						final boolean isAudioServiceOnCurrentList = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
						final boolean currentItem = isAudioServiceOnCurrentList &&
							audioService.currentTrackIndex == trackIndex;
						if (currentItem) {
							int seekPosition = audioService.getPosition();
							if (seekPosition > 0) {
								seekBar.setProgress(seekPosition);
								setCurrentTime(TimeFormat.formatMillis(seekPosition));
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
				}
			}
		};

	/**
	 * Each tick flips the visibility of the current time. visible starts false, so the first tick
	 * hides the text and the second shows it; the interval belongs to BlinkTimer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		private boolean visible;
		public void run() {
			if (currentTimeText != null) {
				if (visible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				visible = !visible;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the time visible after stopping, so a stop between ticks cannot leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so the update methods can
	 * toggle them between menu rebuilds. Any of them is null if the menu resource lacks it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

	/**
	 * A relaunch with a new intent refreshes the playlist from the manager, keeping the old one if
	 * the manager returns null, and shows TRACK_INDEX when it is given.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist playlist = Podcast29881_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				showTrack(intentTrackIndex);
			}
		}
	}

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

	/**
	 * The goto item shows when the service holds this playlist and the playlist's current index is
	 * set and differs from the shown one; without a service or a playlist it hides.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrackIndex = playlist.getCurrentIndex();
				visible = visible && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
				gotoCurrentItem.setVisible(visible);
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// The download items depend on downloadEnabled, a bound cache and a playlist. Here cancel
		// shows while the state is QUEUED or DOWNLOADING.
		if (downloadEnabled && audioCache != null && playlist != null) {
			final String uri = getCurrentFileUri();
			final AudioItem currentItem = playlist.getItem(trackIndex);
			final boolean doesFileExist = currentItem != null && currentItem.isDownloadable() && !audioCache.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(doesFileExist && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(doesFileExist && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCache.isDownloaded(getCurrentFileUri()));
			}
		}
		else {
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

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		final Intent intent;
		switch (item.getItemId()) {
			case R.id.preferences: {
				final Intent preferences = new Intent(this, PodcastPreferences.class);
				startActivity(preferences);
				result = true;
				break;
			}
			// The share text is the episode title, then artist, album and abbreviated date in
			// parentheses when present, then the uri. For example, title T, artist A, album B and
			// no date give "T (A, B) " followed by the uri. Without a playlist only the screen
			// title is shared, and an invalid track shares an empty text.
			case R.id.share: {
				String shareText = "";
				final String title = getTitle().toString();
				if (playlist == null) {
					// Just share the title in case we do not have a playlist for detailed info
					shareText = title;
				}
				else {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String details = currentItem.title;
						final String author = currentItem.artist;
						final String album = currentItem.album;
						final String recordingDate = currentItem.date;
						final boolean hasAuthor = author != null && author.length() > 0;
						final boolean hasAlbum = album != null && album.length() > 0;
						final boolean hasRecordingDate = recordingDate != null && recordingDate.length() > 0;
						if (hasAuthor || hasAlbum || hasRecordingDate) {
							details += " (";
							if (hasAuthor) {
								details += author;
								if (hasAlbum) {
									details += ", " + album;
								}
								if (hasRecordingDate) {
									final Date recordingDateObj = DateParser.parse(recordingDate);
									if (recordingDateObj != null) {
										details += ", " + DateUtils.formatDateTime(this, recordingDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								details += album;
								if (hasRecordingDate) {
									final Date recordingDateObj = DateParser.parse(recordingDate);
									if (recordingDateObj != null) {
										details += ", " + DateUtils.formatDateTime(this, recordingDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasRecordingDate) {
								final Date recordingDateObj = DateParser.parse(recordingDate);
								if (recordingDateObj != null) {
									details += DateUtils.formatDateTime(this, recordingDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							details += ")";
						}
						shareText = details + " " + currentItem.uri;
					}
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				result = true;
				break;
			}
			// Stop goes to the service only when it holds this playlist, even if it is on another
			// track of that playlist.
			case R.id.stop: {
				if (isPlaylistActive()) {
					final Intent stopIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				result = true;
				break;
			}
			// With the cache unbound, the request goes as a DOWNLOAD start command with AUTOPLAY
			// false, matching the direct call.
			case R.id.download: {
				if (audioCache != null) {
					audioCache.download(getCurrentFileUri(), false, false);
				} else {
					final Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				result = true;
				break;
			}
			case R.id.cancel_download: {
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFileUri());
				}
				result = true;
				break;
			}
			// Jumps to the playlist's current index, or tells the user when there is none.
			case R.id.goto_current_track: {
				if (playlist != null) {
					final int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			}
			// Rewind seeks the service to 0 and zeroes the cached position of the playlist's
			// current item, which can differ from the shown track. The bar resets only when the
			// service is on the shown track.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCache.putInt(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				result = true;
				break;
			}
			// The cache's DELETED broadcast then updates the status and the menu.
			case R.id.delete: {
				if (audioCache != null) {
					audioCache.deleteCachedFile(getCurrentFileUri());
				} else {
					final Intent deleteIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				result = true;
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Saves the shown index, -1 included, for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Builds entries only with a bound cache and a playlist. A downloadable file not yet cached
	 * gets download, cancel and stream entries by cache state, plus pause and stop when the
	 * service is on this track. Any other file gets play, pause and stop by playback state. Rewind
	 * and delete can be added in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCache != null && playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !audioCache.isDownloaded(getCurrentFileUri())) {
					if (downloadEnabled) {
						if (canDownload(getCurrentFileUri())) {
							addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
						}
					}
					if (isQueuedOrDownloading(getCurrentFileUri())) {
						addMenuItem(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					// Offer streaming only while the file is not already streaming, downloading, downloaded, playing or paused.
					boolean showStreamItem = false;
					if (audioCache != null) {
						final CacheItem.CacheState state = audioCache.getType(getCurrentFileUri());
						showStreamItem = state != CacheItem.CacheState.STREAMING
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING
								&& state != CacheItem.CacheState.PAUSED;
					}
					if (showStreamItem) {
						addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackPlaying()) {
						if (audioService.isPlaying()) {
							addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
						}
					}
					if (isCurrentTrackPlaying()) {
						if (audioService.isPlaying() || audioService.isPaused()) {
							addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
						}
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						// With no service, isCurrentTrackPlaying is false, so play is always
						// offered here.
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind is offered only when the bar has moved past 0.
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
					}
				}
				if (audioCache.isDownloaded(getCurrentFileUri())) {
					addMenuItem(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case CONTEXT_MENU_ITEM_PLAY: {
				playItem(playerMode);
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			// Pause acts only when the service is on this track.
			case CONTEXT_MENU_ITEM_PAUSE:
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				result = true;
				break;
			case CONTEXT_MENU_ITEM_STOP: {
				if (isPlaylistActive()) {
					final Intent stopIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				result = true;
				break;
			}
			case CONTEXT_MENU_ITEM_DOWNLOAD: {
				if (audioCache != null) {
					audioCache.download(getCurrentFileUri(), false, false);
				} else {
					final Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				result = true;
				break;
			}
			// Same as download, but it also asks for playback when the download finishes, through
			// the third argument or the AUTOPLAY extra.
			case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY: {
				if (audioCache != null) {
					audioCache.download(getCurrentFileUri(), false, true);
				} else {
					final Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD: {
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFileUri());
				}
				result = true;
				break;
			}
			// Streams whatever the preferred mode is.
			case CONTEXT_MENU_STREAM: {
				playItem(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			// Same steps as the rewind item of the options menu.
			case CONTEXT_MENU_REWIND: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCache.putInt(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				result = true;
				break;
			}
			case CONTEXT_MENU_ITEM_DELETE: {
				if (audioCache != null) {
					audioCache.deleteCachedFile(getCurrentFileUri());
				} else {
					final Intent deleteIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				result = true;
				break;
			}
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Shows an episode only when the playlist yields an item for the index; otherwise nothing
	 * changes, trackIndex included. It fills the title, list position, date, description and
	 * artist, then applies the cache status, stored position and duration. It refreshes the menu
	 * items and, when the service is bound, matches the controls and status to its state for this
	 * track.
	 */
	private void showTrack(final int trackIndex) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				final String title = item.title;
				final String description = item.description;
				final String artist = item.artist != null ? item.artist : "";
				String recordingDate = item.date;
				String date = "";
				// A date that parses is shown relative to now, at minute resolution with
				// abbreviated units. A date that does not parse is shown as given, and no date
				// hides the date view.
				if (recordingDate != null && recordingDate.length() > 0) {
					final Date parsedDate = DateParser.parse(recordingDate);
					final Date currentDate = new Date();
					if (parsedDate != null) {
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = recordingDate;
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				final TextView trackText = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The position is 1-based: index 0 of a 12-item playlist passes 1 and 12 to
					// the x_of_y string.
					final String trackString = getString(R.string.x_of_y,
						this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description text instead.
					if (description != null) {
						descriptionText.setText(description);
					}
					else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// An empty or null artist hides the artist heading, line and text views together.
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
				}
				else {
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

				updateCacheStatus(item.uri);
				updateDownloadProgress(item.uri);

				// The item duration is in seconds while the bar works in milliseconds, so 1800
				// seconds gives a bar max of 1800000. A zero duration leaves the previous total
				// and max.
				if (item.duration > 0) {
					setTotalTime(TimeFormat.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoMenuItem();
				updateDownloadMenuItems();

				// The controls and status follow the service's playing flag and playback state
				// only when it is on this track, the same way the state broadcast does.
				if (audioService != null) {
					updateControls(isCurrentTrackPlaying() && audioService.isPlaying());
					// state is null when the service is on another track, so no branch runs and
					// the cache status set above stays.
					final AudioService.PlaybackState state = isCurrentTrackPlaying() ? audioService.getPlaybackState() : null;
					if (state == AudioService.PlaybackState.Playing) {
						syncWithService();
						stopBlinking();
						final CacheItem.CacheState defaultStatus = CacheItem.CacheState.PLAYING;
						setStatus(getCacheStateOr(getCurrentFileUri(), defaultStatus));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						final CacheItem.CacheState defaultStatus = CacheItem.CacheState.STOPPED;
						setStatus(getCacheStateOr(getCurrentFileUri(), defaultStatus));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							final AudioItem item1 = playlist.getItem(trackIndex);
							if (item1 != null && item1.isDownloadable() && !(audioCache != null && audioCache.isDownloaded(item1.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceLookup.getResourceName(this, pageId)).append(")");
			}
		}
	}
}
