/*
 * Shows one episode of a loaded playlist and drives its playback and download through two bound
 * services: an audio service that plays the playlist and a cache service that stores downloaded
 * files. The cache service also keeps a position and a cache state for each uri. trackIndex picks
 * the item on screen. Most actions first check whether the audio service holds this same playlist
 * with this index, and act on the live player only then. onStart loads the playlist, shows the
 * track, binds both services and registers three broadcast receivers, and onStop undoes each step.
 * The connection callbacks and broadcasts then keep the seek bar, time texts, status line,
 * play/pause buttons and menu items in step with both services.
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

public class Podcast29887_Episode extends MivorioActivity {

	/**
	 * Shared by the pause button and by buttonsView while playback is shown. pausePlayback does
	 * nothing unless the service is on this playlist and track.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			pausePlayback();
		}

	}

	/**
	 * Uses playMode, which onStart reloads from the preferences each time, so a preference change
	 * applies when the user comes back to this screen.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles broadcasts from the cache service. Apart from LOADED, each action is ignored unless
	 * its uri extra is non-empty and equals the uri of the shown track, so events for other
	 * episodes leave this screen alone.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// LOADED carries a cache file name rather than an item uri. Only this screen's cache
			// file, the one picked in cacheConnection, triggers a menu refresh.
			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
				if (filename != null && filename.equals("Podcast29887_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// The download progress bar is looked up lazily on first use. A finished or
					// already-cached download hides it.
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
					// AUTOPLAY is set by the download-and-play requests in this class. In that
					// case the finished file goes straight to the audio service with a PLAY
					// intent, and the cache entry is marked PLAYING rather than DOWNLOADED.
					if (intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false)) {
						Intent startIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						showCacheStatus(CacheItem.CacheState.PLAYING);
						if (uri != null && audioCacheService != null && playlist != null) {
							// -1 marks "service not on this track". In that case only the status is
							// stored and the previously saved position is kept.
							int seekPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							if (seekPosition != -1) {
								audioCacheService.putIntAs(uri, seekPosition, CacheItem.CacheState.PLAYING);
							} else {
								audioCacheService.putAs(uri, CacheItem.CacheState.PLAYING);
							}
						}
						// TRACK_INDEX refers to the playlist the service holds. PLAYER_TYPE 2 is
						// the value this class uses for its own player everywhere, and
						// AudioServiceReceiver ignores states carrying any other type.
						startIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
						startAudioService(startIntent);
					} else {
						// Without autoplay, the same position rule applies: a live position is
						// stored only if the service is on this track, otherwise only the state is
						// updated to DOWNLOADED.
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						if (uri != null && audioCacheService != null && playlist != null) {
							int seekPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							if (seekPosition != -1) {
								audioCacheService.putIntAs(uri, seekPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.putAs(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// The deleted notice stays for 4.5 seconds. The delayed runnable then puts
					// back a status taken from the service's playback state, or from the cache
					// entry when nothing is playing or paused.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								// The runnable runs later, so each service field is checked again
								// here; either may have been cleared by onStop or a disconnect in
								// the meantime.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getType(getCurrentUri()));
										}
									}
								} else {
									if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getType(getCurrentUri()));
									}
								}
								updateDownloadMenuItems();
							}

						}, 4500);
					}
					Toast.makeText(Podcast29887_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
					showCacheStatus(status);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String reason = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
					// A non-empty reason is shown through the error_message format string. Without
					// one, the generic ERROR label is shown.
					if (reason != null && reason.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, reason));
					} else {
						CacheItem.CacheState status = CacheItem.CacheState.ERROR;
						showCacheStatus(status);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String name = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATUS");
					if (name != null) {
						// STATUS must be the exact name of a CacheState constant; valueOf throws
						// IllegalArgumentException for any other string.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(name);
						showCacheStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the audio service: playback state, position, track change and error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
				String temp = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app721966.extra.CURRENT_ITEM");
				// The state counts for this screen only if it comes from player type 2, the local
				// playlist's current index is the shown track, and the broadcast item matches that
				// playlist entry. Any other state resets the progress, shows Play and stops
				// blinking. For example, a Playing broadcast for track 4 while track 2 is shown
				// leaves this screen looking stopped.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.matches(playlist.getCurrentItem())) {
					// STATE must name a PlaybackState constant; valueOf throws for a null or
					// unknown value.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(temp);
					updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
					if (newState == AudioService.PlaybackState.Playing) {
						refreshPlayerState();
						Podcast29887_Episode.this.stopBlinking();
						// When Playing, the status comes from the cache entry if it holds one.
						// getCacheStatusOrDefault treats a missing entry or a stale PAUSED as
						// PLAYING.
						showCacheStatus(getCacheStatusOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (newState == AudioService.PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (newState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						Podcast29887_Episode.this.stopBlinking();
						showCacheStatus(getCacheStatusOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (newState == AudioService.PlaybackState.Preparing) {
						// Buffering is shown only for a downloadable item whose file is not in the
						// cache. With no cache service bound, the item counts as not cached.
						Podcast29887_Episode.this.stopBlinking();
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null && item2.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item2.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// A Playing state can change which track is current, so the Go-to menu item is
					// checked again.
					if (AudioService.PlaybackState.valueOf(temp) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					Podcast29887_Episode.this.stopBlinking();
				}
			} else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
				// Positions are tied to a uri, so only the shown episode's position moves the seek
				// bar. The value is also saved in the cache, which lets refreshPlayerState and
				// updateCachedProgress restore it later.
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.putInt(uri, position);
					}
				}
			} else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", -1);
				// Only a different index redisplays. showTrack returns without change if the
				// playlist has no item at that index.
				if (index != trackIndex) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
				// An audio error is shown only while the service is bound; no uri check is made.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Static, so one value serves every instance of this activity. It gates the download entries
	 * in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	private static final MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private AudioService audioService;
	/**
	 * Set only once onServiceConnected gets a live service reference. Before that,
	 * audioBindRequested alone marks the pending bind.
	 */
	private boolean audioBound;

	/**
	 * Set on connection even if the binder's service reference is already gone. In that case
	 * audioCacheService stays null.
	 */
	private boolean cacheBound;

	/**
	 * Set when bindService is called and before the connection arrives, so a repeated onStart does
	 * not bind a second time. It is cleared in onStop, where any requested bind is released.
	 */
	private boolean audioBindRequested;

	/**
	 * Plays the same role for the cache binding as audioBindRequested does for the audio binding,
	 * and is cleared in onStop.
	 */
	private boolean cacheBindRequested;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private int toolbarColor;

	private AudioServiceReceiver audioServiceReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Stays -1 until onCreate resolves it by resource name. showTrack reads its name back from it.
	 */
	int analyticsId = -1;

	private AudioCacheService audioCacheService;

	/**
	 * The visibility the next blink tick applies. It flips on every tick, so the current time
	 * shows and hides in turn.
	 */
	private boolean blinkVisible;

	/**
	 * -1 means no track is shown yet. onStart then takes TRACK_INDEX from the launching intent
	 * instead. Otherwise it is the index in playlist of the item on screen.
	 */
	private int trackIndex = -1;

	/**
	 * The tint used until applyToolbarColor resolves the theme style or receives a swatch content
	 * color.
	 */
	private int toolbarTint = 0xdfffffff;

	/**
	 * The four options-menu items stay null until onCreateOptionsMenu runs. Every update method
	 * checks them before use.
	 */
	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	private View buttonsView;

	private ProgressBar downloadProgress;

	private boolean shareEnabled = true;

	/**
	 * The playlist can be replaced by the service's own instance when isSamePlaylist holds. This
	 * screen then reads the service's current index from the same object.
	 */
	private Playlist playlist;

	private TextView currentTimeText;

	private TextView totalTimeText;

	private TextView statusText;

	private SeekBar seekBar;

	/**
	 * STREAM only until onStart overwrites it with the preferred mode.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Created with the constructing thread's looper. It runs the delayed status restore after a
	 * deletion.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * One instance each, so updatePlayPauseButtons can swap buttonsView between them without
	 * allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder hands out a reference to the service. If that reference is already empty,
			// nothing below runs and audioBound stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			if (audioService != null) {
				audioBound = true;
				refreshPlayerState();
				// With a local playlist: a service with no or empty playlist takes this one. A
				// matching playlist is adopted from the service instead. A different one replaces
				// the service's only when the service isn't preparing, playing or paused, so
				// another playlist's active playback keeps running.
				if (playlist != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						if (playlist.isSamePlaylist(p)) {
							playlist = p;
						} else {
							AudioService.PlaybackState state = p.playbackState;
							if (state != AudioService.PlaybackState.Preparing
									&& state != AudioService.PlaybackState.Playing
									&& state != AudioService.PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					// The service may now hold this playlist, so the options menu is rebuilt to
					// recheck the Go-to and download items.
					supportInvalidateOptionsMenu();
					// If the service is paused on this same track, the time resumes blinking,
					// matching what a Paused broadcast would have done.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.matches(audioService.getCurrentItem())) {
								Podcast29887_Episode.this.startBlinking();
							}
						}
					}
				} else {
					// Without a local playlist, for example when the manager has none loaded, the
					// service's playlist is adopted if it is player type 2 and names this class by
					// full name or contains its stored fragment. Its current track is then shown.
					Playlist p = audioService.getPlaylist();
					if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
						String name2 = Podcast29887_Episode.this.getClass().getName();
						if (name2.equals(p.ownerClassName) || name2.contains(p.classNameFragment)) {
							playlist = p;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		public final void onServiceDisconnected(final ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// As with audio, the service comes from the binder's reference and may be null.
			// cacheBound is set either way.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects this screen's cache file before any lookup below, so status and
				// positions are read from it.
				audioCacheService.switchCacheFile("Podcast29887_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);
						if (audioService != null) {
							// A saved position is restored only when the service is not on this
							// track. Otherwise refreshPlayerState shows the live position, and the
							// saved one would overwrite it.
							boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
							if (!playingCurrentTrack) {

								updateCachedProgress(item.uri);
							}
						} else {
							updateCachedProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}

			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// Toggles the current time text on and off while blinking
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTime or refreshPlayerState has looked up the view.
			if (currentTimeText != null) {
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
	 * Polls the service once a second and reposts itself only while the service plays. A pause or
	 * stop ends the loop, and refreshPlayerState starts it again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		public final void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					// The seek bar moves only when the service is on this track. Polling still
					// continues while any track of any playlist plays.
					boolean playingCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					if (playingCurrentTrack) {
						int currentPosition = audioService.getPosition();
						// A zero or negative position shows as 0:00 with the bar at its start.
						if (currentPosition > 0) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormat.formatMillis(currentPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Lazy lookup. onStop clears seekBar, so after a restart the view is found again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Falls back to the default when the cache service is unbound or has no entry (NONE), or holds
	 * a PAUSED from before the service played or stopped again. For
	 * example, a Playing broadcast for an item with no cache entry shows PLAYING, while a
	 * DOWNLOADED entry is shown as DOWNLOADED.
	 */
	private CacheItem.CacheState getCacheStatusOrDefault(String uri, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getType(uri) : CacheItem.CacheState.NONE;
		if (status == CacheItem.CacheState.NONE || status == CacheItem.CacheState.PAUSED) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * -1 selects the toolbar style color from the theme; any other value is used as the color
	 * itself. If the theme attribute resolves to 0, the previous tint stays. The tint goes to the
	 * play and pause icons through SRC_IN and to the five header texts.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTint = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, toolbarTheme));
			}
		} else {
			toolbarTint = color;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
	}

	/**
	 * Starting the service as well as binding keeps it alive after this activity unbinds in
	 * onStop. When already bound, no new connection callback will arrive, so the screen is
	 * refreshed here directly.
	 */
	private void startAudioService(Intent startIntent) {
		startService(startIntent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerState();
		}
	}

	/**
	 * Adds only when the id is missing, so branches that add the same entry leave one copy.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringResId);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast29887_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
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
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the entries built in onCreateContextMenu. Cache actions call the bound service
	 * directly, or else start it with an intent carrying the uri. Cancel has no intent fallback
	 * and does nothing while unbound.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_STREAM:
			// Forces streaming whatever playMode the preferences set.
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;

		case MENU_PLAY:
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			return true;

		case MENU_PAUSE:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;

		case MENU_STOP:
			// Stop is sent whenever the service holds this playlist, even if it is on another
			// track of it.
			if (isPlaylistActive()) {
				startService(new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			return true;

		case MENU_REWIND:
			// Rewind seeks the service's current track, which may not be the shown one, and stores
			// 0 under that item's uri. The seek bar resets only when that item is the shown track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem item2 = playlist.getCurrentItem();
					if (item2 != null) {
						audioCacheService.putInt(item2.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		// download(uri, false, false) and the intent with AUTOPLAY false request the same thing.
		// The download-and-play case below differs only in passing true.
		case MENU_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				Intent svc = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				svc.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
				svc.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
				startService(svc);
			}
			return true;

		case MENU_DOWNLOAD_AND_PLAY:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, true);
			} else {
				Intent svc = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				svc.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
				svc.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
				startService(svc);
			}
			getActivityTitleForAnalytics();
			return true;

		case MENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent svc = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				svc.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
				startService(svc);
			}
			return true;

		case MENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views below are looked up after super.onCreate. Each lookup is null-checked, so a
		// layout without a given view still works.
		setToolbarTitle(R.string.Podcast29887_activity_title);
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu makes a long press open the menu built in
			// onCreateContextMenu.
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
		// Resolved once per instance and kept for showTrack.
		if (analyticsId == -1) {
			analyticsId = ResourceLookup.getResourceId(this, "com.mivorio.dev245803.app721966.Podcast29887");
		}
		if (savedInstanceState != null) {
			// The index saved by onSaveInstanceState is restored here. onStart shows it once the
			// playlist is loaded, because it skips the intent's index when trackIndex isn't -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent i = getIntent();
			if (i != null) {
				int index = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast29887_PlaylistManager.getLoadedPlaylist();
				showTrack(index);
			}
		}
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 applies the theme's toolbar color until onToolbarSwatchReady supplies real colors.
		applyToolbarColor(-1);

	}

	/**
	 * The menu is built only when both the cache service and a playlist are present. A
	 * downloadable, uncached item gets download, cancel, stream, pause and stop entries. Any other
	 * item gets play, pause and stop. Rewind and delete are added in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri())) {
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentUri();
				boolean streamable = false;
				if (audioCacheService != null) {
					CacheItem.CacheState status = audioCacheService.getType(uri);
					// Stream is offered only if the cache isn't already streaming, downloading,
					// holding, playing or pausing this uri. For example, CANCELLED or NONE allows
					// streaming.
					streamable = !(status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.PAUSED);
				}
				if (streamable) {

					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
				}
				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			} else if (audioService != null) {
				// Play is offered unless the service is actively playing this very track. A paused
				// or stopped state, or another track, still offers Play.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
				}
				if (isCurrentTrackPlaying()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			} else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			// Rewind depends only on the bar's progress, which may come from a saved position
			// rather than live playback.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isDownloaded(getCurrentUri())) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// References are kept so that onPrepareOptionsMenu and the update methods can toggle
		// visibility later without a Menu argument.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When sharing is on, the share item is pinned to the action bar with its own icon.
		// Otherwise it is removed from the inflated menu.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			this.setIntent(intent);
			Playlist p = Podcast29887_PlaylistManager.getLoadedPlaylist();
			if (p != null) {
				playlist = p;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;

		case R.id.goto_current_track:
			// Go-to jumps to the playlist's current index. -1 means no track is current, and a
			// toast says so.
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.stop:
			if (isPlaylistActive()) {
				startService(new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			return true;

		case R.id.share:
			// The shared text is the title, a parenthesised part and the uri. For example, title
			// T, artist A, album B and a parsed date give "T (A, B, date) uri". With only the
			// album: "T (B) uri". With nothing extra: "T uri".
			String shareText = "";
			String defaultValue = getTitle().toString();
			// With a playlist but no item at trackIndex the text stays empty. With no playlist at
			// all, the activity title is shared instead.
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null) {
					String title = item2.title;
					String artist = item2.artist;
					String performer = item2.album;
					String date = item2.date;
					boolean artistAvailable = artist != null && artist.length() > 0;
					boolean performerAvailable = performer != null && performer.length() > 0;
					boolean dateAvailable = date != null && date.length() > 0;
					if (artistAvailable || performerAvailable || dateAvailable) {
						String augmentedTitle = title + " (";
						if (artistAvailable) {
							augmentedTitle += artist;
							if (performerAvailable) {
								augmentedTitle += ", " + performer;
							}
							if (dateAvailable) {
								// An unparsable date is left out, but the parenthesis is still
								// opened and closed around the other parts.
								Date d = DateParser.parse(date);
								if (d != null) {
									augmentedTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else {
							if (performerAvailable) {
								augmentedTitle += performer;
								if (dateAvailable) {
									Date d = DateParser.parse(date);
									if (d != null) {
										augmentedTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (dateAvailable) {
								Date d = DateParser.parse(date);
								if (d != null) {
									augmentedTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						title = augmentedTitle + ")";
					}
					title += " ";
					title += item2.uri;
					shareText = title;
				}
			} else {
				shareText = defaultValue;
			}
			// The result goes to any app accepting plain text, wrapped in the listening_to format
			// string.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(intent);
			return true;

		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				Intent svc = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				svc.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
				svc.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
				startService(svc);
			}
			return true;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent svc = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				svc.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentUri());
				startService(svc);
			}
			return true;

		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;

		case R.id.rewind:
			// Same rewind as the context menu: the service's current item is reset to 0 in the
			// player and in the cache.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem item2 = playlist.getCurrentItem();
					if (item2 != null) {
						audioCacheService.putInt(item2.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The Go-to item is visible only when the service holds this playlist and its current index is
	 * neither -1 nor the shown track. The download group requires downloadEnabled, a bound cache
	 * and a remote item, uncached for download and cancel, cached for delete.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				// For example, current 3 with trackIndex 5 shows Go-to. Current 5 or -1 hides it.
				boolean visible = active && current != -1 && current != trackIndex;
				gotoTrackItem.setVisible(visible);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean visible = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(visible && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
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

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under "Track" in onCreate, so a recreated activity returns to the same
		// episode.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start reloads the playlist from the manager only if none is held yet, so a playlist
		// adopted from the service is kept.
		if (playlist == null) {
			playlist = Podcast29887_PlaylistManager.getLoadedPlaylist();
			playlist = Podcast29887_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			// An existing trackIndex wins over the intent. The intent's TRACK_INDEX is used only
			// for the first display.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent i = getIntent();
				if (i != null) {
					int index = i.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		// Reloaded on each start, so a change made in PodcastPreferences applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// A bind is requested only if neither bound nor already requested. This prevents a second
		// bind from a repeated onStart before the connection arrives.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// The START intent is only bound here, not started. The service therefore lives
			// through this binding until a play request starts it.
			Intent startIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and set to null again in onStop, so the null
		// check blocks double registration.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerLocalReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileFilter = new IntentFilter("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED");
			fileFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS");
			fileFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED");
			fileFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR");
			fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerLocalReceiver(fileDownloaderReceiver, fileFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerLocalReceiver(audioCacheServiceReceiver, cacheFilter);
			}
		}
		// audioService is null here until audioConnection delivers it, so this call mainly looks
		// up the seek bar. The connection callback repeats it with the service.
		refreshPlayerState();
	}

	/**
	 * The cache is saved first, directly while still bound or otherwise through an intent.
	 * Unbinding happens for requested and completed binds. Receivers are unregistered to mirror onStart,
	 * and the cached views are dropped so the next lookup finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (audioCacheService != null) {
			audioCacheService.saveCacheFile("Podcast29887_cache.dat");
		} else {
			Intent svc = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			svc.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", "Podcast29887_cache.dat");
			startService(svc);
		}
		stopBlinking();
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
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarContentColor) {
		// A background color of -1 leaves the two bars as they were. The content color is passed
		// on, where -1 again means the theme color.
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if(ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
			ll = (LinearLayout) findViewById(R.id.episode_header);
			if(ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(toolbarContentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * False while the cache is unbound. True for any state except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING, so CANCELLED, ERROR or NONE allow a new download.
	 */
	private boolean canDownload(String uri) {
		boolean canDownload = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getType(uri);
			canDownload = !(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING);
		}
		return canDownload;
	}

	/**
	 * A parsed date becomes a relative span at minute granularity with abbreviated units and
	 * month. An unparsable string is returned unchanged. Null or empty input gives an empty
	 * string, which makes showTrack hide the date view.
	 */
	private String formatDate(String dateString) {
		String formattedDate = "";
		if (dateString != null && dateString.length() > 0) {
			Date date = DateParser.parse(dateString);
			Date now = new Date();
			if (date != null) {
				formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				formattedDate = dateString;
			}
		}
		return formattedDate;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentFile
	 * and the receivers reject empty uris, so nothing matches in that case.
	 */
	private String getCurrentUri() {
		return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "";
	}

	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * True when the service holds this playlist and its currentTrackIndex equals trackIndex, in
	 * any playback state. Callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean playingCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		return playingCurrentTrack;
	}

	/**
	 * Unlike isCurrentTrackPlaying, this ignores which track the service is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String uri) {
		boolean queued = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getType(uri);
			queued = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
		}
		return queued;
	}

	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (playingCurrentTrack) {
				if (audioCacheService != null) {
					// PAUSED is stored before the pause intent goes out. getCacheStatusOrDefault
					// later treats that stored PAUSED as having no entry.
					audioCacheService.putAs(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev245803.app721966.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	private void refreshCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getType(uri);
			showCacheStatus(status);
		}
	}

	/**
	 * Looks up the seek bar again each time. When the service is prepared and on this track, the
	 * bar shows the live duration and position, and polling starts if it plays. Otherwise the bar
	 * shows the position saved in the cache.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playingCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && playingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormat.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				AudioItem item =  (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getInt(item.uri);
					if (position > 0) {
						// The max only grows, so a saved position beyond it still fits. For
						// example, max 60000 and saved 90000 give a max of 90000 with the thumb at
						// the end.
						seekBar.setMax(Math.max(seekBar.getMax(), position));
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Each call replaces the previous listener. Only user drags act: they seek the live
			// player when it is on this track, and they always save the position for this uri.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playingCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (playingCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.putInt(getCurrentUri(), progress);
						}
					}
				}

				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}

				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			// Pause is shown only when the service is actively playing this track.
			updatePlayPauseButtons(audioService.isPlaying() && playingCurrentTrack);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time text resets even when no seek bar exists.
		setCurrentTime("0:00");
	}

	private void setStatusMessage(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private void showCacheStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line. Every other state shows its label.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else  {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	/**
	 * Returns early when there is no playlist or no item at index, leaving trackIndex unchanged.
	 * Otherwise it fills the header texts, hiding the empty ones. It then restores the cache
	 * status and saved position and syncs the buttons and status with the service's state for this
	 * track.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		this.trackIndex = index;
		String trackTitle = item.title;
		String trackDescription = item.description;
		String trackDate = formatDate(item.date);
		String trackPerformer = item.artist != null ? item.artist : "";
		TextView title = (TextView) findViewById(R.id.title_text);
		if (title != null) {
			title.setText(trackTitle);
		}
		TextView text = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is shown 1-based. For example, index 0 in a 12-item playlist passes 1
			// and 12 to x_of_y.
			String trackPosition = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (text != null) {
				text.setText(trackPosition);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
		text = (TextView) findViewById(R.id.date_text);
		if (trackDate != null && trackDate.length() > 0) {
			if (text != null) {
				text.setText(trackDate);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
		text = (TextView) findViewById(R.id.description_text);
		if (text != null) {
			if (trackDescription != null) {
				text.setText(trackDescription);
			} else {
				text.setText(getString(R.string.no_description));
			}
		}
		TextView heading = (TextView) findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		text = (TextView) findViewById(R.id.artist_text);
		if (trackPerformer.length() <= 0) {

			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackPerformer);
				text.setVisibility(View.VISIBLE);
			}
		}
		refreshCacheStatus(item.uri);
		updateCachedProgress(item.uri);
		// item.duration is in seconds and scaled by 1000 to the seek bar's range. For example, 125
		// sets the max to 125000. A duration of 0 or less leaves the total time and max as they
		// were.
		if (item.duration > 0) {
			setTotalTime(TimeFormat.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		updateGotoMenuItem();
		updateDownloadMenuItems();
		if (audioService != null) {
			updatePlayPauseButtons(isCurrentTrackPlaying() && audioService.isPlaying());
			// The state is null when the service is on another track, so none of the branches
			// below run and only the button update above applies.
			AudioService.PlaybackState state = isCurrentTrackPlaying() ? audioService.getPlaybackState() : null;
			if (state == AudioService.PlaybackState.Playing) {
				refreshPlayerState();
				stopBlinking();
				showCacheStatus(getCacheStatusOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				showCacheStatus(getCacheStatusOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null && item2.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item2.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
		getActivityTitleForAnalytics();
		String title2 = "Podcast (" + ResourceLookup.getResourceName(this, analyticsId) + ")";
	}

	private void stopBlinking() {
		// Does nothing until the time view has been looked up. Setting it visible afterwards keeps
		// a stopped blink from leaving the time hidden.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void startPlayback(PlayerType playMode) {
		// Needs a valid index. The bound service takes this playlist first, so the PLAY intent's
		// TRACK_INDEX refers to it, and it will play as soon as it is ready.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayWhenReady(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files and live streams play directly. Downloadable items go through the
				// cache. An item that is none of these starts nothing.
				if (item.isLocal() || item.isLiveStream()) {
					Intent startIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					startIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
					// SEEK_TO comes from the seek bar, which may hold a saved position, and is
					// written back to the cache so the two agree.
					int seekTo = getSeekPosition();
					startIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.putInt(item.uri, seekTo);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAudioService(startIntent);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
					if (audioCacheService != null) {
						boolean cached = audioCacheService.isDownloaded(item.uri);
						if (cached) {
							Intent startIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							startIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							startIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
							audioCacheService.putInt(item.uri, seekTo);
							// When the service already has this uri loaded, the label follows how
							// it plays: STREAMING while streaming, otherwise PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
								if (audioService.isStreaming()) {
									showCacheStatus(CacheItem.CacheState.STREAMING);
								} else {
									showCacheStatus(CacheItem.CacheState.PLAYING);
								}
							} else {
								showCacheStatus(CacheItem.CacheState.PLAYING);
							}
							startAudioService(startIntent);
						} else {
							// An uncached item in STREAM mode plays from its remote uri. In any
							// other mode it is downloaded with autoplay, and playback begins when
							// the DOWNLOADED broadcast arrives.
							if (playMode == PlayerType.STREAM) {
								Intent startIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								startIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
								startIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								startIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
								audioCacheService.putInt(item.uri, seekTo);
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
									if (audioService.isPlayingFromCache()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else {
										showCacheStatus(CacheItem.CacheState.STREAMING);
									}
								} else {
									showCacheStatus(CacheItem.CacheState.STREAMING);
								}
								startAudioService(startIntent);
							} else {
								if (canDownload(item.uri)) {
									String uri = item.uri;
									if (uri != null && uri.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											// The current seek position is saved under the uri
											// before the download is requested.
											audioCacheService.putInt(item.uri, getSeekPosition());
											// download returns false when it could not start,
											// which is reported with a toast.
											if (!audioCacheService.download(uri, false, true)) {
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
						// Without the cache service, a downloadable item cannot be checked or
						// fetched, so only the toast appears.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. A tap on buttonsView does whichever action the
	 * visible button stands for.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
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
			buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}

	private int getSeekPosition() {
		// Returns 0 when the seek bar can't be found.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Only a positive saved position is applied. 0 or no entry leaves the bar as it is, so a live
	 * position shown earlier is not wiped.
	 */
	private void updateCachedProgress(final String uri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getInt(uri);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setMax(Math.max(seekBar.getMax(), position));
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatMillis(position));
				}
			}
		}
	}

	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			// Go-to should be visible when the service holds this playlist and its current index
			// is not the shown track.
			boolean recheck = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			// The options menu is invalidated only on a real change, which avoids rebuilding it
			// for every Playing broadcast.
			if (visible != recheck) {
				gotoTrackItem.setVisible(recheck);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Works like onPrepareOptionsMenu but invalidates only when a visibility actually changes.
	 * Here cancel follows DOWNLOADING alone, while onPrepareOptionsMenu also shows it for QUEUED.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidateOptions = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownloadItem = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(uri);
			if (downloadItem != null) {
				boolean downloadVisible = downloadItem.isVisible();
				boolean newDownloadVisible = canDownloadItem && canDownload(uri);
				if (downloadVisible != newDownloadVisible) {
					downloadItem.setVisible(newDownloadVisible);
					invalidateOptions = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelVisible = cancelDownloadItem.isVisible();
				boolean newCancelVisible = canDownloadItem && audioCacheService != null && audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING;
				if (cancelVisible != newCancelVisible) {
					cancelDownloadItem.setVisible(newCancelVisible);
					invalidateOptions = true;
				}
			}
			if (deleteItem != null) {
				boolean deleteVisible = deleteItem.isVisible();
				boolean newDeleteVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri());
				if (deleteVisible != newDeleteVisible) {
					deleteItem.setVisible(newDeleteVisible);
					invalidateOptions = true;
				}
			}
		} else {
			if (downloadItem != null) {
				boolean downloadVisible = downloadItem.isVisible();
				if (downloadVisible) {
					downloadItem.setVisible(false);
					invalidateOptions = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelVisible = cancelDownloadItem.isVisible();
				if (cancelVisible) {
					cancelDownloadItem.setVisible(false);
					invalidateOptions = true;
				}
			}
			if (deleteItem != null) {
				boolean deleteVisible = deleteItem.isVisible();
				if (deleteVisible) {
					deleteItem.setVisible(false);
					invalidateOptions = true;
				}
			}
		}

		if (invalidateOptions) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, filtered like the
	 * other receivers to the shown track's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.TOTAL_BYTES", 0);
					// A positive total gives a "downloaded x of y" message and a progress bar.
					// When the total is unknown, only the bytes so far are shown.
					if (total > 0) {
						setStatusMessage(TimeFormat.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts are scaled to ints for the ProgressBar. The bar hides
						// once the progress reaches the total. For example, a scaled 50 of 100
						// shows the bar, and 100 of 100 hides it.
						int p = TimeFormat.scaleBytes(progress);
						int t = TimeFormat.scaleBytes(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(t);
							downloadProgress.setProgress(p);
							downloadProgress.setVisibility(p < t ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormat.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					CacheItem.CacheState status = CacheItem.CacheState.CANCELLED;
					showCacheStatus(status);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String reason = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
					if (reason != null && reason.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, reason));
					} else {
						CacheItem.CacheState status = CacheItem.CacheState.ERROR;
						showCacheStatus(status);
					}
					// Both cancel and error hide the progress bar, so a stopped download leaves no
					// partial bar on screen.
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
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
