/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline download
 * through two bound services: an audio service and an audio cache service. onStart chooses the
 * playlist and track, binds both services and registers three broadcast receivers. onStop saves
 * the cache file, unbinds the services and unregisters the receivers, so both service references
 * are null between a stop and the next start. Play, pause, menu and seek-bar actions go out as
 * direct service calls or started-service intents. The resulting state comes back as broadcasts
 * that update the status line, seek bar, buttons and menus, and the cache service stores a per-URI
 * position and state that is restored when the track is shown again.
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

public class Podcast29879_Episode extends MivorioActivity {
    
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field. So at most one instance of each is registered at a time,
     * and a second onStart before onStop adds nothing.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Handles the audio service's state, position, track and error broadcasts. A state change
     * updates this screen only when it comes from player type 2 and is about the track shown here.
     * Any other state change puts the controls back in the idle look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                
            if (null != action)
            {
                if (action.equals("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED")) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATE");
                    // Player type 2 is the value this screen puts on every PLAY and START intent
                    // and sets on the service, so any other value means a different player owns
                    // the service. The default of 0 makes a broadcast without this extra count as
                    // foreign.
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 0);
                    AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app721966.extra.CURRENT_ITEM");

                    // Ignore state changes from other players or if this isn't the current track
                    if (playerType == 2 && playlist != null &&
                            item != null && playlist.getCurrentIndex() == trackIndex &&
                            item.matches(playlist.getCurrentItem())) {
                        // valueOf throws if the STATE extra is missing or is not a constant name.
                        // Such a broadcast is ignored.
                        AudioService.PlaybackState audioState;
                        try {
                            audioState = AudioService.PlaybackState.valueOf(state);
                        } catch (IllegalArgumentException | NullPointerException e) {
                            return;
                        }
                        // The pause button is shown only for Playing. Every other state, including
                        // Preparing, shows the play button.
                        updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);

