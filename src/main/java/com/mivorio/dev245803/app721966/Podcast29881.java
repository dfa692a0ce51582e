/*
 * Drives a screen that lists the episodes of one podcast playlist and controls their playback
 * through a bound audio service and a bound audio cache service. When the playlist is not
 * expandable, onCreate builds it directly from resource arrays. Otherwise a separate playlist
 * manager service loads or expands it and answers through broadcasts. onStart binds both services
 * and registers four receivers, and onStop saves the playlist, unbinds and unregisters, so every
 * service field can be null outside that window. Each episode's long-press menu entries carry the
 * playlist position as item id and an action as group id, while a background CacheStatusTask keeps
 * per-item cache states in line with the player.
 */
package com.mivorio.dev245803.app721966;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the adapter's episode
 * listener. PlaylistAdapter therefore calls back into onEpisodeClick and onCreateEpisodeMenu with
 * list positions that index straight into playlist.
 */
public class Podcast29881 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener {

	/**
	 * Ids for the managed showDialog API. The progress dialog's onPrepareDialog starts the
	 * metadata fetch, and onTrackInfoLoaded then removes it and shows the info dialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onCreateEpisodeMenu adds entries under these, and
	 * onContextItemSelected switches on the group alone to pick the action, so every value must
	 * stay distinct.
	 */
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ID_ALARM_SOUND = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_ID_DOWNLOAD = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_STREAM = 14;
	private static final int GROUP_ID_PLAY = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_REWIND = 18;
	private static final int GROUP_ID_DELETE = 19;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key string must
	 * match on both sides, or the restored value silently falls back to null, false or 0.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Static, so every instance of this activity shares it. When false, onCreateEpisodeMenu leaves
	 * out the download and download-and-play entries.
	 */
	private static boolean showDownloadOptions = true;
	private static MivorioActivity.ActivityHelper navigationStyleChecker = new MivorioActivity.ActivityHelper();
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBound turns true only when the connection arrives. cacheBindRequested marks a
	 * bindService call already made, so onStart does not bind twice and onStop still unbinds a
	 * connection that has not arrived yet.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatusTask statusTask;
	private View infoView;
	/**
	 * Text shown by the track info dialog. setTrackInfo fills these fields, and they are saved in
	 * the bundle so the dialog can be refilled after the activity is recreated.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * trackInfoItem is the episode whose info is being fetched and trackInfoTask is the running
	 * fetch. Both are cleared when the result arrives, when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	AudioItem trackInfoItem;
	AudioInfoTask trackInfoTask;
	/**
	 * Declared volatile so a write on one thread is visible to reads on another. isNewBadHtml
	 * compares a stream uri against it to decide whether a live metadata fetch is made.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate. When true, refreshList or the audio connection starts track 0
	 * and clears the flag.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when a configuration change retains this instance and cleared again in onPause.
	 */
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before the options menu existed. onCreateOptionsMenu
	 * replays it once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The options menu keeps its refresh item only when this is true, which onCreate sets for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStore cacheStore;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int swatchColor;
	private String statusText;
	/**
	 * All three use -1 for none. pendingType (1 ringtone, 2 notification, 3 alarm) and
	 * pendingItemId (playlist position) hold a sound request across the permission dialogs and
	 * activity results.
	 */
	int pageId = -1;
	private int pendingType = -1;
	private int pendingItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int textColor = -536870913;
	private int accentColor = -536870913;
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean timeVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper. This lets
	 * dialog work requested from fetch callbacks run where the dialogs live.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate reads the display's rotation.
	 */
	private int rotation = -1;

