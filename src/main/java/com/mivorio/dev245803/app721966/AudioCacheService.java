/*
 * Keeps a uri-keyed audio cache in a map, offers it to bound clients as a CacheStore, and drives
 * three helper services (AudioCacheSaver, AudioCacheLoader, FileDownloader) by starting them with
 * intents. Their results come back as broadcasts to three inner receivers registered in onCreate.
 * These update the map, clear the matching pending state and re-announce the outcome as AudioCache
 * broadcasts. Saves and loads are matched to replies by pendingSaveName and pendingLoadName, and
 * replies for any other name are ignored. switchCacheFile chains a save of the loaded file to a
 * later load through nextFileName, which the saver receiver consumes once the save ends, whether
 * it succeeded, was cancelled or failed.
 */
package com.mivorio.dev245803.app721966;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev245803.app721966.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Works both as a started service, driven by action intents in onStartCommand, and as a bound one
 * whose clients call the CacheStore methods directly through the binder.
 */
public class AudioCacheService
  extends Service
  implements CacheStore
{
  /**
   * External callback stored by setListener; it is called after each STATUS_CHANGE broadcast by
   * the wrapper listener attached to the map.
   */
  private CacheStore.Callback listener;
  private boolean loading;
  private AudioCacheLoaderReceiver loaderReceiver;
  private final Handler handler = new Handler();
  private AudioCacheSaverReceiver saverReceiver;
  private boolean saving;
  /**
   * Name of the save in flight, or empty when none is; a second save request for the same name is
   * dropped until a reply for that name clears it.
   */
  private String pendingSaveName;
  /**
   * Name of the load in flight, or empty when none is; only a loader reply carrying this exact
   * name is acted on.
   */
  private String pendingLoadName;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Set only when the loader reports LOADED. While it is empty, switchCacheFile loads directly and
   * the save in onDestroy is rejected by saveCacheFile's empty-name check.
   */
  private String loadedName = "";
  // cache file to load once the pending save has finished
  private String nextFileName = "";
  /**
   * Replaced as a whole when a load completes and set to null in onDestroy, which is why every
   * delegate and helper checks it for null.
   */
  private CacheStore cache = new AudioCacheMap();
  
  public AudioCacheService() {}
  
  /**
   * From Tiramisu the flag form registers the receivers as not exported, so only broadcasts sent
   * from within the app reach them.
   */
  private void registerAppReceiver(BroadcastReceiver argReceiver, IntentFilter argFilter)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(argReceiver, argFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(argReceiver, argFilter);
    }
  }
  
  /**
   * Sent for every item state change through the wrapper listener; the state travels as its enum
   * name string under the STATUS key.
   */
  final void sendStatusBroadcast(String argFileName, CacheState argStatus)
  {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
    statusIntent.addCategory("android.intent.category.DEFAULT");
    statusIntent.putExtra("com.mivorio.dev245803.app721966.extra.STATUS", argStatus.name());
    statusIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILE", argFileName);
    sendBroadcast(statusIntent);
  }
  
  /**
   * Carries no message and an empty FILE extra; used for loader and saver errors and for
   * downloader errors that arrive without a message.
   */
  final void sendErrorBroadcast()
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILE", "");
    sendBroadcast(errorIntent);
  }
  
  /**
   * Puts the name under the FILENAME key, not the FILE key used by the status and error
   * broadcasts.
   */
  final void sendCancelledBroadcast(String argFileName)
  {
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
    cancelledIntent.addCategory("android.intent.category.DEFAULT");
    cancelledIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", argFileName);
    sendBroadcast(cancelledIntent);
  }
  
  /**
   * Rejects null or empty names, a null cache and a name already being saved. The map itself goes
   * into the intent, so the cast relies on cache always holding an AudioCacheMap. Example:
   * save("a.dat") twice in a row starts one save, but save("b.dat") meanwhile overwrites
   * pendingSaveName, so the later reply for "a.dat" is ignored.
   */
  final void saveCacheFile(String argFileName)
  {
    if ((argFileName != null) && (argFileName.length() > 0) && (cache != null) && (!argFileName.equals(pendingSaveName)))
    {
      Intent saveIntent = new Intent(this, AudioCacheSaver.class);
      saveIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUDIO_CACHE", (AudioCacheMap)cache);
      saveIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", argFileName);
      saving = true;
      pendingSaveName = argFileName;
      startService(saveIntent);
    }
  }
  
  /**
   * Applies the same guards as saveCacheFile, checked against pendingLoadName.
   */
  final void loadCacheFile(String argFileName)
  {
    if ((argFileName != null) && (argFileName.length() > 0) && (cache != null) && (!argFileName.equals(pendingLoadName)))
    {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", argFileName);
      loading = true;
      pendingLoadName = argFileName;
      startService(loadIntent);
      // Clears a queued switch to this same file so the saver receiver does not load it a second
      // time.
      if (argFileName.equals(nextFileName)) {
        nextFileName = "";
      }
    }
  }
  
  // Saves the currently loaded cache first; the new file is loaded when the save is done.
  public final void switchCacheFile(String argFileName)
  {
    // The name must be non-null, since length() is called on it. Example: with "a.dat" loaded,
    // switching to "b.dat" queues "b.dat" and saves "a.dat", and the saver reply then loads
    // "b.dat". Switching to "a.dat" again only drops any queued switch. With nothing loaded yet,
    // the file is loaded at once.
    if (argFileName.length() > 0)
    {
      if ((loadedName != null) && (loadedName.length() != 0))
      {
        if (!argFileName.equals(loadedName))
        {
          nextFileName = argFileName;
          saveCacheFile(loadedName);
        }
        else
        {
          nextFileName = "";
        }
      }
      else
      {
        loadCacheFile(argFileName);
      }
    }
  }
  
  /**
   * Only an item whose state is DOWNLOADING gets a cancel request; queued or other items are left
   * as they are. The item's state becomes CANCELLED only when the downloader's CANCELLED broadcast
   * reaches FileDownloaderReceiver.
   */
  public final void cancelDownload(String argUri)
  {
    if ((cache != null) && (argUri != null) && (argUri.length() > 0))
    {
      CacheState itemState = cache.getType(argUri);
      if ((itemState != CacheState.QUEUED) && (itemState == CacheState.DOWNLOADING))
      {
        Intent cancelIntent = new Intent("com.mivorio.dev245803.app721966.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", argUri);
        startService(cancelIntent);
      }
    }
  }
  
  public final boolean deleteCachedFile(final String argUri)
  {
    // Returns false and does nothing unless storage is available and isDownloaded is true for this
    // uri. A true result only means deletion was started or the state was reset; the outcome
    // arrives as a DELETED or ERROR broadcast.
    if ((cache == null) || (argUri == null) || (argUri.length() <= 0) || (!StorageUtils.isExternalStorageAvailable()) || (!cache.isDownloaded(argUri))) {
      return false;
    }
    // The stored path for the uri, as written by download from getDescription.
    final String filePath = cache.getString(argUri);
    // With no stored path nothing changes, yet the method still returns true.
    if ((filePath != null) && (filePath.length() > 0))
    {
      if (new File(filePath).exists())
      {
        // Deletion runs in FileDeleteTask, and the callback below handles its result later; the
        // method has already returned true by then.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
          @Override
          public void onDeleteResult(boolean argResult)
          {
            if (argResult)
            {
              // Clears the downloaded flag and sets the item to READY, so a later download call
              // fetches the file again instead of reporting it as cached.
              cache.putBoolean(argUri, false);
              cache.putAs(argUri, CacheState.READY);
              Intent deletedIntent = new Intent();
              deletedIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
              deletedIntent.addCategory("android.intent.category.DEFAULT");
              deletedIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", argUri);
              deletedIntent.putExtra("com.mivorio.dev245803.app721966.extra.TO_PATH", filePath);
              sendBroadcast(deletedIntent);
              return;
            }
            // The message is built from a string resource with the path filled in, and goes out
            // together with the uri.
            String errorMessage = getString(R.string.unable_to_delete_file, filePath);
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
            errorIntent.addCategory("android.intent.category.DEFAULT");
            errorIntent.putExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE", errorMessage);
            errorIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", argUri);
            sendBroadcast(errorIntent);
          }
        }).execute(new String[] { filePath });
      }
      else
      {
        // The file is already gone, so only the cache entry is reset and no DELETED broadcast is
        // sent.
        cache.putBoolean(argUri, false);
        cache.putAs(argUri, CacheState.READY);
      }
    }
    return true;
  }
  
  /**
   * Returns false for a null cache, an empty or null uri, or when external storage is unavailable.
   * True means either an ALREADY_IN_CACHE broadcast was sent or the downloader was started.
   */
  public final boolean download(String argUri, boolean argOverwrite, boolean argAutoPlay)
  {
    if ((cache == null) || (argUri == null) || (argUri.length() <= 0)) {
      return false;
    }
    // Without overwrite, a downloaded item whose file still exists is answered at once. If the
    // flag is set but the file is missing, the code falls through and downloads it again.
    if (!argOverwrite)
    {
      boolean alreadyDownloaded = cache.isDownloaded(argUri);
      if (alreadyDownloaded)
      {
        String cachedPath = cache.getString(argUri);
        if (new File(cachedPath).exists())
        {
          cache.putAs(argUri, CacheState.READY);
          Intent alreadyCachedIntent = new Intent();
          alreadyCachedIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
          alreadyCachedIntent.addCategory("android.intent.category.DEFAULT");
          alreadyCachedIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", argUri);
          alreadyCachedIntent.putExtra("com.mivorio.dev245803.app721966.extra.TO_PATH", cachedPath);
          alreadyCachedIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", argAutoPlay);
          sendBroadcast(alreadyCachedIntent);
          return true;
        }
      }
    }
    if (StorageUtils.isExternalStorageAvailable())
    {
      // The item is QUEUED until FileDownloader reports DOWNLOADING. cancelDownload ignores items
      // in this state.
      cache.putAs(argUri, CacheState.QUEUED);
      // The cache's name is used as the download directory, and mkdirs does nothing if it already
      // exists.
      new File(cache.getName()).mkdirs();
      // The target path comes from getDescription and is stored as the item's string, so later
      // checks in download and deleteCachedFile read the same path.
      String targetPath = cache.getDescription(argUri);
      cache.putString(argUri, targetPath);
      Intent downloadIntent = new Intent(this, FileDownloader.class);
      downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", argUri);
      downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.TO_PATH", cache.getString(argUri));
      downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.ACCEPT_HEADER", "audio/*");
      downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", argAutoPlay);
      // argOverwrite controls the cache check above and is also passed on to the downloader.
      downloadIntent.putExtra("com.mivorio.dev245803.app721966.extra.OVERWRITE", argOverwrite);
      ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
      unacceptableMimeTypes.add("text/html");
      downloadIntent.putStringArrayListExtra("com.mivorio.dev245803.app721966.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
      startService(downloadIntent);
      return true;
    }
    return false;
  }
  
  /**
   * Each CacheStore getter delegates to the map and returns a neutral value when cache is null
   * (after onDestroy): an empty item, -1, an empty string, NONE or false.
   */
  @Override
  public final CacheItem getItem(String argUri)
  {
    if (cache != null) {
      return cache.getItem(argUri);
    }
    return CacheItem.empty();
  }
  
  @Override
  public final int getInt(String argUri)
  {
    if (cache != null) {
      return cache.getInt(argUri);
    }
    return -1;
  }
  
  @Override
  public final String getName()
  {
    if (cache != null) {
      return cache.getName();
    }
    return "";
  }
  
  @Override
  public final CacheState getType(String argUri)
  {
    if (cache != null) {
      return cache.getType(argUri);
    }
    return CacheState.NONE;
  }
  
  @Override
  public final String getString(String argUri)
  {
    if (cache != null) {
      return cache.getString(argUri);
    }
    return "";
  }
  
  @Override
  public final String getTitle(String argUri)
  {
    if (cache != null) {
      return cache.getTitle(argUri);
    }
    return "";
  }
  
  @Override
  public final String getDescription(String argUri)
  {
    if (cache != null) {
      return cache.getDescription(argUri);
    }
    return "";
  }
  
  @Override
  public final boolean hasItem(String argUri)
  {
    if (cache != null) {
      return cache.hasItem(argUri);
    }
    return false;
  }
  
  @Override
  public final boolean isDownloaded(String argUri)
  {
    if (cache != null) {
      return cache.isDownloaded(argUri);
    }
    return false;
  }
  
  @Override
  public IBinder onBind(Intent argIntent)
  {
    // Each bind gets a new ServiceBinder wrapping this service instance.
    return new ServiceBinder<>(this);
  }
  
  @Override
  public void onCreate()
  {
    // Keeps the map created at field initialisation, replacing it only when it is null or the
    // shared EMPTY instance.
    if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
      cache = new AudioCacheMap();
    }
    // Every item change in the map becomes a STATUS_CHANGE broadcast first and is then forwarded
    // to the external listener, if one is set.
    cache.setListener(new CacheStore.Callback()
    {
      @Override
      public void onItemChanged(String argUri, CacheState argType)
      {
        sendStatusBroadcast(argUri, argType);
        if (listener != null) {
          listener.onItemChanged(argUri, argType);
        }
      }
    });
    // Each receiver is created and registered only if it does not exist yet, so onCreate never
    // registers one twice.
    if (downloaderReceiver == null)
    {
      IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, downloaderFilter);
      }
    }
    if (saverReceiver == null)
    {
      IntentFilter saverFilter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory("android.intent.category.DEFAULT");
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        registerAppReceiver(saverReceiver, saverFilter);
        // Starts with no save pending, so the first save request cannot be blocked by a stale
        // name.
        saving = false;
        pendingSaveName = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory("android.intent.category.DEFAULT");
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        registerAppReceiver(loaderReceiver, loaderFilter);
        // Starts with no load pending, for the same reason as for saves.
        loading = false;
        pendingLoadName = "";
      }
    }
  }
  
  @Override
  public void onDestroy()
  {
    // Receivers are unregistered before cache is nulled, so their handlers, which call cache
    // without a null check, never run once it is gone.
    if (downloaderReceiver != null)
    {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      // Clearing the pending name lets the final save below pass the duplicate check, even if a
      // save of the same file is still running; its reply will not reach this instance.
      pendingSaveName = "";
    }
    if (loaderReceiver != null)
    {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      pendingLoadName = "";
    }
    // Hands the current map to the saver before cache is nulled; nothing is saved if no file was
    // ever loaded.
    saveCacheFile(loadedName);
    if (cache != null) {
      cache.setListener(null);
    }
    // From here on every delegate returns its default value and put calls do nothing.
    cache = null;
  }
  
  @Override
  public int onStartCommand(Intent argIntent, int flags, int argStartId)
  {
    // START and SET_ITEM are accepted but do nothing here, and unknown actions are ignored.
    // SAVE_CACHE and LOAD_CACHE fall back to a fixed file name when none is given.
    String action = argIntent.getAction();
    if (!action.equals("com.mivorio.dev245803.app721966.AudioCache.action.START")) {
      if (action.equals("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE"))
      {
        String fileName = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((fileName == null) || (fileName.length() == 0)) {
          fileName = "com.mivorio.dev245803.app721966_cache.dat";
        }
        saveCacheFile(fileName);
      }
      else if (action.equals("com.mivorio.dev245803.app721966.AudioCache.action.LOAD_CACHE"))
      {
        String fileName = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((fileName == null) || (fileName.length() == 0)) {
          fileName = "com.mivorio.dev245803.app721966_cache.dat";
        }
        loadCacheFile(fileName);
      }
      else if (!action.equals("com.mivorio.dev245803.app721966.AudioCache.action.SET_ITEM"))
      {
        if (action.equals("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD"))
        {
          String uri = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
          download(uri, argIntent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.OVERWRITE", false), argIntent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false));
        }
        else if (action.equals("com.mivorio.dev245803.app721966.AudioCache.action.DELETE"))
        {
          String uri = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
          deleteCachedFile(uri);
        }
      }
    }
    // The value 2 is START_NOT_STICKY, so the system does not restart the service on its own after
    // killing it.
    return 2;
  }
  
  @Override
  public boolean onUnbind(Intent argIntent)
  {
    // Returning true asks the system to call onRebind when a client binds again.
    return true;
  }
  
  /**
   * Like the getters, each put call delegates to the map and does nothing once cache is null, so
   * writes after onDestroy are lost.
   */
  @Override
  public final void putAs(String argUri, CacheState argType)
  {
    if (cache != null) {
      cache.putAs(argUri, argType);
    }
  }
  
  @Override
  public final void putInt(String argUri, int argValue)
  {
    if (cache != null) {
      cache.putInt(argUri, argValue);
    }
  }
  
  @Override
  public final void putIntAs(String argUri, int argValue, CacheState argType)
  {
    if (cache != null) {
      cache.putIntAs(argUri, argValue, argType);
    }
  }
  
  @Override
  public final void putString(String argUri, String argValue)
  {
    if (cache != null) {
      cache.putString(argUri, argValue);
    }
  }
  
  @Override
  public final void putBoolean(String argName, boolean argValue)
  {
    if (cache != null) {
      cache.putBoolean(argName, argValue);
    }
  }
  
  @Override
  public final void setListener(CacheStore.Callback argListener)
  {
    // The wrapper listeners read this field on every change, so a new listener takes effect at
    // once, and null stops the forwarding but not the status broadcasts.
    listener = argListener;
  }
  
  /**
   * Completes or abandons the load named by pendingLoadName; replies for any other name, such as
   * one superseded by a later loadCacheFile, are ignored.
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver() {}
    
    @Override
    public void onReceive(Context argContext, Intent argIntent)
    {
      String action = argIntent.getAction();
      if ("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        final String fileName = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(pendingLoadName)))
        {
          loadedName = fileName;
          // The loaded map replaces the whole cache. It then gets the same wrapper listener as in
          // onCreate so that status broadcasts continue for the new contents.
          cache = ((AudioCacheMap)argIntent.getParcelableExtra("com.mivorio.dev245803.app721966.extra.AUDIO_CACHE"));
          // Drops a queued switch to this same file so it is not loaded again after a save.
          if (fileName.equals(nextFileName)) {
            nextFileName = "";
          }
          cache.setListener(new CacheStore.Callback()
          {
            @Override
            public void onItemChanged(String argUri, CacheState argType)
            {
              sendStatusBroadcast(argUri, argType);
              if (listener != null) {
                listener.onItemChanged(argUri, argType);
              }
            }
          });
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          loadedIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", fileName);
          sendBroadcast(loadedIntent);
          loading = false;
          pendingLoadName = "";
        }
      }
      else if ("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String fileName = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(pendingLoadName)))
        {
          // On cancel or error, only the pending load is cleared; the old map and loadedName stay
          // in place.
          sendCancelledBroadcast(fileName);
          loading = false;
          pendingLoadName = "";
        }
      }
      else if ("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String fileName = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(pendingLoadName)))
        {
          sendErrorBroadcast();
          loading = false;
          pendingLoadName = "";
        }
      }
    }
  }
  
  /**
   * Each save outcome (saved, cancelled or failed) clears the pending save and then starts any
   * queued load, so switchCacheFile always moves on to the new file.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver() {}
    
    @Override
    public void onReceive(Context argContext, Intent argIntent)
    {
      String action = argIntent.getAction();
      if ("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String fileName = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(pendingSaveName)))
        {
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.SAVED");
          savedIntent.addCategory("android.intent.category.DEFAULT");
          savedIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", fileName);
          sendBroadcast(savedIntent);
          saving = false;
          pendingSaveName = "";
          // Example: after a switch from "a.dat" to "b.dat", the SAVED reply for "a.dat" loads
          // "b.dat". Clearing nextFileName here also covers the case where loadCacheFile rejects
          // the name, for example because "b.dat" is already loading.
          if ((nextFileName != null) && (nextFileName.length() > 0))
          {
            loadCacheFile(nextFileName);
            nextFileName = "";
          }
        }
      }
      else if ("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String fileName = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(pendingSaveName)))
        {
          sendCancelledBroadcast(fileName);
          saving = false;
          pendingSaveName = "";
          if ((nextFileName != null) && (nextFileName.length() > 0))
          {
            loadCacheFile(nextFileName);
            nextFileName = "";
          }
        }
      }
      else if ("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String fileName = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(pendingSaveName)))
        {
          sendErrorBroadcast();
          saving = false;
          pendingSaveName = "";
          if ((nextFileName != null) && (nextFileName.length() > 0))
          {
            loadCacheFile(nextFileName);
            nextFileName = "";
          }
        }
      }
    }
  }
  
  /**
   * Acts only on uris already held in the cache; downloader events for unknown or empty uris are
   * dropped.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}
    
    @Override
    public void onReceive(Context argContext, Intent argIntent)
    {
      String action = argIntent.getAction();
      if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String uri = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.hasItem(uri)))
        {
          String toPath = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.TO_PATH");
          // DOWNLOADING replaces QUEUED, which from now on lets cancelDownload send a cancel
          // request.
          cache.putAs(uri, CacheState.DOWNLOADING);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory("android.intent.category.DEFAULT");
          downloadingIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", uri);
          downloadingIntent.putExtra("com.mivorio.dev245803.app721966.extra.TO_PATH", toPath);
          sendBroadcast(downloadingIntent);
        }
      }
      if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String uri = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.hasItem(uri)))
        {
          String toPath = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.TO_PATH");
          // The downloaded flag is what download and deleteCachedFile test through isDownloaded.
          cache.putBoolean(uri, true);
          cache.putAs(uri, CacheState.DOWNLOADED);
          // Echoes the autoplay choice that download passed to the downloader, so the receiver of
          // DOWNLOADED can act on it.
          boolean autoPlay = argIntent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
          Intent downloadedIntent = new Intent();
          downloadedIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
          downloadedIntent.addCategory("android.intent.category.DEFAULT");
          downloadedIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", uri);
          downloadedIntent.putExtra("com.mivorio.dev245803.app721966.extra.TO_PATH", toPath);
          downloadedIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", autoPlay);
          sendBroadcast(downloadedIntent);
        }
      }
      else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.hasItem(uri))) {
          // Only the item state changes; no AudioCache broadcast is sent here for a cancelled
          // download.
          cache.putAs(uri, CacheState.CANCELLED);
        }
      }
      else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (cache.hasItem(uri)))
        {
          cache.putAs(uri, CacheState.ERROR);
          String errorMessage = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
          // A message, when present, goes out together with the uri; otherwise only the generic
          // error broadcast is sent, and it carries no uri.
          if ((errorMessage != null) && (errorMessage.length() > 0))
          {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
            errorIntent.addCategory("android.intent.category.DEFAULT");
            errorIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", uri);
            errorIntent.putExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE", errorMessage);
            sendBroadcast(errorIntent);
          }
          else
          {
            sendErrorBroadcast();
          }
        }
      }
    }
  }
}