                        // These branches match the ones at the end of loadTrack, so loading a
                        // track and receiving a live broadcast leave the screen in the same state
                        // for the same playback state.
                        if (audioState == AudioService.PlaybackState.Playing) {
                            updateSeekBarState();
                            stopProgressBlink();
                            // A file that the cache lists as DOWNLOADED keeps its downloaded label
                            // while it plays. A file with no cache entry, or one still marked
                            // PAUSED, shows PLAYING instead.
                            setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                        } else if (audioState == AudioService.PlaybackState.Paused) {
                            // A blinking elapsed time marks the paused state. The Playing branch
                            // calls stopProgressBlink, which ends the blink and leaves the time
                            // visible.
                            startProgressBlink();
                            setStatusText(CacheItem.CacheState.PAUSED);
                        } else if (audioState == AudioService.PlaybackState.Stopped) {
                            // A stop sets the bar and the elapsed time back to zero before
                            // blinking starts, so the blinking text reads 0:00.
                            resetProgress();
                            startProgressBlink();
                            setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                        } else if (audioState == AudioService.PlaybackState.Preparing) {
                            startProgressBlink();
                            // Buffering is shown only for a downloadable item that the cache does
                            // not report as downloaded, or when the cache service is unbound and
                            // this can't be checked. Other items keep whatever status line they
                            // had.
                            if (playlist != null)
                            {
                                AudioItem current = playlist.getItem(trackIndex);
                                if (current != null && current.isDownloadable()) {
                                    if (audioCacheService == null || !audioCacheService.isDownloaded(current.uri))
                                        setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                            // After playback starts, the go-to-current-track item is checked
                            // again, because the service's current index may now match or differ
                            // from the track shown.
                            updateGotoTrackItem();
                        }
                    } else {
                        // Reached for broadcasts about another track, another playlist item or
                        // another player type. The bar resets, play is offered and the time
                        // blinks.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                    }
                } else if (action.equals("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED")) {
                    String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
                    // isCurrentFile needs a non-empty file equal to the shown track's URI, so
                    // position ticks for any other track are ignored.
                    if (isCurrentFile(file)) {
                        int position = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.SEEK_POSITION", 0);

                        SeekBar seekBar = getSeekBar();
                        if (seekBar != null) {
                            seekBar.setProgress(position);
                            // The position is in milliseconds, the same unit as the bar's max set
                            // from getDuration or from duration times 1000.
                            setCurrentTimeText(TimeFormat.formatMillis(position));
                        }

                        // Every tick is also written to the cache under the file URI.
                        // restoreCachedProgress and updateSeekBarState read it back when the track
                        // is shown while the service is not on it.
                        if (audioCacheService != null) {
                            audioCacheService.putInt(file, position);
                        }
                    }
                } else if (action.equals("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED")) {
                    // Now-playing text is not shown on this screen
                } else if (action.equals("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED")) {
                    // A missing extra gives -1. loadTrack only acts when getItem returns an item
                    // for that index, so an index without an item leaves the shown track
                    // unchanged.
                    int track = intent.getIntExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", -1);
                    if (track != trackIndex)
                    {
                        // Following the service here keeps the screen on whichever track the
                        // service moved to, for example after a track finishes and the next one
                        // starts.
                        loadTrack(track);
                    }
                } else if (action.equals("com.mivorio.dev245803.app721966.broadcast.ERROR")) {
                    // The broadcast carries no file and is not matched against the shown track. It
                    // changes the status line only while the audio service is bound.
                    if (audioService != null)
                        setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to audio cache broadcasts. Except for LOADED, which is matched by cache file name,
     * each action is applied only when its file equals the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED is matched against the cache file name that this screen passes to
            // switchCacheFile and saveCacheFile. A load of another screen's cache file changes
            // nothing here.
            if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
                // Check for our own filename in case another activity is using the cache
                if (fileName != null && fileName.equals("Podcast29879_cache.dat")) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Downloading only changes which menu entries fit, so this branch just refreshes
                // them.
                String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    // The progress bar is looked up lazily here, as in the downloader receiver,
                    // because no earlier step may have found it yet.
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateCacheMenuItems();
                    // AUTOPLAY carries the choice made when the download was requested. The
                    // DOWNLOAD_AND_PLAY intent sets it to true, and the plain download intents set
                    // it to false.
                    boolean play = intent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                    if (play) {
                        // Uses the same action and extras as startPlayback: the shown trackIndex
                        // and player type 2. The file that has just finished downloading then
                        // starts on this screen's track.
                        Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        setStatusText(CacheItem.CacheState.PLAYING);
                        if (audioCacheService != null && playlist != null) {
                            // -1 stays unless the audio service is playing or paused on this track.
                            // In that case only the state is stored and any saved position is left
                            // as it was.
                            int seekTo = -1;
                            // isCurrentTrackPlaying is checked first. It is false whenever
                            // audioService is null, so isPlaying, isPaused and getPosition are
                            // only called on a bound service.
                            if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                                seekTo = audioService.getPosition();
                            if (seekTo != -1)
                                audioCacheService.putIntAs(file, seekTo, CacheItem.CacheState.PLAYING);
                            else
                                audioCacheService.putAs(file, CacheItem.CacheState.PLAYING);
                        }
                        playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                        // startAndBindAudio starts the service and binds it if this screen isn't
                        // bound yet, so the state broadcasts that follow can be matched to a live
                        // service.
                        startAndBindAudio(playIntent);
                    } else {
                        // Without autoplay the same position rule applies, but the cache stores
                        // DOWNLOADED as the state.
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            int seekTo = -1;
                            if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                                seekTo = audioService.getPosition();
                            if (seekTo != -1)
                                audioCacheService.putIntAs(file, seekTo, CacheItem.CacheState.DOWNLOADED);
                            else
                                audioCacheService.putAs(file, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    // The deleted message stays for 4500 ms. The runnable below then replaces it
                    // with the state that holds at that moment.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        Runnable updateStatus = new Runnable() {
                            @Override
                            public void run() {
                                // Playing or paused from the service takes priority over the cache
                                // record. Otherwise the cache state for the file is shown, which
                                // after a delete is whatever the cache now reports.
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusText(audioCacheService.getType(getCurrentFileUri()));
                                } else {
                                    if (audioCacheService != null)
                                        setStatusText(audioCacheService.getType(getCurrentFileUri()));
                                }
                                updateCacheMenuItems();
                            }
                        };
                        // The runnable reads the service fields when it runs, not when it is
                        // posted. If the services were unbound in the meantime, the status line is
                        // left as it was and only the menu items are refreshed.
                        handler.postDelayed(updateStatus, 4500);
                    }
                    // The toast goes with the status message, so the user also sees the delete if
                    // the status line is off screen.
                    Toast.makeText(Podcast29879_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    // The cancel is shown as a label, and the menus switch back from cancel to
                    // download.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    // A non-empty message is placed into the error_message string. An empty or
                    // missing one falls back to the generic ERROR label.
                    String error = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries its file under FILE, not FROM_URI like the other cache
                // broadcasts.
                String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    // STATUS holds the name of a CacheState constant, which valueOf turns back
                    // into the enum value.
                    String temp = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.STATUS");
                    if (temp != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(temp);
                        setStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
        
    }

    /**
     * Handles the file downloader's progress, cancel and error broadcasts for the shown track's
     * URI. It drives the status line and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    // Both counts default to 0. A total of 0 means the size is unknown and selects
                    // the bytes-only message in the else branch.
                    long progress = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev245803.app721966.extra.TOTAL_BYTES", 0);

                    if (total > 0) {
                        // The helper is given both byte counts and the x-of-y template, so the
                        // line shows how much of the known total has arrived.
                        setStatusMessage(TimeFormat.formatDownloadProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both counts go through the same scaleBytes, so max and progress stay on
                        // one scale after being turned into the int values that ProgressBar takes.
                        int normalizedProgress = TimeFormat.scaleBytes(progress);
                        int normalizedTotal = TimeFormat.scaleBytes(total);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(normalizedTotal);
                            downloadProgress.setProgress(normalizedProgress);
                            // The bar hides once the scaled progress reaches the scaled total. For
                            // example, 200 of 200 gives GONE, so a finished download leaves no
                            // full bar behind.
                            downloadProgress.setVisibility(normalizedProgress < normalizedTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormat.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    // This runs on every tick. updateCacheMenuItems only invalidates the menu when
                    // a visibility actually changes, so frequent ticks do not redraw it each time.
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    // A cancelled download hides the bar and sets the menus back, the same steps
                    // as the error branch below.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String error = intent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
                    // As in the cache receiver, an empty message falls back to the generic ERROR
                    // label.
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    updateCacheMenuItems();
                }
            }
        }
        
    }
    
    /**
     * Shared by all instances of this screen and used here only for isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Static and shared. When false, both menus leave out every download entry, and nothing in
     * this class changes it.
     */
    private static boolean downloadEnabled = true;
    
    /**
     * Created while the activity is constructed on the main thread, so posted runnables such as
     * the delayed status restore run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * These views are looked up lazily and kept. onStop clears statusText and seekBar so they are
     * found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private SeekBar seekBar;
    private SeekBar getSeekBar()
    {
        // Returns the kept bar or looks it up. The result is null only when the layout has no
        // seekbar view, and every caller checks for that.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }
    /**
     * NONE from the cache, or an unbound cache service, falls back to the given state. So does a
     * PAUSED left from before, since callers pass the state that the service plays or stops in.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback)
    {
        // Without a bound cache service the state counts as NONE, so the fallback is returned.
        CacheItem.CacheState result =
                (audioCacheService != null) ? audioCacheService.getType(file) : CacheItem.CacheState.NONE;
        if (result == CacheItem.CacheState.NONE || result == CacheItem.CacheState.PAUSED)
            result = fallback;
        return result;
    }
    /**
     * Download bar, found lazily by the receivers and shown only while a download with a known
     * total is in progress.
     */
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Options menu items kept by onCreateOptionsMenu. They are null until the menu is first
     * created, and every use checks for that.
     */
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Color for control icons and text. It starts as a translucent white and is replaced by the
     * theme color or the toolbar swatch in applyColors.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Last swatch applied as the background of the controls and the episode header.
     */
    private int swatchColor;
    private void applyColors(int color)
    {
        // -1 means: take the title color from the toolbar theme
        if (color == -1) {
            // When the attribute or style resolves to 0, the previous toolbarColor is kept, which
            // on the first call is the initial value.
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
                toolbarColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, themeId));
        } else {
            toolbarColor = color;
        }
        
        // SRC_IN tints the play and pause icons with the color while keeping their shapes.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        
        // All five text views get the same color, so time, status, track number and date stay
        // readable on the same background.
        TextView txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(toolbarColor);
        txt = (TextView) findViewById(R.id.status_text);
        if (txt != null)
            txt.setTextColor(toolbarColor);
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(toolbarColor);
        txt = (TextView) findViewById(R.id.track_text);
        if (txt != null)
            txt.setTextColor(toolbarColor);
        txt = (TextView) findViewById(R.id.date_text);
        if (txt != null)
            txt.setTextColor(toolbarColor);
    }
    
