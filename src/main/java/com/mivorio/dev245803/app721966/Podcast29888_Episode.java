/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel a download or delete the downloaded file. The activity binds to an audio
 * playback service and an audio cache service in onStart and releases both bindings and its three
 * broadcast receivers in onStop, so the service fields can be null at any other time and most
 * methods test them first. Playback, download and cache events arrive as broadcasts; most handlers
 * act only when the broadcast's URI equals the URI of the shown track. For each URL the cache
 * service keeps a saved seek position and a CacheState, and these drive the status text, the seek
 * bar restore and the download menu entries.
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

import com.mivorio.dev245803.app721966.CacheItem.CacheState;

import java.util.Date;

public class Podcast29888_Episode extends MivorioActivity {
    protected boolean isDetailActivity() {
        return true;
    }
    /**
     * Static, so every instance shares it. While it is false, onCreateContextMenu adds no download
     * entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadsEnabled = true;
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast29888_activity_title);
    }
    /**
     * Created and registered in onStart only while null, and set back to null in onStop, so null
     * here also means the receiver is not registered.
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * Stored by onToolbarSwatchReady and used as the background of the music controls and the
     * episode header.
     */
    private int swatchColor;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Flipped on each BlinkTimer tick. It decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkOn;
    /**
     * Taken from Podcast29888_PlaylistManager in onStart, onCreate and onNewIntent.
     * audioConnection may replace it with the service's own instance when isSamePlaylist matches,
     * so that getCurrentIndex then follows the service.
     */
    private Playlist playlist;
    /**
     * Looks the bar up only when the field is null. onStop clears the field and updateSeekBar
     * looks it up again, so after a restart it is found anew.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
        return seekBar;
    }
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView textView;
    private SeekBar seekBar;
    private View buttonsView;
    /**
     * serviceBound becomes true only in audioConnection.onServiceConnected. bindRequested is set
     * as soon as bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still pending at onStop is released as well.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean shareEnabled = true;
    /**
     * Stays -1 until onCreate resolves it through ResourceLookup. showTrack reads its resource
     * name.
     */
    int activityId = -1;
    /**
     * -1 means no track is shown. Only showTrack sets it, and only when the playlist has an item
     * at the index. It is saved and restored under the key "Track".
     */
    private int trackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart, so a mode changed on the preferences
     * screen takes effect on return. The play button and context entry 15 pass it to
     * playCurrentTrack, where STREAM streams an item that is not yet downloaded and any other
     * value starts a download that plays when done.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These four refs are captured in onCreateOptionsMenu. They stay null until the menu is
     * inflated, which is why every visibility update tests them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ImageButton playBtn;
    private ImageButton pauseBtn;
    /**
     * Runs the delayed status refresh that follows a DELETED broadcast on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Same role as bindRequested, but for the cache service binding.
     */
    private boolean cacheBindRequested;

    /**
     * Plays the shown track in the current default mode read from preferences.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            playCurrentTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }
    /**
     * One shared instance. It is set on the play button and, while the track is not playing, on
     * the whole buttons area.
     */
    private PlayClickListener playBtnClickListener = new PlayClickListener();

    /**
     * pausePlayback only acts when the service is on this playlist and this track, so a tap while
     * another track plays does nothing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }
    private PauseClickListener pauseBtnClickListener = new PauseClickListener();
    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop or on disconnect.
     */
    private boolean cacheBound;



