/*
 * An IntentService that runs playlist jobs one at a time on its worker thread. LOAD reads a saved
 * playlist file and accepts it only if it is recent enough. EXPAND rebuilds the current playlist
 * with tracks taken from string-array resources and can then save it. SAVE writes the current
 * playlist to a file. Each result goes into the static currentPlaylist and is announced by
 * broadcast. Every step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static helpers can read it from any context, while CANCEL is acted on in onStartCommand as soon
 * as it is delivered.
 */
package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast29879_PlaylistManager extends IntentService
{
  /**
   * Status of the latest step; broadcastError reads it, so setStatus has to run before each error
   * broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written on the main thread and read on the worker thread. It is never reset, so once set,
   * every later LOAD or EXPAND handled by this instance reports a cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it is shared by all instances and outlives the service for as long as the process
   * lives.
   */
  private static Playlist currentPlaylist;
  /**
   * loader and expander hold the job in progress so that the main thread can flag it as cancelled.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistBuilder expander;

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public Podcast29879_PlaylistManager()
  {
    super("Podcast29879_PlaylistManager");
  }

  public void onCreate()
  {
    super.onCreate();
  }

  public void onDestroy()
  {
    // A save in progress is left to finish; only a pending or running load is marked cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
        this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onHandleIntent handles intents in queue order, but onStartCommand runs on the main thread as
    // soon as an intent arrives, so a job already running can be flagged here. The CANCEL intent
    // is still queued afterwards.
    if ((intent != null) && ("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // The service stops itself once the queued intents, this one included, are handled.
    }
    return super.onStartCommand(intent, flags, startId);
  }

  protected void onHandleIntent(Intent workIntent)
  {
    if (workIntent != null)
    {
      String action = workIntent.getAction();

      if ("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = workIntent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME");
        // The default maximum age is 86400000 ms, which is 24 hours.
        long maxAge = workIntent.getLongExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked after loading, so a cancel that arrives during the load wins
          // even if a playlist was read.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || (
            (this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent intent = new Intent();
              intent.setAction("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_LOADED");
              intent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(intent);
            }
          }
          else {
            // The STATUS extra carries the reason that loadPlaylist recorded, such as STALE or
            // NOT_FOUND.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(intent);
          }

        }

      }
      else if ("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the static playlist, so a LOAD or setCurrentPlaylist has to come
        // first.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          int filesId = workIntent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = workIntent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionId = workIntent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = workIntent.getIntExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = workIntent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME");
          // A null file name passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean shouldSave = (!"".equals(fileName)) && (workIntent.getBooleanExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            false));

          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else {
            Playlist original = playlist;
            playlist = null;
            Resources res = getResources();
            if ((res != null) && (original != null)) {
              // The new builder copies the original's metadata and takes its tracks from the four
              // resource arrays. currentPlaylist is replaced only after build returns a playlist.
              this.expander = new Playlist.PlaylistBuilder(original.id, original.name);
              if (this.expander != null) {
                String[] files = res.getStringArray(filesId);
                String[] titles = res.getStringArray(titlesId);
                String[] descriptions = res.getStringArray(descriptionId);
                String[] trackTypes = res.getStringArray(trackTypesId);
                this.expander.description = original.description;
                this.expander.imageUrl = original.imageUrl;
                this.expander.author = original.author;
                this.expander.link = original.link;
                playlist = this.expander
                  .addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Only the builder's own cancel is checked here; the cancelled flag was checked before
          // building.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent intent = new Intent();
              intent.setAction("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intent.addCategory("android.intent.category.DEFAULT");
              // Assigned before sending, so receivers that call getCurrentPlaylist see the
              // expanded playlist.
              currentPlaylist = playlist;
              intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(intent);
            }

            if (shouldSave) {
              savePlaylist(playlist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static playlist holds; a null playlist or a null or empty name ends
        // in ERROR_SAVING.
        savePlaylist(currentPlaylist, workIntent.getStringExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME"));
      }
      else {
        "com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper c) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored text is not a constant name.
      result = PlaylistStatus.valueOf(statusName);
    }

    return result;
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a getStatus call made after any broadcast from this step
        // reads the new value.
        editor.commit();
      }
    }
  }

  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist result = null;

    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null) try {
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      // If the load is cancelled or reports an error, the status stays LOADING and null is
      // returned.
      if ((!this.loader.isCancelled()) && (!this.loader.hasError())) {
        // With the default 86400000 ms, a file stamped 25 hours ago is 90000000 ms old, which is
        // more than the maximum, so it is STALE and null is returned. A maximum of zero or less
        // skips the check, and a timestamp in the future gives a negative age, which also counts
        // as stale.
        long age = now - this.loader.timestamp;
        if ((maxAgeMillis <= 0L) || (
          (age >= 0L) && (age <= maxAgeMillis))) {
          result = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return result;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      // Kept in loader so that a CANCEL can flag it; onDestroy leaves it alone while the status is
      // SAVING.
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null) return;
      try {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached for invalid arguments and for a failed write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev245803.app721966.Podcast29879.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev245803.app721966.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  /**
   * These read SharedPreferences, so they report the last step recorded by any instance, even
   * after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper c) {
    return getStatus(c) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = getStatus(c);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = getStatus(c);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
}