    /**
     * The play button uses the preferred playbackMode, which onStart reads, so a preference change
     * takes effect after the next start.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
        
    }
    private PlayClickListener playListener = new PlayClickListener();
    
    /**
     * Pause only acts when the service is on this screen's track. pausePlayback checks this
     * itself.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
        
    }
    private PauseClickListener pauseListener = new PauseClickListener();
    
    /**
     * Set in onServiceConnected from the binder's reference and cleared on disconnect or in
     * onStop. Every use must allow null.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If the reference gives null, audioBound stays false and nothing else in this
                // callback runs.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                if (audioService != null)
                {
                    audioBound = true;
                    
                    // The bar is synced before the playlists are reconciled below, so it uses
                    // whichever playlist this screen held when the connection arrived.
                    updateSeekBarState();
                    
                    if (playlist != null) {
                        Playlist current = audioService.getPlaylist();
                        if (current != null && current.size() != 0) {
                            // When the playlists are the same, the service's instance is taken, so
                            // the current index and state match what the service is doing.
                            if (playlist.isSamePlaylist(current)) {
                                playlist = current;
                            } else
                            if (current.playbackState != AudioService.PlaybackState.Preparing
                                    && current.playbackState != AudioService.PlaybackState.Playing
                                    && current.playbackState != AudioService.PlaybackState.Paused) {
                                // A different playlist replaces the service's playlist only when
                                // the service is not preparing, playing or paused. Opening this
                                // screen never interrupts another playlist's playback.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        } else {
                            // A missing or empty service playlist is replaced by this one, and the
                            // service is marked as player type 2.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        
                        // Refreshes the options menu, because the go-to-track item depends on the
                        // service being bound.
                        supportInvalidateOptionsMenu();

                        if (audioService != null) {
                            // Reconnecting while the service is paused on this track starts the
                            // blink that marks the paused state.
                            if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                                AudioItem item = playlist.getCurrentItem();
                                if (item != null && item.matches(audioService.getCurrentItem()))
                                    startProgressBlink();
                            }
                        }
                        
                    } else {
                        // With no playlist yet, this screen adopts the service's playlist only
                        // when it is non-empty, belongs to player type 2, and its owner class name
                        // equals this class or contains the stored fragment. It then shows the
                        // service's current track.
                        Playlist current = audioService.getPlaylist();
                        if (current != null && current.size() > 0 && audioService.getPlayerType() == 2) {
                            String className = Podcast29879_Episode.this.getClass().getName();
                            if (className.equals(current.ownerClassName) || className.contains(current.classNameFragment)) {
                                playlist = current;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Both fields are cleared so later calls see an unbound service and take their
                // null paths.
                audioBound = false;
                audioService = null;
            }
        };
    /**
     * Set when bindService is called and cleared in onStop. It stops a second bind while the first
     * is still pending, and lets onStop unbind even before onServiceConnected has run.
     */
    private boolean audioBindRequested;
    private boolean audioBound;
    
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Unlike audioBound, this flag is set even when the reference is null.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // This screen's cache file is selected in the service before any lookup, so the
                // states and positions below are read from it.
                audioCacheService.switchCacheFile("Podcast29879_cache.dat");
                
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Shows the cache state of the shown track as soon as the cache is
                        // available.
                        updateCacheStatus(item.uri);

