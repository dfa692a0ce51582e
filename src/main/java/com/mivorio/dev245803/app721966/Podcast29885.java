/*
 * Shows a podcast's episode list and drives its playback, downloads, track info and "set as sound"
 * actions from one screen. The playlist is either built directly from resource arrays or loaded
 * and expanded by the PlaylistManager service. That service's broadcasts replace the shared
 * playlist field and push it into the bound AudioService. onStart binds the AudioService and
 * AudioCacheService and registers four receivers; onStop saves, unbinds and unregisters them, so
 * both service references can be null between those calls. Long-press menus encode the action as
 * the menu group id and the track position as the item id, and onContextItemSelected dispatches on
 * that pair. Setting a sound chains a write-settings step, a storage-permission step and a service
 * call through the pending option and index fields; track info runs through a progress dialog, a
 * background fetch and showTrackInfoDialog.
 */
package com.mivorio.dev245803.app721966;

import android.Manifest.permission;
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
import android.media.RingtoneManager;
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
 * The activity is its own click listener and its own episode click and episode menu listener, so
 * refreshPlaylistView passes this three times when it builds the PlaylistAdapter.
 */
public class Podcast29885 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener {

	/**
	 * Static, so every instance of this screen shares one helper; in this class it is only used by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper mHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; a key renamed in one
	 * place but not the other silently restores defaults (false, null or 0).
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog; the progress dialog is created and
	 * prepared first, and its fetch later opens the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These group ids double as runtime-permission request codes: ensureStoragePermission passes
	 * the option as the request code and onRequestPermissionsResult switches on it. Together with
	 * the group ids declared at the end of the class, they must stay distinct from each other.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;

	/**
	 * -1 means no session yet; onCreate replaces it with a ResourceLookup id, and both share paths
	 * use it to build fallback text when the now-playing text is empty.
	 */
	int listeningSessionId = -1;
	/**
	 * Holds the requested sound option and track position across the rationale dialog, the system
	 * settings screen and the permission callback; -1 in either field means nothing is pending,
	 * and every exit path resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private Toast toast = null;
	private Playlist playlist;
	private CacheStore cacheSnapshot;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private int pendingSeekPosition = -536870913;
	private int pendingSeekOffset = -536870913;
	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * bindService is asynchronous, so audioBindRequested is set before binding and
	 * audioServiceBound only when the connection arrives; guards check both so a second onStart or
	 * startAudioService does not bind twice, and onStop unbinds when either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Static, so the flag is shared by all instances; onCreateEpisodeMenu offers the download
	 * options only while it is true.
	 */
	private static boolean downloadEnabled = true;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheCleanupTask cacheCleanupTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The live stream url that shouldFetchLiveInfo refuses to fetch again; it is saved and
	 * restored with the instance state, and volatile makes a write from another thread visible to
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-progress request made before the options menu existed, so
	 * onCreateOptionsMenu can apply it once the refresh item is found.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Created with the activity, so it posts to the thread that built it; the track info steps use
	 * it to run dialog changes as later messages.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips the current-time view between visible and hidden. blinkVisible starts false,
	 * so the first run hides the view and sets the flag to true, and the second run shows it
	 * again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}			
		}});
	private boolean blinkVisible = false;
	
	/**
	 * Copies the service position into the seek bar and time label, then reschedules itself one
	 * second later only while the service reports playing, so the loop ends by itself once
	 * playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// The service returns -1 when it has no position; the bar is still given that
					// value, and the label shows "0:00" instead of formatting a negative time.
					if (position != -1) {
						seekBar.setProgress(position);
						
						// The view is looked up lazily and cached; onStop does not clear this one,
						// unlike the title view and seek bar.
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormat.formatMillis(position));
						}
					} else {
						seekBar.setProgress(position);
						
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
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
	 * Builds "title (artist, album, date) uri" from whichever parts are present, then wraps the
	 * result in the listening_to string. For example, a title "Intro" with album "Season" and no
	 * artist or date gives "Intro (Season) " followed by the uri. An item without a title
	 * contributes only its uri, and a null item contributes an empty string.
	 */
	private String getNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
	        //Get track info from item
	        String title = item.title;
	        if (title != null && title.length() > 0) {
		        final String artist = item.artist;
		        final String album = item.album;
		        final String year = item.date;
		        boolean hasArtist = artist != null && artist.length() > 0;
		        boolean hasAlbum = album != null && album.length() > 0;
		        boolean hasYear = year != null && year.length() > 0;
		        if (hasArtist || hasAlbum || hasYear) {
		        	title += " (";
		        	if (hasArtist) {
		        		title += artist;
		        		if (hasAlbum) {
		        			title += ", " + album;
		        		}
		        		if (hasYear) {
		        			// The date field goes through DateParser and is reformatted as an
		        			// abbreviated date, so the shared text shows a readable date and not
		        			// the raw stored value.
		        			title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
		        					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        		}
		        	}
		        	else if (hasAlbum) {
		        		title += album;
		        		if (hasYear) {
		        			title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
		        					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        		}
		        	}
		        	else if (hasYear){
	        			title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
	        					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        	}
		        	title += ")";
		        }
		        if (title.length() > 0) {
		        	nowPlayingText = title + " ";
		        }
		        nowPlayingText += item.uri;
	        }
	        else {
	        	if (item.uri != null && item.uri.length() > 0) {
	        		nowPlayingText += item.uri;
	        	}
	        }	
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * The option and index are stored first because the rationale dialog and
	 * onRequestPermissionsResult read them later. If storage writes are already granted, the sound
	 * is set at once and the pending fields are cleared; otherwise the method either explains and
	 * then asks, or asks directly.
	 */
	private void ensureStoragePermission(final int option, final int index) {
		pendingPermissionType = option;
		pendingTrackIndex = index;		
		if (ContextCompat.checkSelfPermission(this,
				permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission.WRITE_EXTERNAL_STORAGE)) {
				// Only the positive button goes on to the system request; the negative button, any
				// other button and a cancel all drop the pending option and index.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
	                	case DialogInterface.BUTTON_POSITIVE:	
							ActivityCompat.requestPermissions(Podcast29885.this,
									new String[]{permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;				
							pendingTrackIndex = -1;											
							break;
						default:
							pendingPermissionType = -1;				
							pendingTrackIndex = -1;											
							break;
	                	}
					}}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;				
						pendingTrackIndex = -1;											
					}});
			} else {
				// No explanation needed, we can request the permission.
				// The request code is the pending permission type.
				ActivityCompat.requestPermissions(this,
						new String[]{permission.WRITE_EXTERNAL_STORAGE},
						option);
			}
		} else {
			// Permission has already been granted
			switch (option) {
			case CONTEXT_MENU_SET_RINGTONE:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_SET_NOTIFICATION:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_SET_ALARM:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;				
			pendingTrackIndex = -1;						
		}					
	}

	/**
	 * Asks the PlaylistManager service to load the saved playlist file with the given maximum age;
	 * the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, not as a return value.
	 */
	private void startPlaylistLoad(final long maxAge) {
	    final Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.action.LOAD",
	            null,
	            this, 
	            Podcast29885_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29885_playlist.json");
	    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	    startService(intent);
	}

	/**
	 * Applies the mode in three places: the running service, the in-memory playlist and a
	 * REPEAT_MODE entry in a private preferences file, written with the synchronous commit. A
	 * single Toast is kept and reused, so quick repeated taps replace its text instead of queueing
	 * several toasts.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app721966.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The cache service maps a track key to a stored file path; the result is true only when that
	 * path exists on disk. An empty or null key, or no bound cache service, gives false without
	 * touching the file system.
	 */
	private boolean isKeyFileMatched(final String key) {
		return audioCacheService != null && key != null && key.length() > 0
				&& new File(audioCacheService.getString(key)).exists();
	}

	// True when the url is not the one that last returned a bad 7.html response
	private boolean shouldFetchLiveInfo(final String url) {
		// A null url also returns false, so no fetch is started for an item without a uri.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Unlike the storage step, this always shows the explanation first; OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult picks the
	 * pending option back up from there.
	 */
	private void requestWriteSettingsPermission(final int option, final int index) {
		pendingPermissionType = option;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev245803.app721966"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}});
	}

	// Brings the audio service's playlist in line with a newly loaded playlist
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		// Nothing happens without a bound service or a loaded playlist. If the service already
		// holds some other playlist (not the same one as the loaded playlist), the method returns
		// without changing the service.
		if (audioService != null && loadedPlaylist != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Finds the track the service is on within the new list. The service
					// playlist's own index is kept while it still points at the service's current
					// item; otherwise the item is searched in the loaded playlist, first as an
					// item and then by uri. For example, if the service plays uri X, which sits at
					// index 5 of the new list, the loaded playlist's current index becomes 5.
					int trackIndex = currentPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							trackIndex = loadedPlaylist.indexOf(audioServiceItem); 
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOf(audioServiceItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The loaded playlist takes over the service's playback state so the list rows
				// show the real play, pause or stop state after the swap.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			// This class sets playerType to 2 wherever it hands its playlist to the service.
			audioService.playerType = 2;
		}
	}

	/**
	 * The text is also kept in statusText so onSaveInstanceState can restore it after recreation;
	 * the title view is looked up lazily because onStop and playTrack clear the cached reference.
	 */
	private void setStatusText(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for ringtones a device with phone hardware. Each failure ends with a long toast;
	 * only when every check passes is SetRingtoneService started with the item, the playlist
	 * folder and the sound type.
	 */
	private void setTrackAsSound(final int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager leaves noPhone false, so the ringtone request
						// is allowed through in that case.
						final boolean noPhone = telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every caller in this class passes one of the three RingtoneManager types; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private boolean canWriteSystemSettings() {
		// Before API level 23 there is no runtime write-settings check, so true is returned and
		// the flow goes straight to the storage permission.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Swaps the refresh action for a progress layout. When the menu has not been built yet, the
	 * request is remembered in progressPending instead, and onCreateOptionsMenu calls this method
	 * again.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared even without a menu item, so a request that finishes before the
	 * menu exists does not show a spinner later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * The playlist does not travel in the intent; it is handed over through the manager's static
	 * setCurrentPlaylist, which must happen before startService so the service sees the current
	 * list.
	 */
	private void savePlaylistToFile() {
	    final Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.action.SAVE",
	            null,
	            this, 
	            Podcast29885_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29885_playlist.json");
	    Podcast29885_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}

	/**
	 * Registered in onStart and unregistered in onStop, so cache broadcasts reach the screen only
	 * while it is started; recyclerView is set in onCreate, before any of these arrive.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				//Update entry in list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// A finished or already cached download only starts playback when the broadcast
				// asks for autoplay and the uri belongs to this playlist. The service gets the
				// playlist and a PLAY intent for that track, and startAudioService binds if no
				// binding exists yet.
				boolean startPlaying = false;
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = -1;
					if (playlist != null) { 
						index = playlist.indexOf(uri);
					}
					if (index != -1) {
						startPlaying = intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
						if (startPlaying) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setPlayWhenReady(true);
							}
							final Intent i = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY",
									null, 
									Podcast29885.this, 
									AudioService.class);
							i.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", index);
							i.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
							startService(i);

							startAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOf(uri) != -1) {
						Toast.makeText(Podcast29885.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
				if (fileName != null) {
					// Only this screen's cache file triggers cleanup. A running cleanup is
					// cancelled before a new one starts, so the task field refers to only one task
					// at a time; the list is redrawn once the cache data arrives.
					if (fileName.equals("Podcast29885_cache.dat")) {
						if (cacheCleanupTask != null) {
							cacheCleanupTask.cancel(true);
						}
						cacheCleanupTask = new CacheCleanupTask();
						if (cacheCleanupTask != null) {
							cacheCleanupTask.execute();
						}
						//Refresh list view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {
				//Do nothing for now
			}
			else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
				//Show failed message
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast29885.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop alongside the other receivers.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this screen's playlist, so
			// playback started from another list does not move this seek bar or status line.
			if (!isPlaylistPlaying()) return;

			if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
				intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
				//Update entry in list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
					// Kept as the resume position, as the episode screens keep it.
					if (audioCacheService != null) {
						audioCacheService.putInt(intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE"), position);
					}
					// The maximum is set before the progress because the bar clamps progress to
					// its current maximum; a position beyond an outdated maximum would otherwise
					// be cut short.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(position);
					
					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormat.formatMillis(position));
					}
				}
			}
			else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//Do nothing for now
			}
			else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
				//Do nothing for now
			}
			else if ("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the PlaylistManager results; LOADED and EXPANDED both replace the playlist field,
	 * re-apply the current modes and redraw the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, against the old playlist. It is
				// also true when the service holds no playlist at all, which lets a freshly loaded
				// list be handed to an idle service.
				final boolean playListsAreSame =
						audioService != null
						&& (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Read before the replacement, because getShuffleMode reads the current playlist
				// field and would otherwise return the new list's stored value.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();				

				// The manager returns its result through the same static slot that
				// savePlaylistToFile and onEpisodeClick write into.
				Playlist loadedPlaylist = Podcast29885_PlaylistManager.getCurrentPlaylist();					
				if (loadedPlaylist != null) {										
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// A list that was loaded is written back through the manager. The EXPANDED
					// branch below skips this, because loadExpandedPlaylist already asks the
					// manager to save after expanding.
					savePlaylistToFile();

					if (playListsAreSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the list is rebuilt from the resource
				// arrays through the expand action.
				loadExpandedPlaylist();				
			}
			else if ("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				final boolean playListsAreSame =
						audioService != null
						&& (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();				

				Playlist loadedPlaylist = Podcast29885_PlaylistManager.getCurrentPlaylist();					
				if (loadedPlaylist != null) {										
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					if (playListsAreSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}

				// Hidden even when no playlist came back, so a failed expansion never leaves the
				// spinner running.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else  if ("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String sStatus = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					// Enum valueOf throws IllegalArgumentException for a name it does not know.
					// Only ERROR_EXPANDING has an effect here, and it ends the refresh spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	@Override
	public void onEpisodeClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast29885_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);	     
			Podcast29885_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Playback needs a bound service. With no playlist, index 0 is sent, and the play
			// action and class come from the service instance itself.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service owns this playlist, the step is sent to the service; otherwise
				// only the local cursor moves and the list is redrawn, without starting playback.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE through setShuffleMode, which changes
				// only the in-memory playlist.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It reads the playlist's
				// own mode and falls back to the stored preference when the playlist or its mode
				// is null.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode()) {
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
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// Menu items carry the track position as the item id and the action as the group id (see
		// onCreateEpisodeMenu); items with id -1 belong to other menus and go to the superclass.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
        switch (item.getGroupId()) {
        case CONTEXT_MENU_SET_RINGTONE:
            // Write-settings access is checked first; only after it is granted does the flow
            // continue with the storage permission and then the sound itself.
            if (ringtoneMenuEnabled) {
            	//Confirm write permissions
            	if (canWriteSystemSettings()) {
            		ensureStoragePermission(CONTEXT_MENU_SET_RINGTONE, trackIndex);
            	}
            	else {
            		requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, trackIndex);
            	}
            }
            break;
        case CONTEXT_MENU_SET_NOTIFICATION:
            if (notificationMenuEnabled) {
            	//Confirm write permissions
            	if (canWriteSystemSettings()) {
            		ensureStoragePermission(CONTEXT_MENU_SET_NOTIFICATION, trackIndex);
            	}
            	else {
            		requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, trackIndex);
            	}
            }
            break;
        case CONTEXT_MENU_SET_ALARM:
            if (alarmMenuEnabled) {
        		if (canWriteSystemSettings()) {
            		ensureStoragePermission(CONTEXT_MENU_SET_ALARM, trackIndex);
        		}
        		else {
        			requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, trackIndex);
        		}
            }
            break;
        // Sends a plain-text share of the track's now-playing text; any failure shows a toast and
        // no share intent is started.
        case CONTEXT_MENU_SHARE:
            if (shareMenuEnabled) {
            	Intent intent = null;
            	if (playlist != null) {
			        final AudioItem track = playlist.getItem(trackIndex);
			        
			    	if (track != null) {
			            String nowPlayingText = getNowPlayingText(track);
			            
			           	if (nowPlayingText.length() == 0) {
			           		String listenText = getString(R.string.listening_to,
			           				ResourceLookup.getResourceName(this, listeningSessionId));
			           		nowPlayingText = listenText;
			           	}
	
				        // Perform the share...
				        intent = new Intent(Intent.ACTION_SEND);
				        intent.setType("text/plain");
				        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
	
			    	}
			    	else {
			    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    	}
            	}
            	else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
		        if (intent != null) {
		        	startActivity(intent);
		        }
	    	}
            break;
        // PLAY and STREAM go through the same playTrack call for the chosen position.
        case CONTEXT_MENU_PLAY:
    		playTrack(trackIndex);
    		getEventName();
    		getActivityTitleForAnalytics();
        	break;
        case CONTEXT_MENU_STREAM:
    		playTrack(trackIndex);
    		getEventName();
    		getActivityTitleForAnalytics();
        	break;
        // With a bound cache service the download is started directly. Otherwise an intent starts
        // the cache service with AUTOPLAY set, and its DOWNLOADED broadcast later starts playback.
        // The third download argument is true here and false in the plain DOWNLOAD case, matching
        // the AUTOPLAY extra of each fallback intent.
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(trackIndex);
            	if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                	if (audioCacheService != null) {
                		audioCacheService.download(audioItem.uri, false, true);
                	}
                	else {
		    		    final Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD",
		    		        null, 
		    		        getApplicationContext(), 
		    		        AudioCacheService.class);
		    		    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", audioItem.uri);
		    		    intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
		    		    startService(intent);
                	}
            		getEventName();
            		getActivityTitleForAnalytics();
            	}
            }
            break;
        case CONTEXT_MENU_DOWNLOAD:
            if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(trackIndex);
            	if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                	if (audioCacheService != null) {
                		audioCacheService.download(audioItem.uri, false, false);
                	}
                	else {
		    		    final Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD",
		    		        null, 
		    		        getApplicationContext(), 
		    		        AudioCacheService.class);
		    		    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", audioItem.uri);
		    		    intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
		    		    startService(intent);
                	}
            	}
            }
            break;
        // Cancelling needs a bound cache service and has no intent fallback, unlike download and
        // delete.
        case CONTEXT_MENU_CANCEL_DOWNLOAD:
            if (playlist != null) {
            	if (audioCacheService != null) {
                	AudioItem audioItem = playlist.getItem(trackIndex);
                	if (audioItem != null) {
                    	audioCacheService.cancelDownload(audioItem.uri);
                	}
            	}
            }
            break;
        // Acts only when the service holds this playlist and the chosen row is its current track;
        // any other row is ignored.
        case CONTEXT_MENU_STOP:	
            if (audioService != null && playlist != null) {
            	final boolean playListsAreSame =
            			(playlist.isSamePlaylist(audioService.getPlaylist())
            			&& playlist.isCurrentIndex(trackIndex));
            	if (playListsAreSame) {
            		audioService.playerType = 2;
            		audioService.setPlayWhenReady(true);
            		
		    		final Intent intent = new Intent(audioService.getStopAction(),
		    		        null, 
		    		        this, 
		    		        audioService.getClass());
		    		startService(intent);		    		
            	}
            }
			break;
        case CONTEXT_MENU_PAUSE:
            if (audioService != null && playlist != null) {
            	final boolean playListsAreSame =
            			playlist.isSamePlaylist(audioService.getPlaylist())
            			&& playlist.isCurrentIndex(trackIndex);
            	if (playListsAreSame) {
            		audioService.playerType = 2;
            		audioService.setPlayWhenReady(true);
		    		final Intent intent = new Intent(audioService.getPauseAction(),
		    		        null, 
		    		        this, 
		    		        audioService.getClass());
		    		startService(intent);
            	}
            }
			break;
        // Clears the resume position stored in the cache under the track uri. If the row is the
        // current track, the service is also sought to 0. When the row is not current and no cache
        // service is bound, nothing changes and the list is not redrawn.
        case CONTEXT_MENU_REWIND:			
            if (audioService != null && playlist != null) {
            	final boolean playListsAreSame =
            			playlist.isSamePlaylist(audioService.getPlaylist())
            			&& playlist.isCurrentIndex(trackIndex);
            	boolean offsetChanged = false;
            	if (playListsAreSame) {
            		audioService.playerType = 2;
            		audioService.setPlayWhenReady(true);
            		audioService.seekTo(0);
            		if (audioCacheService != null) {
            			final String fileName = playlist.getUri(trackIndex);
            			audioCacheService.putInt(fileName, 0);
            		}
					offsetChanged = true;
            	}
            	else {
            		if (audioCacheService != null) {
            			final String fileName = playlist.getUri(trackIndex);
            			audioCacheService.putInt(fileName, 0);
            			offsetChanged = true;
            		}
            	}
				if (offsetChanged) {
					//Update entry in list view
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
            }
			break;
        // Deletion goes straight to the cache service when bound, or through a DELETE intent
        // otherwise; its DELETED broadcast later shows a toast for tracks in this playlist.
        case CONTEXT_MENU_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						final Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE",
				    		        null, 
				    		        getApplicationContext(), 
				    		        AudioCacheService.class);
				    		    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", audioItem.uri);
				    		    startService(intent);
					}
				}
			}
        	break;
        // Only stores the item and opens the progress dialog; onPrepareDialog for that dialog
        // starts the actual fetch.
        case CONTEXT_MENU_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);																			
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
        }
        return true;
	}
	
	@Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setToolbarTitle(R.string.Podcast29885_activity_title);
	    
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
	    // use this setting to improve performance if you know that changes
	    // in content do not change the layout size of the RecyclerView
	    recyclerView.setHasFixedSize(true);
		
	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
	    // Start new listening session
	    if (listeningSessionId == -1) {
	    	listeningSessionId = ResourceLookup.getResourceId(this);
	    }
	    
	    boolean autoGetTrackInfo = false;
	    if (savedInstanceState != null) {
		    // Check for track info		    
		    showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
		    lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
		    pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
		    // True when the screen was recreated while a track info fetch or the info dialog was
		    // open; the load below then asks for maximum age 0 instead of one day.
		    autoGetTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
		    trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
		    trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
		    trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
		    trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
		    trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
		    trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
		    trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
		    statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
		    if (statusText != null) {
		    	setStatusText(statusText);
		    }
		    progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
		    needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
		    playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
	    }
	    
			pendingAutoPlay = false;
			// When the manager is not already loading, an expandable playlist is requested from
			// the saved file; any other playlist is built synchronously from the four resource
			// arrays.
			if (!Podcast29885_PlaylistManager.isLoading(this)) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast29885_track_types, R.array.Podcast29885_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
					startPlaylistLoad((showingTrackInfo || autoGetTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
				}
				else {					
	        		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	        		// Same id and activity class name as loadExpandedPlaylist uses, so both ways
	        		// of building produce playlists with matching settings.
	        		builder.id = "Podcast29885/podcast_playlist_721966_245803_29885";
	        		builder = builder.addTracks(this,
	        				R.array.Podcast29885_track_files,
	        				R.array.Podcast29885_track_titles,
	        				R.array.Podcast29885_track_descriptions,
	        				R.array.Podcast29885_track_types);
	        		builder.sourceType = Playlist.SourceType.MANUAL;
	        		builder.shuffleMode = getShuffleMode();
	        		builder.repeatMode = getRepeatMode();
	        		builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29885_Episode";
	    			playlist = builder.build();
	    			
	        		refreshPlaylistView();
	        		
				}
			}
			else {
				// While the manager is still loading, the expandable flag is recomputed only on a
				// fresh start; after recreation the restored value is kept. The spinner reappears
				// if the manager is mid-expansion.
				if (savedInstanceState == null) {
					playlistExpandable = Playlist.isExpandable(this,
							R.array.Podcast29885_track_types, R.array.Podcast29885_track_files);
					needRefreshAction = playlistExpandable;
				}
				if (Podcast29885_PlaylistManager.isExpanding(this)) {
					showRefreshProgress();
				}
			}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
				
		// Get playback rotation
		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		// The rotation is read once at creation into displayRotation, which keeps -1 if no display
		// is returned.
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	private int displayRotation = -1;
	
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case DIALOG_TRACK_INFO:
			//set up dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}})
				.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
        	ProgressDialog pd = new ProgressDialog(this);
        	dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running fetch and removes the
					// dialog, so the next request builds a fresh one; with no task nothing is
					// cleared.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_list_options_menu, menu);
	    
	    //Customize ActionBar if shareActionEnabled
	    if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
	    }
	    else {
		    menu.removeItem(R.id.share);
	    }
	    
	    //Keep reference to refresh option and set/clear progress status
	    if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    //Check progress
		    if (progressPending) {
		    	showRefreshProgress();
		    }
	    }
	    else {
	    	refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }

	    return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
    protected void onDestroy() {
         super.onDestroy();
         
         //Cancel track info task
         if (trackInfoTask != null) {
        	 trackInfoTask.cancel(true);
        	 trackInfoTask = null;
         }
         pendingTrackInfoItem = null;
         
         audioService = null;
     }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;		
		switch (item.getItemId()) {
		case R.id.preferences:
			final Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
	        handled = true;
			break;
		case R.id.share:
			//Create share intent and send it
			
			String nowPlayingText = "";
			// The service's now-playing text is preferred unless it equals the no_track string;
			// the current uri is appended with a space. Without a current service track, the
			// playlist's current item is described instead, and empty text falls back to the
			// session name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
		        final AudioItem item2 = audioService.getCurrentItem();
		        if (item2 != null) {
		        	if (nowPlayingText.length() > 0) {
		        		nowPlayingText += " ";
		        	}
		        	nowPlayingText += item2.uri;
		        }
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				final AudioItem currentItem = playlist.getCurrentItem();
				nowPlayingText = getNowPlayingText(currentItem);
			}
           	if (nowPlayingText.length() == 0) {
           		String listenText = getString(R.string.listening_to,
           				ResourceLookup.getResourceName(this, listeningSessionId));
           		nowPlayingText = listenText;
           	}

	        // Perform the share...
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
	        
	        startActivity(shareIntent);
	        handled = true;
			break;
		// The repeat menu items only apply when a playlist exists and, unlike the indicator
		// button, show no toast.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			handled = setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.shuffle_mode_on:
			handled = setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			break;
		case R.id.stop:
            if (audioService != null) {
				final Intent i = new Intent(audioService.getStopAction(),
						null, 
						this, 
						audioService.getClass());
				startService(i);
            }
            handled = true;
			break;
		// Saves the scroll position before re-expanding, because the reload replaces the list and
		// refreshPlaylistView scrolls back to the saved index.
		case R.id.refresh:
			savePlaybackPosition();
			loadExpandedPlaylist();
    		getEventName();
    		getActivityTitleForAnalytics();
            handled = true;
			break;
		// Opens the episode screen for the service's current track, but only when the service
		// holds this playlist; otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				final boolean playListsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
				final int trackIndex = playlist.getCurrentIndex();
				if (playListsAreSame && trackIndex != -1) {
					final Intent episodeIntent = new Intent(this, Podcast29885_Episode.class);
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", trackIndex);	     
					Podcast29885_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(episodeIntent);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();			
				}
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();			
			}
			handled = true;
			break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
			        TextView text;

					text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						}
						else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}

					// The same show-or-hide pattern repeats for artist, album, year, stream
					// details and description; any missing view is skipped.
					View artist_heading = null;
					View artist_line = null;
					artist_heading = trackInfoView.findViewById(R.id.artist_heading);
					artist_line = trackInfoView.findViewById(R.id.artist_line);

					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				        if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
				        if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
				        if (artist_heading != null) artist_heading.setVisibility(View.GONE);
				        if (artist_line != null) artist_line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View album_heading = null;
					View album_line = null;
					album_heading = trackInfoView.findViewById(R.id.album_heading);
					album_line = trackInfoView.findViewById(R.id.album_line);

					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				        if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
				        if (album_line != null) album_line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
				        if (album_heading != null) album_heading.setVisibility(View.GONE);
				        if (album_line != null) album_line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View year_heading = null;
					View year_line = null;
					year_heading = trackInfoView.findViewById(R.id.year_heading);
					year_line = trackInfoView.findViewById(R.id.year_line);

					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
				        if (year_heading != null) year_heading.setVisibility(View.VISIBLE);
				        if (year_line != null) year_line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
				        if (year_heading != null) year_heading.setVisibility(View.GONE);
				        if (year_line != null) year_line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View shoutcast_heading = null;
					View shoutcast_line = null;
					shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);

					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				        if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.VISIBLE);
				        if (shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
				        if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.GONE);
				        if (shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View description_heading = null;
					View description_line = null;
					description_heading = trackInfoView.findViewById(R.id.description_heading);
					description_line = trackInfoView.findViewById(R.id.description_line);

					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				        if (description_heading != null) description_heading.setVisibility(View.VISIBLE);
				        if (description_line != null) description_line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							
							//Set scroll y view properties
					        final ScrollView scrollView = 
					        		(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
							    // Posted so the scroll runs after the dialog has laid out its
							    // text; scrolling earlier would be clamped to an empty layout and
							    // lose the saved position.
							    scrollView.post(new Runnable() { 
							        @Override
							        public void run() { 
							            scrollView.scrollTo(0, trackInfoScrollY);
							        } 
							    });
							}
						}
					}
					else {
				        if (description_heading != null) description_heading.setVisibility(View.GONE);
				        if (description_line != null) description_line.setVisibility(View.GONE);
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// For the progress dialog this starts the fetch: live streams use LiveStreamInfoTask,
			// assets use MetadataLoader on a file descriptor, and other items use
			// RemoteTrackInfoFetcher. Each task is stored in trackInfoTask so a cancel can stop
			// it.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				final boolean isLive = item.type.isLiveStream();
				if (isLive) {
					// A live uri equal to lastBadHtml is not fetched again. An empty MediaInfo is
					// shown instead, which leaves the listener statistics blank.
					if (shouldFetchLiveInfo(item.uri)) {
						pendingTrackInfoItem = item;
						LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new Podcast29885_StreamInfoCallback(this, item));
						trackInfoTask = liveTask;
						liveTask.execute(item.uri);
					}
					else {
						MediaInfo info = MediaInfo.empty();
						showTrackInfoDialog(item, info);
					}
				}
				else {
					pendingTrackInfoItem = item;
					MetadataListener listener = new Podcast29885_TrackInfoListener(this, item);
					if (item.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(listener);
						trackInfoTask = metadataLoader;
						AssetFileDescriptor afd = null;
						try {
							String file = item.uri;
							// Asset paths are relative to the playlist folder when one is set; for
							// example folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								file = folder + "/" + file;
							}
							afd = getAssets().openFd(file);
							metadataLoader.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Podcast29885_ItemTrackInfo(this, item));
							}
						}
					}
					else {
						RemoteTrackInfoFetcher fetcher = new RemoteTrackInfoFetcher(listener);
						trackInfoTask = fetcher;
						fetcher.execute(item.uri);
					}
				}
			}
			else {
				// A missing pending item posts Podcast29885_TrackInfoError to the handler.
				if (handler != null) {
					handler.post(new Podcast29885_TrackInfoError(this));
				}
			}
		}
	}
	
	 @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;

		MenuItem menuItem = null;

		//Check if we should show and enable options menu item
		menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			if (playlist != null && audioService != null) {
				final boolean playListsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
				final int trackIndex = playlist.getCurrentIndex();
				menuItem.setVisible(playListsAreSame && trackIndex != -1);
			}
			else {
				menuItem.setVisible(false);
			}			
		}
		
		return handled || super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case CONTEXT_MENU_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_MENU_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_MENU_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.onActivityRestarted();

			final PlaylistStatus status = Podcast29885_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				//Refresh playlist
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    //Check track info
	    if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
	    }
	    outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
	    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		//Save current scroll position in track info
	    if (showingTrackInfo) {
	    	if (trackInfoView != null) {
		        final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
				}
	    	}
	    }
	    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
	    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
	    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
	    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
	    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
	    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
	    outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
	    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
	    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
	    
	    outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
        
	    playerType = PodcastPreferences.getDefaultPlayMode(this);
        
	    // Start playing service
	    startAudioService();
		
	    // Start caching service
	    if (!cacheServiceBound && !cacheBindRequested) {
		    final Intent cacheServiceStartIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START",
		    	        null, 
		    	        this, 
		    	        AudioCacheService.class);
		    // Set before binding for the same reason as in startAudioService: the connection
		    // callback arrives later, and the flag stops a second bind in the meantime.
		    cacheBindRequested = true;
		    bindService(cacheServiceStartIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
	    }
        
	    // Register receiver for cache service messages
	    if (cacheReceiver == null) {
	    	final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
	    	filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
	    	filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
	    	filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
	    	filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");	            
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);	            
	    	cacheReceiver = new AudioCacheServiceReceiver();
	    	// Registers the receiver and its intent filters
	    	if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
	    }
	    
	    // Register receiver for audio service messages
	    if (audioServiceReceiver == null) {
	    	final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);	            
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	// Registers the receiver and its intent filters
	    	if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
	    }
	    
	    // Register receiver for ringtone service messages
	    if (ringtoneReceiver == null) {
	    	final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR");	            
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);	            
	    	ringtoneReceiver = new SetRingtoneReceiver();
	    	// Registers the receiver and its intent filters
	    	if (ringtoneReceiver != null) {
	    		registerReceiver(ringtoneReceiver, filter);
			}
	    }
	    
		// Register manager receiver
	    if (playlistReceiver == null) {
	    	final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.broadcast.ERROR");	            
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
		    // Registers the receiver and its intent filters
	    	playlistReceiver = new PlaylistManagerReceiver();
	    	if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
	    }	    
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    
		//If playlist was expanded, save it to file
	    if (playlistExpandable && !Podcast29885_PlaylistManager.isSaving(this)) {
	    	savePlaylistToFile();
	    }

        //Cancel cache cleanup task
        if (cacheCleanupTask != null) {
    		cacheCleanupTask.cancel(true);
    		cacheCleanupTask = null;
	    }
        
	    //Unbind services and unregister receivers
	    
	    //Unbind playback service
	    if (audioServiceBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
	    }
	    // The cache store is removed from the adapter so the list stops using the cache service
	    // once it is unbound.
	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    if (adapter != null) {
	    	adapter.setCacheStore(null);
	    }
	    if (cacheServiceBound || cacheBindRequested) {
	    	unbindService(cacheServiceConnection);
	    	cacheServiceBound = false;
	    	cacheBindRequested = false;
	    }
	    
	    //Unregister audio cache service receiver
	    if (cacheReceiver != null) {
	    	unregisterReceiver(cacheReceiver);
	    	cacheReceiver = null;
	    }
	    
	    //Unregister audio service receiver
	    if (audioServiceReceiver != null) {
	    	unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    
	    //Unregister ringtone and notification sound changer receiver
	    if (ringtoneReceiver != null) {
	    	unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
	    
	    //Unregister manager receiver
	    if (playlistReceiver != null) {	    
	    	unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }
	    
	    //Clear references to controls
	    trackTitleView = null;
	    seekBar = null;
	    
        hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		// -1 means no color was found, and the previous swatch color is kept.
		if (rgb != -1) {
			toolbarSwatchColor = rgb;
		}
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    private static String getEventName()
    {
    	return "Podcast".toLowerCase() + "_event";
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Seeds the manager's static slot with an empty playlist carrying this screen's id, modes and
	 * episode activity, then passes the four resource array ids and asks for a save after
	 * expanding. The result arrives as PLAYLIST_EXPANDED, and the spinner shows until then.
	 */
	private void loadExpandedPlaylist() {
	    final Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29885.PlaylistManager.action.EXPAND",
	            null,
	            getApplicationContext(), 
	            Podcast29885_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast29885/podcast_playlist_721966_245803_29885";
		builder.sourceType = Playlist.SourceType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29885_Episode";
		Podcast29885_PlaylistManager.setCurrentPlaylist(builder.build());
	    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast29885_track_files);
	    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast29885_track_titles);
	    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast29885_track_descriptions);			      
	    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast29885_track_types);
	    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29885_playlist.json");
	    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
    	showRefreshProgress();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
	    // If access was granted and both pending values are set, the flow continues with the
	    // storage permission; otherwise the pending request is dropped.
	    if (requestCode == 50) {
        	if (canWriteSystemSettings()) {
        		if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
        			ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
        		}
	    	} else {
				pendingPermissionType = -1;				
				pendingTrackIndex = -1;											
	    	}
	    }
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return mHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast29885_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Creates the adapter on first use and reuses it afterwards, scrolls to the index saved by
	 * savePlaybackPosition, then starts track 0 when an autoplay is pending and the service is
	 * preparing, or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		
		if (recyclerView == null) return;
		
		//Associate adapter with list view if needed
		if (recyclerView.getAdapter() == null) {
			// The cache service may still be null here; cacheServiceConnection attaches it to the
			// adapter when it connects.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					audioCacheService, R.layout.podcast_list_row_podcast29885));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			    if (audioCacheService != null) {
					adapter.setCacheStore(audioCacheService);
			    }
			}
		}
		
		//Scroll to last listIndex if any
	    final SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);	    			    
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Auto-play if pending
		if (pendingAutoPlay && playlist != null && audioService != null) {
			final boolean playListsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isPreparing() || (audioService.isPaused() && !playListsAreSame)) {
				playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist this one, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null; 
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The repeat mode comes from getStoredRepeatMode, so the preference written by
		// setRepeatMode is read instead of the playlist's field.
		return getStoredRepeatMode();
	}

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * preferences, plus the playback state and current track when a playlist exists;
     * refreshPlaylistView scrolls back to that row.
     */
    private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
	    	SharedPreferences prefs = getPreferences(0);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
	    			editor.putInt("listIndex", listIndex);
	    			if (playlist != null) {
	    				editor.putString("playerState", playlist.playbackState.name());
	    				editor.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
	    			editor.commit();
	    		}
	    	}
		}
    }
    
    /**
     * Clears the task state at once and posts the dialog work to the handler, so the caller need
     * not be on the main thread. A non-empty MediaInfo adds its name under the title and builds
     * the stream status lines; otherwise only the item title is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final MediaInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);					
					// The check compares against the MediaInfo.empty() instance by reference, so
					// that placeholder, as shown for a skipped live uri, counts as no information.
					if (info != null && info != MediaInfo.empty()) {
						final String newLine = System.getProperty("line.separator");
						if (info.getName().length() > 0) {
							// The name is set two line breaks below the title; for example
							// "Episode" and "Station" give "Episode", an empty line, then
							// "Station".
							trackInfoTitle = item.title + newLine + newLine + info.getName();
						}
						else {
							trackInfoTitle = item.title;
						}
						StringBuilder builder = new StringBuilder();
						// A nonzero status reads as online. The listener counts and the bitrate
						// follow on separate lines in the stream-details section of the dialog.
						builder.append(info.status != 0
								? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));							
						trackInfoShoutcast = builder.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// the scroll starts at the top, and showingTrackInfo is set before showDialog
					// because onPrepareDialog fills the view only while it is true.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					shouldFetchLiveInfo(item.uri);
				}});	    	
		}
    }

    /** Stops the pending track info fetch. */
    void stopGettingStreamMetadata() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
    }

    /** Starts the track info text at the top. */
    void setupTrackInfoForSharing() {
		trackInfoScrollY = 0;
    }

    /** Nothing to register: the track info dialog reads the fields when it is shown. */
    void registerForStreamInfo() {
    }

    /**
     * Runs off the UI thread and brings cache entries in line with the disk and the player. The
     * playlist and service references are read once at the start, so a swap during the run does
     * not affect it, and a cancel stops it between items.
     */
    private class CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... nothing) {
			boolean cacheStateChanged = false;
			final Playlist playlist = Podcast29885.this.playlist;
			final AudioService audioService = Podcast29885.this.audioService;
			
			if (playlist != null && audioCacheService != null) {
			    final boolean hasStorage = StorageUtils.isExternalStorageAvailable();
			    final boolean downloadAllowed = StorageUtils.isAutoDownloadEnabled();

				if (audioService != null) {
					final boolean playListsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
					
					// When the service plays a different playlist, isCurrent is only used together
					// with playListsAreSame, so the empty placeholder item never marks a track as
					// current.
					final AudioItem currentAudioItem =
							playListsAreSame ? audioService.getCurrentItem() : AudioItem.empty();
						    									    	
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							final boolean isCurrent = item.matches(currentAudioItem);
							if (audioCacheService.hasItem(key)) {
								final CacheItem cacheItem = audioCacheService.getItem(key);
								boolean downloaded = cacheItem.downloaded;
								// A downloaded flag is cleared when external storage is
								// unavailable or the stored file no longer exists.
								if (downloaded) {
									// Downloaded flag is cleared when storage is gone or the file is missing
									if (!hasStorage || !isKeyFileMatched(key)) {
										audioCacheService.putBoolean(key, false);
										cacheStateChanged = true;
									}
								}
								
								CacheItem.CacheState state = cacheItem.state;

								// With auto-download enabled, queued entries are downloaded again,
								// skipping items that are not downloadable and live streams. A
								// PLAYING or STREAMING mark on a track that is not the service's
								// current one is reset to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
				                		if (!item.type.isLiveStream()) {
				                			audioCacheService.download(item.uri, false, false);
				                		}
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
			    						|| state == CacheItem.CacheState.STREAMING) {
									if (!playListsAreSame || !isCurrent) {
										audioCacheService.putAs(key, CacheItem.CacheState.STOPPED);
										cacheStateChanged = true;
									}
								}
							}
							// The current track's state is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. For example, a paused
							// current episode ends up PAUSED even if the cache still says PLAYING.
							if (playListsAreSame && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.putAs(key, CacheItem.CacheState.STREAMING);
										cacheStateChanged = true;
									}
									else {
										audioCacheService.putAs(key, CacheItem.CacheState.PLAYING);
										cacheStateChanged = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.putAs(key, CacheItem.CacheState.PAUSED);
									cacheStateChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player, only the downloaded flags are checked; play states
					// are left as they are.
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							if (audioCacheService.hasItem(key)) {
								final boolean downloaded = audioCacheService.getItem(key).downloaded;
								if (downloaded) {
									if (!hasStorage || !isKeyFileMatched(key)) {
										audioCacheService.putBoolean(key, false);
										cacheStateChanged = true;
									}
								}
							}
						}
					}
				}
			}
			
			return new Boolean(cacheStateChanged);
		}
		
		@Override
		protected void onPostExecute(Boolean cacheStateChanged) {
			//Refresh list view if there was a state change
			if (!isCancelled()) {
				if (cacheStateChanged && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
    }

	/**
	 * Takes the service from the binder. If the service already has a non-empty playlist that is
	 * the same one, that instance replaces the activity's playlist and goes to the adapter. An
	 * empty or missing service playlist receives the activity's list, and a different non-empty
	 * one is left alone. Cleanup, a pending autoplay and a menu refresh follow.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService =(AudioService)(((ServiceBinder)service).serviceRef.get());
            audioServiceBound = true;
            
            if (playlist != null && audioService != null) {
            	Playlist oldPlaylist = audioService.getPlaylist(); 
        		if (oldPlaylist != null && oldPlaylist.size() != 0) {
        			if (playlist.isSamePlaylist(oldPlaylist)) {
	        			// Make sure we are using the most up to date playlist
        				playlist = oldPlaylist;
        				audioService.playerType = 2;
	        			audioService.setPlayWhenReady(true);
        				//Assign playlist to adapter
        				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        				if (adapter != null) {
        					adapter.setPlaylist(oldPlaylist);
        				}
        			}
        		}
        		else {
        			audioService.setPlaylist(playlist);
    				audioService.playerType = 2;
    				audioService.setPlayWhenReady(true);
        		}
        		
        		//Cleanup playlist (start by checking the cache)
				if (cacheCleanupTask != null) {
					cacheCleanupTask.cancel(true);
				}
				cacheCleanupTask = new CacheCleanupTask();
				if (cacheCleanupTask != null) {
					cacheCleanupTask.execute();
				}
				
	            //Start playing first track if pendingAutoPlay
	            if (pendingAutoPlay) {
	            	playTrack(0);
	            	pendingAutoPlay = false;
	            }
            }
			
			//Update menu
			supportInvalidateOptionsMenu();	                
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            audioServiceBound = false;
        }
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Switches the cache service to this screen's cache file, which later triggers the
            // LOADED broadcast and another cleanup. It then gives the cache to the adapter and
            // runs cleanup right away against whatever data is present.
            audioCacheService =(AudioCacheService)(((ServiceBinder)service).serviceRef.get());
            cacheServiceBound = true;
            
            //Ensure cache data is loaded
            audioCacheService.switchCacheFile("Podcast29885_cache.dat");
            
            if (audioService != null && playlist != null
            		&& playlist.isSamePlaylist(audioService.getPlaylist())) {
            	audioService.setPlayWhenReady(true);
            }
            
            //Assign cache to adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setCacheStore(audioCacheService);
            }
			
            //Check state
			if (cacheCleanupTask != null) {
				cacheCleanupTask.cancel(true);
			}
			cacheCleanupTask = new CacheCleanupTask();
			if (cacheCleanupTask != null) {
				cacheCleanupTask.execute();
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The adapter loses its cache store so rows stop reading from a service that is gone.
            cacheSnapshot = null;
            
            //Assign null cache to adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setCacheStore(null);
            }
        }
	};
	
	/**
	 * Binds with BIND_AUTO_CREATE, which creates the service if it is not running. The player type
	 * travels as an extra, and the flag blocks repeat binds until onStop resets it.
	 */
	private void startAudioService() {
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;

		    final Intent audioServiceStartIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.START",
		    	        null, 
		    	        this, 
		    	        AudioService.class);
		    audioServiceStartIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
	    	
		    bindService(audioServiceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}	    
	}
	
	/**
	 * Moves the playlist cursor, takes the row item from the adapter, and sends PLAY with the
	 * track index. A stored resume position of 0 or more is added as SEEK_TO; for example, a saved
	 * 90000 makes playback start at that offset. Without an adapter item or a bound service, only
	 * the cursor moves.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);			
		}
		//Get item from index
		final AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);
			final Intent intent = new Intent(audioService.getPlayAction(),
					null, 
					this, 
					audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {	
				final int seekTo = audioCacheService.getInt(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);			
			
			// The cached title view is dropped so setStatusText looks it up again.
			trackTitleView = null;
			
			// If the service is not yet bound, the same PLAY intent is also used to bind it so the
			// connection callback can run.
			if (!audioServiceBound) {
				audioBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Group ids for the episode menu; together with the sound ids near the top they must be
	 * distinct, because onContextItemSelected switches on the group id alone.
	 */
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	@Override
	public void onCreateEpisodeMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			
	        final AudioItem track = playlist.getItem(position);
	        if (track != null) {
	        	String title = track.title;
	            menu.setHeaderTitle(title);
	        }
	    	else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);    		
	    	}

	    	if (audioCacheService != null) {

            	// The first branch covers downloadable remote tracks that are not yet downloaded.
            	// The second covers everything else, meaning local, non-downloadable or downloaded
            	// tracks.
            	if (track != null && track.isDownloadable() && !track.isLocal() &&
            			!audioCacheService.isDownloaded(track.uri)) {

            		//Check if we should display DOWNLOAD menu options
                	if (downloadEnabled) {
                		final CacheItem.CacheState downloadState = audioCacheService.getType(track.uri);
		    			// Download is offered only when the track is not queued, downloading,
		    			// downloaded or playing; download-and-play is additionally hidden while it
		    			// is streaming.
		    			final boolean canDownload = audioCacheService != null
		    					&& downloadState != CacheItem.CacheState.QUEUED
		    					&& downloadState != CacheItem.CacheState.DOWNLOADING
		    					&& downloadState != CacheItem.CacheState.DOWNLOADED
		    					&& downloadState != CacheItem.CacheState.PLAYING;
		    			
		    			if (canDownload) {
		    				// Add DOWNLOAD AND PLAY menu option, if not streaming
		    				if (audioCacheService.getType(track.uri) != CacheItem.CacheState.STREAMING) {
			    				menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position,
			    						Menu.NONE,
			    						R.string.audio_context_menu_download_and_play);
		    				}
		    				// Add DOWNLOAD menu option
		    				menu.add(CONTEXT_MENU_DOWNLOAD,
		    						position,
		    						Menu.NONE,
		    						R.string.audio_context_menu_download);
		    			}
                	}

	    			final boolean canCancelDownload = audioCacheService != null
	    					&& audioCacheService.getType(track.uri) == CacheItem.CacheState.DOWNLOADING;
	    			
	    			// Add CANCEL DOWNLOAD menu option, if track is downloading
	    			if (canCancelDownload) {
	    				menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD,
	    						position,
	    						Menu.NONE,
	    						R.string.audio_context_menu_cancel_download);
	    			}

	    			final CacheItem.CacheState streamState = audioCacheService.getType(track.uri);
	    			// Stream is offered unless the track is already streaming, downloading,
	    			// downloaded or playing.
	    			final boolean canStream = audioCacheService != null
	    					&& streamState != CacheItem.CacheState.STREAMING
	    					&& streamState != CacheItem.CacheState.DOWNLOADING
	    					&& streamState != CacheItem.CacheState.DOWNLOADED
	    					&& streamState != CacheItem.CacheState.PLAYING;
	    			
	    			// Add STREAM menu option, if track has not been downloaded
	    			if (canStream) {
			    		menu.add(CONTEXT_MENU_STREAM,
			    				position,
			    				Menu.NONE,
			    				R.string.audio_context_menu_stream);
	    			}
	    			
	    			boolean isCurrent = false;
	    			if (audioService != null) {
		    			isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
		    				&& playlist.isCurrentIndex(position));
	    			}

					// Add PAUSE menu option, but only if playing
	    			if (isCurrent && audioService.isPlaying()) {
	    				menu.add(CONTEXT_MENU_PAUSE, position, Menu.NONE,
	    						R.string.audio_context_menu_pause);
	    			}

	    			// Add STOP menu option, if playing or paused
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP, position, Menu.NONE,
								R.string.audio_context_menu_stop);
						// Add REWIND menu option
				    	if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND,
									position,
									Menu.NONE, R.string.audio_context_menu_rewind);
				    	}
					}
					else if (audioCacheService.getInt(track.uri) > 0) {
						// Add REWIND menu option
						menu.add(CONTEXT_MENU_REWIND,
								position,
								Menu.NONE, R.string.audio_context_menu_rewind);
					}
	    		}
				else {
					boolean isCurrent = false;
					if (audioService != null) {
		    			isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
		    				&& playlist.isCurrentIndex(position));
					}
					
					// This branch decides play, pause and stop from the playlist's stored playback
					// state, not from the service's own state.
					AudioService.PlaybackState state = playlist.playbackState;

					// Add PLAY menu option, if not currently playing
    				if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_PLAY, position,
								Menu.NONE, R.string.audio_context_menu_play);
	    			}

					if (isCurrent) {
						// Add PAUSE menu option, if currently playing
	    				if (state == AudioService.PlaybackState.Playing
	    						|| state == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_PAUSE, position,
									Menu.NONE, R.string.audio_context_menu_pause);
	    				}

	    				// Add STOP menu option, if state is not Stopped
	    				if (state != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_STOP, position, Menu.NONE,
									R.string.audio_context_menu_stop);
	    				}

						// Add REWIND menu option, if position is greater than 0
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND,
									position,
									Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getInt(track.uri) > 0) {
						// Add REWIND menu option
						menu.add(CONTEXT_MENU_REWIND,
								position,
								Menu.NONE, R.string.audio_context_menu_rewind);
					}
					
	    			//Check if we should display DELETE menu option
					if (track != null && audioCacheService.isDownloaded(track.uri)) {
				    	menu.add(CONTEXT_MENU_DELETE,
				    			position,
				    			Menu.NONE,
				    			R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareMenuEnabled) {
	    		menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE,
	    				R.string.audio_context_menu_share);
			}
			menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			if (ringtoneMenuEnabled) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm);
			}
		}
	}

	/**
	 * Changes only the in-memory playlist, unlike setRepeatMode, which also updates the service
	 * and the preferences. It returns false without a playlist so the options menu falls through
	 * to the superclass, and a new toast is shown on every call.
	 */
	private boolean setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist == null) {
			return false;
		}
		playlist.shuffleMode = shuffleMode;
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		return true;
	}
}
