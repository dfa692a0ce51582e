/*
 * Lists the episodes of one podcast playlist and drives their playback and downloads through two
 * bound services, an audio player and an audio cache. The list is built at once from resource
 * arrays or, when expandable, requested from a playlist manager service whose broadcasts later
 * replace the playlist field and hand it to the player. onStart binds both services and registers
 * four broadcast receivers; onStop saves the list, cancels the cache sync task, unbinds and
 * unregisters. Clicks, context menu entries and options become intents for the services, and a
 * background task reconciles each row's cache state with the player.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev245803.app721966.MivorioActivity.ActivityHelper;
import com.mivorio.dev245803.app721966.AudioService.PlaybackState;
import com.mivorio.dev245803.app721966.CacheItem.CacheState;
import com.mivorio.dev245803.app721966.Playlist.AdvanceTrigger;
import com.mivorio.dev245803.app721966.Playlist.PlaylistBuilder;
import com.mivorio.dev245803.app721966.Playlist.RepeatMode;
import com.mivorio.dev245803.app721966.Playlist.ShuffleMode;
import com.mivorio.dev245803.app721966.Playlist.SourceType;
import com.mivorio.dev245803.app721966.PlaylistAdapter.EpisodeClickListener;
import com.mivorio.dev245803.app721966.PlaylistAdapter.EpisodeMenuListener;

import java.io.File;
import java.io.IOException;

public class Podcast29888 extends MivorioActivity implements View.OnClickListener, EpisodeClickListener, EpisodeMenuListener
{

	/**
	 * When true, the context menu offers the download and download-and-play entries for items not
	 * yet downloaded; nothing in this class changes it.
	 */
	private static boolean debugLogging = true;

	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached
	 * with the material style.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Set once the player connection reports connected; cleared on disconnect and in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind to the player is requested and cleared only in onStop, so startAudioService
	 * does not issue a second bind while the first is still connecting.
	 */
	private boolean serviceBinding = false;
	/**
	 * The same pair of flags for the cache service, checked in onStart before binding and in
	 * onStop before unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	/**
	 * Each of these three flags gates one set-as-sound entry (ringtone, notification, alarm), both
	 * when the context menu is built and when its selection is handled; all start true.
	 */
	private boolean ringtonePermissionRequested = true;
	private boolean cacheStoragePermissionRequested = true;
	private boolean audioPermissionRequested = true;

	/**
	 * shareEnabled gates the share entry of the row context menu; shareMenuEnabled decides whether
	 * the share options item stays in the menu, pinned to the action bar.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every run of the blink runnable to alternate the elapsed-time view between
	 * visible and invisible.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Bound to the thread that creates the activity; showTrackInfo and the failure paths of
	 * onPrepareDialog post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1; // rotation of the display when the activity was created
	/**
	 * Which set-as-sound action is waiting for permission: 1 ringtone, 2 notification, 3 alarm, -1
	 * none. The value doubles as the request code of the storage permission request.
	 */
	private int pendingPermissionAction = -1;
	/**
	 * List position of the episode the pending action applies to, or -1; it is passed to
	 * setRingtoneOrAlarm as the position.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Last text given to setStatusText, saved in the instance state so a recreated activity shows
	 * it again.
	 */
	private String statusText;

	/**
	 * The episode list shown and played; after the player connects it may be the very object the
	 * service holds, so index and state changes made by either side are seen by both.
	 */
	private Playlist playlist;

	/**
	 * True while the track info dialog is open; cleared by its OK button or by cancelling, and on
	 * recreate it makes onCreate load the playlist with a maximum age of zero.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Texts shown by the track info dialog; fillTrackInfo writes them, onPrepareDialog reads them,
	 * and they survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's description, captured in onSaveInstanceState and
	 * reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	AudioItem pendingTrackInfoItem; // item whose track info is being fetched
	/**
	 * The fetch started by onPrepareDialog for dialog 3; cancelled with interruption by
	 * stopGettingStreamMetadata, by cancelling the progress dialog and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream uri equal to this value is not fetched: hasNewHtml returns false and dialog 3
	 * shows empty info instead. It is kept across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the resource arrays describe a list that must be expanded; it chooses between
	 * loading and building in onCreate, and gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next player connection or list refresh starts playback at track 0 and then
	 * clears it; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Resource id resolved once in onCreate; its resource name is the fallback text when a share
	 * message would otherwise be empty.
	 */
	int listSourceId = -1;

	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;

	/**
	 * The refresh options item while the menu keeps it, else null; showRefreshProgress and
	 * hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the menu existed; onCreateOptionsMenu then shows it,
	 * and the flag is saved across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the refresh item belongs in the menu; it is set from playlistExpandable or restored
	 * from the saved state.
	 */
	private boolean refreshActionNeeded;

	private CacheStore cacheListener;
	/**
	 * The running cache reconciliation; startCacheSync cancels the previous one and onStop cancels
	 * and drops it.
	 */
	private PlaylistCacheSyncTask playlistCacheSyncTask;

	private boolean retainingInstance;

	/**
	 * Views looked up lazily on first use; onStop drops seekBar and trackTitleView (playTrackAt
	 * also drops the title view), so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Service instances taken from the binders in the connection callbacks; onDestroy drops the
	 * player reference.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * A non-null receiver is a registered one: onStart creates and registers each only when null,
	 * and onStop unregisters and nulls it.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * One toast reused by setRepeatMode, so a quick series of repeat changes updates the shown
	 * text instead of queueing toasts.
	 */
	private Toast statusToast = null;

	private int savedVisibilityFlags = -536870913;
	private int savedScrollFlags = -536870913;

	/**
	 * On connect, adopts the service's playlist when it is this same list, or hands the local list
	 * to a service holding none, then restarts the cache sync; a service busy with a different
	 * non-empty list keeps its own.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			final ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>)service;
			audioService = binder.serviceRef.get();
			serviceBound = true;

			isLoggingEnabled();

			// With no playlist yet (still loading), nothing is handed over here; the playlist
			// manager broadcasts later pass the list to the service through syncServicePlaylist.
			if((playlist != null) && (audioService != null))
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						// Taking the service's object means the local list shows the service's
						// current index and playback state without copying them.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setPlayWhenReady(isCachingEnabled());
						isCachingEnabled();

						final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service holds no list, or an empty one, so it gets the local list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayWhenReady(isCachingEnabled());
				}

				isCachingEnabled();
				// Rerun now that the player state is known, so the current track's row gets its
				// playing, streaming or paused state.
				startCacheSync();

				if(refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// item now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			final ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)service;
			audioCacheService = binder.serviceRef.get();
			cacheServiceBound = true;

			// The cache service keeps its records in a named file; the LOADED broadcast carrying
			// this file name reruns the sync in AudioCacheServiceReceiver.
			audioCacheService.switchCacheFile("Podcast29888_cache.dat");

			isCachingEnabled();

			// An early PLAY waits for the cache binding only when the service is already on this playlist.
			if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setPlayWhenReady(true);
			}

			// Rows read download and resume state from the cache store, so the adapter gets it as
			// soon as the service is bound.
			final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if(adapter != null)
			{
				adapter.setCacheStore(audioCacheService);
			}

			// The sync needs the cache service, so it is started again now that it is bound.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheListener = null;

			isCachingEnabled();

			final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if(adapter != null)
			{
				// Rows stop reading download state from the lost store.
				adapter.setCacheStore(null);
			}
		}
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible, so repeated runs make it
	 * blink; it does nothing before that view is found.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrentView != null)
			{
				if(titleBlinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar to the player's position and reposts itself every second while the player
	 * is playing; it stops once playback stops or the seek bar or service is gone.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					final int position = audioService.getPosition();
					// A position of -1 means the player has none: the bar is set to -1 and the
					// time shows 0:00. Any other value, in milliseconds, goes through formatTime.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrentText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}

					// keep the seek bar moving while the track plays
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else
				{
					isLoggingEnabled();
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title, then artist, album and date in parentheses
	 * where present, then the uri, all put into the listening_to string. Example: title Ep 1,
	 * artist Ann, album Talks, uri u gives Ep 1 (Ann, Talks) u. Without a title only the uri is
	 * used, and with neither the string gets an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if((item != null) && (item.title != null) && (item.title.length() > 0))
		{
			String title = item.title;

			String artist = item.artist;
			String album = item.album;
			String year = item.date;

			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);

			// The parenthesis is added only when at least one of artist, album and date is
			// non-empty; each part after the first is joined with a comma and a space.
			if(hasArtist || hasAlbum || hasYear)
			{
				title += " (";

				if(hasArtist)
				{
					title += artist;
					if(hasAlbum)
					{
						title += ", " + album;
					}

					if(hasYear)
					{
						// The date text is parsed by DateParser and shown as an abbreviated
						// localized date without a time.
						title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
				}
				else if(hasAlbum)
				{
					title += album;
					if(hasYear)
					{
						title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
				}
				else if(hasYear)
				{
					title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
							DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
				}

				title += ")";
			}

			if(title.length() > 0)
			{
				nowPlaying += title + " ";
			}

			nowPlaying += item.uri;
		}
		else if((item != null) && (item.uri != null) && (item.uri.length() > 0))
		{
			nowPlaying = item.uri;
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * From API 23 (M) changing system sounds needs the user's write-settings grant, read from
	 * Settings.System.canWrite; older releases need no such grant.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Asks the playlist manager to expand the list from its resource arrays and save the result;
	 * the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh item shows
	 * progress until then.
	 */
	private void expandPlaylist()
	{
		// Ask the service to expand this playlist
		final Intent loadIntent = new Intent("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast29888_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);

		builder.id = "Podcast29888/podcast_playlist_721966_245803_29888";
		builder.sourceType = SourceType.MANUAL;
		builder.shuffleMode = getPlaylistShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29888_Episode";

		// The manager receives, through its static holder, a playlist carrying only the id and
		// modes; the track arrays follow as resource ids in the intent.
		Podcast29888_PlaylistManager.setCurrentPlaylist(builder.build());

		loadIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast29888_track_files);
		loadIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast29888_track_titles);
		loadIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast29888_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast29888_track_types);

		// The file name matches the one loadPlaylist and savePlaylist use, so a saved expansion
		// can be loaded on a later start.
		loadIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29888_playlist.json");
		loadIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved list file if it is no older than maxAge milliseconds; the
	 * result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 * Callers pass 86400000, that is 24 × 60 × 60 × 1000 ms or one day, or 0 when track info was
	 * on screen.
	 */
	private void loadPlaylist(final long maxAge)
	{
		// Ask the service to load this playlist, if it can be found, and if
		// it hasn't expired
		final Intent loadIntent = new Intent("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.action.LOAD",
				null, this, Podcast29888_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29888_playlist.json");
		loadIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	/**
	 * Called when a track info fetch ends; it forgets the fetch and posts the dialog swap through
	 * the handler, so the dialogs change on the handler's thread whatever thread delivered the
	 * result.
	 */
	void showTrackInfo(final AudioItem item, final MediaInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so a later showDialog(3)
					// creates it again; then the fields are filled and dialog 2 opens scrolled to
					// the top.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Cancels the track info fetch still running and forgets the item it was for.
	 */
	void stopGettingStreamMetadata()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
	}

	/**
	 * A newly filled track info dialog opens scrolled to the top.
	 */
	void setupTrackInfoForSharing()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Live stream statistics are fetched when dialog 3 is prepared, so there is nothing to set up
	 * here.
	 */
	void registerForStreamInfo()
	{
	}

	/**
	 * Sets the mode on the local playlist, which the service shares when it plays this list.
	 * Without a playlist nothing is handled.
	 */
	private boolean setShuffleMode(final ShuffleMode newShuffleMode, final String toastMessage)
	{
		if(playlist == null)
		{
			return false;
		}

		playlist.shuffleMode = newShuffleMode;
		Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
		// The boolean becomes the handled result in onOptionsItemSelected, so without a playlist
		// the options item falls through to the superclass.
		return true;
	}

	/**
	 * Applies the mode to the player and the local list, stores its name under REPEAT_MODE in
	 * shared preferences, and shows the message when one is given; the options menu passes null,
	 * so it changes the mode silently.
	 */
	private void setRepeatMode(final RepeatMode newRepeatMode, final String toastMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(newRepeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = newRepeatMode;
		}

		final SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev245803.app721966.SoundBoardActivity", MODE_PRIVATE);
		if(preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				// commit writes synchronously, so the stored mode is in place before the method
				// returns.
				editor.commit();
			}
		}

		if((toastMessage != null) && (toastMessage.length() > 0) && (toastMessage != null) && (toastMessage.length() > 0))
		{
			// The toast is made once and reused; later calls only change its text and show it
			// again.
			if(statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(statusToast != null)
			{
				statusToast.setText(toastMessage);
				statusToast.show();
			}
		}
	}

	/**
	 * Fills the track info fields. With real stream info the title gains the stream name after a
	 * blank line and a block of statistics is built; otherwise only the title is set. Artist,
	 * album and year are always cleared, so the dialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, MediaInfo info)
	{
		// The empty check compares identity, so only the very object returned by MediaInfo.empty()
		// counts as no info.
		if((info != null) && (info != MediaInfo.empty()))
		{
			final String lineSeparator = System.getProperty("line.separator");

			if(info.getName().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getName();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Five lines: online when status is non-zero else offline, current and unique
			// listeners, peak listeners, maximum listeners, and bitrate, joined with the platform
			// line separator.
			trackInfoShoutcast = new StringBuilder()
					.append((info.status != 0) ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private static boolean isLoggingEnabled()
	{
		return false;
	}

	/**
	 * True only when the cache service is present, the source is non-empty and the local path the
	 * cache service returns for it names an existing file; the cache sync uses it to clear stale
	 * downloaded flags.
	 */
	private boolean hasCachedFile(String source)
	{
		return (audioCacheService != null) && (source != null) && (source.length() > 0)
				&& new File(audioCacheService.getString(source)).exists();
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null uri counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Formats a player position given in milliseconds for the elapsed-time view.
	 */
	private static String formatTime(int position)
	{
		return TimeFormat.formatMillis(position);
	}

	/**
	 * Hands a freshly loaded or expanded list to the player while keeping its place. If the
	 * service holds a different list the method returns without handing it over; if it holds an
	 * older copy of this list, its current track is located in the new list and the playback state
	 * is copied.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if((audioService != null) && (newPlaylist != null))
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// isEqualTo compares against the activity's current list, which callers have
				// already set to newPlaylist; only when the service's copy differs is the index
				// carried over.
				if(!servicePlaylist.isEqualTo(playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service sits at index 2 but its item there is no longer its
					// current item, so the current item is looked up in the new list, first as an
					// item and then by uri; found at 4, the new list starts at 4. Not found, index
					// is -1 and the list keeps its own index.
					if((index == -1)
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Reached whenever the service's list equals the current one or is an older copy
				// of it, so rows show the player's state even when no index was carried.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// A service with no list also lands here and simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private static boolean isNowPlayingLoggingEnabled()
	{
		return false;
	}

	/**
	 * Attaches an adapter on the first call, or hands the existing one the current list and cache
	 * store; then scrolls to the row saved by savePlaylistState and, if refreshPending, starts
	 * track 0 when the player is preparing or paused on another list.
	 */
	private void refreshPlaylistView()
	{
		if(playlistView != null)
		{
			if(playlistView.getAdapter() == null)
			{
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast29888));
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
					if(audioCacheService != null)
					{
						adapter.setCacheStore(audioCacheService);
					}
				}
			}

			final SharedPreferences mainPreferences = getPreferences(MODE_PRIVATE);
			if(mainPreferences != null)
			{
				// Defaults to row 0 when nothing was saved yet.
				final int listIndex = mainPreferences.getInt("listIndex", 0);

				if(playlistLayoutManager != null)
				{
					playlistLayoutManager.scrollToPosition(listIndex);
				}
			}

			if(refreshPending && (playlist != null) && (audioService != null))
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * Makes index current and plays it through the service; nothing is sent if the adapter has no
	 * item at index or the player is not connected. The service gets the local list first, so the
	 * index refers to it.
	 */
	private void playTrackAt(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

		final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", index);

			if(audioCacheService != null)
			{
				// A stored resume position for the uri is sent as SEEK_TO when it is zero or more,
				// so the service can start from it.
				final int seekTo = audioCacheService.getInt(item.uri);
				if(seekTo >= 0)
				{
					playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
				}
			}

			startService(playIntent);

			// Dropping the cached view makes the next setStatusText look it up again.
			trackTitleView = null;

			// The play intent doubles as the bind intent when no connection exists yet.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * True when the connected player holds this same list; previous and next use it to choose
	 * between the service and the local cursor, and player broadcasts are ignored unless it holds.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * serviceBinding blocks a second bind while one is under way. It is cleared in onStop, which
	 * also unbinds a bind that has not completed yet.
	 */
	private void startAudioService()
	{
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Binding with BIND_AUTO_CREATE also creates the service
			Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, this,
					AudioService.class);
			// Player type 2 is the value this class sets on the service wherever it hands over the
			// list.
			intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);

			// Bind to the service
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * First stage for set-as-sound when the write-settings grant is missing: remembers the request
	 * and offers to open the system grant screen for this package with request code 50, which
	 * onActivityResult picks up. Declining or cancelling forgets the request.
	 */
	private void startWriteSettingsFlow(final int permissionAction, final int permissionType)
	{
		pendingPermissionAction = permissionAction;
		pendingPermissionType = permissionType;

		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev245803.app721966"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionAction = -1;
						pendingPermissionType = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionAction = -1;
				pendingPermissionType = -1;
			}
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request), buttonClickListener,
				cancelListener);
	}

	/**
	 * Second stage for set-as-sound: checks write access to external storage. If missing it
	 * requests it, after a rationale when the platform asks for one, using the action number as
	 * request code. When granted it sets the sound at once and clears the pending values;
	 * otherwise they stay until the dialog is declined or onRequestPermissionsResult runs.
	 */
	private void startPermissionFlow(final int permissionAction, final int permissionType)
	{
		pendingPermissionAction = permissionAction;
		pendingPermissionType = permissionType;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is read from the field when the button is
								// pressed, which holds the action stored at the start of this
								// flow.
								ActivityCompat.requestPermissions(Podcast29888.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionAction);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionAction = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionAction = -1;
						pendingPermissionType = -1;
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request), buttonClickListener,
						cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionAction);
			}
		}
		else
		{
			// Actions 1, 2 and 3 map to the ringtone, notification and alarm types; any other
			// value sets nothing.
			switch(pendingPermissionAction)
			{
				case 1:
				{
					setRingtoneOrAlarm(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtoneOrAlarm(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setRingtoneOrAlarm(pendingPermissionType, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionAction = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Sets the episode at position as the sound of audioManagerType by handing it to
	 * SetRingtoneService, after checking that external storage is mounted, the position is valid
	 * and the item is not a live stream; each failed check shows a toast instead.
	 */
	private void setRingtoneOrAlarm(final int position, final int audioManagerType)
	{
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if(playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						final String msg = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(audioManagerType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean isPhone = true;
						final TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						if(telMgr != null)
						{
							// Devices reporting no phone type cannot ring, so only the ringtone
							// type is refused there; without a TelephonyManager the device is
							// taken to be a phone.
							isPhone = (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						}

						if(!isPhone && (audioManagerType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The item, its playlist folder and the type go to the service, whose
							// RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver listens for.
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_TYPE", audioManagerType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(audioManagerType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isCachingEnabled()
	{
		return true;
	}

	private RepeatMode getDefaultRepeatMode()
	{
		return getStoredRepeatMode();
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers pass only those three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			}

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	private static boolean isPlaylistLoggingEnabled()
	{
		return false;
	}

	/**
	 * Keeps the text for the saved state and shows it in the title view, looking the view up only
	 * when no cached reference exists.
	 */
	private void setStatusText(final String text)
	{
		statusText = text;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private static String getAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to save the current list to the same file loadPlaylist reads; the list
	 * travels through the manager's static holder, set here before the intent is sent.
	 */
	private void savePlaylist()
	{
		// Ask the service to save the current playlist

		final Intent saveIntent = new Intent("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.action.SAVE",
				null, this, Podcast29888_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29888_playlist.json");

		Podcast29888_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playback state
	 * name and current index when a list exists, in this activity's preferences;
	 * refreshPlaylistView scrolls back to the stored row. Nothing is stored before the layout
	 * manager exists.
	 */
	private void savePlaylistState()
	{
		int listIndex = 0;

		if(playlistLayoutManager != null)
		{
			final int firstVisible = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible != RecyclerView.NO_POSITION)
			{
				listIndex = firstVisible;
			}

			final SharedPreferences mainPreferences = getPreferences(MODE_PRIVATE);
			if(mainPreferences != null)
			{
				final SharedPreferences.Editor mainEditor = mainPreferences.edit();
				if(mainEditor != null)
				{
					mainEditor.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						mainEditor.putString("playerState", playlist.playbackState.name());
						mainEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					mainEditor.commit();
				}
			}
		}
	}

	/**
	 * Same lazy lookup as setStatusText, for the elapsed-time view.
	 */
	private void setTimeCurrentText(String text)
	{
		if(timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if(timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Clears the action view so the refresh item shows its icon again, and drops any deferred
	 * progress request.
	 */
	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Replaces the refresh item's icon with the progress layout, or defers that until
	 * onCreateOptionsMenu when the item does not exist yet.
	 */
	private void showRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshProgressPending = false;
		}
		else
		{
			// the menu isn't built yet; show the progress once it is
			refreshProgressPending = true;
		}
	}

	/**
	 * Each call cancels the task still held and starts a fresh one, which is held in the field for
	 * onStop to cancel.
	 */
	private void startCacheSync()
	{
		// Cancelling with interruption makes the old loop stop at its next isCancelled check; the
		// new task does not wait for that.
		if(playlistCacheSyncTask != null)
		{
			playlistCacheSyncTask.cancel(true);
		}
		playlistCacheSyncTask = new PlaylistCacheSyncTask();
		if(playlistCacheSyncTask != null)
		{
			playlistCacheSyncTask.execute();
		}
	}

	/**
	 * Takes the mode from the local list, else from the connected player, else sequential.
	 */
	private ShuffleMode getPlaylistShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Shows message with OK and Cancel buttons sharing one listener, which tells them apart by its
	 * which argument; leaving the dialog by back or a touch outside calls cancelListener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast29888_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen. Its result code is not used; the
	 * grant is read again, and if given the stored request continues to the storage-permission
	 * stage, otherwise it is forgotten.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 50:
			{
				if(canWriteSettings())
				{
					if((pendingPermissionAction != -1) && (pendingPermissionType != -1))
					{
						startPermissionFlow(pendingPermissionAction, pendingPermissionType);
					}
				}
				else
				{
					pendingPermissionAction = -1;
					pendingPermissionType = -1;
				}
				break;
			}

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play, pause and stop only act when the player is
	 * connected. Previous and next go to the service when it plays this list, otherwise they move
	 * the local cursor and redraw the rows so the marked row changes.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			final int id = v.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service starts from the list's current index, or 0 without a list.
					int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", startIndex);
					playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
					startService(playIntent);

					final String eventName = getAnalyticsEventName();
					final String activityName = getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(id == R.id.prev)
			{
				if(isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if(playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if(playlist != null)
				{
					playlist.advance(AdvanceTrigger.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				final ShuffleMode shuffleMode = getPlaylistShuffleMode();
				// Shuffle toggles between sequential and shuffle, and the toast names the new
				// state.
				final ShuffleMode newMode = (shuffleMode == ShuffleMode.SEQUENTIAL) ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
				final int toastMessageId = (newMode == ShuffleMode.SEQUENTIAL) ? R.string.audio_shuffle_is_off
						: R.string.audio_shuffle_is_on;
				final String message = getString(toastMessageId);
				setShuffleMode(newMode, message);
			}
			else if(id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
				// list the stored mode is the starting point, and setRepeatMode still updates the
				// service and the stored preference.
				final RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();
				switch(repeatMode)
				{
					case OFF:
					{
						final String toastMessage = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, toastMessage);
						break;
					}

					case ALL_TRACKS:
					{
						final String toastMessage = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, toastMessage);
						break;
					}

					case ONE_TRACK:
					{
						final String toastMessage = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, toastMessage);
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets up the list view, restores the saved dialog and refresh state, then obtains the
	 * playlist. When the manager is idle an expandable list is loaded from its saved file and any
	 * other list is built from resource arrays; when the manager is busy, its later broadcast
	 * supplies the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast29888_activity_title);

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		playlistLayoutManager = new LinearLayoutManager(this);
		// The view and layout manager exist before any playlist, so refreshPlaylistView and
		// savePlaylistState can use them from the first call.
		playlistView.setLayoutManager(playlistLayoutManager);

		if(listSourceId == -1)
		{
			listSourceId = ResourceLookup.getResourceId(this);
		}

		boolean restoreTrackInfo = false;

		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Non-null when a track info fetch was running as the state was saved; here it only
			// makes the playlist load below use a maximum age of zero.
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
			{
				restoreTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setStatusText(statusText);
			}

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		if(!Podcast29888_PlaylistManager.isLoadingOrExpanding(this))
		{
			// if we aren't saving or loading, either get the embedded playlist
			// or load a saved/expanded list
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29888_track_types,
					R.array.Podcast29888_track_files);
			if(playlistExpandable)
			{
				refreshActionNeeded = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day: a saved list older than that is not
				// loaded. With track info on screen or being fetched, zero is passed instead.
				final long maxAge = (showingTrackInfo || restoreTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A list that needs no expansion is built directly from the four resource arrays
				// and shown at once, with no manager round trip.
				final PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.id = "Podcast29888/podcast_playlist_721966_245803_29888";

				final PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast29888_track_files,
						R.array.Podcast29888_track_titles, R.array.Podcast29888_track_descriptions,
						R.array.Podcast29888_track_types);

				resourceBuilder.sourceType = SourceType.MANUAL;
				resourceBuilder.shuffleMode = getPlaylistShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29888_Episode";

				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// With a saved state the restored flags are kept; otherwise the expandable check runs
			// here so the refresh item still appears.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29888_track_types,
						R.array.Podcast29888_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			// If the manager is in the middle of an expansion, the refresh item shows progress
			// until its broadcast arrives.
			if(Podcast29888_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			// Rotation at creation, one of the four Display rotation constants, or -1 if no
			// display was found.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Creates the managed dialogs: 2 is the track info view with an OK button, 3 an indeterminate
	 * progress dialog. Each is built once and refilled by onPrepareDialog every time it is shown;
	 * other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case 2:
			{
				// Inflated once per dialog creation and kept in the field, where onPrepareDialog
				// and onSaveInstanceState find its child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag, so a recreated activity does
								// not treat the dialog as open.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();

				break;
			}

			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog so the next request
						// creates a fresh one; when no fetch is held, the cancel only closes it.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;

							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Opens the episode screen for row pos, bringing an existing instance to the top; the list
	 * travels through the manager's static holder, and the launch goes through
	 * AdLoader.showInterstitial. Negative positions are ignored.
	 */
	@Override
	public void onEpisodeClick(int pos)
	{
		if(pos >= 0)
		{
			// show the episode in its own activity
			final Intent intent = new Intent(Podcast29888.this, Podcast29888_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", pos);
			Podcast29888_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
		}
	}

	/**
	 * Group ids here must match the cases in onContextItemSelected, and the item id carries the
	 * list position. Apart from sharing, track info and the sound entries, no entries are added while
	 * the cache service is unbound.
	 */
	@Override
	public void onCreateEpisodeMenu(ContextMenu menu, int pos)
	{
		// An invalid position, or no list, leaves the menu empty, header included.
		if((playlist != null) && playlist.isValidIndex(pos))
		{
			final AudioItem item = playlist.getItem(pos);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(audioCacheService != null)
			{
				// First branch: a downloadable, non-live item not yet downloaded gets download,
				// cancel, stream and transport entries driven by its cache state. The else branch
				// covers downloaded, live and non-downloadable items.
				if((item != null) && item.isDownloadable() && !item.isLiveStream() && !audioCacheService.isDownloaded(item.uri))
				{
					if(debugLogging)
					{
						CacheState downloadState;
						// Example: state STOPPED offers both download entries; QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING offer neither, and STREAMING offers
						// only the plain download.
						final boolean showDownloads = (audioCacheService != null)
								&& ((downloadState = audioCacheService.getType(item.uri)) != CacheState.QUEUED)
								&& (downloadState != CacheState.DOWNLOADING) && (downloadState != CacheState.DOWNLOADED)
								&& (downloadState != CacheState.PLAYING);
						if(showDownloads)
						{
							if(audioCacheService.getType(item.uri) != CacheState.STREAMING)
							{
								menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, pos, 0, R.string.audio_context_menu_download);
						}
					}

					final boolean cancelDownload = (audioCacheService != null)
							&& (audioCacheService.getType(item.uri) == CacheState.DOWNLOADING);
					if(cancelDownload)
					{
						menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheState streamState;
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing; a QUEUED item, for example, shows Stream but no download entries.
					final boolean streamNetworkFile = (audioCacheService != null)
							&& ((streamState = audioCacheService.getType(item.uri)) != CacheState.STREAMING)
							&& (streamState != CacheState.DOWNLOADING) && (streamState != CacheState.DOWNLOADED)
							&& (streamState != CacheState.PLAYING);
					if(streamNetworkFile)
					{
						menu.add(14, pos, 0, R.string.audio_context_menu_stream);
					}

					boolean isSamePlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					final boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(pos);

					// Pause and stop in this branch depend on the service's own flags, while the
					// else branch reads the list's stored playback state.
					final boolean isPlaying = isCurrentTrack && audioService.isPlaying();
					if(isPlaying)
					{
						menu.add(16, pos, 0, R.string.audio_context_menu_pause);
					}

					if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, pos, 0, R.string.audio_context_menu_stop);

						if((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						// For other rows, rewind appears only when the cache store holds a resume
						// position above zero.
						final int startAt = audioCacheService.getInt(item.uri);
						if(startAt > 0)
						{
							menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					boolean isSamePlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(pos);
					PlaybackState playbackState = playlist.playbackState;

					// Play is offered on every row except the current track while it is playing.
					if(!isCurrentTrack || (playbackState != PlaybackState.Playing))
					{
						menu.add(15, pos, 0, R.string.audio_context_menu_play);
					}

					if(isCurrentTrack)
					{
						if((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Preparing))
						{
							menu.add(16, pos, 0, R.string.audio_context_menu_pause);
						}

						// Stop is offered for the current track in any state other than stopped.
						if(playbackState != PlaybackState.Stopped)
						{
							menu.add(17, pos, 0, R.string.audio_context_menu_stop);
						}

						if((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						final int startAt = audioCacheService.getInt(item.uri);
						if(startAt > 0)
						{
							menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
						}
					}

					// Delete appears only when the cache store marks the item downloaded.
					if((item != null) && audioCacheService.isDownloaded(item.uri))
					{
						menu.add(19, pos, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if(shareEnabled)
			{
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}

			// Track info is added for every valid row, whatever the cache state.
			menu.add(6, pos, 0, R.string.audio_context_menu_track_info);

			if(ringtonePermissionRequested)
			{
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}

			if(cacheStoragePermissionRequested)
			{
				menu.add(2, pos, 0, R.string.audio_context_menu_notification);
			}

			if(audioPermissionRequested)
			{
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm);
			}
		}
	}

	/**
	 * The menu item id is the list position and the group id the action, as set in
	 * onCreateEpisodeMenu. Known groups return true; unknown groups and an id of -1 go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int pos = item.getItemId();

		if(pos != -1)
		{
			final int groupId = item.getGroupId();
			switch(groupId)
			{
				case 1:
				{
					// set as ringtone
					if(ringtonePermissionRequested)
					{
						if(canWriteSettings())
						{
							startPermissionFlow(1, pos);
						}
						else
						{
							startWriteSettingsFlow(1, pos);
						}
					}
					break;
				}

				case 2:
				{
					// set as notification sound
					if(cacheStoragePermissionRequested)
					{
						if(canWriteSettings())
						{
							startPermissionFlow(2, pos);
						}
						else
						{
							startWriteSettingsFlow(2, pos);
						}
					}
					break;
				}

				case 3:
				{
					// set as alarm
					if(audioPermissionRequested)
					{
						if(canWriteSettings())
						{
							startPermissionFlow(3, pos);
						}
						else
						{
							startWriteSettingsFlow(3, pos);
						}
					}
					break;
				}

				case 4:
				{
					// share
					if(shareEnabled)
					{
						String msg = null;
						Intent shareIntent = null;

						if(playlist != null)
						{
							final AudioItem entry = playlist.getItem(pos);

							if(entry != null)
							{
								// If the built text is empty, the list's resource name is shared
								// instead.
								msg = buildNowPlayingText(entry);
								if(msg.length() == 0)
								{
									msg = getString(R.string.listening_to,
											ResourceLookup.getResourceName(this, listSourceId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}

				case 6:
				{
					// track info
					if(playlist != null)
					{
						final AudioItem item2 = playlist.getItem(pos);
						if(item2 != null)
						{
							item2.type.isLiveStream();
							// Showing dialog 3 makes onPrepareDialog start the fetch for this
							// item.
							pendingTrackInfoItem = item2;
							showDialog(3);
						}
					}
					break;
				}

				case 11:
				{
					// download and play
					boolean startedDownload = false;

					if(playlist != null)
					{
						final AudioItem item2 = playlist.getItem(pos);
						if((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream())
						{
							// With the cache service bound it downloads directly, passing true as
							// the last argument where a plain download passes false; unbound, the
							// same request goes out as a DOWNLOAD intent with AUTOPLAY true.
							if(audioCacheService != null)
							{
								audioCacheService.download(item2.uri, false, true);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
								startService(intent);
							}

							startedDownload = true;
						}
					}

					if(startedDownload)
					{
						final String eventName = getAnalyticsEventName();
						final String activityName = getActivityTitleForAnalytics();
					}
					break;
				}

				case 12:
				{
					// download
					if(playlist != null)
					{
						final AudioItem item2 = playlist.getItem(pos);
						if((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream())
						{
							// Same as download-and-play with autoplay off.
							if(audioCacheService != null)
							{
								audioCacheService.download(item2.uri, false, false);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case 13:
				{
					// cancel download
					if(playlist != null)
					{
						// Only a bound cache service can cancel; otherwise the entry does nothing.
						if(audioCacheService != null)
						{
							final AudioItem item2 = playlist.getItem(pos);
							if(item2 != null)
							{
								audioCacheService.cancelDownload(item2.uri);
							}
						}
					}
					break;
				}

				case 14:
				{
					// stream
					playTrackAt(pos);

					final String eventName = getAnalyticsEventName();
					final String activityName = getActivityTitleForAnalytics();

					break;
				}

				case 15:
				{
					// play
					playTrackAt(pos);

					final String eventName = getAnalyticsEventName();
					final String activityName = getActivityTitleForAnalytics();

					break;
				}

				case 16:
				{
					// pause
					if((audioService != null) && (playlist != null))
					{
						final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						final boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(pos);

						// Pause and stop act only when the row is the service's current track in
						// this list; for other rows the entry does nothing.
						if(isCurrentTrack)
						{
							audioService.playerType = 2;
							audioService.setPlayWhenReady(true);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 17:
				{
					// stop
					if((audioService != null) && (playlist != null))
					{
						final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						final boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(pos);

						if(isCurrentTrack)
						{
							audioService.playerType = 2;
							audioService.setPlayWhenReady(true);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 18:
				{
					// rewind
					if((audioService != null) && (playlist != null))
					{
						boolean needUpdateView = false;

						// For the current track the player seeks to 0; for any row the stored
						// resume position is reset to 0, which also removes the rewind entry next
						// time. Without a bound cache store a non-current row is left unchanged.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
						{
							audioService.playerType = 2;
							audioService.setPlayWhenReady(true);

							audioService.seekTo(0);

							if(audioCacheService != null)
							{
								audioCacheService.putInt(playlist.getUri(pos), 0);
							}

							needUpdateView = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.putInt(playlist.getUri(pos), 0);

							needUpdateView = true;
						}

						if(needUpdateView)
						{
							// Let the adapter know something changed
							final RecyclerView.Adapter adapter = playlistView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19:
				{
					// delete
					if(playlist != null)
					{
						final AudioItem item2 = playlist.getItem(pos);
						if(item2 != null)
						{
							// Deleting goes to the bound service, or as a DELETE intent when
							// unbound; the DELETED broadcast then shows a toast if the uri is in
							// this list.
							if(audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item2.uri);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the options, pins share to the action bar or removes it, and keeps refresh only
	 * when refreshActionNeeded, showing any progress deferred until the item existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(shareMenuEnabled)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(refreshActionNeeded)
		{
			// The item reference is kept so later progress changes can swap its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshProgressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels any running track info fetch and drops the player reference; unbinding and
	 * unregistering are done in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles options items. Repeat items need a list and shuffle items go through setShuffleMode;
	 * when either has no list, handled stays false and the superclass gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem featureItem)
	{
		int itemId = featureItem.getItemId();
		boolean handled = true;

		switch(itemId)
		{
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				final ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
				handled = setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
				break;
			}

			case R.id.shuffle_mode_on:
			{
				final ShuffleMode newMode = ShuffleMode.SHUFFLE;
				handled = setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
				break;
			}

			case R.id.goto_current_track:
			{
				// Same test as onPrepareOptionsMenu: the player must hold this list and the list
				// must have a current index.
				if((playlist != null) && (audioService != null))
				{
					boolean notPlaying = !playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if(!notPlaying && (index != -1))
					{
						// show the episode in its own activity
						final Intent intent = new Intent(Podcast29888.this, Podcast29888_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast29888_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.preferences:
			{
				// open preferences
				final Intent settingsActivity = new Intent(this, PodcastPreferences.class);
				startActivity(settingsActivity);
				break;
			}

			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before the expansion replaces the list, so
				// refreshPlaylistView can scroll back to it.
				savePlaylistState();
				expandPlaylist();

				final String eventName = getAnalyticsEventName();
				final String activityName = getActivityTitleForAnalytics();
				break;
			}

			case R.id.share:
			{
				// Builds the share text from the player's now-playing text plus the item uri,
				// skipping the no_track placeholder; without a current track in the player it uses
				// the list's current item, and an empty result falls back to the list's resource
				// name.
				String msg = "";

				if((audioService != null) && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if((title != null) && (title.length() > 0)
							&& !title.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, title);
					}

					final AudioItem item = audioService.getCurrentItem();
					if(item != null)
					{
						if(msg.length() > 0)
						{
							msg += " ";
						}

						msg += item.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					msg = buildNowPlayingText(playlist.getCurrentItem());
				}

				if(msg.length() == 0)
				{
					msg = getString(R.string.listening_to, ResourceLookup.getResourceName(this, listSourceId));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				break;
			}

			default:
				handled = false;
		}

		// Unhandled items reach the superclass.
		return handled || super.onOptionsItemSelected(featureItem);
	}

	/**
	 * Saves the scroll position and current track every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Refills dialog 2 from the stored fields, or starts the fetch for dialog 3. Dialog 2 shows
	 * the title, with a placeholder when empty, then artist, album, year, stream statistics and
	 * description, each with heading and separator shown only when its text is non-empty.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		switch(dialogId)
		{
			case 2:
			{
				if(showingTrackInfo && (trackInfoView != null))
				{
					final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if(titleView != null)
					{
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View separator = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}

						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(separator != null)
						{
							separator.setVisibility(View.GONE);
						}

						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}

						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(separator != null)
						{
							separator.setVisibility(View.GONE);
						}

						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}

						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(separator != null)
						{
							separator.setVisibility(View.GONE);
						}

						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}

						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(separator != null)
						{
							separator.setVisibility(View.GONE);
						}

						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}

						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// The scroll is posted so it runs after the description text has
								// been laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(separator != null)
						{
							separator.setVisibility(View.GONE);
						}

						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3:
			{
				// Dialog 3 picks the source by item type: a live stream is queried for statistics
				// unless its uri equals lastBadHtml, a local item is read from the app's assets,
				// and anything else is fetched by its uri. The task is kept in trackInfoTask so it
				// can be cancelled.
				final AudioItem item = pendingTrackInfoItem;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						if(hasNewHtml(item.uri))
						{
							pendingTrackInfoItem = item;

							Podcast29888_StreamInfoCallback callback = new Podcast29888_StreamInfoCallback(this, item);
							final LiveStreamInfoTask liveStreamTask = new LiveStreamInfoTask(callback);
							trackInfoTask = liveStreamTask;
							liveStreamTask.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, MediaInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;

						Podcast29888_TrackInfoListener callback = new Podcast29888_TrackInfoListener(this, item);

						if(item.isLocal())
						{
							final MetadataLoader metadataLoader = new MetadataLoader(callback);
							trackInfoTask = metadataLoader;
							try
							{
								String source = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty folder prefixes the asset path: folder eps and uri
								// a.mp3 open eps/a.mp3.
								if((folder != null) && !"".equals(folder))
								{
									source = folder + "/" + source;
								}
								metadataLoader.execute(getAssets().openFd(source));
							}
							catch(IOException e)
							{
								// If the asset cannot be opened, the fetch is dropped and an
								// item-based info runnable is posted instead.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if(handler != null)
								{
									handler.post(new Podcast29888_ItemTrackInfo(this, item));
								}
							}
						}
						else
						{
							final RemoteTrackInfoFetcher fetcher = new RemoteTrackInfoFetcher(callback);
							trackInfoTask = fetcher;
							fetcher.execute(item.uri);
						}
					}
				}
				else if(handler != null)
				{
					// Without a pending item an error runnable is posted.
					handler.post(new Podcast29888_TrackInfoError(this));
				}
				break;
			}
		}
	}

	/**
	 * Shows go-to-current-track only when the player holds this list and the list has a current
	 * index; the calls to supportInvalidateOptionsMenu elsewhere make this run again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if(menuItem != null)
		{
			if((playlist != null) && (audioService != null))
			{
				boolean notPlaying = !playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if(!notPlaying && (index != -1))
				{
					menuItem.setVisible(true);
				}
				else
				{
					menuItem.setVisible(false);
				}
			}
			else
			{
				menuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the action number from startPermissionFlow and pendingPermissionType the
	 * row; the sound is set only on a grant. The pending values are cleared for every request
	 * code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOrAlarm(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOrAlarm(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOrAlarm(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionAction = -1;
		pendingPermissionType = -1;
	}

	/**
	 * For an expandable list, reads the manager's last status on returning from the background: an
	 * expanded list is expanded again and a saved one reloaded if no older than one day; other
	 * statuses leave the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdLoader.onActivityRestarted();

			final PlaylistStatus savedOrLoadedStatus = Podcast29888_PlaylistManager.readStatus(this);

			if(savedOrLoadedStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(savedOrLoadedStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields, refresh flags and status text under the keys onCreate reads
	 * back. The dialog's scroll offset is captured only while it is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the preferred play mode, binds the player and cache services unless bound or binding,
	 * and registers the four receivers. Each step is guarded, so a second onStart without onStop
	 * registers nothing twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();

		if(!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			// Binding with BIND_AUTO_CREATE also creates the service
			Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, this,
					AudioCacheService.class);

			// Bind to the service
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioCacheReceiver == null)
		{
			// Every action the cache receiver tests is listed here; an action missing from the
			// filter never reaches it.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			final IntentFilter mgrIntentFilter = new IntentFilter(
					"com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_LOADED");
			mgrIntentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			mgrIntentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_SAVED");
			mgrIntentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			mgrIntentFilter.addAction("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.ERROR");
			mgrIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, mgrIntentFilter);
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services even if a bind is still pending, unregisters every
	 * receiver, and drops cached views and refresh progress. onStart binds and registers again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Podcast29888_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(playlistCacheSyncTask != null)
		{
			playlistCacheSyncTask.cancel(true);
			playlistCacheSyncTask = null;
		}

		// Unbind/unregister everything
		if(serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter drops its cache store before the cache service is unbound, so rows stop
		// reading it.
		final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		if(adapter != null)
		{
			adapter.setCacheStore(null);
		}

		if(cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if(audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Primary toolbar color reported by the superclass; a value of -1 is ignored.
	 */
	private int toolbarSwatch;

	@Override
	protected void onToolbarSwatchReady(int primary, int primaryDark)
	{
		if(primary != -1)
		{
			toolbarSwatch = primary;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// checks every playlist item against the audio cache and fixes stale cache states
	final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Runs on a background thread and returns whether any row's cache state changed. For each
		 * item it clears a downloaded flag whose file is gone or whose storage is unavailable,
		 * starts queued downloads when auto download is on, resets stale playing or streaming
		 * states to stopped, and writes the player's state for the current item.
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			// The player and list are read once into locals so the whole loop uses one service and
			// one list even if the activity replaces them meanwhile.
			final AudioService audioService = Podcast29888.this.audioService;
			final Playlist playlist = Podcast29888.this.playlist;
			boolean needUpdateAdapter;

			if((playlist != null) && (audioCacheService != null))
			{
				boolean trackCacheEnabled = StorageUtils.isExternalStorageAvailable();
				boolean autoDownloadEnabled = StorageUtils.isAutoDownloadEnabled();

				if(audioService != null)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for its
					// current item.
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = playlist.size();
					needUpdateAdapter = false;
					// The loop checks isCancelled on each pass, so startCacheSync and onStop can
					// stop it between items.
					for(int index = 0; (index < itemCount) && !isCancelled(); ++index)
					{
						final AudioItem item = playlist.getItem(index);
						if(item != null)
						{
							String source = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if(audioCacheService.hasItem(source))
							{
								CacheItem cacheItem = audioCacheService.getItem(source);

								// Example: a row marked downloaded whose file was deleted, or with
								// external storage unavailable, gets its flag cleared and the rows
								// are redrawn.
								if(cacheItem.downloaded && !(trackCacheEnabled && hasCachedFile(source)))
								{
									audioCacheService.putBoolean(source, false);
									needUpdateAdapter = true;
								}

								CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when auto download is on and
								// the item is downloadable and not live.
								if(autoDownloadEnabled && (cacheState == CacheState.QUEUED))
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri, false, false);
									}
								}
								else if(((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
										&& (!isSamePlaylist || !isCurrentItem))
								{
									audioCacheService.putAs(source, CacheState.STOPPED);
									needUpdateAdapter = true;
								}
							}

							// The current item takes its state from the player: streaming or
							// playing while it plays, paused while paused; other states are left
							// alone.
							if(isSamePlaylist && isCurrentItem)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										audioCacheService.putAs(source, CacheState.STREAMING);
										needUpdateAdapter = true;
									}
									else
									{
										audioCacheService.putAs(source, CacheState.PLAYING);
										needUpdateAdapter = true;
									}
								}
								else if(audioService.isPaused())
								{
									audioCacheService.putAs(source, CacheState.PAUSED);
									needUpdateAdapter = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the downloaded flags are checked.
					int itemCount = playlist.size();
					needUpdateAdapter = false;
					for(int index = 0; (index < itemCount) && !isCancelled(); ++index)
					{
						final AudioItem item = playlist.getItem(index);
						if(item != null)
						{
							String source = item.uri;

							if(audioCacheService.hasItem(source) && audioCacheService.getItem(source).downloaded
									&& !(trackCacheEnabled && hasCachedFile(source)))
							{
								audioCacheService.putBoolean(source, false);
								needUpdateAdapter = true;
							}
						}
					}
				}
			}
			else
			{
				if(playlist != null)
				{
					AudioCacheService cacheService = audioCacheService;
				}
				needUpdateAdapter = false;
			}

			return new Boolean(needUpdateAdapter);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws the rows once, only when the task was not cancelled
		 * and some state changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			final Boolean needUpdateAdapter = (Boolean)result;
			if(!isCancelled() && needUpdateAdapter && (playlistView != null))
			{
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reacts to player broadcasts, all ignored unless the player holds this list. State changes
	 * redraw the rows, position changes store the resume position and move the seek bar, and
	 * errors go to the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if(isPlayingThisPlaylist())
			{
				if("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action))
				{
					String newState = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if(seekBar != null)
					{
						// The cache store key is the uri from the FILE extra, the same key
						// playTrackAt reads to send SEEK_TO.
						int progress = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
						// Kept as the resume position, as the episode screens keep it.
						if(audioCacheService != null)
						{
							audioCacheService.putInt(intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE"), progress);
						}
						// audioService is non-null here because isPlayingThisPlaylist checked it.
						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(progress);

						setTimeCurrentText(formatTime(progress));
					}
					else
					{
						isLoggingEnabled();
					}
				}
				else if("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingLoggingEnabled();
				}
				else if("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action))
				{
					// nothing to update for a track change
				}
				else if("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action))
				{
					String newErrorText = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");

					if(newErrorText != null)
					{
						setStatusText(newErrorText);
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts. Status changes redraw the rows; a finished or already-cached
	 * download with AUTOPLAY whose uri is in this list starts that track; deletions of this list's
	 * files show a toast; loading this list's cache file reruns the sync; errors are shown as
	 * toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCachingEnabled();

			String action = intent.getAction();

			if("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Let the adapter know something changed
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0))
				{
					int trackIndex = -1;

					if(playlist != null)
					{
						trackIndex = playlist.indexOf(fromUri);
					}

					// Autoplay needs the uri in this list, since the track index sent to the
					// player is its position here.
					if((trackIndex != -1)
							&& intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false))
					{
						if(audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setPlayWhenReady(isCachingEnabled());
						}

						final Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY",
								null, Podcast29888.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
						startService(playIntent);

						// startService starts the player; startAudioService then binds unless a
						// bind exists or is pending.
						startAudioService();
					}
				}
			}
			else if("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");

				if((fromUri != null) && (fromUri.length() > 0))
				{
					boolean showMessage = false;

					if((playlist != null) && (playlist.indexOf(fromUri) != -1))
					{
						showMessage = true;
					}

					if(showMessage)
					{
						Toast.makeText(Podcast29888.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");

				// Only this list's cache file triggers a resync; loads of other files are ignored.
				if((filename != null) && filename.equals("Podcast29888_cache.dat"))
				{
					startCacheSync();

					// Let the adapter know something changed
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// nothing to update for a cancelled download
			}
			else if("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");

				if((errorMessage != null) && (errorMessage.length() > 0))
				{
					Toast.makeText(Podcast29888.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Listens for set-ringtone results; neither outcome changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing to report
			}
			else if("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR".equals(action))
			{
				// nothing to report
			}
		}
	}

	/**
	 * Reacts to playlist manager results. A loaded or expanded list replaces the local one, takes
	 * the current repeat and shuffle modes, is passed to the player through syncServicePlaylist
	 * and shown; a missing saved list starts an expansion; ERROR_EXPANDING hides progress and
	 * shows a status message.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced, so it compares the player's list with the
				// old local one; a player with no list counts as the same.
				final boolean isSamePlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getDefaultRepeatMode();
				// Modes are read before the replacement, so the shuffle mode still comes from the
				// old list, and both are applied to the new list.
				ShuffleMode shuffleMode = getPlaylistShuffleMode();

				Playlist managedPlaylist = Podcast29888_PlaylistManager.getCurrentPlaylist();
				if(managedPlaylist != null)
				{
					playlist = managedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A freshly loaded list is written straight back to the same file.
					savePlaylist();

					if(isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isPlaylistLoggingEnabled();
					isLoggingEnabled();
					isCachingEnabled();

					supportInvalidateOptionsMenu();
				}
			}
			else if("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isSamePlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getDefaultRepeatMode();
				ShuffleMode shuffleMode = getPlaylistShuffleMode();

				Playlist managedPlaylist = Podcast29888_PlaylistManager.getCurrentPlaylist();
				if(managedPlaylist != null)
				{
					playlist = managedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if(isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isCachingEnabled();

					supportInvalidateOptionsMenu();
				}

				// Progress ends whether or not the manager supplied a list.
				hideRefreshProgress();
			}
			else if("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do once the playlist is saved
			}
			else if("com.mivorio.dev245803.app721966.Podcast29888.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String strStatus = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS");
				if(strStatus != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING is acted on.
					final PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

					switch(status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							setStatusText(getString(R.string.error_expanding_playlist));
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}
}