    /**
     * Shows the track before the bindings exist, so showTrack may run with both services still
     * null. The connection callbacks then refresh the status, seek bar and menus once each binding
     * arrives. Receivers are registered here and removed in onStop, so broadcasts are handled only
     * while the activity is started.
     */
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast29888_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast29888_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A trackIndex already set, for example one restored from saved state in onCreate,
            // takes precedence over the "TRACK_INDEX" extra of the starting intent.
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent startingIntent = getIntent();
                if (startingIntent != null) {
                    int position = startingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (position != -1)
                        showTrack(position);
                }
            }
        }
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The guard stops a second bind while the first is pending or held; for example, two
        // starts without a stop bind only once.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not running. Binding is asynchronous,
            // so audioService stays null until audioConnection.onServiceConnected runs.
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Binds the cache service the same way; the matching unbind is in onStop.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            // Covers the five playback broadcasts that AudioServiceReceiver branches on.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerLocalReceiver(serviceReceiver, audioServiceFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            // Covers the four downloader actions; FileDownloaderReceiver has no branch for
            // DOWNLOADED.
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerLocalReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }
        if (audioCacheReceiver == null) {
            // Covers the eight cache actions handled by AudioCacheServiceReceiver.
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerLocalReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }
        // Returns early while audioService is null, which is the usual case on a first start
        // because binding is asynchronous. audioConnection calls it again once connected.
        updateSeekBar();
    }

    /**
     * Reacts to cache service broadcasts. Apart from LOADED, each branch first checks that the
     * broadcast URI is non-empty and equals getCurrentFile, and then updates the status text, the
     * progress bar and the download menu for this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED carries a cache file name, not a URI. It is matched against this screen's
            // cache file, the same name passed to switchCacheFile and saveCacheFile.
            if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
                String updateUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
                if (updateUri != null && updateUri.equals("Podcast29888_cache.dat")) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String updateUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (updateUri != null && updateUri.length() > 0 && updateUri.equals(getCurrentFile())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String updateUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (updateUri != null && updateUri.length() > 0 && updateUri.equals(getCurrentFile())) {
                    // The progress bar is looked up lazily here and in FileDownloaderReceiver and
                    // hidden once the file is complete.
                    if(downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if(downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenu();
                    // With autoplay, a finished download starts playback at once. The cache
                    // records PLAYING or DOWNLOADED for this URL, together with the service's
                    // current position while the service is on this track. Otherwise the position
                    // stays -1 and only the state is stored.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // The PLAY intent is built first but sent only after the cache entry is
                        // written, so the cache already holds PLAYING when the service starts.
                        Intent i = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        updateStatusText(CacheState.PLAYING);
                        if(updateUri != null && audioCacheService != null && playlist != null) {
                            int position = -1;
                            if(isPlayingThisTrack())
                                position = audioService.getPosition();
                            if(position != -1)
                                audioCacheService.putIntAs(updateUri, position, CacheState.PLAYING);
                            else
                                audioCacheService.putAs(updateUri, CacheState.PLAYING);
                        }

                        // Plays the index shown on this screen, with the player type value 2 used
                        // by every play request in this class.
                        i.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                        startAudioService(i);
                    }
                    else {
                        updateStatusText(CacheState.DOWNLOADED);
                        if(updateUri != null && audioCacheService != null && playlist != null) {
                            int position = -1;
                            if(isPlayingThisTrack())
                                position = audioService.getPosition();
                            if(position != -1)
                                audioCacheService.putIntAs(updateUri, position, CacheState.DOWNLOADED);
                            else
                                audioCacheService.putAs(updateUri, CacheState.DOWNLOADED);
                        }
                    }

                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
                String updateUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (updateUri != null && updateUri.length() > 0 && updateUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // Either service may have been released by the time the runnable
                                // runs, so each is tested before use.
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        updateStatusText(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        updateStatusText(CacheState.PAUSED);
                                    else if(audioCacheService != null)
                                        updateStatusText(audioCacheService.getType(getCurrentFile()));
                                }
                                else if(audioCacheService != null) {
                                    updateStatusText(audioCacheService.getType(getCurrentFile()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }

                    // The toast appears at once, while the status text keeps the deleted message
                    // until the delayed refresh.
                    Toast.makeText(Podcast29888_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {
                String updateUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                // A cancelled download of this track shows the CANCELLED label and brings back the
                // download entry.
                if (updateUri != null && updateUri.length() > 0 && updateUri.equals(getCurrentFile())) {

                    updateStatusText(CacheState.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
                String updateUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (updateUri != null && updateUri.length() > 0 && updateUri.equals(getCurrentFile())) {
                    // A non-empty ERROR_MESSAGE is shown through the error_message format; a
                    // missing or empty one shows the generic ERROR label.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra, unlike the FROM_URI used by the
                // other cache actions.
                String updateUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
                if (updateUri != null && updateUri.length() > 0 && updateUri.equals(getCurrentFile())) {
                    String cacheStateString = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATUS");
                    if (cacheStateString != null) {
                        // STATUS holds a CacheState constant name. valueOf throws
                        // IllegalArgumentException for a name not in the enum.
                        CacheState cacheState = CacheState.valueOf(cacheStateString);
                        updateStatusText(cacheState);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Brings the seek bar, time labels and play/pause buttons into line with the service. With a
     * prepared player on this same playlist and track, the bar takes the live duration and
     * position and, while playing, schedules progressUpdater. Otherwise it shows the position
     * saved in the cache for the track's URI. The change listener is set again on each call and
     * replaces the previous one.
     */
    private void updateSeekBar() {
        // Looked up afresh on each call, because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // Without a service, the method returns before the listener is attached and before the
        // buttons are updated.
        if (audioService == null)
            return;
        boolean correctPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        // Both checks are needed: an equal index alone could refer to a track in a different
        // playlist that the service is playing.
        boolean correctTrack = correctPlaylist && audioService.currentTrackIndex == trackIndex;

        if (audioService.isPrepared() && correctTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            // A position of 0 or less shows as "0:00".
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0)
                setTotalTime(TimeFormat.formatMillis(duration));
            else
                setTotalTime("0:00");
            if (audioService.isPlaying()) {
                // The first tick comes after 1000 ms; progressUpdater then reschedules itself
                // while the service keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            AudioItem item = null;
            if (playlist != null)
                item = playlist.getItem(trackIndex);
            if (audioCacheService != null && item != null) {
                int savedPosition = audioCacheService.getInt(item.uri);
                if (savedPosition > 0) {
                    // The max is widened so the saved value is not clamped. For example, a bar
                    // with the default max of 100 and a saved 90000 ms gets max 90000 and progress
                    // 90000.
                    seekBar.setMax(Math.max(seekBar.getMax(), savedPosition));
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormat.formatMillis(savedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user act here. setProgress calls made by the updater and
                // receivers arrive with fromUser false, so they never loop back into seekTo.
                if(fromUser && audioService != null) {
                    boolean correctPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean correctTrack = correctPlaylist && audioService.currentTrackIndex == trackIndex;

                    // While the service is on another track, a drag only moves the bar and stores
                    // the position, which playCurrentTrack later sends as SEEK_TO.
                    if (correctTrack)
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormat.formatMillis(progress));

                    if(audioCacheService != null) {
                        // Stored in milliseconds under the shown track's URI, so
                        // restoreCachedProgress brings it back on a later visit.
                        audioCacheService.putInt(getCurrentFile(), progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // The pause button shows only when the service is playing this exact track.
        boolean isPlaying = audioService.isPlaying() && correctTrack;
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Runs on the main thread through seekBar.postDelayed, once every 1000 ms. The loop ends when
     * the service is neither playing nor paused, or when onStop has cleared seekBar; it
     * reschedules only while the service plays, so a pause stops further ticks.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            boolean correctPlaylist = true;
            boolean correctTrack = true;

            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) return;
            
            correctPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            correctTrack = correctPlaylist && audioService.currentTrackIndex == trackIndex;
            // While the service plays another track the bar is left alone, but the loop keeps
            // running until playback ends.
            if (correctTrack) {
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatMillis(position));
                } else {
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
     * Saves the cache to this screen's file, directly through the bound service or, when unbound,
     * through a SAVE_CACHE intent, so positions and states survive until the next start. It then
     * releases both bindings and all three receivers, leaving the fields in the state onStart
     * expects.
     */
    protected void onStop() {
        super.onStop();
        if(audioCacheService != null) {
            audioCacheService.saveCacheFile("Podcast29888_cache.dat");
        }
        else {
            Intent saveCacheIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", "Podcast29888_cache.dat");
            startService(saveCacheIntent);
        }
        // Stops the timer and leaves the time label visible, since a stop could fall in a hidden
        // phase.
        stopBlinking();
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
            // Set to null here because onServiceDisconnected is not called for a normal unbind.
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Each receiver reference is cleared so that onStart creates and registers a new one next
        // time.
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropped so the next start looks these views up again through their lazy getters.
        textView = null;
        seekBar = null;
    }

    /**
     * Reacts to broadcasts from the playback service: state changes, position updates, track
     * changes and errors. Position updates are matched by URI; state changes are matched by player
     * type, playlist index and item.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
                int playerTypeInt = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app721966.extra.CURRENT_ITEM");
                boolean update = false;

                // State is applied only for player type 2, when the playlist's current index is
                // the shown track and the broadcast item matches that playlist item; any other
                // case falls to the reset branch.
                if (playerTypeInt == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex) {
                    AudioItem current = playlist.getCurrentItem();
                    if (item.matches(current))
                        update = true;
                }

                if(update) {
                    // valueOf throws for a null or unknown state name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerStateString);

                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // For example, when the cache says DOWNLOADED the label reads DOWNLOADED;
                        // NONE or PAUSED fall back to PLAYING through resolveCacheState.
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    }
                    else if(playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        updateStatusText(CacheState.PAUSED);
                    }
                    else if(playbackState == AudioService.PlaybackState.Stopped) {
                        // A stop puts the bar and label back to zero and starts blinking the time
                        // label.
                        resetProgress();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            // Buffering applies only to cacheable items; for other items the
                            // status text is left as it was.
                            if (currentItem != null && currentItem.isDownloadable()) {
                                // "Buffering" is shown while preparing a cacheable item, unless
                                // the cache reports the URL as isDownloaded. It is also shown when
                                // there is no cache service to ask.
                                boolean cachingBuffering = audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri);
                                if (cachingBuffering) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The goto-current-track item is recomputed only when playback starts.
                    if (AudioService.PlaybackState.valueOf(playerStateString) == AudioService.PlaybackState.Playing) {
                        updateMenuVisibility();
                    }
                }
                else {
                    // State for another track or playlist resets this screen to zero, shows the
                    // play button and blinks the label.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
                // Position updates for any other file are ignored.
                boolean updatePosition = isCurrentFile(audioUri);
                if(updatePosition) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);

                    // getSeekBar fills the field, so the seekBar reads after it are not null.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatMillis(position));
                    }
                    if(audioCacheService != null) {
                        // Each reported position is also stored, so the last value seen survives a
                        // restart.
                        audioCacheService.putInt(audioUri, position);
                    }
                }
            }
            else if ("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored on this screen
            }
            else if ("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED".equals(action)) {
                // showTrack leaves the screen as it is when the playlist has no item at the new
                // index.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex)
                    showTrack(newTrackIndex);
            } else if("com.mivorio.dev245803.app721966.broadcast.ERROR".equals(action)) {
                // Errors only change the status while the service is bound.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. For example, isPlaying true hides play, shows
     * pause and makes a tap on the buttons area pause playback; false does the reverse.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playBtn == null)
            playBtn = (ImageButton)findViewById(R.id.play);
        if(pauseBtn == null)
            pauseBtn = (ImageButton)findViewById(R.id.pause);

        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseBtnClickListener : playBtnClickListener);

        if(playBtn != null)
            playBtn.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if(pauseBtn != null)
            pauseBtn.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs currentTimeText to be looked up already, which setCurrentTime does; before that lookup
     * nothing starts.
     */
    private void startBlinking() {

        if (currentTimeLabelBlinkTimer != null && currentTimeText != null) {
            currentTimeLabelBlinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forces the label visible, because the timer might stop while the label is hidden.
     */
    private void stopBlinking() {
        if (currentTimeLabelBlinkTimer != null) {
            currentTimeLabelBlinkTimer.stop();
        }
        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * With no playlist or no shown track this returns "". isCurrentFile and the receivers reject empty URIs, so ""
     * never matches a broadcast.
     */
    private String getCurrentFile() {
        return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
    }

    /**
     * Each tick alternates the label: with blinkOn false it hides the label and sets blinkOn, with
     * blinkOn true it shows it and clears blinkOn.
     */
    private BlinkTimer currentTimeLabelBlinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * A null or empty URI returns false, so an empty current file can never match.
     */
    private boolean isCurrentFile(String audioUri) {
        boolean equalsCurrentFile = audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentFile());
        return equalsCurrentFile;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Skips any id already in the menu, so a repeated call cannot add a duplicate entry. New
     * entries use group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem item = menu.findItem(id);
        if(item == null) {
            menu.add(0, id, 0, title);
        }
    }


    /**
     * Builds the long-press menu from the cache and playback state. With no cache service or no
     * playlist, only the header is set. A cacheable item that is not downloaded gets download,
     * cancel, stream, pause and stop entries as they apply; any other item gets play, pause and
     * stop. Rewind and delete are added last, and ids 11 to 19 are handled in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(null != menu) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(audioCacheService == null)
                return;
            
            
            if(playlist == null)
                return;
            AudioItem item = playlist.getItem(trackIndex);
                
            // isCached only means the item reports isDownloadable; whether the file is downloaded
            // is checked next.
            boolean isCached = item != null && item.isDownloadable();

            if (isCached && !audioCacheService.isDownloaded(getCurrentFile())) {
                // The download entries appear only when downloadsEnabled is set.
                if(downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // audioCacheService is already known to be non-null in this branch, so only
                // isStreamable decides.
                boolean showStreamingShortcut = audioCacheService != null && isStreamable(getCurrentFile());
                if (showStreamingShortcut) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else if (audioService != null) {
                // Play is offered unless this exact track is playing, so a paused track shows
                // play, pause is hidden and stop appears.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // audioService is null in this branch, so isPlayingThisTrack is false, the
                // condition ends there, and play is added.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }

            // Based on the bar's progress, which may be a restored saved position rather than live
            // playback.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }

        }
    }

    /**
     * True for any state other than the five listed; for example NONE, QUEUED, CANCELLED or ERROR.
     * Callers must have a bound cache service.
     */
    private boolean isStreamable(String url) {
        CacheState cacheState = audioCacheService.getType(url);
        return (cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED);
    }

    /**
     * Returns false without a cache service. It is true, for example, for NONE, CANCELLED, ERROR
     * or PAUSED, but not for QUEUED or DOWNLOADING.
     */
    private boolean isDownloadable(String url) {
        if(audioCacheService != null) {
            CacheState cacheState = audioCacheService.getType(url);
            return (cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING);
        }
        return false;
    }

    /**
     * Returns false without a cache service. It decides whether a cancel entry is offered.
     */
    private boolean isQueuedOrDownloading(String url) {
        if(audioCacheService != null) {
            CacheState cacheState = audioCacheService.getType(url);
            return (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING);
        }
        return false;
    }

    /**
     * Handles ids 11 to 19 added by onCreateContextMenu. Download and delete use the bound cache
     * service when present and otherwise send a service intent; cancel needs the bound service.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        switch (item.getItemId()) {
            case 11:
                // The third argument matches the AUTOPLAY true of the intent fallback. The
                // DOWNLOADED handler starts playback when that broadcast carries AUTOPLAY true.
                if(audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false, true);
                else {
                    serviceIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
                    startService(serviceIntent);
                }
                getActivityTitleForAnalytics();
        
                return true;
            case 12:
                if(audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false, false);
                else {
                    serviceIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13:
                if(audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            // Streams regardless of the default play mode.
            case 14:
                playCurrentTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
        
                return true;
            case 15:
                playCurrentTrack(playerType);
                getActivityTitleForAnalytics();
        
                return true;
            case 16:
                if (isPlayingThisTrack())
                    pausePlayback();
                return true;
            case 17:
                // Stops when the service holds this playlist, even if it is on a different track.
                if (isServicePlayingPlaylist()) {
                    serviceIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case 18:
                // Seeks the service to 0 and stores 0 under the playlist's current item, which is
                // the service's track. The bar is reset only when that track is the one shown.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if(audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    serviceIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
            default:
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Marks the URL PAUSED in the cache before the PAUSE intent is sent. Nothing happens when the
     * service is unbound or on another playlist or track.
     */
    private void pausePlayback() {
        boolean correctPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean correctTrack = correctPlaylist && audioService.currentTrackIndex == trackIndex;
        if (correctPlaylist && correctTrack) {
            if(audioCacheService != null) {
                audioCacheService.putAs(getCurrentFile(), CacheState.PAUSED);
            }
            Intent i = new Intent("com.mivorio.dev245803.app721966.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(i);
        }
    }

    /**
     * True when bound and isSamePlaylist matches; neither the playing state nor the track index is
     * checked.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for the shown track even when it is paused or stopped; callers add isPlaying or
     * isPaused where needed.
     */
    private boolean isPlayingThisTrack() {
        boolean correctPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean correctTrack = correctPlaylist && audioService.currentTrackIndex == trackIndex;
        return correctPlaylist && correctTrack;
    }

    protected void setContentView() {
        // Supplies the episode layout to the base activity.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Wires the play and pause buttons and the buttons area for taps and long presses, and
     * restores "Track" from saved state. A trackIndex restored here is shown later by onStart,
     * which prefers a set index over the intent extra.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast29888_activity_title);
        
        if(playBtn == null)
            playBtn = (ImageButton)findViewById(R.id.play);
        if(playBtn != null) {
            playBtn.setOnClickListener(playBtnClickListener);
            // Registering for a context menu makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playBtn);
        }

        if(pauseBtn == null)
            pauseBtn = (ImageButton)findViewById(R.id.pause);
        if(pauseBtn != null) {
            pauseBtn.setOnClickListener(pauseBtnClickListener);
            registerForContextMenu(pauseBtn);
        }

        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1)
            activityId = ResourceLookup.getResourceId(this, "com.mivorio.dev245803.app721966.Podcast29888");
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing; onSaveInstanceState always writes the key.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }


        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int position = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast29888_PlaylistManager.getCurrentPlaylist();
                showTrack(position);
            }
        }
        // Loads a banner into the contentAdLayout container.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyToolbarColor to take the color from the toolbar theme attribute.
        applyToolbarColor(-1);

    }

    /**
     * Changes only the items whose visibility differs and invalidates the menu once if any
     * changed. With no cache service or playlist, all three are hidden. For example, a visible
     * download item whose URL turns DOWNLOADING fails isDownloadable, is hidden, and sets
     * layoutChanged.
     */
    private void updateDownloadMenu() {
        boolean layoutChanged = false;

        if(audioCacheService != null && playlist != null) {

            String url = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isCached = item != null && item.isDownloadable();
            // Holds isDownloaded. The download and cancel entries only apply to cacheable items
            // that are not yet downloaded.
            boolean expired = audioCacheService.isDownloaded(url);
            boolean isVisible = isCached && !expired;
            if(downloadItem != null) {
                boolean didShow = downloadItem.isVisible();
                boolean shouldShow = isVisible && isDownloadable(url);
                if(didShow != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    layoutChanged = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean didShow = cancelDownloadItem.isVisible();
                // This cancel check counts only DOWNLOADING; onPrepareOptionsMenu also counts
                // QUEUED when the menu is rebuilt.
                boolean shouldShow = isVisible && (audioCacheService != null && audioCacheService.getType(url) == CacheState.DOWNLOADING);
                if(didShow != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    layoutChanged = true;
                }
            }
            if(deleteItem != null) {
                boolean didShow = deleteItem.isVisible();
                // Delete is offered for a cacheable item whose file the cache reports as
                // downloaded.
                boolean shouldShow = isCached && audioCacheService.isDownloaded(getCurrentFile());
                if(didShow != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    layoutChanged = true;
                }
            }
        }
        else {
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                layoutChanged = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                layoutChanged = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                layoutChanged = true;
            }
        }
        if(layoutChanged)
            supportInvalidateOptionsMenu();

    }

    /**
     * Local or live items and downloaded items play at once with the bar's position as SEEK_TO. A
     * cacheable item that is not downloaded is streamed in STREAM mode; in any other mode it is
     * downloaded with autoplay. Each path stores the seek position under the item's URL first.
     * Nothing happens for an invalid index.
     */
    private void playCurrentTrack(PlayerType userPlayer) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The playlist is handed to a bound service before the PLAY intent is sent, so its
        // TRACK_INDEX refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            
            audioService.setPlayWhenReady(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            Intent playIntent;
            // Local or live items play directly. The seek bar position goes out as SEEK_TO
            // and is also stored per URL, so a later restore starts from the same place.
            if (item.isLocal() || item.isLiveStream()) {
                playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekProgress();
                playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null)
                    audioCacheService.putInt(item.uri, seekPosition);
                updateStatusText(CacheState.PLAYING);
                startAudioService(playIntent);
            }
            else if (!item.isLiveStream() && item.isDownloadable()) {
                if(audioCacheService != null) {
                    // Items for which the cache reports isDownloaded are sent straight to the player.
                    // The status text says STREAMING only when the service is already streaming
                    // this same file.
                    if(audioCacheService.isDownloaded(item.uri)) {
                        playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekPosition);
                        audioCacheService.putInt(item.uri, seekPosition);
                        if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                            updateStatusText(CacheState.STREAMING);
                        else
                            updateStatusText(CacheState.PLAYING);
                        startAudioService(playIntent);
                    }
                    else {
                        // STREAM sends PLAY for the network URL; the status reads PLAYING only
                        // when the service reports it is playing this file from the cache.
                        if (userPlayer == PlayerType.STREAM) {
                            playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekPosition);
                            audioCacheService.putInt(item.uri, seekPosition);
                            if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                                updateStatusText(CacheState.PLAYING);
                            else
                                updateStatusText(CacheState.STREAMING);
                            startAudioService(playIntent);
                        }
                        else {                            
                            // A URL that is queued, downloading, downloaded or playing is not
                            // downloaded again, and nothing happens.
                            if (isDownloadable(item.uri)) {
                                String downloadUrl = item.uri;
                                if (downloadUrl != null && downloadUrl.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The position is saved before the download starts, so it
                                        // is available when the download finishes and playback
                                        // begins.
                                        audioCacheService.putInt(item.uri, getSeekProgress());
                                        boolean success = audioCacheService.download(downloadUrl, false, true);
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
                }
                else {
                    // Without the cache service a cacheable item is not played at all, even in
                    // stream mode.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * NONE from the cache, or a missing cache service, falls back to the given default, and so
     * does a PAUSED from before the service played or stopped again.
     */
    private CacheState resolveCacheState(String url, CacheState defaultState) {
        CacheState state = CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getType(url);
        }
        // For example, a cached PAUSED with PLAYING as the default gives PLAYING, and a cached
        // DOWNLOADED stays DOWNLOADED.
        if (state == CacheState.NONE || state == CacheState.PAUSED) {
            state = defaultState;
        }
        return state;
    }

    /**
     * STOPPED and READY clear the status line; any other state shows its label from getLabel.
     */
    private void updateStatusText(CacheState cacheState) {
        if (textView == null)
            textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY)
                textView.setText(cacheState.getLabel(this));
            else
                textView.setText("");
        }
    }

    /**
     * The lookup also fills currentTimeText, which the blink methods need.
     */
    private void setCurrentTime(String timeString) {
        if(currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if(totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Resets the bar and the current-time label to zero but leaves the total time.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Reacts to downloader broadcasts for the shown track's URI: it shows byte progress while
     * downloading and hides the progress bar on cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String updateUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (updateUri != null && updateUri.length() > 0 && updateUri.equals(getCurrentFile())) {
                    long currentProgress = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.PROGRESS_BYTES", 0);
                    long totalProgress = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.TOTAL_BYTES", 0);
                    // When the total is known, the status reads "x of y" and the progress bar is
                    // updated; a total of 0 shows only the byte count.
                    if (totalProgress > 0) {
                        {
                            setStatusText(TimeFormat.formatDownloadProgress(context, currentProgress, totalProgress, context.getString(R.string.downloading_x_of_y_bytesize)));
                        }
                        // Both byte counts pass through TimeFormat.scaleBytes before reaching the
                        // int-based ProgressBar. The bar stays visible while the scaled progress
                        // is below the scaled total and hides once they are equal.
                        int progress = TimeFormat.scaleBytes(currentProgress);
                        int total = TimeFormat.scaleBytes(totalProgress);
                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusText(TimeFormat.formatBytes(context, currentProgress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String updateUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (updateUri != null && updateUri.length() > 0 && updateUri.equals(getCurrentFile())) {
                    updateStatusText(CacheState.CANCELLED);
                    if(downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if(downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateDownloadMenu();

                }
            } else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(action)) {
                String updateUri = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (updateUri != null && updateUri.length() > 0 && updateUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    if(downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if(downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenu();
                }
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    private ProgressBar downloadProgress;
    /**
     * Set by audioConnection and cacheConnection; both are null before the bindings complete and
     * after onStop.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Renders the item at the given index and makes it the shown track, then updates the status
     * from the cache, restores the saved position, sets the duration, refreshes the menus and
     * applies the service's playback state when it is on this track. An index with no item leaves
     * everything as it was.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // trackIndex changes only after getItem returned an item, so it stays valid for this
            // playlist.
            this.trackIndex = trackIndex;
            String title = item.title;
            String description = item.description;
            String dateTime = "";
            if (item.date != null && item.date.length() > 0) {
                Date parsed = DateParser.parse(item.date);
                Date now = new Date();
                if (parsed != null) {
                    // Shows a relative time with one-minute resolution (60 * 1000 ms). A date that
                    // DateParser cannot parse is shown as the raw string.
                    dateTime = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), 60 * 1000, 0x00050000).toString();
                } else {
                    dateTime = item.date;
                }
            }
            String author = item.artist != null ? item.artist : "";

            TextView titleText = (TextView)findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(title);
            TextView trackCaption = (TextView)findViewById(R.id.track_text);
            if (this.trackIndex != -1 && playlist != null) {
                // The caption is 1-based: index 0 in a 12-item playlist reads as 1 of 12.
                String trackCaptionText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.size()));
                if (trackCaption != null) {
                    trackCaption.setText(trackCaptionText);
                    trackCaption.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackCaption != null)
                    trackCaption.setVisibility(View.GONE);
            }

            TextView dateTextView = (TextView)findViewById(R.id.date_text);
            if (dateTime != null && dateTime.length() > 0) {
                if (dateTextView != null) {
                    dateTextView.setText(dateTime);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateTextView != null)
                    dateTextView.setVisibility(View.GONE);
            }

            final TextView descriptionText = (TextView)findViewById(R.id.description_text);
            if (descriptionText != null) {
                // A null description shows the no_description text instead.
                if(description != null)
                    descriptionText.setText(description);
                else {
                    descriptionText.setText(getString(R.string.no_description));
                }
            }

            TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView)findViewById(R.id.artist_text);
            // The artist heading, line and text are shown or hidden together.
            if (author.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(author);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            // Status from the cache comes first; the playback state below can overwrite it.
            updateCacheStatus(item.uri);

            restoreCachedProgress(item.uri);

            // The item duration is in seconds and the bar in milliseconds; for example, 1800 s
            // gives a max of 1,800,000.
            if (item.duration > 0) {
                setTotalTime(TimeFormat.formatSeconds(item.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }

            updateMenuVisibility();
            updateDownloadMenu();

            if (audioService != null) {
                updatePlayPauseButtons(isPlayingThisTrack() && audioService.isPlaying());

                // The state is null when the service is on another track, which leaves the status
                // from the cache.
                AudioService.PlaybackState playbackState = isPlayingThisTrack() ? audioService.getPlaybackState() : null;
                if (playbackState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlinking();
                    updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                }
                else if(playbackState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                    updateStatusText(CacheState.PAUSED);
                }
                else if(playbackState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startBlinking();
                    updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                }
                else if (playbackState == AudioService.PlaybackState.Preparing) {
                    startBlinking();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(this.trackIndex);
                        if (currentItem != null && currentItem.isDownloadable()) {
                            boolean cachingBuffering = audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri);
                            if (cachingBuffering) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }

            getActivityTitleForAnalytics();
            StringBuilder sb = new StringBuilder();
            sb.append("Podcast (");
            sb.append(ResourceLookup.getResourceName(this, activityId));
            sb.append(")");
        }
    }

    /**
     * Returns milliseconds from the bar, or 0 when the bar is not in the layout.
     */
    private int getSeekProgress() {
        int seekPosition = getSeekBar() != null ? getSeekBar().getProgress() : 0;
        return seekPosition;
    }

    /**
     * Shares the textView field with updateStatusText; either one looks the view up if needed.
     */
    private void setStatusText(String text) {
        if (textView == null)
            textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * With no cache service, the status text is left unchanged.
     */
    private void updateCacheStatus(String uri) {
        if(audioCacheService != null) {
            CacheState cacheState = audioCacheService.getType(uri);
            updateStatusText(cacheState);
        }
    }

    /**
     * startService delivers the play request and keeps the service running apart from any binding.
     * When not yet bound, it binds with the same intent; when bound, it refreshes the seek bar at
     * once.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        } else
            updateSeekBar();
    }

    /**
     * Shows goto-current-track when the service holds this playlist and the playlist's current
     * index is not the shown track; for example, the service on track 2 while track 5 is shown.
     */
    private void updateMenuVisibility() {
        boolean layoutChanged = false;
        if(gotoCurrentTrackItem != null) {
            boolean didShow = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if(didShow != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                layoutChanged = true;
            }
        }
        if(layoutChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * -1 reads the color from the toolbar_theme attribute; when that attribute resolves to 0,
     * themeColor keeps its previous value. The result tints the play and pause icons and colors
     * five text views.
     */
    private void applyToolbarColor(int toolbarColor) {
        if(toolbarColor == -1) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(id != 0) {
                themeColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, id));
            }
        }
        else {
            themeColor = toolbarColor;
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if(img != null) img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if(img != null) img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) tv.setTextColor(themeColor);
        tv = (TextView)findViewById(R.id.status_text);
        if(tv != null) tv.setTextColor(themeColor);
        tv = (TextView)findViewById(R.id.time_total);
        if(tv != null) tv.setTextColor(themeColor);
        tv = (TextView)findViewById(R.id.track_text);
        if(tv != null) tv.setTextColor(themeColor);
        tv = (TextView)findViewById(R.id.date_text);
        if(tv != null) tv.setTextColor(themeColor);
    }

    private int themeColor = 0xdfffffff;

    /**
     * A swatch of -1 leaves both backgrounds unchanged; the toolbar color is always passed on.
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(toolbarColor);

    }

    /**
     * On connect it marks the binding, refreshes the bar and reconciles playlists. If the service
     * holds the same playlist, that instance is adopted. If it is preparing, playing or paused on
     * another playlist, it is left alone. Otherwise this playlist is handed over. With no playlist
     * here, the service's playlist is adopted when its owner matches this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // When get() yields null, serviceBound stays false and nothing else runs.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                updateSeekBar();

                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(playlist.isSamePlaylist(servicePlaylist))
                            playlist = servicePlaylist;
                        else if(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing || servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                            // another playlist is active in the service; leave it alone
                        }
                        else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The menu is rebuilt so that onPrepareOptionsMenu recomputes
                    // goto-current-track against the service's playlist.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        // Starts blinking on connect when the shown track is the one paused in the
                        // service.
                        if(playlist.getCurrentIndex() == trackIndex) {
                            if(audioService.playbackState == AudioService.PlaybackState.Paused) {
                                AudioItem currentItem = playlist.getCurrentItem();
                                if(currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
                                    startBlinking();
                                }
                            }
                        }
                    }
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String myClassName = getClass().getName();
                        // Adopts the service's playlist only for an exact owner class name, or a
                        // class name containing the stored fragment, and then shows its current
                        // track.
                        if (myClassName.equals(servicePlaylist.ownerClassName) || myClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called only when the connection is lost unexpectedly; a normal unbind is handled in
        // onStop.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache at this screen's file before any lookup, so states and positions come
        // from the same file that onStop saves. A saved position is restored only when the service
        // is not on this track, because updateSeekBar already shows the live one.
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            // Set before the null check, so onStop still unbinds when get() returned null.
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.switchCacheFile("Podcast29888_cache.dat");
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        updateCacheStatus(item.uri);
                        boolean isCurrentItem = false;
                        if(audioService != null) {
                            boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean correctTrack = correctPlaylist && audioService.currentTrackIndex == trackIndex;
                            
                            isCurrentItem = correctTrack;
                        }
                        if(isCurrentItem == false)
                            restoreCachedProgress(item.uri);
                    }
                    updateDownloadMenu();
                }
                
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * A saved value of 0 or less leaves the bar untouched. Otherwise the max is widened if needed;
     * for example, max 100 and a saved 42000 give max 42000 and progress 42000.
     */
    private void restoreCachedProgress(String uri) {
        if(audioCacheService != null) {
            int savedPosition = audioCacheService.getInt(uri);
            if (savedPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setMax(Math.max(seekBar.getMax(), savedPosition));
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormat.formatMillis(savedPosition));
                }
            }
        }
    }



    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves -1 when no track is shown; onCreate reads the value back and onStart then shows it.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }


    /**
     * setIntent makes later getIntent calls see the new extras. The current playlist replaces the
     * field only when one exists, and a TRACK_INDEX of -1 keeps the shown track.
     */
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlist = Podcast29888_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
                this.playlist = playlist;

            int position = intent.getIntExtra("TRACK_INDEX", -1);
            if (position != -1)
                showTrack(position);
        }
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Captures the item refs used by updateDownloadMenu, updateMenuVisibility and
     * onPrepareOptionsMenu. With shareEnabled, share is pinned to the bar with its icon; otherwise
     * it is removed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mpi = getMenuInflater();
        mpi.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if(shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(mpi, menu, true);
    }

    /**
     * Recomputes visibility each time the menu is prepared, including after
     * supportInvalidateOptionsMenu. Goto is shown for the service's playlist when the current
     * index is set and is not the shown track; the download group also needs downloadsEnabled, a
     * cache service and a playlist.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        if(gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(correctPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if(downloadsEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isCached = item != null && item.isDownloadable();
            boolean expired = audioCacheService.isDownloaded(url);
            boolean isVisible = isCached && !expired;
            if(downloadItem != null) {
                downloadItem.setVisible(isVisible && isDownloadable(url));
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isVisible && isQueuedOrDownloading(url));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(isCached && audioCacheService.isDownloaded(getCurrentFile()));
            }
        }
        else {
            if(downloadItem != null)
                downloadItem.setVisible(false);
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if(deleteItem != null)
                deleteItem.setVisible(false);

        }

        return super.onPrepareOptionsMenu(menu);
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Builds a caption from the title and any artist, album and parsable date, then
            // appends the URL. For example, title T, artist A and album B give "T (A, B) "
            // followed by the URI. Without a playlist the window title is used.
            case R.id.share:
                String subject = "";
                String what = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String caption = track.title;
                        String description = track.artist;
                        String album = track.album;
                        String dateText = track.date;
                        boolean hasArtist = description != null && description.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        
                        if (hasArtist || hasAlbum || hasDate) {
                            caption += " (";
                            if (hasArtist) {
                                caption += description;
                                if (hasAlbum)
                                    caption += ", " + album;
                                if(hasDate) {
                                    Date d = DateParser.parse(dateText);
                                    if(d != null) {
                                        caption += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                caption += album;
                                if(hasDate) {
                                    Date d = DateParser.parse(dateText);
                                    if(d != null) {
                                        caption += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasDate) {
                                Date d = DateParser.parse(dateText);
                                if(d != null) {
                                    caption += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            caption += ")";
                        }
                        subject = caption + " ";
                        subject += track.uri;
                    }
                } else {
                    subject = what;
                }
                // The listening_to text goes out as a plain-text ACTION_SEND, so the user picks
                // the app that receives it.
                String message = getString(R.string.listening_to, subject);
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                return true;
            // Jumps to the playlist's current track; -1 shows the no_current_track toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                        showTrack(currentIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.stop:
                // Same stop and rewind rules as context entries 17 and 18.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
                
            // Same as context entry 12: download without autoplay, through the service or by
            // intent.
            case R.id.download:
                if(audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false, false);
                else {
                    intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancel needs the bound cache service; while unbound, the tap does nothing.
            case R.id.cancel_download:
                if(audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if(audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                // The play mode chosen there is read again in onStart when this screen returns.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }
    private static ActivityHelper parentChecker = new ActivityHelper();
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }


}