                        boolean trackIsPlaying = false;
                        if (audioService != null) {
                            trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                        }
                        // The cached position is restored only when the service is not on this
                        // track. Otherwise updateSeekBarState shows the live position, and the
                        // stored one would overwrite it.
                        if (!trackIsPlaying) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    
                    // Download, cancel and delete entries depend on the cache, so they are
                    // recomputed once it is bound.
                    updateCacheMenuItems();
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
        
    };
    
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    
    /**
     * Shared playlist from Podcast29879_PlaylistManager or from the audio service. It stays null
     * until onStart, onNewIntent or the audio connection supplies one.
     */
    private Playlist playlist;
    
    /**
     * Looked up once in onCreate by name. -1 means it has not been looked up yet.
     */
    int analyticsId = -1;
    /**
     * Index of the shown track in playlist. It is -1 until loadTrack accepts an index, and
     * onSaveInstanceState saves it under Track.
     */
    private int trackIndex = -1;
    
    /**
     * Context menu item IDs. addMenuItemIfMissing adds each one at most once, and
     * onContextItemSelected handles it.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_CACHE = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PLAY_PLAYER = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE = 19;
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
            case PLAY:
                // PLAY always streams, whatever the preferred mode. PLAY_PLAYER below uses the
                // preference.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case PLAY_PLAYER:
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                break;
            case DOWNLOAD_AND_PLAY:
                // With the cache bound, download is called directly. The third argument is the
                // only one that differs from DOWNLOAD_CACHE, and it matches the AUTOPLAY extra of
                // the intent path.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileUri(), false, true);
                else {
                    // Without a bound cache, the same request goes out as a started-service intent
                    // carrying the URI and AUTOPLAY true, so it works before binding finishes.
                    Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                
                getActivityTitleForAnalytics();
                break;
            case DOWNLOAD_CACHE:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileUri(), false, false);
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case CANCEL_DOWNLOAD:
                // Cancel needs a bound cache service. There is no intent path, so it does nothing
                // before binding.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                break;
            case PAUSE:
                // Only pauses when the service is on this screen's track, so a long press here
                // can't pause another track.
                if (isCurrentTrackPlaying())
                    pausePlayback();
                break;
            case STOP:
                // isPlaylistActive only needs the service to hold this playlist, so the stop
                // applies to whichever of its tracks is playing.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case REWIND:
                // Rewinds the service's current item, which may not be the shown track, and stores
                // 0 as that item's cached position.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null)
                            audioCacheService.putInt(current.uri, 0);
                    }
                    
                    // The visible bar and time are reset only when the shown track is the one in
                    // the service.
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case DELETE:
                // With the cache bound the file is deleted directly. Otherwise a DELETE intent
                // carries the URI, and the DELETED broadcast updates the screen afterwards.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                else {
                    Intent deleteIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        
        return result; 
    }
    
    /**
     * Adds the item in group 0 with order 0 unless an item with that ID is already in the menu, so
     * repeated checks for the same action can't add a duplicate.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId)
    {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, titleId);
    }
    
    /**
     * Mode used by the play button and by PLAY_PLAYER. Each onStart overwrites it from the
     * preferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    
    /**
     * Decides whether the share item is shown as an action or removed in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;

    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Each tick toggles the elapsed-time view. With blinkVisible false, the first tick hides the
     * view and the next shows it again. Nothing happens before currentTimeText has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null)
            {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                
                blinkVisible = !blinkVisible;
            }
        }
        
    });
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast29879_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is passed on to the helper, which decides whether the up target
        // is shown.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        // finish runs before the default back handling, so the screen closes even if the super
        // call does something else.
        finish();
        
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The toolbar title is set before any view lookup below.
        setToolbarTitle(R.string.Podcast29879_activity_title);

        // The play and pause buttons and their container are registered for context menus, so a
        // long press on any of them opens onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        if (analyticsId == -1) {
            // The ID is found by name through ResourceLookup, and loadTrack later uses it to build
            // a name.
            analyticsId = ResourceLookup.getResourceId(this, "com.mivorio.dev245803.app721966.Podcast29879");
        }
        
        // After recreation the saved track index comes back. It is loaded here only if a playlist
        // is already present; otherwise onStart loads it with the playlist.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
        
        // Runs only with a playlist and no chosen track. The playlist is refreshed from the
        // manager before TRACK_INDEX from the launch intent is loaded.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast29879_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }
        
        // The banner goes into contentAdLayout. If the layout has no such view, the cast gives
        // null.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // -1 takes the title color from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyColors(-1);
    }

    /**
     * With no cache service or no playlist, the menu keeps only its header. The entries offered
     * depend on the item being downloadable, on isDownloaded for its URI, and on the cache and
     * playback state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null)
        {
            // The header is set before the early returns, so the menu always has a title.
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService == null)
                return;
            if (playlist == null)
                return;

            AudioItem item = playlist.getItem(trackIndex);
            // This branch is for downloadable items that the cache does not report as downloaded.
            // Downloaded items and items that can't be downloaded take the else branch.
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
                // Both download entries need downloads enabled and a cache state that allows a new
                // download; see isDownloadable.
                if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, DOWNLOAD_CACHE, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri()))
                    addMenuItemIfMissing(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                CacheItem.CacheState status;
                // Streaming is offered only when the file is not streaming, downloading,
                // downloaded, playing or paused. For example, a QUEUED file shows cancel and
                // stream, but no download, because isDownloadable rejects QUEUED.
                if (audioCacheService != null &&
                        (status = audioCacheService.getType(getCurrentFileUri())) != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED)
                    addMenuItemIfMissing(menu, PLAY, R.string.audio_context_menu_stream);

                // isCurrentTrackPlaying is checked first, so isPlaying and isPaused are only
                // called on a bound service.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, STOP, R.string.audio_context_menu_stop);
            } else {
                if (audioService != null)
                {
                    // Play is offered unless this very track is playing right now. A paused
                    // current track offers play, pause is left out, and stop is offered.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, PLAY_PLAYER, R.string.audio_context_menu_play);
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, PAUSE, R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, STOP, R.string.audio_context_menu_stop);
                } else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, PLAY_PLAYER, R.string.audio_context_menu_play);
                }
            }

            // This reads the kept seekBar field, which is null until it is looked up. Rewind
            // appears only when that bar exists and has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItemIfMissing(menu, REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any file the cache reports as downloaded, in both branches
            // above.
            if (audioCacheService.isDownloaded(getCurrentFileUri()))
                addMenuItemIfMissing(menu, DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The references are kept so the update methods can toggle visibility later without being
        // passed a Menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // When sharing is enabled, the item is always shown as an action with the share icon. When
        // disabled, it is removed from the inflated menu.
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
        // Stops the blink timer so its runnable no longer touches the time view after the activity
        // is destroyed.
        stopProgressBlink();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // TRACK_INDEX.
            setIntent(intent);
            
            // The old playlist is kept when the manager currently has none.
            Playlist newPlaylist = Podcast29879_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist; 

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX leaves the shown track as it is.
            if (track != -1)
                loadTrack(track);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.share:
                // Builds title (artist, album, date) followed by a space and the URI, dropping
                // missing parts with their commas. For example, title Ep 5, artist Ann, album Show
                // and no date give "Ep 5 (Ann, Show) " and then the URI.
                String shareText = "";
                // Without a playlist, or without an item at trackIndex, only the activity title is
                // shared and no URI is added. Without an item the text stays empty.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        title = track.title;
                        
                        String artist = track.artist;
                        String album = track.album;
                        String dateText = track.date;
                        
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title = title + " (";
                            if (hasArtist) {
                                title = title + artist;
                                
                                if (hasAlbum)
                                    title = title + ", " + album;
                                if (hasDate) {
                                    // A date that DateParser can't parse is left out. A parsed
                                    // date is shown as an abbreviated date without the time.
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), 
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum)
                            {
                                title = title + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), 
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null)
                                    title = title + DateUtils.formatDateTime(this, date.getTime(), 
                                            DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                            }
                            title = title + ")";
                        }
                        title = title + " ";
                        title = title + track.uri;
                        shareText = title;
                    }
                } else {
                    shareText = title;
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // listening_to wraps the composed text before it is sent as a plain-text
                // ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                break;
            case R.id.download:
                // Same request as DOWNLOAD_CACHE in the context menu: a direct call when the cache
                // is bound, or an intent with AUTOPLAY false otherwise.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileUri(), false, false);
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                break;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                else {
                    Intent deleteIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                break;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. -1 means nothing is current, and a toast
                // says so.
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1)
                        loadTrack(current);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Same rewind as in the context menu: it applies to the service's current item
                    // and stores 0 for it.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null)
                            audioCacheService.putInt(current.uri, 0);
                    }
                    
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-track item is shown when the service holds this playlist and the playlist's
        // current index is set and differs from the shown track.
        if (gotoCurrentTrackItem != null) {
            boolean enable = playlist != null && audioService != null;

            if (enable) {
                enable = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                enable = enable && index != -1 && index != trackIndex;
            }

            gotoCurrentTrackItem.setVisible(enable);
        }

        // Download entries need downloads enabled, a bound cache and a playlist. Otherwise all
        // three are hidden in the else branch.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            boolean isExpired;
            String file = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            
            // isExpired is true when the item can't be downloaded or is already downloaded.
            // Download and cancel are then both hidden.
            if (item != null && item.isDownloadable()) {
                if (audioCacheService == null || audioCacheService.isDownloaded(file)) {
                    isExpired = true;
                } else {
                    isExpired = false;
                }
            } else {
                isExpired = true;
            }
            
            if (downloadItem != null)
            {
                boolean visible = !isExpired && isDownloadable(file);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null)
            {
                // Here cancel is shown for QUEUED as well as DOWNLOADING. updateCacheMenuItems
                // checks only DOWNLOADING.
                boolean visible = !isExpired && isQueuedOrDownloading(file);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null)
            {
                // Delete follows the same rule as in updateCacheMenuItems: a downloadable item
                // that the cache reports as downloaded.
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Only the track index is saved. The playlist is fetched again from the manager on the
        // next start.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist is taken from the manager on the first start. Later starts keep the one
        // already held, including one adopted from the audio service.
        if (playlist == null)
        {
            playlist = Podcast29879_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast29879_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known track is reloaded so the view reflects the current cache and service state.
            // Otherwise the launch intent's TRACK_INDEX is used, and -1 loads nothing.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1)
                        loadTrack(track);
                }
            }
        }
        
        // The preference is read on every start, so returning from the preferences screen applies
        // a new mode.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // Binding is skipped when the service is already bound or a bind is pending, so repeated
        // starts do not add more connections.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            // START with player type 2. BIND_AUTO_CREATE creates the service if needed and keeps
            // it while this connection lasts.
            Intent intent = new Intent("com.mivorio.dev245803.app721966.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null) {
            // One filter covers all five audio actions. The receiver tells them apart by action
            // string.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev245803.app721966.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app721966.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerLocalReceiver(audioReceiver, filter);
        }
        if (downloaderReceiver == null) {
            // The downloader filter also lists DOWNLOADED, for which the receiver has no branch.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS");

            filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, filter);
        }
        if (cacheReceiver == null) {
            // The cache filter lists every action that AudioCacheServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerLocalReceiver(cacheReceiver, filter);
        }
        
        // Syncs the bar now. Until the audio service is bound this does nothing, and
        // onServiceConnected syncs it again.
        updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // The cache file is saved before unbinding. Without a bound cache, a SAVE_CACHE intent
        // carries the file name instead.
        if (audioCacheService != null)
            audioCacheService.saveCacheFile("Podcast29879_cache.dat");
        else {
            Intent saveCacheIntent = new Intent("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", "Podcast29879_cache.dat");
            startService(saveCacheIntent);
        }
            
        // Unbinds when bound or when a bind is only pending, which covers a bindService call made
        // in onStart or in startAndBindAudio.
        if (audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and nulled so the next onStart registers new ones.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next lookup finds the views again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitle) {
        // -1 means there is no swatch, so the backgrounds stay as they are. The title colors are
        // still applied below.
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }
        
        // A swatchTitle of -1 falls back to the toolbar theme color in applyColors.
        applyColors(swatchTitle);
    }
    
    /**
     * True when the service holds this playlist and is on the shown index, whatever its play
     * state. Callers check isPlaying or isPaused separately.
     */
    private boolean isCurrentTrackPlaying() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
        }
        return false;
    }
    /**
     * Same test as the receivers use for FROM_URI: non-null, non-empty and equal to the shown
     * track's URI.
     */
    private boolean isCurrentFile(String file) { 
        return file != null && file.length() > 0 &&
                file.equals(getCurrentFileUri());
    }
    
    /**
     * True unless the cache lists the URI as QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and false
     * when the cache is unbound. For example, CANCELLED or ERROR allow a new download.
     */
    private boolean isDownloadable(String uri)
    {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getType(uri);

            if (status != CacheItem.CacheState.QUEUED &&
                    status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * False without a bound cache, so cancel entries stay hidden until it is bound.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getType(uri);

            return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }
    
    /**
     * Does nothing without a playlist or an item at the index. Otherwise trackIndex is set first,
     * because every later step reads it, directly or through getCurrentFileUri.
     */
    private void loadTrack(int index)
    {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                trackIndex = index;

                String title = track.title;
                String description = track.description;
                String dateText = "";

                // Dates are shown relative to now at minute resolution and abbreviated. A date
                // that DateParser can't parse is shown as its raw text.
                if (track.date != null && track.date.length() > 0) {
                    Date date = DateParser.parse(track.date);
                    Date now = new Date();
                    if (date != null)
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        dateText = track.date;
                }

                TextView text = (TextView) findViewById(R.id.title_text);
                if (text != null)
                    text.setText(title);

                text = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based: trackIndex 0 in a 12-item playlist gives 1 and 12.
                    String value = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (text != null) {
                        text.setText(value);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                text = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (text != null) {
                        text.setText(dateText);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                text = (TextView) findViewById(R.id.description_text);
                if (text != null) {
                    // A null description shows no_description. An empty one is shown as it is.
                    if (description != null)
                        text.setText(description);
                    else
                        text.setText(getString(R.string.no_description));
                }

                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // A missing or empty artist hides the heading, the line and the text together.
                String artist = track.artist != null ? track.artist : "";
                if (artist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // The cache status and cached position are applied before the playback state
                // below, which can overwrite both for the playing track.
                updateCacheStatus(track.uri);
                restoreCachedProgress(track.uri);

                // The duration is in seconds and the bar in milliseconds, so 1800 s gives a max of
                // 1800000. A duration of 0 leaves the previous total and max in place.
                if (track.duration > 0) {
                    setTotalTimeText(TimeFormat.formatSeconds(track.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(track.duration * 1000);
                }

                updateGotoTrackItem();
                updateCacheMenuItems();
                
                // Playback state is read only for the shown track. For any other track audioState
                // stays null, no branch runs, and the cache status stays.
                if (audioService != null) {
                    updatePlayPauseButtons(isCurrentTrackPlaying() && audioService.isPlaying());

                    AudioService.PlaybackState audioState = isCurrentTrackPlaying() ? audioService.getPlaybackState() : null;
                    if (audioState == AudioService.PlaybackState.Playing) {
                        updateSeekBarState();
                        stopProgressBlink();
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (audioState == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (audioState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startProgressBlink();
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (audioState == AudioService.PlaybackState.Preparing) {
                        startProgressBlink();
                        if (playlist != null)
                        {
                            AudioItem current = playlist.getItem(trackIndex);
                            if (current != null && current.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(current.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getResourceName(this, analyticsId)).append(")");
            }
        }
    }
    
    /**
     * True when the service is bound and holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * PAUSED is written to the cache before the PAUSE intent is sent. resolveCacheState treats it
     * as a leftover until a new state is stored.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            if (trackIsPlaying) {
                if (audioCacheService != null)
                    audioCacheService.putAs(getCurrentFileUri(), CacheItem.CacheState.PAUSED);

                Intent pauseIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }
    private boolean blinkVisible;
    /**
     * Polls the service once per second while it plays. The next tick is posted only while
     * isPlaying holds, so a pause ends the loop, and updateSeekBarState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean trackIsPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;

                    if (trackIsPlaying) {
                        int pos = audioService.getPosition();
                        // A position of 0 or less is shown as 0:00 with the bar at the start.
                        if (pos > 0)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTimeText( TimeFormat.formatMillis(pos) );
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText( "0:00" );
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }};
    /**
     * STOPPED and READY clear the line. Every other state shows the label that getLabel returns
     * for it.
     */
    private void setStatusText(CacheItem.CacheState statusType)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (statusType == CacheItem.CacheState.STOPPED || statusType == CacheItem.CacheState.READY)
                statusText.setText("");
            else {
                statusText.setText(statusType.getLabel(this));
            }
        }
    }
    
    private void setStatusMessage(String statusMessage)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setText(statusMessage);
        }
    }
    
    /**
     * Three paths lead to playback. Local files and live streams play at once. Downloadable,
     * non-streamable files need the cache service: if isDownloaded holds for the URI, or the mode is
     * STREAM, it plays; otherwise it is queued for download with autoplay. In every path the seek
     * bar position is also stored in the cache under the track's URI.
     */
    private void startPlayback(PlayerType playerType) {
        // Needs a playlist and a valid trackIndex. Otherwise nothing happens.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist and is told to play when ready before any intent
                // goes out, so the PLAY intent's TRACK_INDEX refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayWhenReady(true);
            }
            
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                if (track.isLocal() || track.isLiveStream()) {
                    Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                    // The seek bar position becomes SEEK_TO and is also stored in the cache. A bar
                    // at 90000 sends 90000 and saves 90000.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null)
                        audioCacheService.putInt(track.uri, seekTo);
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(playIntent);
                } else if (!track.isLiveStream() && track.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(track.uri)) {
                            Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
                            audioCacheService.putInt(track.uri, seekTo);
                            // The status reads STREAMING when the service is already streaming
                            // this same file, and PLAYING otherwise.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming())
                                setStatusText(CacheItem.CacheState.STREAMING);
                            else
                                setStatusText(CacheItem.CacheState.PLAYING);
                            startAndBindAudio(playIntent);
                        } else {
                            // Not downloaded: STREAM mode plays from the URI, and any other mode
                            // downloads first with autoplay.
                            if (playerType == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.mivorio.dev245803.app721966.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app721966.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app721966.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev245803.app721966.extra.SEEK_TO", seekTo);
                                audioCacheService.putInt(track.uri, seekTo);
                                // PLAYING when the service already plays this file from the cache,
                                // and STREAMING otherwise.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingFromCache())
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                else
                                    setStatusText(CacheItem.CacheState.STREAMING);
                                startAndBindAudio(playIntent);
                            } else {
                                // If download and play, and if the current file uri is not already
                                // in progress, then queue it for download.
                                if (isDownloadable(track.uri)) {
                                    String uri = track.uri;
                                    if (uri != null && uri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // The seek position is stored in the cache before the
                                            // download is requested.
                                            audioCacheService.putInt(track.uri, getSeekPosition());

                                            // When download returns false, a toast says the
                                            // download could not be started.
                                            if (!audioCacheService.download(uri, false, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a bound cache, a downloadable item can't be played at all, and a
                        // toast says so.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    private int getSeekPosition() {
        // 0 when the bar can't be found, so playback then starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    
    /**
     * Exactly one of play and pause is visible, and a tap on the container does what the visible
     * button does.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Starting the service before binding keeps it running after onStop unbinds. Binding uses the
     * same intent and is skipped when already bound, in which case the bar is synced directly.
     */
    private void startAndBindAudio(Intent playIntent) {
        startService(playIntent);
        
        if (!audioBound) {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }

    /**
     * Download requires a downloadable item for which isDownloaded is false and a cache state that
     * allows downloading. Cancel is shown only while DOWNLOADING. The menu is invalidated only
     * when some visibility actually changed.
     */
    private void updateCacheMenuItems() {
        if (audioCacheService != null && playlist != null) {
            boolean changed = false;
            
            String file = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            // isPlayable ends up true only for downloadable items that the cache does not report
            // as downloaded.
            boolean isPlayable = item != null && item.isDownloadable();

            if (isPlayable)
                isPlayable = !audioCacheService.isDownloaded(file);

            if (downloadItem != null) {
                boolean visible = isPlayable && isDownloadable(file);
                // Each item is compared with its current visibility, so the menu is invalidated
                // only when something changes.
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = isPlayable && (audioCacheService == null ?
                        false : audioCacheService.getType(file) == CacheItem.CacheState.DOWNLOADING);
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = item != null && item.isDownloadable() &&
                        audioCacheService.isDownloaded(getCurrentFileUri());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
            
            if (changed)
                supportInvalidateOptionsMenu();
        } else {
            // Without the cache or a playlist, every download entry is hidden, again invalidating
            // only on change.
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed)
                supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows whatever state the cache holds for the file. Nothing changes without a bound cache.
     */
    private void updateCacheStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getType(file);
            setStatusText(status);
        }
    }

    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            // Shown while the service holds this playlist, a track is loaded, and the playlist's
            // current index differs from the shown track.
            boolean shouldBeVisible = audioService != null && trackIndex != -1
                    && isPlaylistActive() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void stopProgressBlink() {
        if (blinker != null)
            blinker.stop();
        // The time view is made visible again in case the timer stopped on its hidden phase.
        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
    }
    private void startProgressBlink() {
        // Blinking starts only after setCurrentTimeText has looked up currentTimeText. The view
        // starts visible, and the timer then toggles it.
        if (blinker != null && currentTimeText != null)
        {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    private void resetProgress() {
        // The bar is looked up directly here. The time text is reset even when the bar can't be
        // found.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }
    
    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }
    
    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }
    
    /**
     * Gives "" without a playlist. Every file comparison here requires a non-empty name, so ""
     * never matches. An index without a track gives "" too.
     */
    private String getCurrentFileUri() {
        return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
    }
    
    private void updateSeekBarState() {
        // The bar is always looked up again. It is then filled from the live service or from the
        // cached position, given a new listener, and the buttons are synced. Nothing happens
        // without the bar or a bound service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            // Live values are used only when the service is prepared and on this track. Positions
            // and durations here are in milliseconds.
            if (audioService.isPrepared() && isCurrent)
            {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText( TimeFormat.formatMillis(pos) );
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText( "0:00" );
                }
                int dur = audioService.getDuration();
                if (dur > 0)
                    setTotalTimeText(TimeFormat.formatMillis(dur));
                else
                    setTotalTimeText("0:00");

                // Starts the once-per-second progress loop while the service is playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null)
                {
                    // For example, a cached 250000 with the ProgressBar default max of 100 raises
                    // the max to 250000, so the position fits.
                    int cachedPos = audioCacheService.getInt(item.uri);
                    if (cachedPos > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), cachedPos));
                        seekBar.setProgress(cachedPos);
                        setCurrentTimeText(TimeFormat.formatMillis(cachedPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText( "0:00" );
                    }
                }
                else
                    seekBar.setProgress(0);
            }
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here. The service seeks only when it is on this track,
                    // but the time text and cached position always follow, so a later play sends
                    // the dragged position as SEEK_TO.
                    if (fromUser && audioService != null)
                    {
                        boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (isCurrent)
                            audioService.seekTo(progress);
                        setCurrentTimeText( TimeFormat.formatMillis(progress) );
                        
                        if (audioCacheService != null)
                            audioCacheService.putInt(getCurrentFileUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                });
            
            // The pause button is shown only while the service plays this track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
        }
    }
    
    /**
     * Only a positive cached position is applied. With 0, the bar and text stay as they were,
     * unlike updateSeekBarState, which resets them.
     */
    private void restoreCachedProgress(String uri) {
        if (audioCacheService != null)
        {
            int cachedPos = audioCacheService.getInt(uri);
            if (cachedPos > 0 && getSeekBar() != null) {
                seekBar.setMax(Math.max(seekBar.getMax(), cachedPos));
                seekBar.setProgress(cachedPos);
                setCurrentTimeText(TimeFormat.formatMillis(cachedPos));
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the episode layout, whose view IDs every lookup in this class expects.
        setContentView(R.layout.audio_episode_main);
    }
    
}
