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
 * Service that owns the audio cache store and forwards the CacheStore calls to it. Loads, saves
 * and downloads run in separate services, and their results come back here as broadcasts.
 */
public class AudioCacheService
  extends Service
  implements CacheStore
{
  private CacheStore.Callback listener;
  private boolean loading;
  private AudioCacheLoaderReceiver loaderReceiver;
  private final Handler handler = new Handler();
  private AudioCacheSaverReceiver saverReceiver;
  private boolean saving;
  /**
   * Name of the save in flight, or empty. Saver replies for any other name are ignored.
   */
  private String pendingSaveName;
  /**
   * Name of the load in flight, or empty. Loader replies for any other name are ignored.
   */
  private String pendingLoadName;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Empty until a loader reply is accepted; switchCacheFile treats empty as nothing loaded.
   */
  private String loadedName = "";
  // cache file to load once the pending save has finished
  private String nextFileName = "";
  private CacheStore cache = new AudioCacheMap();
  
  public AudioCacheService() {}
  
  private void registerAppReceiver(BroadcastReceiver argReceiver, IntentFilter argFilter)
  {
    // The RECEIVER_NOT_EXPORTED flag exists only from API 33, so older versions use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(argReceiver, argFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(argReceiver, argFilter);
    }
  }
  
  /**
   * The status travels as the enum constant's name.
   */
  final void sendStatusBroadcast(String argFileName, CacheState argStatus)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.STATUS_CHANGE");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev245803.app721966.extra.STATUS", argStatus.name());
    localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILE", argFileName);
    sendBroadcast(localIntent);
  }
  
  /**
   * Error broadcasts sent from here carry an empty FILE extra.
   */
  final void sendErrorBroadcast()
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILE", "");
    sendBroadcast(localIntent);
  }
  
  final void sendCancelledBroadcast(String argFileName)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.CANCELLED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", argFileName);
    sendBroadcast(localIntent);
  }
  
  final void saveCacheFile(String argFileName)
  {
    // Empty or null names are ignored. A name already being saved is not sent again until its
    // reply clears pendingSaveName.
    if ((argFileName != null) && (argFileName.length() > 0) && (cache != null) && (!argFileName.equals(pendingSaveName)))
    {
      Intent localIntent = new Intent(this, AudioCacheSaver.class);
      // The store travels to the saver as an AudioCacheMap extra, so the cast requires cache to be
      // that class.
      localIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUDIO_CACHE", (AudioCacheMap)cache);
      localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", argFileName);
      saving = true;
      pendingSaveName = argFileName;
      startService(localIntent);
    }
  }
  
  final void loadCacheFile(String argFileName)
  {
    // Same rule as for saves: a name already being loaded is not requested twice.
    if ((argFileName != null) && (argFileName.length() > 0) && (cache != null) && (!argFileName.equals(pendingLoadName)))
    {
      Intent localIntent = new Intent(this, AudioCacheLoader.class);
      localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", argFileName);
      loading = true;
      pendingLoadName = argFileName;
      startService(localIntent);
      // A direct load of the queued file clears the queue, so a later save reply does not load it
      // a second time.
      if (argFileName.equals(nextFileName)) {
        nextFileName = "";
      }
    }
  }
  
  // Saves the currently loaded cache first; the new file is loaded when the save is done.
  public final void switchCacheFile(String argFileName)
  {
    // argFileName must not be null; an empty name does nothing. With no cache loaded yet, the file
    // is loaded at once without a save.
    if (argFileName.length() > 0)
    {
      if ((loadedName != null) && (loadedName.length() != 0))
      {
        if (!argFileName.equals(loadedName))
        {
          nextFileName = argFileName;
          // Saves under the name of the cache that is currently loaded. The saver receiver loads
          // nextFileName once that save reports SAVED, CANCELLED or ERROR.
          saveCacheFile(loadedName);
        }
        else
        {
          // The requested file is already loaded, so any earlier queued switch is dropped.
          nextFileName = "";
        }
      }
      else
      {
        loadCacheFile(argFileName);
      }
    }
  }
  
  public final void cancelDownload(String argUri)
  {
    if ((cache != null) && (argUri != null) && (argUri.length() > 0))
    {
      CacheState localState = cache.getType(argUri);
      // Only an item in DOWNLOADING state gets a cancel request; QUEUED items are left alone.
      if ((localState != CacheState.QUEUED) && (localState == CacheState.DOWNLOADING))
      {
        Intent localIntent = new Intent("com.mivorio.dev245803.app721966.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", argUri);
        startService(localIntent);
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
    final String str1 = cache.getString(argUri);
    if ((str1 != null) && (str1.length() > 0))
    {
      if (new File(str1).exists())
      {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
          @Override
          public void onDeleteResult(boolean argResult)
          {
            if (argResult)
            {
              cache.putBoolean(argUri, false);
              cache.putAs(argUri, CacheState.READY);
              Intent localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DELETED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", argUri);
              localIntent.putExtra("com.mivorio.dev245803.app721966.extra.TO_PATH", str1);
              sendBroadcast(localIntent);
              return;
            }
            String str2 = getString(R.string.unable_to_delete_file, str1);
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE", str2);
            localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", argUri);
            sendBroadcast(localIntent);
          }
        }).execute(new String[] { str1 });
      }
      else
      {
        // The file is already gone, so only the cache state is reset and no broadcast is sent.
        cache.putBoolean(argUri, false);
        cache.putAs(argUri, CacheState.READY);
      }
    }
    // Also true when the item has no stored path and nothing was done.
    return true;
  }
  
  public final boolean download(String argUri, boolean argOverwrite, boolean argAutoPlay)
  {
    if ((cache == null) || (argUri == null) || (argUri.length() <= 0)) {
      return false;
    }
    // Without overwrite, an item whose file still exists is reported as ALREADY_IN_CACHE instead
    // of being downloaded again.
    if (!argOverwrite)
    {
      boolean bool = cache.isDownloaded(argUri);
      if (bool)
      {
        String str1 = cache.getString(argUri);
        if (new File(str1).exists())
        {
          cache.putAs(argUri, CacheState.READY);
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ALREADY_IN_CACHE");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          localIntent2.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", argUri);
          localIntent2.putExtra("com.mivorio.dev245803.app721966.extra.TO_PATH", str1);
          localIntent2.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", argAutoPlay);
          sendBroadcast(localIntent2);
          return true;
        }
      }
    }
    if (StorageUtils.isExternalStorageAvailable())
    {
      // The item is QUEUED until the downloader's DOWNLOADING broadcast moves it on.
      cache.putAs(argUri, CacheState.QUEUED);
      new File(cache.getName()).mkdirs();
      // The target path is taken from getDescription and stored as the item's string; TO_PATH
      // below reads it back from there.
      String str2 = cache.getDescription(argUri);
      cache.putString(argUri, str2);
      Intent localIntent1 = new Intent(this, FileDownloader.class);
      localIntent1.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", argUri);
      localIntent1.putExtra("com.mivorio.dev245803.app721966.extra.TO_PATH", cache.getString(argUri));
      localIntent1.putExtra("com.mivorio.dev245803.app721966.extra.ACCEPT_HEADER", "audio/*");
      localIntent1.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", argAutoPlay);
      // argOverwrite controls the cache check above and is also passed on to the downloader.
      localIntent1.putExtra("com.mivorio.dev245803.app721966.extra.OVERWRITE", argOverwrite);
      ArrayList<String> localArrayList = new ArrayList<>();
      localArrayList.add("text/html");
      localIntent1.putStringArrayListExtra("com.mivorio.dev245803.app721966.extra.UNACCEPTABLE_MIME_TYPES", localArrayList);
      startService(localIntent1);
      return true;
    }
    return false;
  }
  
  /**
   * All CacheStore methods delegate to cache. Once onDestroy has set it to null, reads return
   * neutral defaults and writes are dropped.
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
  public IBinder onBind(Intent arg1)
  {
    return new ServiceBinder<>(this);
  }
  
  @Override
  public void onCreate()
  {
    // A fresh map replaces a null store or the shared EMPTY instance, so the listener below is
    // never set on the shared one.
    if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
      cache = new AudioCacheMap();
    }
    // Every item change becomes a STATUS_CHANGE broadcast and is also passed to the client
    // callback, if one is set.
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
    if (downloaderReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED");
      localIntentFilter3.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADING");
      localIntentFilter3.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED");
      localIntentFilter3.addAction("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, localIntentFilter3);
      }
    }
    if (saverReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.SAVED");
      localIntentFilter2.addAction("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.CANCELLED");
      localIntentFilter2.addAction("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        registerAppReceiver(saverReceiver, localIntentFilter2);
        // Save and load state starts clear whenever the receivers are registered.
        saving = false;
        pendingSaveName = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.LOADED");
      localIntentFilter1.addAction("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.CANCELLED");
      localIntentFilter1.addAction("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        registerAppReceiver(loaderReceiver, localIntentFilter1);
        loading = false;
        pendingLoadName = "";
      }
    }
  }
  
  @Override
  public void onDestroy()
  {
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
      pendingSaveName = "";
    }
    if (loaderReceiver != null)
    {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      pendingLoadName = "";
    }
    // pendingSaveName was cleared above, so this final save is not skipped as a duplicate. The
    // saver receiver is already unregistered, so its reply is not handled here and no queued
    // switch runs.
    saveCacheFile(loadedName);
    if (cache != null) {
      cache.setListener(null);
    }
    // From here on the delegating methods see no store.
    cache = null;
  }
  
  @Override
  public int onStartCommand(Intent argIntent, int flags, int argStartId)
  {
    String str1 = argIntent.getAction();
    // START and SET_ITEM only start the service and do nothing more here.
    if (!str1.equals("com.mivorio.dev245803.app721966.AudioCache.action.START")) {
      if (str1.equals("com.mivorio.dev245803.app721966.AudioCache.action.SAVE_CACHE"))
      {
        String str3 = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((str3 == null) || (str3.length() == 0)) {
          // A missing or empty file name falls back to the default cache file.
          str3 = "com.mivorio.dev245803.app721966_cache.dat";
        }
        saveCacheFile(str3);
      }
      else if (str1.equals("com.mivorio.dev245803.app721966.AudioCache.action.LOAD_CACHE"))
      {
        String str2 = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((str2 == null) || (str2.length() == 0)) {
          str2 = "com.mivorio.dev245803.app721966_cache.dat";
        }
        loadCacheFile(str2);
      }
      else if (!str1.equals("com.mivorio.dev245803.app721966.AudioCache.action.SET_ITEM"))
      {
        if (str1.equals("com.mivorio.dev245803.app721966.AudioCache.action.DOWNLOAD"))
        {
          String str5 = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
          download(str5, argIntent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.OVERWRITE", false), argIntent.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false));
        }
        else if (str1.equals("com.mivorio.dev245803.app721966.AudioCache.action.DELETE"))
        {
          String str4 = argIntent.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
          deleteCachedFile(str4);
        }
      }
    }
    // 2 is START_NOT_STICKY: the service is not restarted with a null intent after being killed.
    return 2;
  }
  
  @Override
  public boolean onUnbind(Intent argIntent)
  {
    // Returning true makes the system call onRebind when a client binds again.
    return true;
  }
  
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
    // Only the client callback is replaced; the store keeps the internal forwarder, which calls
    // this one.
    listener = argListener;
  }
  
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver() {}
    
    @Override
    public void onReceive(Context arg1, Intent arg2)
    {
      String str1 = arg2.getAction();
      if ("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.LOADED".equals(str1))
      {
        final String str4 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        // Replies whose file name is not the pending load are ignored, so a late reply for an
        // older request cannot replace the cache.
        if ((str4 != null) && (str4.equals(pendingLoadName)))
        {
          loadedName = str4;
          // The live store is replaced by the map the loader sent back. The new store gets the
          // same forwarding listener as in onCreate, so status broadcasts and the client callback
          // keep working.
          cache = ((AudioCacheMap)arg2.getParcelableExtra("com.mivorio.dev245803.app721966.extra.AUDIO_CACHE"));
          // Clears the queued switch when the file that was just loaded is the one it was waiting
          // for.
          if (str4.equals(nextFileName)) {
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
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.LOADED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          localIntent3.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", str4);
          sendBroadcast(localIntent3);
          loading = false;
          pendingLoadName = "";
        }
      }
      else if ("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.CANCELLED".equals(str1))
      {
        String str3 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((str3 != null) && (str3.equals(pendingLoadName)))
        {
          sendCancelledBroadcast(str3);
          loading = false;
          pendingLoadName = "";
        }
      }
      else if ("com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.ERROR".equals(str1))
      {
        String str2 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((str2 != null) && (str2.equals(pendingLoadName)))
        {
          sendErrorBroadcast();
          loading = false;
          pendingLoadName = "";
        }
      }
    }
  }
  
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver() {}
    
    @Override
    public void onReceive(Context arg1, Intent arg2)
    {
      String str1 = arg2.getAction();
      if ("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.SAVED".equals(str1))
      {
        String str3 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((str3 != null) && (str3.equals(pendingSaveName)))
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.SAVED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FILENAME", str3);
          sendBroadcast(localIntent);
          saving = false;
          pendingSaveName = "";
          // A queued switch proceeds on every outcome of the save, so the next file is loaded even
          // if the save failed or was cancelled.
          if ((nextFileName != null) && (nextFileName.length() > 0))
          {
            loadCacheFile(nextFileName);
            nextFileName = "";
          }
        }
      }
      else if ("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.CANCELLED".equals(str1))
      {
        String str2 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((str2 != null) && (str2.equals(pendingSaveName)))
        {
          sendCancelledBroadcast(str2);
          saving = false;
          pendingSaveName = "";
          if ((nextFileName != null) && (nextFileName.length() > 0))
          {
            loadCacheFile(nextFileName);
            nextFileName = "";
          }
        }
      }
      else if ("com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.ERROR".equals(str1))
      {
        String str4 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.FILENAME");
        if ((str4 != null) && (str4.equals(pendingSaveName)))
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
  
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}
    
    @Override
    public void onReceive(Context arg1, Intent arg2)
    {
      String localObject = arg2.getAction();
      if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADING".equals(localObject))
      {
        String str4 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
        // Only URIs the store already holds are updated; broadcasts for unknown ones are ignored.
        if ((str4 != null) && (str4.length() > 0) && (cache.hasItem(str4)))
        {
          String str5 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.TO_PATH");
          cache.putAs(str4, CacheState.DOWNLOADING);
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADING");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", str4);
          localIntent.putExtra("com.mivorio.dev245803.app721966.extra.TO_PATH", str5);
          sendBroadcast(localIntent);
        }
      }
      // This starts a new if chain, but the actions are distinct, so at most one branch runs per
      // broadcast.
      if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED".equals(localObject))
      {
        String str1 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
        if ((str1 != null) && (str1.length() > 0) && (cache.hasItem(str1)))
        {
          String str2 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.TO_PATH");
          // The flag is set true when the download completes and reset to false when the file is
          // deleted.
          cache.putBoolean(str1, true);
          cache.putAs(str1, CacheState.DOWNLOADED);
          boolean bool = arg2.getBooleanExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", false);
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.DOWNLOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", str1);
          localIntent.putExtra("com.mivorio.dev245803.app721966.extra.TO_PATH", str2);
          localIntent.putExtra("com.mivorio.dev245803.app721966.extra.AUTOPLAY", bool);
          sendBroadcast(localIntent);
        }
      }
      else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED".equals(localObject))
      {
        String str3 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
        if ((str3 != null) && (str3.length() > 0) && (cache.hasItem(str3))) {
          cache.putAs(str3, CacheState.CANCELLED);
        }
      }
      else if ("com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR".equals(localObject))
      {
        String str6 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.FROM_URI");
        if ((str6 != null) && (str6.length() > 0) && (cache.hasItem(str6)))
        {
          cache.putAs(str6, CacheState.ERROR);
          String str7 = arg2.getStringExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE");
          if ((str7 != null) && (str7.length() > 0))
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev245803.app721966.AudioCache.broadcast.ERROR");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.mivorio.dev245803.app721966.extra.FROM_URI", str6);
            localIntent.putExtra("com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE", str7);
            sendBroadcast(localIntent);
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