	/**
	 * On connect, the service's playlist is adopted when it has the same identity, so screen and
	 * service share one object. When the service holds no playlist or an empty one, this page's
	 * playlist is handed to it. In both cases a cache status pass follows.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is taken from the binder's reference. The null check further
			// down tolerates an empty result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			isPlaybackLoggingEnabled();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Only a matching playlist is adopted. A different, non-empty playlist already
					// loaded in the service is left alone and this page does not take it over.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// After this swap, the current index and playback state come from the
						// service's own copy, and the adapter is pointed at the same object.
						playlist = servicePlaylist;
						// The same player type value 2 is set every time this screen hands a
						// playlist to the service or asks it to play.
						audioService.playerType = 2;
						audioService.setPlayWhenReady(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayWhenReady(isCachingEnabled());
				}
				isCachingEnabled();
				startStatusTask();
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Rebuilds the options menu, because the goto_current_track visibility depends on
			// audioService, which has just become available.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Selects this page's cache file. The cache receiver reacts to a LOADED broadcast only
			// when its filename extra equals this same name.
			audioCache.switchCacheFile("Podcast29881_cache.dat");
			isCachingEnabled();
			// Play-when-ready is set only when the service is already playing this page's
			// playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setPlayWhenReady(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(audioCache);
			}
			startStatusTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
			isCachingEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore((CacheStore) null);
			}
		}
	};

	// toggles the visibility of the current time text on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick shows the time view if timeVisible is set and hides it otherwise, then flips
		// the flag, so two ticks make one on-off cycle. Nothing happens until the time view has
		// been looked up.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on its
	 * own at pause or stop. With no seek bar found yet, nothing is updated.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is written to the bar unchanged, but the label shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast29881.this.progressUpdater, 1000L);
					}
				} else {
					isPlaybackLoggingEnabled();
				}
			}
		}
	};

	/**
	 * Builds share text in the form "title (artist, album, date) uri", dropping the parts that are
	 * absent. For example, title T with no artist, album A and date D gives "T (A, D) uri". With
	 * no title the text is just the uri. A null item or an empty uri gives empty text, which is
	 * still wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							// The date string is parsed and formatted as an abbreviated date in
							// the device's format. The parse result is dereferenced directly, so
							// DateParser.parse has to return a date for any non-empty date string.
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasDate) {
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				// title is never empty at this point, so a single space always separates it from
				// the uri.
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Before API 23 the write-settings grant comes with installation. Only API 23 and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (Settings.System.canWrite(this)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * The pending request is stored before the dialog appears, because the answer returns later in
	 * onActivityResult with request code 50. A negative answer or a cancel resets both fields to
	 * -1.
	 */
	private void requestSettingsPermission(final int type, final int itemId) {
		pendingType = type;
		pendingItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingItemId = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the system write-settings page for this app
						// itself.
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app721966"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemId = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The grant is checked again instead of relying on resultCode. A request still pending
		// moves on to requestSaveAction, which may next ask for storage permission.
		if (requestCode == 50) {  // Settings Permissions
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemId != -1) {
					requestSaveAction(pendingType, pendingItemId);
				}
			} else {
				pendingType = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. The type (1, 2 or 3)
	 * doubles as the permission request code so onRequestPermissionsResult can switch on it. If
	 * permission is already granted, setAudioAs runs at once and type 3 is mapped to 4, because
	 * setAudioAs and getRingtoneTypeName use 1, 2 and 4.
	 */
	private void requestSaveAction(final int type, final int itemId) {
		pendingType = type;
		pendingItemId = itemId;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		final int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The system reports that an explanation should be shown, so the user confirms first,
			// and only then is the permission requested.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast29881.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							default:
								pendingType = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					setAudioAs(itemId, 1);
					break;
				case 2:
					setAudioAs(itemId, 2);
					break;
				case 3:
					setAudioAs(itemId, 4);
					break;
				default:
					break;
			}

			// Pending fields are cleared here only on the granted path. Otherwise they stay until
			// onRequestPermissionsResult consumes them.
			pendingType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * an extra. onCreate passes 0 when track info is shown or being fetched and one day otherwise.
	 * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.action.LOAD", null,
				this, Podcast29881_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29881_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The fetch fields are cleared first so a new request can start. Dialog work is posted to the
	 * handler so it runs on the handler's thread no matter which thread calls this. The info
	 * dialog always opens at scroll position 0.
	 */
	void onTrackInfoLoaded(final AudioItem audio, final MediaInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(audio, info);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewBadHtml(audio.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores the enum name under
	 * REPEAT_MODE in a private preferences file so it survives restarts. A null or empty message
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app721966.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		showModeMessage(message);
	}

	/**
	 * A single Toast is reused, so quick repeated taps replace its text instead of queuing several
	 * toasts.
	 */
	private void showModeMessage(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Sets the shuffle mode on the playlist, which the service plays once it is this page's.
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The mode lives only on the local playlist object, so it reaches the service when the
		// service holds this same object.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		showModeMessage(message);
	}

	/**
	 * Fills the dialog fields from the item and optional stream metadata. When info is not the
	 * MediaInfo.empty() instance, the title gains the stream name after a blank line and
	 * infoShoutcast lists status, listeners, peak, maximum and bitrate on separate lines. Artist,
	 * album and year are always cleared, so their dialog rows stay hidden.
	 */
	private void setTrackInfo(AudioItem item, MediaInfo info) {
		if (info != null && info != MediaInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getName().length() > 0) {
				infoTitle = item.title + newline + newline + info.getName();
			} else {
				infoTitle = item.title;
			}
			infoShoutcast = new StringBuilder()
					.append(info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			infoTitle = item.title;
			infoShoutcast = "";
		}
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * The same listener is attached to both buttons, which is why the callers switch on
	 * BUTTON_POSITIVE and BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean isPlaybackLoggingEnabled() {
		return false;
	}

	/**
	 * The string the cache stores for this uri is used as a file path and checked on disk. With no
	 * cache bound, or a null or empty uri, the result is false.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCache != null && uri != null && uri.length() > 0 && new File(audioCache.getString(uri)).exists();
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml, so only the one remembered uri
	 * skips the live fetch. While lastBadHtml is null, every non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String archiveUrl) {
		return archiveUrl != null && !archiveUrl.equals(lastBadHtml);
	}

	private static String formatTime(int millis) {
		return TimeFormat.formatMillis(millis);
	}

	// Hands the given playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different object with the same identity, its current track is
		// carried over. The service index is used if it still points at the playing item;
		// otherwise the playing item is searched in the new list, first as an item and then by
		// uri. A service playlist with another identity ends the method early, so the service
		// keeps it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the new list reports the same play or
				// pause state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist yet, in which case it simply receives
			// this one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The text is remembered for onSaveInstanceState. The title view is looked up lazily, and
	 * onStop and playTrack reset it to null so the next call finds it again.
	 */
	private void showStatusText(String text) {
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean isNowPlayingTextEnabled() {
		return false;
	}

	/**
	 * Sets the current index, then starts the service's play action with that index and a SEEK_TO
	 * resume position. This needs an adapter item at the index and a bound service; otherwise only
	 * the index changes. If the service is not bound, the same play intent is used to bind it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", index);
			if (audioCache != null) {
				// The cache holds the saved position per uri. A negative value adds no SEEK_TO
				// extra, so playback starts from the service's default.
				int position = audioCache.getInt(item.uri);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks everything before handing the item to SetRingtoneService. External storage must be
	 * mounted, the index must be valid and the item must not be a live stream. Each failure shows
	 * a toast naming the sound type. Results come back as broadcasts to SetRingtoneReceiver.
	 */
	private void setAudioAs(int itemId, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone. Only
						// PHONE_TYPE_NONE marks a device that cannot take a ringtone, and only
						// type 1 is refused there.
						boolean hasPhone = !(telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && ringtoneType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns a constant true, so every setPlayWhenReady(isCachingEnabled()) call passes true.
	 */
	private static boolean isCachingEnabled() {
		return true;
	}

	/**
	 * Prefers the playlist's own mode and falls back to the stored mode when there is no playlist
	 * or its mode is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		if (playlist != null && playlist.repeatMode != null) {
			return playlist.repeatMode;
		}
		return getStoredRepeatMode();
	}

	/**
	 * Codes follow setAudioAs: 1, 2 and 4. Any other value throws, so alarm type 3 must be mapped
	 * to 4 before it reaches this method.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private static boolean isPlaylistLoggingEnabled() {
		return false;
	}

	/**
	 * Lowercases the fixed word, giving "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager's static slot with a playlist built from this page's id and settings but
	 * no added tracks. It then asks the manager to rebuild the playlist from the four resource
	 * arrays and save it to the JSON file. PLAYLIST_EXPANDED, or an ERROR carrying
	 * ERROR_EXPANDING, ends the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast29881_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast29881/podcast_playlist_721966_245803_29881";
		builder.sourceType = Playlist.SourceType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		// Repeat is OFF in the seed, but the receiver puts the screen's current repeat and shuffle
		// modes back after expansion.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29881_Episode";
		Podcast29881_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast29881_track_files);
		intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast29881_track_titles);
		intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast29881_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast29881_track_types);
		intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29881_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call; later calls only swap its playlist and cache store.
	 * The scroll position saved by saveListIndex is then restored. Pending autoplay starts track 0
	 * when the service is stopped, or paused on another playlist, and is cleared whether or not
	 * playback started.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache,
						R.layout.podcast_list_row_podcast29881));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCache != null) {
						adapter.setCacheStore(audioCache);
					}
				}
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				// Evaluated as isStopped() || (isPaused() && !isActive): a paused player on this
				// same playlist is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !isActive) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The mode comes from the playlist, then the service, and is SEQUENTIAL when neither exists.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's playback state and current index. commit writes synchronously, which matters
	 * because this runs in onPause and before a refresh.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * True when the service plays from a playlist with this page's identity. Prev and next go to
	 * the service and audio broadcasts are honoured only in that case.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before the options menu has created refreshItem, the request is kept in
	 * startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a later menu rebuild does not restart a finished
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is published through the manager's static current-playlist slot before the save
	 * starts, because the intent itself carries only the filename.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.action.SAVE", null,
				this, Podcast29881_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29881_playlist.json");
		Podcast29881_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Cancels any earlier pass so that only the newest one refreshes the list. An AsyncTask can
	 * execute only once, so a new task is created every time.
	 */
	private void startStatusTask() {
		if (statusTask != null) {
			statusTask.cancel(true);
		}
		statusTask = new CacheStatusTask();
		if (statusTask != null) {
			statusTask.execute(new Void[0]);
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed but does not start it. The request flag stops
	 * a second bind while the first is still connecting.
	 */
	private void bindAudioService() {
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Opens the episode screen for the tapped position. The playlist travels through the manager's
	 * static slot, because only the index goes in the intent. CLEAR_TOP reuses an episode screen
	 * already in the task. Negative positions are ignored.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast29881_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast29881_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
		}
	}

	/**
	 * Builds the long-press menu for one position. Downloadable remote items that are not yet
	 * downloaded get download, cancel and stream entries by cache state, plus controls from the
	 * live service. Other items get play, pause and stop from the playlist's stored playback
	 * state, and delete once downloaded. Share, info and sound entries follow in all cases.
	 */
	@Override
	public final void onCreateEpisodeMenu(ContextMenu menu, int position) {
		boolean activeAndCurrent = true;
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a bound cache service, no play or download entries are added; only Share, Track
		// info and the sound entries can appear.
		if (audioCache != null) {
			// Download entries apply only to items that can be downloaded, are not local and are
			// not already in the cache.
			boolean downloadable = (item != null && item.isDownloadable() && !item.isLocal() && !audioCache.isDownloaded(item.uri));
			if (downloadable) {
				if (showDownloadOptions) {
					String downloadUri = item.uri;
					CacheItem.CacheState downloadState;
					// Download is offered unless the uri is queued, downloading, downloaded or
					// playing. An item that is only streaming gets plain download but not
					// download-and-play.
					boolean canDownload = audioCache != null
							&& (downloadState = audioCache.getType(downloadUri)) != CacheItem.CacheState.QUEUED
							&& downloadState != CacheItem.CacheState.DOWNLOADING
							&& downloadState != CacheItem.CacheState.DOWNLOADED
							&& downloadState != CacheItem.CacheState.PLAYING;
					if (canDownload) {
						if (audioCache.getType(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
						}
						menu.add(GROUP_ID_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
					}
				}

				String uri = item.uri;
				if (audioCache != null && audioCache.getType(uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(GROUP_ID_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}

				String streamUri = item.uri;
				CacheItem.CacheState streamState;
				// Stream is offered unless the uri is already streaming, downloading, downloaded
				// or playing.
				boolean canStream = audioCache != null
						&& (streamState = audioCache.getType(streamUri)) != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING;
				if (canStream) {
					menu.add(GROUP_ID_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
				}

				// activeAndCurrent holds only when the service plays this playlist and the
				// position is its current index. The controls below need both conditions.
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
					activeAndCurrent = false;
				}
				if (activeAndCurrent && audioService.isPlaying()) {
					menu.add(GROUP_ID_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (activeAndCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(GROUP_ID_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (audioCache.getInt(item.uri) > 0) {
					menu.add(GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			} else {
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
					activeAndCurrent = false;
				}
				// This state is read from the playlist object, which is the service's own object
				// when the connection adopted it.
				AudioService.PlaybackState state = playlist.playbackState;

				if (!activeAndCurrent || state != AudioService.PlaybackState.Playing) {
					menu.add(GROUP_ID_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (activeAndCurrent) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(GROUP_ID_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(GROUP_ID_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (audioCache.getInt(item.uri) > 0) {
					menu.add(GROUP_ID_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}

				if (item != null && audioCache.isDownloaded(item.uri)) {
					menu.add(GROUP_ID_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}

		// These entries do not depend on the cache and are added for every valid position.
		if (shareEnabled) {
			menu.add(GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
		menu.add(GROUP_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		if (ringtoneEnabled) {
			menu.add(GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(GROUP_ID_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification);
		}
		if (alarmSoundEnabled) {
			menu.add(GROUP_ID_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast29881_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationStyleChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view == null) {
			return;
		}

		int id = view.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if(id == R.id.prev) {
			if(isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.advance(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch(mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the playlist position set by
	 * onCreateEpisodeMenu. An item id of -1 or an unknown group goes to the superclass. Every
	 * known group reports handled, even when its guards did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent = null;
		int itemId = menuItem.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				case GROUP_ID_RINGTONE:
					if (ringtoneEnabled) {
						// Setting a sound needs the write-settings grant first and then storage
						// permission in requestSaveAction. The inner break skips the settings
						// request once the grant is present.
						if (canWriteSettings()) {
							requestSaveAction(1, itemId);
							break;
						}
						requestSettingsPermission(1, itemId);
					}
					break;
				case GROUP_ID_NOTIFICATION_SOUND:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestSaveAction(2, itemId);
							break;
						}
						requestSettingsPermission(2, itemId);
					}
					break;
				case GROUP_ID_ALARM_SOUND:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestSaveAction(3, itemId);
							break;
						}
						requestSettingsPermission(3, itemId);
					}
					break;
				case GROUP_ID_SHARE:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String datatext = getNowPlayingText(audioItem);
								// The page title fallback applies only when the built text is
								// empty.
								String shareText = datatext.length() == 0
										? getString(R.string.listening_to, ResourceLookup.getResourceName(this, pageId))
										: datatext;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case GROUP_ID_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							// This only shows the progress dialog. onPrepareDialog picks up
							// trackInfoItem and starts the matching fetch.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case GROUP_ID_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCache != null) {
								// The third argument matches the AUTOPLAY extra used by the intent
								// path below.
								audioCache.download(audioItem.uri, false, true);
							} else {
								// Without a bound cache, a DOWNLOAD intent starts the cache
								// service instead. The cache receiver plays the item when a
								// DOWNLOADED or ALREADY_IN_CACHE broadcast for it carries AUTOPLAY
								// true.
								Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case GROUP_ID_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCache != null) {
								audioCache.download(audioItem.uri, false, false);
								break;
							}
							Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
					break;
				case GROUP_ID_CANCEL_DOWNLOAD:
					if (playlist != null && audioCache != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCache.cancelDownload(audioItem.uri);
						}
					}
					break;
				case GROUP_ID_STREAM:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_ID_PLAY:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_ID_PAUSE:
					// Pause and stop act only on the service's current track of this playlist. A
					// stale menu for another item does nothing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setPlayWhenReady(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUP_ID_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setPlayWhenReady(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUP_ID_REWIND:
					// Rewinds the live player when the item is current. With a cache bound, it
					// also resets the saved position to 0, so the next play starts from the
					// beginning and the rewind entry disappears.
					if (audioService != null && playlist != null) {
						boolean rewound;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
							audioService.setPlayWhenReady(true);
							audioService.seekTo(0);
							if (audioCache != null) {
								audioCache.putInt(playlist.getUri(itemId), 0);
							}
							rewound = true;
						} else if (audioCache != null) {
							audioCache.putInt(playlist.getUri(itemId), 0);
							rewound = true;
						} else {
							rewound = false;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case GROUP_ID_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// A bound cache deletes the file directly; otherwise a DELETE intent
							// goes to the cache service, and its DELETED broadcast raises the
							// toast.
							if (audioCache != null) {
								audioCache.deleteCachedFile(audioItem.uri);
								break;
							}
							Intent deleteIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Restores dialog and refresh state from the bundle before deciding how to obtain the
	 * playlist. An open or pending track info makes the load use max age 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast29881_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The page id is looked up once and reused as the share fallback title.
		if (pageId == -1) {
			pageId = ResourceLookup.getResourceId(this);
		}

		boolean trackingItem = false;

		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			trackInfoItem = savedInstanceState.getParcelable(KEY_TRACK_INFO_ITEM);
			if(trackInfoItem != null) {
				trackingItem = true;
			}

			infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if(statusText != null) {
				showStatusText(statusText);
			}

			startProgressWhenReady =  savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		pendingAutoPlay = false;

		// When the manager is already loading or expanding, no new request is made, because its
		// coming broadcast will deliver the playlist.
		if (!Podcast29881_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track types and files arrays. An expandable
			// playlist is loaded by the manager and arrives through PlaylistManagerReceiver;
			// otherwise it is built here synchronously from the four arrays.
			playlistExpandable = Playlist.isExpandable(this,  R.array.Podcast29881_track_types, R.array.Podcast29881_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(showingTrackInfo || trackingItem ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast29881/podcast_playlist_721966_245803_29881";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast29881_track_files,
						R.array.Podcast29881_track_titles,
						R.array.Podcast29881_track_descriptions,
						R.array.Podcast29881_track_types);
				trackBuilder.sourceType = Playlist.SourceType.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29881_Episode";
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags. After recreation the restored values
				// stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29881_track_types, R.array.Podcast29881_track_files);
			}
			if(Podcast29881_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs: creation builds only the views and listeners, and onPrepareDialog fills the
	 * content each time a dialog is shown. Closing the info dialog by OK or cancel clears
	 * showingTrackInfo, so later prepares leave it unfilled and the saved state records it as
	 * closed.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_SHOW_TRACK_INFO:
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder trackInfoAlertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = trackInfoAlertBuilder.setCancelable(true)
				.setView(infoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the fetch and drops the dialog, so the
					// next request gets a fresh instance and prepare pass.
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share action is pinned to the toolbar with an icon, or removed. Refresh stays only when
	 * needRefreshAction is set, and refreshItem is captured so a deferred animation can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.podcast_list_options_menu, menu);

		MenuItem item;
		if(showShareAction) {
			item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady){
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuinflater, menu, true);
	}

	/**
	 * The fetch is cancelled so its callback cannot post dialogs for a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	/**
	 * Cancels the metadata fetch and forgets its item, the same cleanup that onDestroy performs.
	 */
	void stopGettingStreamMetadata() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
	}

	void setupTrackInfoForSharing() {
		infoScrollY = 0;
	}

	void registerForStreamInfo() {
	}

	/**
	 * Handles toolbar actions. Entries not handled here, including the shuffle entries and repeat
	 * entries without a playlist, are passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled = true;
		Intent intent;
		switch(menuitem.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		case R.id.share:
			String datatext = "";
			// Share prefers the service's now-playing text, unless it is empty or equals the
			// no_track string, followed by the current item's uri. Without a current track it uses
			// the playlist's current item, and with nothing at all it uses the page title.
			if(audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();

				if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					datatext = getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null) {
					if(datatext.length() > 0) {
						datatext += " ";
					}
					datatext += audioItem.uri;
				}
			} else {
				if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audio = playlist.getCurrentItem();
					datatext = getNowPlayingText(audio);
				}
			}
			if(datatext.length() == 0) {
				String pageTitle = ResourceLookup.getResourceName(this, pageId);
				datatext = getString(R.string.listening_to, pageTitle);
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, datatext);
			startActivity(intent);
			break;

		case R.id.stop:
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.refresh:
			saveListIndex();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// Shuffle entries set the mode silently and are still passed on to the superclass.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// Without a playlist the repeat entries are not handled here and go to the superclass.
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			// Opens the episode screen only for a current track of this page's playlist in the
			// service. onPrepareOptionsMenu hides the entry under the same condition.
			if(playlist != null && audioService != null) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if(isActive && trackIndex != -1) {
					intent = new Intent(this, Podcast29881_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast29881_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			handled = false;
			break;
		}

		if(handled) {
			return true;
		}

		return super.onOptionsItemSelected(menuitem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can restore it after recreation
		// or a refresh.
		saveListIndex();

		retaining = false;
	}

	/**
	 * For the info dialog, fills every row from the info fields and hides heading, divider and
	 * text together when a value is empty. For the progress dialog, starts the fetch that suits
	 * the item: live stream metadata, local asset metadata or remote metadata, each with a
	 * callback built from this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int dialog, Dialog dialogDetails) {
		super.onPrepareDialog(dialog, dialogDetails);

		if (dialog == DIALOG_SHOW_TRACK_INFO) {
			if(!showingTrackInfo || infoView == null) {
				return;
			}

			TextView text;

			text = (TextView)infoView.findViewById(R.id.title_text);
			if(text != null) {
				if (infoTitle != null && infoTitle.length() > 0) {
					text.setText(infoTitle);
				} else {
					text.setText(getString(R.string.track_has_no_title));
				}
			}

			View infoHeading, infoLine;

			infoHeading = infoView.findViewById(R.id.artist_heading);
			infoLine = infoView.findViewById(R.id.artist_line);
			text = (TextView)infoView.findViewById(R.id.artist_text);
			if (infoArtist != null && infoArtist.length() > 0) {
				if(infoHeading != null) {
					infoHeading.setVisibility(View.VISIBLE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.VISIBLE);
				}
				if(text != null) {
					text.setText(infoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if(infoHeading != null) {
					infoHeading.setVisibility(View.GONE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.GONE);
				}
				if(text != null) {
					text.setVisibility(View.GONE);
				}
			}

			infoHeading = infoView.findViewById(R.id.album_heading);
			infoLine = infoView.findViewById(R.id.album_line);
			text = (TextView)infoView.findViewById(R.id.album_text);
			if (infoAlbum != null && infoAlbum.length() > 0) {
				if(infoHeading != null) {
					infoHeading.setVisibility(View.VISIBLE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.VISIBLE);
				}
				if(text != null) {
					text.setText(infoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if(infoHeading != null) {
					infoHeading.setVisibility(View.GONE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			infoHeading = infoView.findViewById(R.id.year_heading);
			infoLine = infoView.findViewById(R.id.year_line);
			text = (TextView)infoView.findViewById(R.id.year_text);
			if (infoYear != null && infoYear.length() > 0) {
				if(infoHeading != null) {
					infoHeading.setVisibility(View.VISIBLE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.VISIBLE);
				}
				if(text != null) {
					text.setText(infoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if(infoHeading != null) {
					infoHeading.setVisibility(View.GONE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.GONE);
				}
				if(text != null) {
					text.setVisibility(View.GONE);
				}
			}

			infoHeading = infoView.findViewById(R.id.shoutcast_heading);
			infoLine = infoView.findViewById(R.id.shoutcast_line);
			text = (TextView)infoView.findViewById(R.id.shoutcast_text);
			if (infoShoutcast != null && infoShoutcast.length() > 0) {
				if(infoHeading != null) {
					infoHeading.setVisibility(View.VISIBLE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.VISIBLE);
				}
				if(text != null) {
					text.setText(infoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if(infoHeading != null) {
					infoHeading.setVisibility(View.GONE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.GONE);
				}
				if(text != null) {
					text.setVisibility(View.GONE);
				}
			}

			infoHeading = infoView.findViewById(R.id.description_heading);
			infoLine = infoView.findViewById(R.id.description_line);
			text = (TextView)infoView.findViewById(R.id.description_text);
			if (infoDescription != null && infoDescription.length() > 0) {
				if(infoHeading != null) {
					infoHeading.setVisibility(View.VISIBLE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.VISIBLE);
				}
				if(text != null) {
					text.setText(infoDescription);
					text.setVisibility(View.VISIBLE);

					// Scrolling is posted so it runs after layout, once the text height is known,
					// and restores the offset saved in onSaveInstanceState.
					final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
					if(scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, infoScrollY);
							}
						});
					}
				}
			} else {
				if(infoHeading != null) {
					infoHeading.setVisibility(View.GONE);
				}
				if (infoLine != null) {
					infoLine.setVisibility(View.GONE);
				}
				if(text != null) {
					text.setVisibility(View.GONE);
				}
			}
		} else if (dialog == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audio = trackInfoItem;
			// With no item to describe, an error runnable is posted instead of starting a fetch.
			if(audio == null) {
				if(handler != null) {
					handler.post(new Podcast29881_TrackInfoError(this));
				}
				return;
			}

			if(audio.type.isLiveStream()) {
				String archiveUrl = audio.uri;

				// A stream uri remembered in lastBadHtml skips the network fetch, and the dialog
				// is shown with empty metadata.
				if(isNewBadHtml(archiveUrl)) {
					trackInfoItem = audio;
					LiveStreamInfoTask task = new LiveStreamInfoTask(new Podcast29881_StreamInfoCallback(this, audio));
					trackInfoTask = task;
					task.execute(archiveUrl);
				} else {
					onTrackInfoLoaded(audio, MediaInfo.empty());
				}
			} else {
				trackInfoItem = audio;
				MetadataListener listener = new Podcast29881_TrackInfoListener(this, audio);

				if(audio.isAsset()) {
					MetadataLoader loader = new MetadataLoader(listener);
					trackInfoTask = loader;
					try {

						String assetPath = null;

						String assetUri = audio.uri;
						String fileFolder = playlist != null ? playlist.folder : null;
						// With playlist folder "audio" and uri "ep1.mp3", the asset opened is
						// "audio/ep1.mp3". A null or empty folder uses the uri alone.
						if (fileFolder != null && !"".equals(fileFolder)) {
							assetPath = fileFolder + "/" + assetUri;
						} else {
							assetPath = assetUri;
						}

						AssetFileDescriptor fd  = getAssets().openFd(assetPath);
						loader.execute(fd);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if(handler != null) {
							handler.post(new Podcast29881_ItemTrackInfo(this, audio));
						}
					}
				} else {
					RemoteTrackInfoFetcher fetcher = new RemoteTrackInfoFetcher(listener);
					trackInfoTask = fetcher;
					fetcher.execute(audio.uri);
				}
			}
		}
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null) {
			if(playlist == null || audioService == null) {
				item.setVisible(false);
			} else {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				item.setVisible(isActive && trackIndex != -1);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the sound types 1 to 3 set by requestSaveAction, and type 3 becomes
	 * setAudioAs code 4. The pending fields are cleared in every case, including codes passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingItemId, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingItemId, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingItemId, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingItemId = -1;
	}

	/**
	 * After a stop, an expandable playlist is refreshed according to the manager's last status.
	 * EXPANDED triggers a new expansion and SAVED a load with a one-day max age; any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestarted();

			PlaylistStatus status = Podcast29881_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * onResume - The application just came into focus.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being kept across a configuration change; onPause clears the
		// flag.
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while it is showing. Otherwise no
	 * key is written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if(trackInfoItem != null) {
			bundle.putParcelable(KEY_TRACK_INFO_ITEM, trackInfoItem);
		}
		bundle.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if(showingTrackInfo && infoView != null) {
			View view = infoView.findViewById(R.id.scrollview);
			if(view != null) {
				infoScrollY = view.getScrollY();
				bundle.putInt(KEY_TRACK_INFO_SCROLLY, infoScrollY);
			}
		}

		bundle.putString(KEY_TRACK_INFO_TITLE, infoTitle);
		bundle.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
		bundle.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
		bundle.putString(KEY_TRACK_INFO_YEAR, infoYear);
		bundle.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
		bundle.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
		bundle.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds both services and registers the receivers. Flags and null checks make repeated onStart
	 * calls without onStop add nothing. Everything set up here is undone in onStop, so receivers
	 * do not outlive the started state.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();

		if(!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");

			// A broadcast that carries no category still matches a filter that lists
			// CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, and cancels the status
	 * pass. It then unbinds the audio service and drops the adapter's cache store before unbinding
	 * the cache. Unbinding after only a request is valid, because bindService registered the
	 * connection when it was called.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast29881_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if(statusTask != null) {
			statusTask.cancel(true);
			statusTask = null;
		}

		if(audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore((CacheStore) null);
		}

		if(cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are reset so they are looked up again after the next start.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColorValue) {
		// A color of -1 leaves the previous swatch color in place.
		if (color != -1) {
			this.swatchColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev245803.app721966.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist while keeping the screen's
	 * repeat and shuffle modes, sync it into the service and refresh the list; LOADED also saves
	 * it back. NOT_LOADED falls back to expanding from resources. ERROR stops the animation only
	 * for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is updated only when it is bound and holds either no playlist or one
				// with this identity.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// Modes are read before the playlist field is replaced, because getRepeatMode and
				// getShuffleMode read the current playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast29881_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylistState();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isPlaylistLoggingEnabled();
					isPlaybackLoggingEnabled();
					isCachingEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Podcast29881_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCachingEnabled();
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev245803.app721966.Podcast29881.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows, and DELETED shows a toast when the uri belongs to this
	 * playlist. LOADED for this page's cache file starts a status pass, and ERROR shows its
	 * message. DOWNLOADED and ALREADY_IN_CACHE reach the final branch, which plays that item when
	 * AUTOPLAY is set.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (!"com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& !"com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The negated checks above route DOWNLOADED and ALREADY_IN_CACHE to the final else
				// branch.
				if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
					String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && playlist != null
							&& playlist.indexOf(uri) != -1) {
						Toast.makeText(Podcast29881.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				} else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
					if (filename != null && filename.equals("Podcast29881_cache.dat")) {
						startStatusTask();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (!"com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)
						&& "com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(Podcast29881.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index;
					if (playlist != null) {
						index = playlist.indexOf(uri);
					} else {
						index = -1;
					}
					if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setPlayWhenReady(isCachingEnabled());
						}
						// Playback starts through an explicit PLAY intent, which works even while
						// the service is unbound, and bindAudioService then connects to it.
						Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
								Podcast29881.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						bindAudioService();
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this page's playlist, so another page's
	 * player never moves this screen's seek bar or list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistActive()) {
				if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
						// Kept as the resume position, as the episode screens keep it.
						if (audioCache != null) {
							// A null seek bar means the layout has no such view yet, in which case
							// the position is not stored either.
							audioCache.putInt(intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE"), position);
						}
						// The bar's range is reset from the service's duration on every update, so
						// a change of track rescales it. audioService is known to be non-null here
						// from isPlaylistActive.
						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						isPlaybackLoggingEnabled();
					}
				} else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingTextEnabled();
				} else if (!"com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// A non-null error message replaces the track title text and is kept for
						// the saved state.
						showStatusText(errorMessage);
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheStatusTask extends AsyncTask {
		public CacheStatusTask() {
		}

		/**
		 * Returns whether any cache entry changed, so onPostExecute redraws only then. A
		 * downloaded flag is cleared when storage is unavailable or the file is gone, and queued
		 * items download when auto download is on. A non-current item marked PLAYING or STREAMING
		 * becomes STOPPED, and the current item is set from the player. Without a service, only
		 * the downloaded flags are checked.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// The playlist and the audio service are read once, so the whole pass uses the same ones.
			final AudioService audioService = Podcast29881.this.audioService;
			Playlist playlist = Podcast29881.this.playlist;
			boolean changed;
			if (playlist != null && audioCache != null) {
				boolean externalStorageReady = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands in for the current track when the playlist is not
					// active; isCurrent is only ever used together with active.
					AudioItem currentTrack = active ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;
					// isCancelled is checked on every step, so a cancel from startStatusTask or
					// onStop ends the loop early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentTrack);
							if (audioCache.hasItem(uri)) {
								CacheItem cacheItem = audioCache.getItem(uri);
								if (cacheItem.downloaded && !(externalStorageReady && cachedFileExists(uri))) {
									audioCache.putBoolean(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCache.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!active || !isCurrent)) {
									// Only items that are not the service's current track lose a
									// PLAYING or STREAMING state here; the current one is set
									// again just below.
									audioCache.putAs(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item is marked from the live player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if (active && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCache.putAs(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCache.putAs(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCache.putAs(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Without a service, only the downloaded flag is corrected, for
							// example after the file was removed or storage became unavailable.
							if (audioCache.hasItem(uri) && audioCache.getItem(uri).downloaded
									&& !(externalStorageReady && cachedFileExists(uri))) {
								audioCache.putBoolean(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the list only when the pass changed something and
		 * the list view still exists.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			boolean changed = ((Boolean)obj).booleanValue();

			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
