/*
 * Shows one podcast playlist in a RecyclerView and keeps its rows in step with AudioService
 * (playback) and AudioCacheService (downloads and resume positions), which are bound in onStart
 * along with four broadcast receivers and released in onStop. The playlist is built at once from
 * resource arrays or, when expandable, loaded or expanded by Podcast29882_PlaylistManager, whose
 * broadcast answers replace it, reconcile it with the service's copy and redraw the list. Row
 * context menu entries start downloads, playback commands, rewinds, sharing, a track-info dialog,
 * and setting a track as a system sound through a permission flow. A CacheSyncTask corrects cached
 * track states after each connection.
 */
package com.mivorio.dev245803.app721966;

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
import android.content.res.AssetFileDescriptor;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the row click and row menu listener for PlaylistAdapter as well as the click listener
 * for the player buttons; refreshListAdapter passes this activity into the adapter's constructor,
 * so every callback below works on the activity's own state.
 */
public class Podcast29882 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener
{
  private static boolean downloadOptionsEnabled = true;
  /**
   * Shared by all instances; isParentReachable uses it, passing the "material" key.
   */
  private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * onStart binds the cache service only while both of these are false, and onStop unbinds when
   * either is true, so a bind that was requested but has not yet connected is still released;
   * onStop clears both afterwards.
   */
  private boolean cacheServiceBound;
  private boolean cacheBindPending;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
   * new one, and onStop cancels and clears it.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold the text of the track information dialog. fillTrackInfo writes them,
   * onPrepareDialog copies them into the dialog's views, and onSaveInstanceState and onCreate
   * carry them across recreation, so the dialog can be rebuilt without fetching again.
   * trackInfoScrollY is the description's scroll offset, reset to 0 for each newly shown track.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Set by the track info menu entry before showDialog(3); onPrepareDialog reads it to choose the
   * fetch. It is cleared when results arrive, when the progress dialog is cancelled and on fetch
   * failure, and while set it is saved under "GettingTrackInfo" so onCreate knows a fetch was in
   * progress.
   */
  AudioItem pendingTrackItem;
  /**
   * Cancelled with interruption from the progress dialog's cancel listener, from onDestroy and
   * from stopGettingStreamMetadata; showTrackInfo clears it once results are in.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live stream whose URI equals this value is not queried again: onPrepareDialog shows an empty
   * MediaInfo for it instead. volatile makes a value written on another thread visible to the main
   * thread. It is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Decides where the playlist comes from: when true, onCreate loads the JSON file through the
   * manager, onRestart reloads or re-expands, and onStop saves; when false, the playlist is built
   * straight from the resource arrays.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or adapter refresh starts track 0 and clears the flag;
   * onCreate sets it to false.
   */
  private boolean pendingAutoplay;
  private boolean isRetainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshMenuItem is only known after onCreateOptionsMenu. A spinner requested earlier sets
   * refreshSpinnerPending, which onCreateOptionsMenu applies once the item exists; needsRefresh
   * decides whether the refresh item stays in the menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinnerPending;
  private boolean needsRefresh;
  boolean showingTrackInfo;
  /**
   * May be replaced by the service's playlist in onServiceConnected, or by the manager's loaded or
   * expanded playlist in PlaylistManagerReceiver; it is null until one of these or onCreate sets
   * it, so most methods check it first.
   */
  private Playlist playlist;
  private CacheStore cacheStore;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private int toolbarColor;
  private String statusText;
  /**
   * -1 means not looked up yet; onCreate fills it from ResourceLookup, and the share fallbacks
   * pass it to ResourceLookup.getResourceName.
   */
  int themeIndex = -1;
  /**
   * Carry the chosen menu group (1 ringtone, 2 notification, 3 alarm) and row position through the
   * write-settings screen and the permission request. -1 means nothing is pending, and each way
   * out of the flow (grant, refusal, cancel) resets both to -1.
   */
  private int pendingGroup = -1;
  private int pendingItemId = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  private int savedPosition = -536870913;
  private int savedDuration = -536870913;
  /**
   * startAudioService binds only while both are false; playTrack also sets the pending flag when
   * it binds; onStop unbinds when either is set and clears both.
   */
  private boolean audioServiceBound = false;
  private boolean audioBindPending = false;
  /**
   * Gate both the entries built in onCreateEpisodeMenu and their handling in
   * onContextItemSelected, so an entry cannot act while its flag is false. shareMenuEnabled
   * instead decides whether the toolbar share item is kept.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on each tick of timeBlinkTimer.
   */
  private boolean timeBlinkVisible = false;
  /**
   * Created with no Looper argument, so it posts to the thread that constructed the activity,
   * which is the main thread; track info results are routed through it before they touch dialogs.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Rotation of the default display as read in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * Bound by startAudioService and by playTrack, unbound in onStop; its callbacks arrive on the
   * main thread.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is expected to be a ServiceBinder whose serviceRef yields this AudioService. From
      // here until onServiceDisconnected, audioService is non-null.
      Podcast29882.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Podcast29882.this.audioServiceBound = true;
      isServiceLoggingEnabled();
      // On connect, the two playlists are reconciled. If the service already holds a non-empty
      // playlist for which isSamePlaylist is true, the activity adopts the service's object so the
      // rows show the service's current track and state. If the service holds no playlist or an
      // empty one, the activity's playlist is handed over. A non-empty service playlist for which
      // isSamePlaylist is false is left in place.
      if (Podcast29882.this.playlist != null && Podcast29882.this.audioService != null)
      {
        Playlist servicePlaylist = Podcast29882.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (Podcast29882.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Podcast29882.this.playlist = servicePlaylist;
            Podcast29882.this.audioService.playerType = 2;
            // shouldMarkPlaylistChanged returns true, so the service is told to play when ready.
            Podcast29882.this.audioService.setPlayWhenReady(shouldMarkPlaylistChanged());
            shouldMarkPlaylistChanged();
            // The adapter may not exist yet while the playlist is still loading;
            // refreshListAdapter hands the playlist over once it does.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast29882.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          Podcast29882.this.audioService.setPlaylist(Podcast29882.this.playlist);
          Podcast29882.this.audioService.playerType = 2;
          Podcast29882.this.audioService.setPlayWhenReady(shouldMarkPlaylistChanged());
        }
        shouldMarkPlaylistChanged();
        // Runs after the playlists are reconciled so the sync sees the service's current item.
        Podcast29882.this.startCacheSync();
        // Started here only after the service holds the playlist, because playTrack needs
        // audioService.
        if (Podcast29882.this.pendingAutoplay)
        {
          Podcast29882.this.playTrack(0);
          Podcast29882.this.pendingAutoplay = false;
        }
      }
      // Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that
      // audioService is set.
      Podcast29882.this.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      Podcast29882.this.audioServiceBound = false;
    }
  };

  /**
   * Bound in onStart and unbound in onStop.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Podcast29882.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Podcast29882.this.cacheServiceBound = true;
      // Selects this screen's cache file; AudioCacheServiceReceiver's LOADED branch reacts only to
      // this same file name and then runs a new sync.
      Podcast29882.this.audioCacheService.switchCacheFile("Podcast29882_cache.dat");
      shouldMarkPlaylistChanged();
      // With the cache ready, playback of this playlist is allowed to start when ready.
      if (Podcast29882.this.audioService != null && Podcast29882.this.playlist != null
          && Podcast29882.this.playlist.isSamePlaylist(Podcast29882.this.audioService.getPlaylist()))
        Podcast29882.this.audioService.setPlayWhenReady(true);
      // Gives the adapter the cache store so rows can show download and position state.
      PlaylistAdapter adapter = (PlaylistAdapter) Podcast29882.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheStore(Podcast29882.this.audioCacheService);
      Podcast29882.this.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The adapter loses its cache store so rows no longer read from the disconnected service.
      Podcast29882.this.cacheServiceBound = false;
      Podcast29882.this.cacheStore = null;
      shouldMarkPlaylistChanged();
      PlaylistAdapter adapter = (PlaylistAdapter) Podcast29882.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheStore((CacheStore) null);
    }
  };

  // Toggles the visibility of the current time text on each tick.
  private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The flag is read before it flips: a tick with the flag false hides the view and sets it
      // true, so the next tick shows it again, giving one on-off cycle per two ticks.
      if (Podcast29882.this.timeCurrentView != null)
      {
        if (Podcast29882.this.timeBlinkVisible)
          Podcast29882.this.timeCurrentView.setVisibility(View.VISIBLE);
        else
          Podcast29882.this.timeCurrentView.setVisibility(View.INVISIBLE);
        Podcast29882.this.timeBlinkVisible = !Podcast29882.this.timeBlinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time text from the service, and reposts itself after 1000 ms only
   * while the service reports playing; once playback stops, no further post is made.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast29882.this.audioService != null)
      {
        if (Podcast29882.this.seekBar != null)
        {
          int position = Podcast29882.this.audioService.getPosition();
          // -1 means the service has no position; the bar gets -1 and the text shows "0:00".
          if (position != -1)
          {
            Podcast29882.this.seekBar.setProgress(position);
            Podcast29882.this.setCurrentTimeText(formatTime(position));
          }
          else
          {
            Podcast29882.this.seekBar.setProgress(position);
            Podcast29882.this.setCurrentTimeText("0:00");
          }
          if (Podcast29882.this.audioService.isPlaying())
            Podcast29882.this.seekBar.postDelayed(Podcast29882.this.progressUpdater, 1000L);
        }
        else
        {
          isServiceLoggingEnabled();
        }
      }
    }
  };

  /**
   * Builds the share line for a track: the title, then any of artist, album and date in
   * parentheses separated by commas, then the URI, all passed into the R.string.listening_to
   * format. Example: title "Ep 1", artist "Host", no album and no date give "Ep 1 (Host) "
   * followed by the URI. Without a title only the URI is used, and without either the argument is
   * empty.
   */
  private String describeTrack(AudioItem item)
  {
    String text;
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        if (hasArtist || hasAlbum || hasDate)
        {
          // Parts are appended in the fixed order artist, album, date, with a comma only between
          // parts that are present, so album and date alone give "(album, date)".
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasDate)
              details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasDate)
              details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
          }
          else if (hasDate)
          {
            // Each date string goes through DateParser to a time value that DateUtils formats with
            // the given flags.
            details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
          }
          title = details + ")";
        }
        // The title is non-empty in this branch, so a single space always separates it from the
        // URI.
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      }
      else
      {
        String url = item.uri;
        if (url != null && url.length() > 0)
          text = item.uri;
        else
          text = "";
      }
    }
    else
    {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Second step of the set-as-sound flow. The target is stored first so the permission result can
   * find it. Without WRITE_EXTERNAL_STORAGE (a check result other than 0, the granted value) it
   * asks for the permission, explaining first when the system suggests a rationale, and uses the
   * group as request code so onRequestPermissionsResult can map it back. With the permission, it
   * calls setAsSound at once and clears the pending state.
   */
  private void requestStorageAccess(int group, int itemId)
  {
    this.pendingGroup = group;
    this.pendingItemId = itemId;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Both dialog buttons share this listener: which is -1 for the positive OK button,
            // which asks for the permission, and -2 for Cancel; any other value is treated as a
            // refusal.
            switch (which)
            {
              case -2:
                Podcast29882.this.pendingGroup = -1;
                Podcast29882.this.pendingItemId = -1;
                break;
              case -1:
                // The request code is the stored group, 1 to 3, as onRequestPermissionsResult
                // expects.
                ActivityCompat.requestPermissions(Podcast29882.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast29882.this.pendingGroup);
                break;
              default:
                Podcast29882.this.pendingGroup = -1;
                Podcast29882.this.pendingItemId = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Podcast29882.this.pendingGroup = -1;
            Podcast29882.this.pendingItemId = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, group);
      }
    }
    else
    {
      // Menu groups map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION
      // (2), 3 to TYPE_ALARM (4). The same mapping is repeated in onRequestPermissionsResult, and
      // any other group does nothing.
      switch (group)
      {
        case 1:
          setAsSound(itemId, 1);
          break;
        case 2:
          setAsSound(itemId, 2);
          break;
        case 3:
          setAsSound(itemId, 4);
          break;
        default:
          break;
      }
      this.pendingGroup = -1;
      this.pendingItemId = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
   * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
   * in PlaylistManagerReceiver, and the latter triggers an expansion.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.action.LOAD", null, this, Podcast29882_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29882_playlist.json");
    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Entry point for finished track info fetches. The task and pending item are cleared first so
   * the progress dialog's cancel listener finds nothing to cancel; the dialog work is posted to
   * uiHandler so it runs on the main thread whichever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final MediaInfo info)
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.uiHandler != null)
    {
      this.uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog (id 3) is removed before the info dialog (id 2) is shown.
          // showingTrackInfo must be true before showDialog, because onPrepareDialog fills the
          // views only when it is set; the scroll offset is reset so a new track starts at the
          // top.
          Podcast29882.this.removeDialog(3);
          Podcast29882.this.fillTrackInfo(item, info);
          Podcast29882.this.trackInfoScrollY = 0;
          Podcast29882.this.showingTrackInfo = true;
          Podcast29882.this.showDialog(2);
          Podcast29882.this.isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Changes only the activity's playlist and shows a short toast; it returns false without a
   * playlist, so the options menu falls through to the superclass.
   */
  private boolean setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist == null)
      return false;
    this.playlist.shuffleMode = shuffleMode;
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    return true;
  }

  /**
   * Applies the mode to the service and the playlist and stores its enum name under "REPEAT_MODE"
   * in the preferences file named "com.mivorio.dev245803.app721966.SoundBoardActivity". A null or
   * empty message shows no toast; the options menu passes null, while the repeat button passes a
   * message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app721966.SoundBoardActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0))
    {
      // One Toast object is kept and its text replaced on each call, instead of a new toast being
      // created per tap.
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Fills the dialog fields. With stream metadata, the title gets two line separators and the
   * stream name appended, and the stream text lists online state, current and unique listeners,
   * peak, maximum and bitrate on separate lines. Artist, album and year are always emptied, so
   * onPrepareDialog hides those sections for any track filled here.
   */
  private void fillTrackInfo(AudioItem item, MediaInfo info)
  {
    // Compared by reference with MediaInfo.empty(), the value passed when a live stream's URI
    // matches lastBadHtml; an empty or null info leaves just the item's title and no stream text.
    if (info != null && info != MediaInfo.empty())
    {
      String separator = System.getProperty("line.separator");
      if (info.getName().length() > 0)
        this.trackInfoTitle = item.title + separator + separator + info.getName();
      else
        this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = new StringBuilder()
          .append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * One listener serves both buttons and reads which one was pressed; the cancel listener covers
   * dismissal by the back key, which presses no button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private static boolean isServiceLoggingEnabled()
  {
    return false;
  }

  /**
   * The cache service maps a URL to a local file path through getString, and the entry counts only
   * when that file exists. CacheSyncTask calls this from its worker thread.
   */
  private boolean isDownloadedFilePresent(String url)
  {
    return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getString(url)).exists();
  }

  /**
   * True for any non-null URL other than the one recorded in lastBadHtml.
   */
  private boolean isNewHtml(String url)
  {
    return url != null && !url.equals(this.lastBadHtml);
  }

  private static String formatTime(int millis)
  {
    return TimeFormat.formatMillis(millis);
  }

  /**
   * First step of the set-as-sound flow when the app may not change system settings. After the
   * user confirms, the system's write-settings screen for this package opens with request code 50;
   * onActivityResult then continues to requestStorageAccess if writing is now allowed. The pending
   * target survives the round trip in the fields.
   */
  private void requestWriteSettings(int group, int itemId)
  {
    this.pendingGroup = group;
    this.pendingItemId = itemId;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        // -1 is the OK button and -2 Cancel; only OK keeps the pending target.
        switch (which)
        {
          case -2:
            Podcast29882.this.pendingGroup = -1;
            Podcast29882.this.pendingItemId = -1;
            break;
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev245803.app721966"));
            Podcast29882.this.startActivityForResult(intent, 50);
            break;
          default:
            Podcast29882.this.pendingGroup = -1;
            Podcast29882.this.pendingItemId = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Podcast29882.this.pendingGroup = -1;
        Podcast29882.this.pendingItemId = -1;
      }
    });
  }

  // Hands the loaded playlist to the audio service, keeping its current track when it plays the same list.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // When the service's playlist equals the activity's current one, only the playback state
        // is copied. Otherwise the new playlist is accepted only if isSamePlaylist holds; if not,
        // the method returns without giving the service anything.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          // Picks the current track: the service playlist's current index is reused when the item
          // there is the service's current item; otherwise the service's current item is looked up
          // in the new playlist, first as an item and then by URI. Example: the service at index 3
          // on that same track gives index 3; if that track instead sits at position 5 of the new
          // list, the lookup gives 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOf(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's own current index untouched.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Copied so the rows and the context menu, which read playbackState from the playlist,
        // match the service.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      // A service with no playlist receives the new one directly.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 2;
    }
  }

  /**
   * Also kept in statusText so it is saved and shown again after recreation. The view is looked up
   * lazily because onStop and playTrack drop the reference.
   */
  private void showStatus(String status)
  {
    this.statusText = status;
    if (this.trackTitleView == null)
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    if (this.trackTitleView != null)
      this.trackTitleView.setText(status);
  }

  private static boolean isNowPlayingLoggingEnabled()
  {
    return false;
  }

  /**
   * Starts the track at position: the playlist's current index is set, the item is taken from the
   * adapter, and the service gets the playlist plus a play intent with the track index and, when
   * the cache holds a resume position of 0 or more, a seek target. Nothing is sent without an
   * adapter item or a service reference. If the service is not bound, the same intent is used to
   * bind.
   */
  private void playTrack(int position)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null)
      item = (AudioItem) adapter.getItem(position);
    else
      item = null;
    if (item != null && this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setPlayWhenReady(true);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", position);
      if (this.audioCacheService != null)
      {
        // The resume position is written by the POSITION_CHANGED handler and reset to 0 by rewind;
        // negative values are not sent.
        int seekTo = this.audioCacheService.getInt(item.uri);
        if (seekTo >= 0)
          intent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
      }
      startService(intent);
      // Cleared so the next showStatus looks the view up again.
      this.trackTitleView = null;
      if (!this.audioServiceBound)
      {
        this.audioBindPending = true;
        bindService(intent, this.audioConnection, 1);
      }
    }
  }

  /**
   * Final step of set-as-sound; soundType is a RingtoneManager type. Each refusal ends in a long
   * toast: no mounted external storage, no playlist, no item at position, a live stream, or a
   * ringtone on a device without a phone. Otherwise SetRingtoneService receives the item, the
   * playlist folder and the type, and reports back by broadcast to SetRingtoneReceiver.
   */
  private void setAsSound(int position, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(position))
          item = this.playlist.getItem(position);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // soundTypeName throws for any value other than the three RingtoneManager types, so
            // soundType must already be mapped.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
          else
          {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The device counts as having a phone unless a TelephonyManager is present and reports
            // phone type 0; a missing manager counts as a phone. Only the ringtone type is refused
            // without one.
            boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == 0);
            if (!hasPhone && soundType == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              intent.putExtra("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_TYPE", soundType);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns true; several calls pass its result as the play-when-ready flag.
   */
  private static boolean shouldMarkPlaylistChanged()
  {
    return true;
  }

  /**
   * Used by PlaylistManagerReceiver to override the repeat mode of each loaded or expanded
   * playlist.
   */
  private Playlist.RepeatMode defaultRepeatMode()
  {
    return getStoredRepeatMode();
  }

  /**
   * Valid sound types are only RingtoneManager's ringtone, notification and alarm types. Any
   * other value throws IllegalArgumentException, so callers must map groups before calling this.
   */
  private String soundTypeName(int soundType)
  {
    String name;
    switch (soundType)
    {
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
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }

  private static boolean isPlaylistLoggingEnabled()
  {
    return false;
  }

  /**
   * Evaluates to "podcast_event".
   */
  private static String analyticsEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Asks the manager service to rebuild the playlist from the four resource arrays and save it to
   * the JSON file afterwards. The builder playlist registered first carries the id, source type,
   * order and episode activity class the manager starts from; the repeat mode set here is replaced
   * by the stored one when PLAYLIST_EXPANDED arrives. The refresh spinner shows until that
   * broadcast or an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast29882_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // Same id string as the playlist built in onCreate.
    builder.id = "Podcast29882/podcast_playlist_721966_245803_29882";
    builder.sourceType = Playlist.SourceType.MANUAL;
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29882_Episode";
    Podcast29882_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast29882_track_files);
    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast29882_track_titles);
    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast29882_track_descriptions);
    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast29882_track_types);
    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29882_playlist.json");
    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * The adapter is created once and later only receives the new playlist and, if bound, the cache
   * store; the saved first visible row is restored afterwards. With pendingAutoplay, track 0
   * starts when the service is stopped, or when it is paused on a different playlist, since &&
   * binds tighter than ||.
   */
  private void refreshListAdapter()
  {
    if (this.recyclerView != null)
    {
      if (this.recyclerView.getAdapter() == null)
      {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast29882));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(this.playlist);
          if (this.audioCacheService != null)
            adapter.setCacheStore(this.audioCacheService);
        }
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(listIndex);
      }
      if (this.pendingAutoplay && this.playlist != null && this.audioService != null)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
          playTrack(0);
        this.pendingAutoplay = false;
      }
    }
  }

  /**
   * The order comes, in turn, from the activity's playlist, then the service, then SEQUENTIAL when
   * neither exists.
   */
  private Playlist.ShuffleMode getPlaybackOrder()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first completely visible row (0 when none is) as "listIndex" in this activity's
   * preferences, together with the playlist's playback state name and current index. Runs on pause
   * and before a refresh so refreshListAdapter can scroll back to it.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
        firstVisible = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Looked up lazily, as the view field starts null and is not kept across onStop.
   */
  private void setCurrentTimeText(String text)
  {
    if (this.timeCurrentView == null)
      this.timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text);
  }

  /**
   * Checks only that the service holds a playlist that isSamePlaylist accepts, not that anything
   * is playing.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Below API 23 writing system settings needs no runtime grant, so the result is true.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Before the options menu exists there is no item to show the spinner on, so the request is kept
   * in refreshSpinnerPending and applied by onCreateOptionsMenu.
   */
  private void showRefreshProgress()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      this.refreshSpinnerPending = false;
    }
    else
    {
      this.refreshSpinnerPending = true;
    }
  }

  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    this.refreshSpinnerPending = false;
  }

  /**
   * The playlist is placed in the manager's current-playlist slot before the SAVE intent is sent,
   * since the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.action.SAVE", null, this, Podcast29882_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", "Podcast29882_playlist.json");
    Podcast29882_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * cancel(true) may interrupt the running task; its loop also stops at the next isCancelled()
   * check, and a cancelled task does not reach onPostExecute.
   */
  private void startCacheSync()
  {
    if (this.cacheSyncTask != null)
      this.cacheSyncTask.cancel(true);
    this.cacheSyncTask = new CacheSyncTask();
    if (this.cacheSyncTask != null)
      this.cacheSyncTask.execute(new Void[0]);
  }

  /**
   * Binds without starting the service; the pending flag stops a second bind while the first has
   * not connected. The START action carries player type 2, the same value written to playerType
   * elsewhere.
   */
  private void startAudioService()
  {
    if (!this.audioServiceBound && !this.audioBindPending)
    {
      this.audioBindPending = true;
      Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
      bindService(intent, this.audioConnection, 1);
    }
  }

  /**
   * Negative positions are ignored. The playlist is placed in the manager's current-playlist slot,
   * and the launch is handed to AdLoader.showInterstitial wrapped in an ActivityLauncher instead
   * of being started here.
   */
  @Override
  public final void onEpisodeClick(int position)
  {
    if (position >= 0)
    {
      Intent intent = new Intent(this, Podcast29882_Episode.class);
      intent.addFlags(67108864);
      intent.putExtra("TRACK_INDEX", position);
      Podcast29882_PlaylistManager.setCurrentPlaylist(this.playlist);
      AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }
  }

  /**
   * Builds the long-press menu for a row. Each group id names an action handled in
   * onContextItemSelected and each item id is the row position. Rows whose item is downloadable,
   * not live and not yet downloaded get entries from the cache state; other rows get entries from
   * the playlist's playback state. Share, track info and the three set-as-sound entries follow
   * when allowed, and nothing is added for an invalid position.
   */
  @Override
  public final void onCreateEpisodeMenu(ContextMenu menu, int position)
  {
    boolean isCurrent = true;
    if (this.playlist != null && this.playlist.isValidIndex(position))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
        menu.setHeaderTitle(item.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (this.audioCacheService != null)
      {
        // Cache-based entries need a bound cache service; without it only the shared entries are
        // added.
        if (item != null && item.isDownloadable() && !item.isLiveStream() && !this.audioCacheService.isDownloaded(item.uri))
        {
          // The two download entries are offered only while downloadOptionsEnabled is true.
          if (downloadOptionsEnabled)
          {
            String url = item.uri;
            CacheItem.CacheState state;
            // Download entries appear only when the cache state is none of QUEUED, DOWNLOADING,
            // DOWNLOADED and PLAYING.
            boolean canDownload = this.audioCacheService != null
                && (state = this.audioCacheService.getType(url)) != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
            if (canDownload)
            {
              // "Download and play" is also left out while the track is STREAMING.
              if (this.audioCacheService.getType(item.uri) != CacheItem.CacheState.STREAMING)
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          String url = item.uri;
          // Cancel is offered only during DOWNLOADING.
          if (this.audioCacheService != null && this.audioCacheService.getType(url) == CacheItem.CacheState.DOWNLOADING)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          String streamUrl = item.uri;
          CacheItem.CacheState streamState;
          // Stream is offered unless the track is already STREAMING, DOWNLOADING, DOWNLOADED or
          // PLAYING.
          boolean canStream = this.audioCacheService != null
              && (streamState = this.audioCacheService.getType(streamUrl)) != CacheItem.CacheState.STREAMING
              && streamState != CacheItem.CacheState.DOWNLOADING
              && streamState != CacheItem.CacheState.DOWNLOADED
              && streamState != CacheItem.CacheState.PLAYING;
          if (canStream)
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          // A row is current only when the service holds this playlist and the row is the
          // playlist's current index.
          if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position))
            isCurrent = false;
          if (isCurrent && this.audioService.isPlaying())
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          // Stop needs the current row to be playing or paused, and rewind there needs a service
          // position above 0; otherwise rewind appears when the saved resume position is above 0.
          if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused()))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (this.audioService != null && this.audioService.getPosition() > 0)
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          else if (this.audioCacheService.getInt(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position))
            isCurrent = false;
          // This branch reads the state from the playlist, which syncServicePlaylist copies from
          // the service, rather than asking the service.
          AudioService.PlaybackState state = this.playlist.playbackState;
          // Play is offered unless this row is current and Playing; for the current row, pause
          // appears while Playing or Preparing and stop unless Stopped.
          if (!isCurrent || state != AudioService.PlaybackState.Playing)
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          if (isCurrent)
          {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (state != AudioService.PlaybackState.Stopped)
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (this.audioService != null && this.audioService.getPosition() > 0)
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          else if (this.audioCacheService.getInt(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only for tracks the cache reports as downloaded.
          if (item != null && this.audioCacheService.isDownloaded(item.uri))
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
      if (this.shareAllowed)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      if (this.ringtoneAllowed)
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationAllowed)
        menu.add(2, position, 0, R.string.audio_context_menu_notification);
      if (this.alarmAllowed)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast29882_activity_title);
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
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
   * writing is now allowed and a target is pending, the flow moves on to the storage permission;
   * otherwise the target is dropped. Every result is still passed on to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingGroup != -1) && (this.pendingItemId != -1))
          requestStorageAccess(this.pendingGroup, this.pendingItemId);
      }
      else
      {
        this.pendingGroup = -1;
        this.pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player buttons. Play hands the playlist to the service and plays its current
   * index; prev and next go through the service when it holds this playlist, and otherwise only
   * move the playlist's index and redraw the rows.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 2;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Without a playlist, index 0 is sent.
          intent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
        if (isCurrentPlaylistPlaying())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isCurrentPlaylistPlaying())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceTrigger.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL turns back to
        // SEQUENTIAL.
        if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode counts
        // as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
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

  /**
   * The item id is the row position set in onCreateEpisodeMenu; -1 and unknown groups go to the
   * superclass. Each known group returns true even when its action was skipped for a missing
   * playlist or service.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    Intent intent = null;
    int itemId = menuItem.getItemId();
    boolean handled;
    if (itemId != -1)
    {
      switch (menuItem.getGroupId())
      {
        // Set-as-sound entries first need permission to write system settings, then storage
        // access. Example: the alarm entry on row 5 with settings writable calls
        // requestStorageAccess(3, 5), which, with storage granted, calls setAsSound(5, 4).
        case 1:
          if (this.ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              requestStorageAccess(1, itemId);
              break;
            }
            requestWriteSettings(1, itemId);
          }
          break;
        case 2:
          if (this.notificationAllowed)
          {
            if (canWriteSettings())
            {
              requestStorageAccess(2, itemId);
              break;
            }
            requestWriteSettings(2, itemId);
          }
          break;
        case 3:
          if (this.alarmAllowed)
          {
            if (canWriteSettings())
            {
              requestStorageAccess(3, itemId);
              break;
            }
            requestWriteSettings(3, itemId);
          }
          break;
        case 4:
          if (this.shareAllowed)
          {
            if (this.playlist != null)
            {
              AudioItem item = this.playlist.getItem(itemId);
              if (item != null)
              {
                String description = describeTrack(item);
                // When the track description is empty, the text names the resource ResourceLookup
                // finds for themeIndex.
                String text = description.length() == 0 ? getString(R.string.listening_to, ResourceLookup.getResourceName(this, this.themeIndex)) : description;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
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
            if (intent != null)
              startActivity(intent);
          }
          break;
        case 6:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null)
            {
              item.type.isLiveStream();
              // Picked up by onPrepareDialog for id 3, which starts the matching fetch.
              this.pendingTrackItem = item;
              showDialog(3);
            }
          }
          break;
        case 11:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
              // Goes through the bound service when available, otherwise through a DOWNLOAD intent
              // to the cache service. The last download argument matches the AUTOPLAY extra of the
              // intent, true here and false for the plain download entry; a finished download with
              // AUTOPLAY set is played by AudioCacheServiceReceiver.
              if (this.audioCacheService != null)
              {
                this.audioCacheService.download(item.uri, false, true);
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.download(item.uri, false, false);
                break;
              }
              Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
          break;
        case 13:
          // Cancel needs the bound cache service; there is no intent fallback.
          if (this.playlist != null && this.audioCacheService != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null)
              this.audioCacheService.cancelDownload(item.uri);
          }
          break;
        case 14:
          // Both the stream and the play entries call playTrack with the row position.
          playTrack(itemId);
          analyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrack(itemId);
          analyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause and stop act only on the current row of the playlist the service holds.
          if (this.audioService != null && this.playlist != null
              && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
          {
            this.audioService.playerType = 2;
            this.audioService.setPlayWhenReady(true);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 17:
          if (this.audioService != null && this.playlist != null
              && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
          {
            this.audioService.playerType = 2;
            this.audioService.setPlayWhenReady(true);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 18:
          // On the current row the service seeks to 0 and the saved resume position is reset; on
          // any other row only the saved position is reset, which needs the cache service. The
          // rows are redrawn only if something was reset.
          if (this.audioService != null && this.playlist != null)
          {
            boolean rewound;
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
            {
              this.audioService.playerType = 2;
              this.audioService.setPlayWhenReady(true);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null)
                this.audioCacheService.putInt(this.playlist.getUri(itemId), 0);
              rewound = true;
            }
            else if (this.audioCacheService != null)
            {
              this.audioCacheService.putInt(this.playlist.getUri(itemId), 0);
              rewound = true;
            }
            else
            {
              rewound = false;
            }
            if (rewound)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        case 19:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null)
            {
              // Deletes through the bound cache service when possible, otherwise sends a DELETE
              // intent with the track URI.
              if (this.audioCacheService != null)
              {
                this.audioCacheService.deleteCachedFile(item.uri);
                break;
              }
              Intent deleteIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(menuItem);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  /**
   * Sets up the list, restores saved dialog and refresh state, then picks the playlist source. If
   * the manager is already loading or expanding, its broadcast will deliver the playlist, so
   * nothing is started and only the spinner is shown while expanding. Otherwise an expandable
   * playlist is loaded from the JSON file and a plain one is built from the resource arrays and
   * shown at once.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Podcast29882_activity_title);
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeIndex == -1)
      this.themeIndex = ResourceLookup.getResourceId(this);
    boolean trackInfoPending;
    if (bundle != null)
    {
      this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      // A track info fetch counts as pending when an item was saved, or when the dialog was
      // showing.
      trackInfoPending = this.pendingTrackItem != null ? true : this.showingTrackInfo;
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null)
        showStatus(this.statusText);
      this.refreshSpinnerPending = bundle.getBoolean("StartProgressWhenActionReady");
      this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    this.pendingAutoplay = false;
    if (!Podcast29882_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29882_track_types, R.array.Podcast29882_track_files);
      if (this.playlistExpandable)
      {
        this.needsRefresh = true;
        // 86,400,000 ms is one day (24 × 3,600,000). With a track info dialog showing or pending,
        // a maximum age of 0 is passed instead.
        loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast29882/podcast_playlist_721966_245803_29882";
        // addTracks returns the builder used for the remaining settings; the id matches the one
        // used in expandPlaylist.
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast29882_track_files, R.array.Podcast29882_track_titles, R.array.Podcast29882_track_descriptions, R.array.Podcast29882_track_types);
        resourceBuilder.sourceType = Playlist.SourceType.MANUAL;
        resourceBuilder.shuffleMode = getPlaybackOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29882_Episode";
        this.playlist = resourceBuilder.build();
        refreshListAdapter();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, expandability is recomputed and the refresh
      // item is wanted exactly when the playlist is expandable; after recreation both values come
      // from the bundle.
      if (bundle == null)
        this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29882_track_types, R.array.Podcast29882_track_files);
      if (Podcast29882_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }
    setVolumeControlStream(3);
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
      this.displayRotation = defaultDisplay.getRotation();
  }

  /**
   * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView so
   * onPrepareDialog and onSaveInstanceState can reach its children, and both OK and cancel clear
   * showingTrackInfo. Dialog 3 is the indeterminate progress shown during a fetch; cancelling it
   * cancels the task, forgets the item and removes the dialog so it is created anew next time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            Podcast29882.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            Podcast29882.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (Podcast29882.this.trackInfoTask != null)
            {
              Podcast29882.this.trackInfoTask.cancel(true);
              Podcast29882.this.trackInfoTask = null;
              Podcast29882.this.pendingTrackItem = null;
              Podcast29882.this.removeDialog(3);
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
   * The share item is shown as an action with its icon, or removed when shareMenuEnabled is false.
   * The refresh item is kept only when needsRefresh is true, and a spinner requested before the
   * menu existed is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needsRefresh)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinnerPending)
        showRefreshProgress();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * Cancels any track info fetch and drops the service reference after the superclass has run.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
  }

  /**
   * Cancels a running fetch and forgets the item without touching the dialogs.
   */
  void stopGettingStreamMetadata()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
  }

  void setupTrackInfoForSharing()
  {
    this.trackInfoScrollY = 0;
  }

  void registerForStreamInfo()
  {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        handled = true;
        break;
      case R.id.share:
      {
        // Share text prefers the service's now-playing text, unless it is empty or the no_track
        // placeholder, followed by the current item's URI. Without a current service track it uses
        // describeTrack on the playlist's current item, and with nothing at all it falls back to
        // the ResourceLookup name.
        String text = "";
        if (this.audioService != null && this.audioService.hasCurrentTrack())
        {
          String currentTitle = this.audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
            text = getString(R.string.listening_to, currentTitle);
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null)
          {
            if (text.length() > 0)
              text = text + " ";
            text = text + currentItem.uri;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
        {
          text = describeTrack(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, ResourceLookup.getResourceName(this, this.themeIndex)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved first so the adapter refresh after expansion can scroll back
        // to it.
        saveListPosition();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        handled = setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        break;
      }
      case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        handled = setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        break;
      }
      case R.id.repeat_mode_off:
        // With no playlist these return false and the superclass gets the item.
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.goto_current_track:
        // Opens the episode screen only when the service holds this playlist and it has a current
        // index; otherwise a toast says there is no current track. The same test decides the
        // item's visibility in onPrepareOptionsMenu.
        if (this.playlist != null && this.audioService != null)
        {
          boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          int currentIndex = this.playlist.getCurrentIndex();
          if (samePlaylist && currentIndex != -1)
          {
            Intent intent = new Intent(this, Podcast29882_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", currentIndex);
            Podcast29882_PlaylistManager.setCurrentPlaylist(this.playlist);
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
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    saveListPosition();
    this.isRetainingInstance = false;
  }

  /**
   * For dialog 2, each section (artist, album, year, stream info, description) shows its heading,
   * line and text when the field is non-empty and hides all three otherwise, and the title falls
   * back to track_has_no_title. For dialog 3 it starts the fetch for pendingTrackItem.
   * onPrepareDialog runs on every showDialog call, so each request starts a fresh fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
            titleView.setText(this.trackInfoTitle);
          else
            titleView.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The saved offset is applied in a posted runnable so that it runs after the new
              // description text has been laid out.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Podcast29882.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // A live stream is queried with LiveStreamInfoTask unless its URI equals lastBadHtml, in
      // which case empty info is shown at once. A local track is read by MetadataLoader from an
      // app asset, and any other track by RemoteTrackInfoFetcher; both report to a
      // Podcast29882_TrackInfoListener.
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.pendingTrackItem = item;
            LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new Podcast29882_StreamInfoCallback(this, item));
            this.trackInfoTask = liveTask;
            liveTask.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, MediaInfo.empty());
          }
        }
        else
        {
          this.pendingTrackItem = item;
          MetadataListener handler = new Podcast29882_TrackInfoListener(this, item);
          if (item.isLocal())
          {
            MetadataLoader loader = new MetadataLoader(handler);
            this.trackInfoTask = loader;
            try
            {
              String fileName = item.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // The asset path joins the playlist folder and the item URI: folder "audio" and
              // "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder gives "ep1.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // When the asset cannot be opened, the fetch is abandoned and
              // Podcast29882_ItemTrackInfo is posted in its place.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackItem = null;
              if (this.uiHandler != null)
              {
                this.uiHandler.post(new Podcast29882_ItemTrackInfo(this, item));
              }
            }
          }
          else
          {
            RemoteTrackInfoFetcher fetcher = new RemoteTrackInfoFetcher(handler);
            this.trackInfoTask = fetcher;
            fetcher.execute(new String[] { item.uri });
          }
        }
      }
      else if (this.uiHandler != null)
      {
        this.uiHandler.post(new Podcast29882_TrackInfoError(this));
      }
    }
  }

  /**
   * goto_current_track is visible only when the service holds this playlist and the playlist has a
   * current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null)
    {
      if (this.playlist != null && this.audioService != null)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        menuItem.setVisible(samePlaylist && currentIndex != -1);
      }
      else
      {
        menuItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes are the menu groups passed by requestStorageAccess; a grant, result 0, calls
   * setAsSound with the same group-to-type mapping. The pending target is cleared whatever the
   * outcome, including for codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0)
          setAsSound(this.pendingItemId, 1);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0)
          setAsSound(this.pendingItemId, 2);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0)
          setAsSound(this.pendingItemId, 4);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingGroup = -1;
    this.pendingItemId = -1;
  }

  /**
   * On return to an expandable playlist, the manager's status picks the next step: EXPANDED
   * expands again, SAVED reloads the file with a one-day maximum age, and other states do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdLoader.onActivityRestarted();
      PlaylistStatus status = Podcast29882_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.isRetainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is saved only while the dialog is showing, read from its scroll view;
   * otherwise onCreate reads the default 0. The keys must match those read in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.pendingTrackItem != null)
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
    bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  /**
   * Refreshes the play mode, binds the audio and cache services and registers the four receivers.
   * A non-null receiver field means it is registered, so repeated calls do not register twice;
   * onStop unregisters and nulls each one.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
    startAudioService();
    if (!this.cacheServiceBound && !this.cacheBindPending)
    {
      this.cacheBindPending = true;
      // Binding is asynchronous; cacheConnection sets the service, its cache file and the adapter
      // store once connected.
      bindService(new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null)
        registerReceiver(this.cacheReceiver, filter);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        registerReceiver(this.audioReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev245803.app721966.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        registerReceiver(this.playlistReceiver, filter);
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, and unbinds. The adapter's cache store is removed before the cache service is
   * unbound so rows stop reading from it. The receivers are unregistered, the cached view
   * references dropped and the spinner hidden.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (this.playlistExpandable && !Podcast29882_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.audioServiceBound || this.audioBindPending)
    {
      unbindService(this.audioConnection);
      this.audioServiceBound = false;
      this.audioBindPending = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (adapter != null)
      adapter.setCacheStore((CacheStore) null);
    if (this.cacheServiceBound || this.cacheBindPending)
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
      this.cacheBindPending = false;
    }
    if (this.cacheReceiver != null)
    {
      unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioReceiver != null)
    {
      unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int secondaryColor)
  {
    // -1 is treated as no colour.
    if (color != -1)
      this.toolbarColor = color;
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev245803.app721966.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev245803.app721966.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Receives the manager's answers: LOADED and EXPANDED install the new playlist, NOT_LOADED
   * starts an expansion, SAVED needs nothing, and ERROR with status ERROR_EXPANDING stops the
   * spinner and shows an error in the status line.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean syncService = true;
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The service is given the new playlist afterwards only when it exists and holds either no
        // playlist or one that isSamePlaylist matches with the activity's previous playlist, so a
        // service playing another list keeps it.
        if (Podcast29882.this.audioService == null
            || Podcast29882.this.audioService.getPlaylist() != null && !Podcast29882.this.audioService.getPlaylist().isSamePlaylist(Podcast29882.this.playlist))
          syncService = false;
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = Podcast29882.this.getPlaybackOrder();
        // Repeat mode comes from the stored choice and shuffle from getPlaybackOrder, overriding
        // whatever the loaded file held.
        Playlist loadedPlaylist = Podcast29882_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Podcast29882.this.playlist = loadedPlaylist;
          Podcast29882.this.playlist.repeatMode = repeatMode;
          Podcast29882.this.playlist.shuffleMode = shuffleMode;
          // The order matters: syncServicePlaylist carries over the service's current index and
          // state, the adapter is then refreshed, and the playlist is saved with the overriding
          // modes.
          Podcast29882.this.syncServicePlaylist(Podcast29882.this.playlist);
          Podcast29882.this.refreshListAdapter();
          Podcast29882.this.savePlaylist();
          if (syncService)
          {
            Podcast29882.this.audioService.setPlaylist(Podcast29882.this.playlist);
            Podcast29882.this.audioService.playerType = 2;
          }
          isPlaylistLoggingEnabled();
          isServiceLoggingEnabled();
          shouldMarkPlaylistChanged();
          Podcast29882.this.supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved playlist, so it is rebuilt from the resource arrays.
        Podcast29882.this.expandPlaylist();
      }
      else if ("com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (Podcast29882.this.audioService == null
            || Podcast29882.this.audioService.getPlaylist() != null && !Podcast29882.this.audioService.getPlaylist().isSamePlaylist(Podcast29882.this.playlist))
          syncService = false;
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = Podcast29882.this.getPlaybackOrder();
        Playlist expandedPlaylist = Podcast29882_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Podcast29882.this.playlist = expandedPlaylist;
          Podcast29882.this.playlist.repeatMode = repeatMode;
          Podcast29882.this.playlist.shuffleMode = shuffleMode;
          Podcast29882.this.syncServicePlaylist(Podcast29882.this.playlist);
          Podcast29882.this.refreshListAdapter();
          if (syncService)
          {
            Podcast29882.this.audioService.setPlaylist(Podcast29882.this.playlist);
            Podcast29882.this.audioService.playerType = 2;
          }
          shouldMarkPlaylistChanged();
          Podcast29882.this.supportInvalidateOptionsMenu();
        }
        // The spinner is hidden even when no playlist came back.
        Podcast29882.this.hideRefreshProgress();
      }
      else if (!"com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev245803.app721966.Podcast29882.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // PlaylistStatus.valueOf needs an exact constant name in the extra; other text throws
        // IllegalArgumentException.
        String statusExtra = intent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
            case ERROR_EXPANDING:
              Podcast29882.this.hideRefreshProgress();
              Podcast29882.this.showStatus(getString(R.string.error_expanding_playlist));
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Receives cache service broadcasts: STATUS_CHANGE redraws the rows, DOWNLOADED and
   * ALREADY_IN_CACHE may autoplay the track, DELETED shows a toast for tracks of this playlist,
   * LOADED of this screen's cache file resyncs and redraws, and ERROR shows the error message;
   * CANCELLED needs nothing.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      shouldMarkPlaylistChanged();
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = Podcast29882.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if (!"com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action)
          && !"com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && Podcast29882.this.playlist != null && Podcast29882.this.playlist.indexOf(uri) != -1)
            Toast.makeText(Podcast29882.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
        else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action))
        {
          String fileName = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
          if (fileName != null && fileName.equals("Podcast29882_cache.dat"))
          {
            Podcast29882.this.startCacheSync();
            RecyclerView.Adapter adapter = Podcast29882.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        else if (!"com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)
            && "com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0)
            Toast.makeText(Podcast29882.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          int index;
          if (Podcast29882.this.playlist != null)
            index = Podcast29882.this.playlist.indexOf(uri);
          else
            index = -1;
          // Playback starts only for a URI found in this playlist and when the AUTOPLAY extra is
          // true, as set by the download-and-play entry.
          if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false))
          {
            if (Podcast29882.this.audioService != null)
            {
              Podcast29882.this.audioService.setPlaylist(Podcast29882.this.playlist);
              Podcast29882.this.audioService.playerType = 2;
              Podcast29882.this.audioService.setPlayWhenReady(shouldMarkPlaylistChanged());
            }
            // The play intent names AudioService directly, so it can be sent before the service is
            // bound; startAudioService then binds if that has not happened.
            Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, Podcast29882.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
            Podcast29882.this.startService(playIntent);
            Podcast29882.this.startAudioService();
          }
        }
      }
    }
  }

  /**
   * Receives playback broadcasts, ignoring all of them unless the service holds this playlist;
   * that check also means audioService is non-null in the branches below.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (Podcast29882.this.isCurrentPlaylistPlaying())
      {
        if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action))
        {
          intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
          intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
          // Rows are redrawn so their state follows the new playback state.
          RecyclerView.Adapter adapter = Podcast29882.this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action))
        {
          // The seek bar reference is dropped in onStop, so it is looked up again on first use.
          if (Podcast29882.this.seekBar == null)
          {
            Podcast29882.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (Podcast29882.this.seekBar != null)
          {
            int position = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);
            // Kept as the resume position, as the episode screens keep it.
            if (Podcast29882.this.audioCacheService != null)
            {
              Podcast29882.this.audioCacheService.putInt(intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE"), position);
            }
            // The maximum is reset from the service's duration on each update, so a new track
            // resizes the bar.
            Podcast29882.this.seekBar.setMax(Podcast29882.this.audioService.getDuration());
            Podcast29882.this.seekBar.setProgress(position);
            Podcast29882.this.setCurrentTimeText(formatTime(position));
          }
          else
          {
            isServiceLoggingEnabled();
          }
        }
        else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          isNowPlayingLoggingEnabled();
        }
        else if (!"com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action))
        {
          // Errors appear in the track title line through showStatus, which also keeps the text
          // for recreation.
          String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
          if (errorMessage != null)
            Podcast29882.this.showStatus(errorMessage);
        }
      }
    }
  }

  // Brings the cache entries in line with the files on disk and the service's playback state.
  final class CacheSyncTask extends AsyncTask
  {
    public CacheSyncTask()
    {
    }

    /**
     * Runs on a worker thread. The playlist and the audio service are read once at the start; the
     * cache service field is read directly. The loop checks isCancelled() on each pass so that
     * onStop can end it early. It returns whether any cache entry was changed, and only then
     * does onPostExecute redraw the list.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      final AudioService audioService = Podcast29882.this.audioService;
      boolean changed;
      Playlist syncPlaylist = Podcast29882.this.playlist;
      if (syncPlaylist != null && Podcast29882.this.audioCacheService != null)
      {
        // External storage availability decides whether downloaded flags stay set;
        // StorageUtils.isAutoDownloadEnabled decides whether QUEUED entries start downloading.
        boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
        boolean networkAvailable = StorageUtils.isAutoDownloadEnabled();
        if (audioService != null)
        {
          boolean samePlaylist = syncPlaylist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another playlist, the current item comes from
          // AudioItem.empty(). Every per-row decision below also requires samePlaylist, so no
          // row is treated as current in that case.
          AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = syncPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = syncPlaylist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (Podcast29882.this.audioCacheService.hasItem(url))
              {
                CacheItem cacheItem = Podcast29882.this.audioCacheService.getItem(url);
                // A downloaded flag is cleared when storage is unavailable or the file is gone, so
                // the entry no longer counts as downloaded.
                if (cacheItem.downloaded && !(storageAvailable && Podcast29882.this.isDownloadedFilePresent(url)))
                {
                  Podcast29882.this.audioCacheService.putBoolean(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A QUEUED entry starts a plain download, without autoplay, only when
                // auto-download is on; that call alone does not mark the pass as changed.
                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    Podcast29882.this.audioCacheService.download(item.uri, false, false);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem))
                {
                  // A PLAYING or STREAMING entry that is not the service's current track is reset
                  // to STOPPED.
                  Podcast29882.this.audioCacheService.putAs(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry is set from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; a stopped current track keeps its entry. Example:
              // three rows, the service streaming row 1 and row 0 still marked PLAYING give row 0
              // STOPPED and row 1 STREAMING, and the list is redrawn.
              if (samePlaylist && isCurrentItem)
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    Podcast29882.this.audioCacheService.putAs(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    Podcast29882.this.audioCacheService.putAs(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (audioService.isPaused())
                {
                  Podcast29882.this.audioCacheService.putAs(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service only stale downloaded flags are corrected.
          int count = syncPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = syncPlaylist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              if (Podcast29882.this.audioCacheService.hasItem(url) && Podcast29882.this.audioCacheService.getItem(url).downloaded
                  && !(storageAvailable && Podcast29882.this.isDownloadedFilePresent(url)))
              {
                Podcast29882.this.audioCacheService.putBoolean(url, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // Without a playlist or cache service nothing is changed.
        if (Podcast29882.this.playlist != null)
        {
          AudioCacheService service = Podcast29882.this.audioCacheService;
        }
        changed = false;
      }
      // Boxed because the task's generic types are raw Object.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled task or a pass without changes leaves the list as it is.
      if (!isCancelled() && changed && Podcast29882.this.recyclerView != null)
      {
        RecyclerView.Adapter adapter = Podcast29882.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
