/*
 * Keeps download state for audio URIs in the active AudioCacheMap and runs the worker services
 * that save, load, merge and download it: AudioCacheSaver, AudioCacheLoader, FileDownloader and
 * AudioCacheUpdater. Commands come in through onStartCommand actions or through the CacheSession
 * methods reached via the binder. Every result comes back as a local broadcast, which one of the
 * four inner receivers handles. Shared state ties the paths together. pendingSaveFilename and
 * loadingFilename guard against repeated save and load requests. pendingDownloads and
 * activeDownloadCount decide when the foreground notification goes away. Status changes stamp
 * lastChangeTime, and a confirmed save moves lastSaveTime. onCreate must register the receivers
 * before any command arrives, and selectCacheFile saves the outgoing map before it opens the next
 * one.
 */
package com.Music.CNCO.Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing CacheSession lets bound clients query items and start or cancel downloads directly,
 * while other callers reach the same methods through intent actions. Its state lives in instance
 * fields, apart from the static registry of maps.
 */
public class AudioCacheService extends Service implements CacheSession
{
   /**
    * Name of the SharedPreferences file that markNotFound and loadAndMerge share, so a merge
    * source that has vanished is remembered across runs.
    */
   private static final String PREFERENCES_FILENAME = "AudioCacheService";
   /**
    * Joined with a cache filename to form the flag key, so filename "old.cache" gives the
    * preference key "notfound_old.cache".
    */
   private static final String PREF_FILE_NOT_FOUND  = "notfound_";

   // The currently-active cache map is referred to internally
   // as 'AudioCacheService.cacheMap'. Whenever a new cache file is
   // selected (see selectCacheFile()), the current cache map is
   // queued for saving to file, after which the cache map for the
   // newly-selected cache file gets loaded. Cache maps are
   // registered by cache filename within this dictionary.

   private static Map<String, AudioCacheMap> cacheMapsByName;

   /**
    * Name of the file that cacheMap belongs to. An empty value means no file has been opened yet,
    * and selectCacheFile then keeps the entries already in the map.
    */
   private String                      currentFilename  = "";
   /**
    * A load to run once the pending save reports back. Each saver result starts it and clears it,
    * and loadCache clears it when it starts that same file directly.
    */
   private String                      nextLoadFilename = "";

   /**
    * The active map. It is replaced by openCacheFile and by merge loads, and onDestroy sets it to
    * null, after which the accessors return their defaults.
    */
   AudioCacheMap                       cacheMap;
   /**
    * Attached to every map this service makes current, so removals of cached files become DELETED
    * or ERROR broadcasts.
    */
   private AudioCacheMap.MapListener   mapListener;

   // Filenames involved in the pending save and load
   // operations, so as to ignore results for other files
   // from AudioCacheSaver or AudioCacheLoader.
   private String  pendingSaveFilename;
   /**
    * Start time of the save in flight. It is copied into lastSaveTime only when SAVED arrives for
    * pendingSaveFilename.
    */
   private long    pendingSaveTime;
   /**
    * Both times start at zero, so hasUnsavedChanges stays false until the first status change is
    * stamped.
    */
   private long    lastSaveTime;
   private long    lastChangeTime;
   /**
    * Active-file load in flight. loadCache ignores a repeated request for it until LOADED,
    * CANCELLED, FILE_NOT_FOUND or ERROR for that name clears it.
    */
   private String  loadingFilename;

   // Key-values of URIs pending being downloaded.
   private Set<String>                 pendingDownloads;
   // Counter and notifications are used only while
   // download requests are actually active.
   private int                         activeDownloadCount;
   /**
    * Built once and reused, so progress updates change the same notification instead of rebuilding
    * its title and icon.
    */
   private NotificationCompat.Builder  notificationBuilder;
   /**
    * Used to post progress under the same id that startForeground uses.
    */
   private NotificationManager         notificationManager;

   /**
    * When non-null, it receives each status change right after the STATUS_CHANGE broadcast goes
    * out.
    */
   private CacheSession.AudioCacheStatusListener
                                       clientListener;
   /**
    * Built in onCreate and attached to every map that becomes current, so changes on any of them
    * stamp lastChangeTime.
    */
   private CacheSession.AudioCacheStatusListener
                                       statusListener;


   /**
    * In-process broadcasts, used both to publish results to clients and to receive results from
    * the worker services.
    */
   LocalBroadcastManager               broadcastManager;
   /**
    * A non-null receiver field means that receiver is registered. onDestroy unregisters each one
    * and sets the field back to null.
    */
   private FileDownloaderReceiver      downloaderReceiver;
   private AudioCacheSaverReceiver     saverReceiver;
   private AudioCacheUpdaterReceiver   updaterReceiver;
   private AudioCacheLoaderReceiver    loaderReceiver;


   /**
    * Every bind gets a new ServiceBinder holding this instance, through which clients call the
    * CacheSession methods.
    */
   @Override
   public IBinder onBind(Intent intent)
   {
      return new ServiceBinder<AudioCacheService>(this);
   }

   /**
    * Returning true asks Android to call onRebind, not onBind, when clients bind again after all
    * of them have unbound.
    */
   @Override
   public boolean onUnbind(Intent intent)
   {
      return true;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Must be obtained before the receivers below are registered with it and before any status
      // change broadcasts.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      notificationManager = (
         (NotificationManager)
            getSystemService(
               Context.NOTIFICATION_SERVICE
            )
      );

      // Notification channels exist only from Android 8.0 (API 26). The id "audio_cache" must
      // match the one getNotificationBuilder passes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         CharSequence channelName = getString(
            R.string.audio_manager_notification_channel
         );
         // Low importance means no sound. Secret lock-screen visibility plus no badge, lights or
         // vibration keep download progress unobtrusive.
         NotificationChannel channel = new NotificationChannel(
            "audio_cache",
            channelName,
            NotificationManager.IMPORTANCE_LOW
         );
         channel.setLockscreenVisibility(
            Notification.VISIBILITY_SECRET
         );
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         // Creating a channel again with the same id does not add a second one, so this is safe on
         // every onCreate.
         notificationManager.createNotificationChannel(
            channel
         );
      }

      // Downloaded files go into the app's private files.
      AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();

      // Make sure we always have an active cache map.
      mapListener = new AudioCacheMap.MapListener()
      {
         // Deleted files are announced with their key and path. A failed removal becomes an ERROR
         // for that key with a localized message naming the path.
         @Override
         public final void onFileRemoved(
            String key,
            String path,
            boolean deleted)
         {
            if (deleted)
               broadcastDeleted(
                  key,
                  path
               );
            else
               broadcastErrorFor(
                  key,
                  getString(
                     R.string.unable_to_delete_file,
                     path
                  )
               );
         }
      };

      // A newly created service has no map. An EMPTY map is also replaced, so the listener setup
      // below always has a writable map to attach to.
      if (cacheMap == null ||
          cacheMap == AudioCacheMap.EMPTY)
         cacheMap = new AudioCacheMap(
            mapListener
         );

      // Every status change on the active map passes through here. It stamps lastChangeTime for
      // saveIfChanged, broadcasts STATUS_CHANGE and then informs the client.
      statusListener = new CacheSession.AudioCacheStatusListener()
      {
         @Override
         public final void onStatusChanged(
            String     key,
            CacheItem.CacheState status)
         {
            // Remember the change, so that it gets saved.
            lastChangeTime = System.currentTimeMillis();

            Intent changeIntent = new Intent();
            changeIntent.setAction(
               "com.Music.CNCO.Offline.AudioCache.broadcast.STATUS_CHANGE"
            );
            changeIntent.addCategory(
               Intent.CATEGORY_DEFAULT
            );
            // The state is sent as its enum constant name, such as "DOWNLOADING", together with
            // the item key in the FILE extra.
            changeIntent.putExtra(
               "com.Music.CNCO.Offline.extra.STATUS",
               status.name()
            );
            changeIntent.putExtra(
               "com.Music.CNCO.Offline.extra.FILE",
               key
            );

            broadcastManager.sendBroadcast(
               changeIntent
            );

            // Pass it along to our client, too.
            if (clientListener != null)
               clientListener.onStatusChanged(
                  key,
                  status
               );
         }
      };

      // Without this, changes on the initial map would be neither broadcast nor stamped, so they
      // would never count as unsaved.
      cacheMap.statusListener = statusListener;

      // One receiver is registered per worker service. Each filter lists that worker's result
      // actions.
      if (downloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
            "com.Music.CNCO.Offline.FileDownloader.broadcast.DOWNLOADED"
         );
         filter.addAction(
            "com.Music.CNCO.Offline.FileDownloader.broadcast.DOWNLOADING"
         );
         filter.addAction(
            "com.Music.CNCO.Offline.FileDownloader.broadcast.PROGRESS"
         );
         filter.addAction(
            "com.Music.CNCO.Offline.FileDownloader.broadcast.CANCELLED"
         );
         filter.addAction(
            "com.Music.CNCO.Offline.FileDownloader.broadcast.ERROR"
         );
         filter.addCategory(
            Intent.CATEGORY_DEFAULT
         );
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
            broadcastManager.registerReceiver(
               downloaderReceiver,
               filter
            );
      }

      // AudioCacheSaver results. Only the result for pendingSaveFilename is acted upon.
      if (saverReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
            "com.Music.CNCO.Offline.AudioCacheSaver.broadcast.SAVED"
         );
         filter.addAction(
            "com.Music.CNCO.Offline.AudioCacheSaver.broadcast.CANCELLED"
         );
         filter.addAction(
            "com.Music.CNCO.Offline.AudioCacheSaver.broadcast.ERROR"
         );
         filter.addCategory(
            Intent.CATEGORY_DEFAULT
         );
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null)
         {
            broadcastManager.registerReceiver(
               saverReceiver,
               filter
            );
            // An empty pending name means no save is in flight, so the first startSaver is not
            // blocked.
            pendingSaveFilename = "";
         }
      }

      // AudioCacheLoader results, covering both active-file loads and merge-and-delete loads.
      if (loaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
            "com.Music.CNCO.Offline.AudioCacheLoader.broadcast.LOADED"
         );
         filter.addAction(
            "com.Music.CNCO.Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
         );
         filter.addAction(
            "com.Music.CNCO.Offline.AudioCacheLoader.broadcast.CANCELLED"
         );
         filter.addAction(
            "com.Music.CNCO.Offline.AudioCacheLoader.broadcast.ERROR"
         );
         filter.addCategory(
            Intent.CATEGORY_DEFAULT
         );
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null)
         {
            broadcastManager.registerReceiver(
               loaderReceiver,
               filter
            );
            // An empty loading name lets the first loadCache proceed.
            loadingFilename = "";
         }
      }

      // AudioCacheUpdater results. They report downloads written into a cache file other than the
      // active one.
      if (updaterReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
            "com.Music.CNCO.Offline.AudioCacheUpdater.broadcast.SAVED"
         );
         filter.addAction(
            "com.Music.CNCO.Offline.AudioCacheUpdater.broadcast.CANCELLED"
         );
         filter.addAction(
            "com.Music.CNCO.Offline.AudioCacheUpdater.broadcast.ERROR"
         );
         filter.addCategory(
            Intent.CATEGORY_DEFAULT
         );
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null)
            broadcastManager.registerReceiver(
               updaterReceiver,
               filter
            );
      }
   }

   @Override
   public void onDestroy()
   {
      // Receivers are removed first, so results arriving after this point are not delivered to a
      // destroyed service.
      if (downloaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(
            downloaderReceiver
         );
         downloaderReceiver = null;
      }

      if (saverReceiver != null)
      {
         broadcastManager.unregisterReceiver(
            saverReceiver
         );
         saverReceiver = null;
         pendingSaveFilename = "";
      }

      if (loaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(
            loaderReceiver
         );
         loaderReceiver = null;
         loadingFilename = "";
      }

      if (updaterReceiver != null)
      {
         broadcastManager.unregisterReceiver(
            updaterReceiver
         );
         updaterReceiver = null;
      }

      // pendingSaveFilename was reset just above, so the duplicate-save guard in startSaver cannot
      // block this final save. The saver's reply will reach no receiver, though.
      saveIfChanged();

      // Detaches the listeners, since the map may still be held in the static registry and would
      // otherwise call back into this destroyed service.
      if (cacheMap != null)
      {
         cacheMap.statusListener = null;
         cacheMap.mapListener = null;
      }
      cacheMap = null;

      super.onDestroy();
   }

   /**
    * Adds nothing to the default handling.
    */
   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }

   /**
    * Adds nothing to the default handling. The service keeps running after the task is removed.
    */
   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   }

   /**
    * Dispatches on the action string. START and SET_ITEM only make sure the service is running,
    * and actions not listed here are ignored.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Do not restart if destroyed.
      int result = Service.START_NOT_STICKY;

      String action = intent.getAction();
      String extraKey;

      if (action.equals("com.Music.CNCO.Offline.AudioCache.action.START"))
      {
         // Nothing to do.
      }
      else if (action.equals("com.Music.CNCO.Offline.AudioCache.action.SAVE_CACHE"))
      {
         // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
         // startSaver returns without saving.
         String filenameExtra = intent.getStringExtra(
            "com.Music.CNCO.Offline.extra.FILENAME"
         );
         if (filenameExtra == null || filenameExtra.length() == 0)
         {
            // If there's no filename parameter, the caller wants
            // to save whatever currently-active filename we have.
            if (currentFilename != null && currentFilename.length() > 0)
               filenameExtra = currentFilename;
         }

         // By default, we always attempt a flush,
         // even if no changes have been made.
         boolean onlyIfChanged = intent.getBooleanExtra(
            "com.Music.CNCO.Offline.extra.ONLY_IF_CHANGED",
            false
         );

         // With ONLY_IF_CHANGED true, lastChangeTime 500 and lastSaveTime 800, no save starts.
         // With the flag false, a save is requested anyway, though startSaver still skips a file
         // already being saved.
         if (!onlyIfChanged || hasUnsavedChanges())
            saveCache(
               filenameExtra
            );
      }
      else if (action.equals("com.Music.CNCO.Offline.AudioCache.action.LOAD_CACHE"))
      {
         String filenameExtra = intent.getStringExtra(
            "com.Music.CNCO.Offline.extra.FILENAME"
         );
         if (filenameExtra == null || filenameExtra.length() == 0)
         {
            // If there's no filename parameter, the caller wants
            // to reload whatever currently-active filename we have.
            if (currentFilename != null && currentFilename.length() > 0)
               filenameExtra = currentFilename;
         }

         // If neither the extra nor currentFilename supplies a name, loadCache returns at once, so
         // LOAD_CACHE does nothing.
         loadCache(
            filenameExtra
         );
      }
      else if (action.equals("com.Music.CNCO.Offline.AudioCache.action.SET_ITEM"))
      {
         // Nothing to do.
      }
      else if (action.equals("com.Music.CNCO.Offline.AudioCache.action.DOWNLOAD"))
      {
         // A missing AUTOPLAY_INTENT extra arrives as null, which enqueueDownload accepts. It then
         // simply puts no autoplay intent on the download.
         enqueueDownload(
            intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FROM_URI"
            ),
            intent.getBooleanExtra(
               "com.Music.CNCO.Offline.extra.OVERWRITE",
               false
            ),
            intent.getBooleanExtra(
               "com.Music.CNCO.Offline.extra.AUTOPLAY",
               false
            ),
            (PendingIntent) intent.getParcelableExtra(
               "com.Music.CNCO.Offline.extra.AUTOPLAY_INTENT"
            )
         );
      }
      else if (action.equals("com.Music.CNCO.Offline.AudioCache.action.DELETE"))
      {
         // A missing FROM_URI gives null, and deleteItem returns false for it.
         extraKey = intent.getStringExtra(
            "com.Music.CNCO.Offline.extra.FROM_URI"
         );
         deleteItem(
            extraKey
         );
      }

      return result;
   }

   /**
    * Writes the active map under currentFilename only when a status change is newer than the last
    * confirmed save. An empty currentFilename makes startSaver return.
    */
   private void saveIfChanged()
   {
      if (!hasUnsavedChanges())
         return;
      startSaver(
         currentFilename,
         cacheMap
      );
   }

   /**
    * Process-wide registry keyed by cache filename. It outlives service instances because it is
    * static, and startSaver registers under exactly the name it hands the saver.
    */
   public static void registerCacheMap(
      String key,
      AudioCacheMap map)
   {
      // Null or empty names never enter the registry, and getCacheMap rejects them the same way.
      if (key == null || key.length() <= 0)
         return;

      // Created lazily. A null map removes the entry, which also keeps nulls out of
      // ConcurrentHashMap, since that class rejects them.
      if (cacheMapsByName == null)
         cacheMapsByName = new ConcurrentHashMap<>();

      if (cacheMapsByName != null)
      {
         if (map != null)
            cacheMapsByName.put(
               key,
               map
            );
         else
            cacheMapsByName.remove(
               key
            );
      }
   }

   /**
    * Returns null for an empty name, before anything is registered, or when no map is registered
    * under that name.
    */
   public static AudioCacheMap getCacheMap(String key)
   {
      if (key == null || key.length() <= 0)
         return null;

      AudioCacheMap result = null;
      if (cacheMapsByName != null)
         result = cacheMapsByName.get(
            key
         );

      return result;
   }

   /**
    * Records that a merge source is gone, either merged and deleted or never found, so
    * loadAndMerge skips it from then on. apply() writes the flag asynchronously.
    */
   private static void markNotFound(
      Context context,
      String key)
   {
      if (key == null || key.length() <= 0)
         return;

      SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putBoolean(
               PREF_FILE_NOT_FOUND + key,
               true
            );
            editor.apply();
         }
      }
   }

   /**
    * Registers the map under key, marks the save as pending and starts AudioCacheSaver with only
    * the filename. A null or empty key, a null map or a save already pending for this key makes it
    * return without starting anything.
    */
   private void startSaver(
      String key,
      AudioCacheMap map)
   {
      if (key == null || key.length() <= 0)
         return;

      if (map == null)
         return;

      // If we're already saving this one,
      // there's nothing more to do about it.
      if (key.equals(pendingSaveFilename))
         return;

      // ContextCompat calls startForegroundService on Android 8.0 and later and startService
      // before that. The foreground form requires the saver to call startForeground promptly.
      Intent saveIntent = new Intent(
         this,
         AudioCacheSaver.class
      );

      registerCacheMap(
         key,
         map
      );

      saveIntent.putExtra(
         "com.Music.CNCO.Offline.extra.FILENAME",
         key
      );

      // Set before starting the saver so that a repeated request for the same file returns early
      // above until SAVED, CANCELLED or ERROR clears it. A change after this time is saved again.
      pendingSaveFilename = key;
      pendingSaveTime = System.currentTimeMillis();

      ContextCompat.startForegroundService(
         this,
         saveIntent
      );
   }

   /**
    * Starts AudioCacheLoader for the active file. Its reply reaches AudioCacheLoaderReceiver,
    * which opens the loaded map only when the reply's name equals currentFilename.
    */
   void loadCache(String key)
   {
      if (key == null || key.length() <= 0)
         return;

      if (key.equals(loadingFilename))
         return;

      Intent loadIntent = new Intent(
         this,
         AudioCacheLoader.class
      );

      loadIntent.putExtra(
         "com.Music.CNCO.Offline.extra.FILENAME",
         key
      );

      // loadingFilename is cleared again when the
      // loader reports back about this file.
      loadingFilename = key;

      // A plain start, unlike the saver's foreground start.
      startService(
         loadIntent
      );

      // Once this file's load has started, a deferred request for the same file would only repeat
      // it after the next save result.
      if (key.equals(nextLoadFilename))
         nextLoadFilename = "";
   }

   /**
    * Asks the loader to read another cache file and fold it into the active map. Files flagged by
    * markNotFound and the current file itself are skipped.
    */
   public void loadAndMerge(String key)
   {
      if (key.length() > 0)
      {
         if (key.length() > 0)
         {
            // The flag is set after a successful merge or a FILE_NOT_FOUND reply for a merge load,
            // so a gone file is not requested again.
            SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
            if (prefs != null && prefs.getBoolean(PREF_FILE_NOT_FOUND + key, false))
               return;
         }

         // A merge of the current file into itself would merge nothing, and deleting it would lose
         // the active data.
         if (!key.equals(currentFilename))
         {
            Intent loadIntent = new Intent(
               this,
               AudioCacheLoader.class
            );

            loadIntent.putExtra(
               "com.Music.CNCO.Offline.extra.FILENAME",
               key
            );
            // The loader echoes this flag in its reply, and that is how AudioCacheLoaderReceiver
            // tells merge loads from active-file loads.
            loadIntent.putExtra(
               "com.Music.CNCO.Offline.extra.MERGE_AND_DELETE",
               true
            );

            // This kind of load does not set loadingFilename,
            // which is only for the active cache file.
            startService(
               loadIntent
            );
         }
      }
   }

   /**
    * Unsaved means a status change came after the start of the last confirmed save. For example,
    * a change at 1000 ms and a save started at 1200 ms gives false once SAVED arrives; a further
    * change at 1300 ms gives true, even when SAVED arrives at 1500 ms. lastSaveTime moves to the
    * save's start only when the saver reports SAVED for pendingSaveFilename.
    */
   private boolean hasUnsavedChanges()
   {
      return (lastChangeTime > lastSaveTime);
   }

   /**
    * Lazily built on the "audio_cache" channel from onCreate. It is ongoing and alerts only once,
    * so repeated progress updates do not ring or vibrate again.
    */
   private NotificationCompat.Builder getNotificationBuilder()
   {
      // Prepare a Notification Builder
      if (notificationBuilder == null)
         notificationBuilder = new NotificationCompat.Builder(
            getApplicationContext(),
            "audio_cache"
         )
            .setContentTitle(
               getString(
                  R.string.status_downloading
               )
            )
            .setCategory(
               NotificationCompat.CATEGORY_SERVICE
            )
            .setSmallIcon(
               android.R.drawable.stat_sys_download
            )
            .setTicker(
               ""
            )
            .setOnlyAlertOnce(
               true
            )
            .setOngoing(
               true
            )
            .setShowWhen(
               false
            );

      return notificationBuilder;
   }

   /**
    * Always saves the active map, whatever key is given. selectCacheFile therefore calls it before
    * openCacheFile replaces cacheMap.
    */
   private void saveCache(String key)
   {
      startSaver(
         key,
         cacheMap
      );
   }

   /**
    * Sent after both an active-file load and a successful merge, with the loaded filename.
    */
   void broadcastLoaded(String key)
   {
      Intent loadedIntent = new Intent();
      loadedIntent.setAction(
         "com.Music.CNCO.Offline.AudioCache.broadcast.LOADED"
      );
      loadedIntent.addCategory(
         Intent.CATEGORY_DEFAULT
      );
      loadedIntent.putExtra(
         "com.Music.CNCO.Offline.extra.FILENAME",
         key
      );

      broadcastManager.sendBroadcast(
         loadedIntent
      );
   }

   /**
    * Generic error: the FILE extra is empty and no message is attached. Used when a worker gives
    * no details.
    */
   void broadcastError()
   {
      Intent errorIntent = new Intent();
      errorIntent.setAction(
         "com.Music.CNCO.Offline.AudioCache.broadcast.ERROR"
      );
      errorIntent.addCategory(
         Intent.CATEGORY_DEFAULT
      );
      errorIntent.putExtra(
         "com.Music.CNCO.Offline.extra.FILE",
         ""
      );
      broadcastManager.sendBroadcast(
         errorIntent
      );
   }

   /**
    * Error for one item. fileId goes in FILE and message in ERROR_MESSAGE.
    */
   void broadcastErrorFor(
      String fileId,
      String message)
   {
      Intent errorIntent = new Intent();
      errorIntent.setAction(
         "com.Music.CNCO.Offline.AudioCache.broadcast.ERROR"
      );
      errorIntent.addCategory(
         Intent.CATEGORY_DEFAULT
      );
      errorIntent.putExtra(
         "com.Music.CNCO.Offline.extra.ERROR_MESSAGE",
         message
      );
      errorIntent.putExtra(
         "com.Music.CNCO.Offline.extra.FILE",
         fileId
      );
      broadcastManager.sendBroadcast(
         errorIntent
      );
   }

   /**
    * Sent when a load or save of the named cache file is cancelled. Download cancellations appear
    * only as a status change.
    */
   void broadcastCancelled(String key)
   {
      Intent cancelIntent = new Intent();
      cancelIntent.setAction(
         "com.Music.CNCO.Offline.AudioCache.broadcast.CANCELLED"
      );
      cancelIntent.addCategory(
         Intent.CATEGORY_DEFAULT
      );
      cancelIntent.putExtra(
         "com.Music.CNCO.Offline.extra.FILENAME",
         key
      );

      broadcastManager.sendBroadcast(
         cancelIntent
      );
   }

   /**
    * Reports a finished download with its source URI and local path.
    */
   void broadcastDownloaded(
      String fromUri,
      String toPath)
   {
      Intent doneIntent = new Intent();
      doneIntent.setAction(
         "com.Music.CNCO.Offline.AudioCache.broadcast.DOWNLOADED"
      );
      doneIntent.addCategory(
         Intent.CATEGORY_DEFAULT
      );
      doneIntent.putExtra(
         "com.Music.CNCO.Offline.extra.FROM_URI",
         fromUri
      );
      doneIntent.putExtra(
         "com.Music.CNCO.Offline.extra.TO_PATH",
         toPath
      );

      broadcastManager.sendBroadcast(
         doneIntent
      );
   }

   /**
    * Reports a removed cached file. Both the map listener and deleteItem's callback use it.
    */
   void broadcastDeleted(
      String fromUri,
      String toPath)
   {
      Intent deletedIntent = new Intent();
      deletedIntent.setAction(
         "com.Music.CNCO.Offline.AudioCache.broadcast.DELETED"
      );
      deletedIntent.addCategory(
         Intent.CATEGORY_DEFAULT
      );
      deletedIntent.putExtra(
         "com.Music.CNCO.Offline.extra.FROM_URI",
         fromUri
      );
      deletedIntent.putExtra(
         "com.Music.CNCO.Offline.extra.TO_PATH",
         toPath
      );

      broadcastManager.sendBroadcast(
         deletedIntent
      );
   }

   /**
    * Makes the map registered under filename the current one. An unknown name gets a fresh empty
    * map, or keeps the current one when merging, which is registered and loaded. The loader's
    * LOADED result later calls back here with mergeFromOldCacheMap true.
    */
   private void openCacheFile(
      String filename,
      boolean mergeFromOldCacheMap)
   {
      // The lookup decides between a first open, which starts a load, and reuse of a map already
      // registered under this name.
      AudioCacheMap findCacheMap = getCacheMap(
         filename
      );

      // Prepare to open an incoming file.
      if (findCacheMap == null)
      {
         // The new file has not yet been loaded or created.
         // We start using a new empty cache map, or keep the
         // current one when merging from it, and load it.
         if (!mergeFromOldCacheMap)
            cacheMap = new AudioCacheMap(
               mapListener
            );

         // Each map that becomes current needs the status listener, or its changes would not be
         // stamped or broadcast.
         cacheMap.statusListener = statusListener;

         // Registered before loading starts. When LOADED arrives, openCacheFile finds this same
         // map, sees it already equals cacheMap, and skips the merge.
         registerCacheMap(
            filename,
            cacheMap
         );

         // If a load of this name is already in flight, loadCache ignores the call.
         loadCache(
            filename
         );
      }
      else
      {
         // The new file is already loaded and registered.
         // Take ownership of it, and if asked, merge in
         // the entries from our current cache map.
         findCacheMap.mapListener = mapListener;
         findCacheMap.statusListener = statusListener;

         if (mergeFromOldCacheMap &&
             cacheMap != null && // Previous cache object being replaced
             findCacheMap != cacheMap) // Not the same cache object
         {
            // The found map takes in the current map's entries. The combining rules belong to
            // AudioCacheMap.mergeFrom.
            findCacheMap.mergeFrom(
               cacheMap
            );
         }

         // The replaced map is no longer current. It stays in the registry only if it was
         // registered under its own name.
         cacheMap = findCacheMap;
      }

      // Set before the loader replies, so a LOADED for this name matches currentFilename and gets
      // opened.
      currentFilename = filename;
   }

   /**
    * Switches the active cache file. The same name returns at once. A first selection carries the
    * current entries over. Otherwise the outgoing map is registered and saved under its old name
    * before the new file opens.
    */
   public void selectCacheFile(String filename)
   {
      if (filename.length() > 0)
      {
         if (cacheMap != null)
         {
            if (filename.equals(currentFilename))
               return;

            if (currentFilename == null ||
                currentFilename.length() <= 0)
            {
               // No file was selected yet: keep the
               // entries of the current cache map.
               openCacheFile(filename, true);
               return;
            }

            // Save the map we're retiring, so its
            // contents don't get lost.
            String prevFilename = currentFilename;
            // Registered under its old name, so selecting that name again reuses this map without
            // reloading it.
            registerCacheMap(prevFilename, cacheMap);
            // Must run before openCacheFile, because saveCache always writes whatever map is
            // current at the time of the call.
            saveCache(prevFilename);
         }

         // false means the new file starts from its own registered map or an empty one, not the
         // retired entries. A null cacheMap, as after onDestroy, lands here directly.
         openCacheFile(filename, false);
      }
   }

   /**
    * The set is created on first use. Adding a key that is already present changes nothing, so
    * repeated DOWNLOADING events are harmless.
    */
   private void addPendingDownload(String key)
   {
      if (pendingDownloads == null)
         pendingDownloads = new ArraySet<>();
      pendingDownloads.add(
         key
      );
   }

   /**
    * False for a null key or when nothing is pending. Receivers use it to decide whether a result
    * should lower activeDownloadCount.
    */
   boolean isPendingDownload(String key)
   {
      boolean result = false;
      if (pendingDownloads != null && key != null)
         result = pendingDownloads.contains(
            key
         );
      return result;
   }

   /**
    * Returns true when the download is queued, already pending or already cached, and false when
    * nothing was started. Each call that passes the pending check raises activeDownloadCount and
    * enters the foreground. A failed or already-cached call undoes both before returning; a queued
    * one is balanced by the later result broadcast.
    */
   public boolean enqueueDownload(
      String fromUri,
      boolean overwrite,
      boolean autoPlay,
      PendingIntent autoPlayIntent)
   {
      // If we're already enqueued for that file,
      // we'll ignore this request.
      if (isPendingDownload(fromUri))
         return true;

      // Tell Android: we're going into the foreground.
      Notification notification;
      // The content text is reset so a file name from an earlier progress update does not linger
      // on the new notification.
      notification = getNotificationBuilder()
         .setContentText(
            ""
         )
         .build();

      // For example, two queued downloads raise the count to 2. The first result lowers it to 1
      // and the foreground stays. The second lowers it to 0, which triggers a save and leaves the
      // foreground.
      activeDownloadCount++;

      // The PROGRESS handler posts under this same id, so its updates replace this notification.
      startForeground(
         R.id.audio_download_notification,
         notification
      );

      if (cacheMap != null &&
         fromUri != null &&
         fromUri.length() > 0)
      {
         // Skipped when overwrite is true. A cached entry whose file has vanished also falls
         // through and is downloaded again.
         if (!overwrite && cacheMap.isDownloaded(fromUri))
         {
            String toPath = cacheMap.getFilePath(fromUri);
            File checkFile = new File(toPath);
            if (checkFile.exists())
            {
               // This status change passes through statusListener, so it is stamped as an unsaved
               // change like any other.
               cacheMap.setStatus(
                  fromUri,
                  CacheItem.CacheState.READY
               );

               // Tell client: file was already downloaded.
               Intent doneIntent = new Intent();
               doneIntent.setAction(
                  "com.Music.CNCO.Offline.AudioCache.broadcast.ALREADY_IN_CACHE"
               );
               doneIntent.addCategory(
                  Intent.CATEGORY_DEFAULT
               );
               doneIntent.putExtra(
                  "com.Music.CNCO.Offline.extra.FROM_URI",
                  fromUri
               );
               doneIntent.putExtra(
                  "com.Music.CNCO.Offline.extra.TO_PATH",
                  toPath
               );
               broadcastManager.sendBroadcast(
                  doneIntent
               );

               // Nothing to download: undo the count and the foreground taken above.
               activeDownloadCount--;
               if (activeDownloadCount <= 0)
               {
                  activeDownloadCount = 0;
                  stopForeground(
                     true
                  );
               }

               return true;
            }
         }

         // If our CachePolicy setting prohibits the download,
         // we'll go no further. No status change, no events
         // broadcast, not even a 'cancelled' broadcast.
         if (CachePolicy.isPersistentCacheEnabled())
         {
            // QUEUED is set before the downloader starts, and cancelDownload accepts this state as
            // cancellable.
            cacheMap.setStatus(
               fromUri,
               CacheItem.CacheState.QUEUED
            );

            // Make sure the destination directory
            // is present before the file gets
            // created within it.
            File cacheDir = new File(cacheMap.getCacheDirectory());
            // mkdirs returns false when the directory already exists, and that result is not
            // needed here.
            cacheDir.mkdirs();

            // The map chooses the destination and records it, so getFilePath returns the same path
            // for TO_PATH and for later lookups.
            String filePath = cacheMap.createFilePath(fromUri);
            cacheMap.setFilePath(fromUri, filePath);

            Intent downloadIntent = new Intent(
               this,
               FileDownloader.class
            );

            downloadIntent.putExtra(
               "com.Music.CNCO.Offline.extra.FROM_URI",
               fromUri
            );
            downloadIntent.putExtra(
               "com.Music.CNCO.Offline.extra.TO_PATH",
               cacheMap.getFilePath(fromUri)
            );
            downloadIntent.putExtra(
               "com.Music.CNCO.Offline.extra.ACCEPT_HEADER",
               "audio/*"
            );
            downloadIntent.putExtra(
               "com.Music.CNCO.Offline.extra.AUTOPLAY",
               autoPlay
            );
            // Tags the request with the active file. Results tagged with a different name, because
            // another file was selected in the meantime, are routed to AudioCacheUpdater.
            downloadIntent.putExtra(
               "com.Music.CNCO.Offline.extra.AUDIO_CACHE_FILENAME",
               currentFilename
            );
            downloadIntent.putExtra(
               "com.Music.CNCO.Offline.extra.TIMESTAMP",
               System.currentTimeMillis()
            );
            if (autoPlayIntent != null)
            downloadIntent.putExtra(
               "com.Music.CNCO.Offline.extra.AUTOPLAY_INTENT",
               autoPlayIntent
            );
            downloadIntent.putExtra(
               "com.Music.CNCO.Offline.extra.OVERWRITE",
               false
            );

            ArrayList<String> badTypes = new ArrayList<>();
            badTypes.add("text/html");

            downloadIntent.putStringArrayListExtra(
               "com.Music.CNCO.Offline.extra.UNACCEPTABLE_MIME_TYPES",
               badTypes
            );

            startService(
               downloadIntent
            );

            // The DOWNLOADING broadcast adds the key again, which leaves the set unchanged.
            addPendingDownload(
               fromUri
            );

            // The raised count stays until a DOWNLOADED, CANCELLED or ERROR result for this key
            // lowers it.
            return true;
         }
      }

      // Nothing was queued: undo the count and the foreground taken above.
      activeDownloadCount--;
      if (activeDownloadCount <= 0)
      {
         activeDownloadCount = 0;
         stopForeground(
            true
         );
      }

      return false;
   }

   /**
    * Removes the local file of a downloaded item. It returns false when there is no map, no key,
    * caching is disabled or the item is not downloaded. It returns true when there is no path,
    * when the file was already gone, or once the asynchronous delete has started; the delete's
    * outcome arrives later as a broadcast.
    */
   public boolean deleteItem(String key)
   {
      if (cacheMap == null)
         return false;

      if (key == null || key.length() <= 0)
         return false;

      // A final copy for the anonymous callback, which may run after this method has returned.
      final String originalKey = key;

      // If caching is not allowed,
      // we will not change files on storage.
      boolean canDelete = CachePolicy.isPersistentCacheEnabled();
      if (!canDelete)
         return false;

      // Nothing to do for items not downloaded.
      canDelete = cacheMap.isDownloaded(key);
      if (!canDelete)
         return false;

      final String path = cacheMap.getFilePath(key);

      // We have no filename yet?
      // Then there's nothing to do.
      if (path == null || path.length() <= 0)
         return true;

      // If the item's already been removed
      // from storage, then we're done here.
      File checker = new File(path);
      if (!checker.exists())
      {
         // The file was already gone, so only the map is updated, and no DELETED broadcast is
         // sent.
         cacheMap.setDownloaded(key, false);
         cacheMap.setStatus(key, CacheItem.CacheState.READY);

         return true;
      }

      // On success the entry is reset to not downloaded and READY, the same as the missing-file
      // case, and DELETED is broadcast. On failure an item ERROR is sent.
      FileDeleteTask.FileDeleteCallback deleteCallback =
         new FileDeleteTask.FileDeleteCallback()
      {
         @Override
         public final void onFileDeleted(boolean success)
         {
            if (success)
            {
               cacheMap.setDownloaded(originalKey, false);
               cacheMap.setStatus(originalKey, CacheItem.CacheState.READY);

               broadcastDeleted(originalKey, path);
            }
            else
            {
               // Unable to delete the file: send an error.
               broadcastErrorFor(
                  originalKey,
                  getString(R.string.unable_to_delete_file, path)
               );
            }
         }
      };

      // FileDeleteTask performs the removal and reports through the callback, so this method
      // returns before the file is gone.
      FileDeleteTask deleteTask = new FileDeleteTask(
         deleteCallback
      );

      deleteTask.execute(
         path
      );

      return true;
   }

   /**
    * Without an active map, as after onDestroy, this returns CacheItem.empty(), not null.
    */
   public CacheItem getItem(String key)
   {
      if (cacheMap != null)
         return cacheMap.getItem(
            key
         );
      return CacheItem.empty();
   }

   /**
    * False when there is no active map.
    */
   public boolean isTracked(String key)
   {
      if (cacheMap != null)
         return cacheMap.isTracked(
            key
         );
      return false;
   }

   /**
    * False when there is no active map.
    */
   public boolean isDownloaded(String key)
   {
      if (cacheMap != null)
         return cacheMap.isDownloaded(
            key
         );
      return false;
   }

   /**
    * An empty string, not null, when there is no active map.
    */
   public String getFilePath(String key)
   {
      if (cacheMap != null)
         return cacheMap.getFilePath(
            key
         );
      return "";
   }

   /**
    * A plain request with no overwrite and no autoplay. The return value follows enqueueDownload.
    */
   public boolean download(String key)
   {
      return enqueueDownload(
         key,
         false,
         false,
         null
      );
   }

   /**
    * Asks FileDownloader to cancel only while the item is QUEUED or DOWNLOADING. The CANCELLED
    * result then updates the status and lowers the active count.
    */
   public void cancelDownload(String key)
   {
      if (cacheMap == null)
         return;

      if (key != null && key.length() > 0)
      {
         CacheItem.CacheState status = cacheMap.getStatus(key);
         if (status == CacheItem.CacheState.QUEUED ||
             status == CacheItem.CacheState.DOWNLOADING)
         {
            Intent intent = new Intent(
               "com.Music.CNCO.Offline.FileDownloader.action.CANCEL",
               null,
               getApplicationContext(),
               FileDownloader.class
            );
            intent.putExtra(
               "com.Music.CNCO.Offline.extra.FROM_URI",
               key
            );
            intent.putExtra(
               "com.Music.CNCO.Offline.extra.TIMESTAMP",
               System.currentTimeMillis()
            );

            // Carries the active filename, as enqueueDownload does, so the downloader's reply can
            // be matched to this cache file.
            intent.putExtra(
               "com.Music.CNCO.Offline.extra.AUDIO_CACHE_FILENAME",
               currentFilename
            );

            startService(
               intent
            );
         }
      }
   }

   /**
    * Goes through the map, so statusListener stamps and broadcasts the change. Nothing happens
    * when there is no active map.
    */
   public void setItemStatus(
      String key,
      CacheItem.CacheState status)
   {
      if (cacheMap != null)
         cacheMap.setStatus(
            key,
            status
         );
   }

   /**
    * Changes only the downloaded flag. Nothing happens when there is no active map.
    */
   public void setItemDownloaded(
      String key,
      boolean downloaded)
   {
      if (cacheMap != null)
         cacheMap.setDownloaded(
            key,
            downloaded
         );
   }

   /**
    * Stores progress on the item in the active map, if there is one.
    */
   public void setItemProgress(
      String key,
      int progress)
   {
      if (cacheMap != null)
         cacheMap.setProgress(
            key,
            progress
         );
   }

   /**
    * Handles FileDownloader results. Results tagged with the active filename are always taken.
    * Results for other files are applied to the current map only if it tracks the key.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Is this from our active file?
         boolean activeFile = false;
         String fromFile = intent.getStringExtra(
            "com.Music.CNCO.Offline.extra.AUDIO_CACHE_FILENAME"
         );
         if (fromFile != null &&
             fromFile.equals(currentFilename))
            activeFile = true;

         if ("com.Music.CNCO.Offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FROM_URI"
            );
            // A DOWNLOADING event marks the item, adds it to the pending set even if it was
            // started elsewhere, and passes the event on to clients.
            if (key != null && key.length() > 0 &&
                (activeFile ||
                 cacheMap.isTracked(
                    key
                 )))
            {
               String filePath = intent.getStringExtra(
                  "com.Music.CNCO.Offline.extra.TO_PATH"
               );
               cacheMap.setStatus(
                  key,
                  CacheItem.CacheState.DOWNLOADING
               );

               addPendingDownload(
                  key
               );

               // Tell client: download is taking place.
               Intent doneIntent = new Intent();
               doneIntent.setAction(
                  "com.Music.CNCO.Offline.AudioCache.broadcast.DOWNLOADING"
               );
               doneIntent.addCategory(
                  Intent.CATEGORY_DEFAULT
               );
               doneIntent.putExtra(
                  "com.Music.CNCO.Offline.extra.FROM_URI",
                  key
               );
               doneIntent.putExtra(
                  "com.Music.CNCO.Offline.extra.TO_PATH",
                  filePath
               );
               broadcastManager.sendBroadcast(
                  doneIntent
               );
            }
         }
         // DOWNLOADED, PROGRESS and CANCELLED/ERROR form one chain, separate from the DOWNLOADING
         // check above.
         if ("com.Music.CNCO.Offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FROM_URI"
            );
            if (key == null || key.length() <= 0)
               return;

            if (activeFile ||
                cacheMap.isTracked(
                   key
                ))
            {
               String filePath = intent.getStringExtra(
                  "com.Music.CNCO.Offline.extra.TO_PATH"
               );

               // The downloaded flag is set before the status change that stamps lastChangeTime,
               // so the save that follows includes both.
               cacheMap.setDownloaded(key, true);
               cacheMap.setStatus(
                  key,
                  CacheItem.CacheState.DOWNLOADED
               );

               // Plays the item once it is ready. A sender that has already been cancelled raises
               // CanceledException, which is ignored.
               if (intent.getBooleanExtra("com.Music.CNCO.Offline.extra.AUTOPLAY", false))
               {
                  PendingIntent autoPlayIntent = intent.getParcelableExtra(
                     "com.Music.CNCO.Offline.extra.AUTOPLAY_INTENT"
                  );
                  if (autoPlayIntent != null)
                     try
                     {
                        autoPlayIntent.send();
                     }
                     catch (PendingIntent.CanceledException ignored)
                     {
                     }
               }

               // Only downloads counted as active are uncounted here.
               boolean countedDownload = activeFile ||
                  isPendingDownload(
                     key
                  );

               // countedDownload was computed before this removal, because afterwards
               // isPendingDownload would return false for this key.
               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(
                     key
                  );
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }

               broadcastDownloaded(
                  key,
                  filePath
               );

               if (countedDownload)
               {
                  // Leave the foreground once no downloads remain.
                  activeDownloadCount--;
                  if (activeDownloadCount <= 0)
                  {
                     activeDownloadCount = 0;
                     // The save runs once the last counted download has finished, so one save
                     // covers the whole batch.
                     saveIfChanged();
                     stopForeground(
                        true
                     );
                  }
               }
            }

            // Downloads for another cache file are recorded
            // in that file by AudioCacheUpdater.
            if (!activeFile)
            {
               // Runs for every result from another file. If the current map also tracks the key,
               // both that file and the current map record the download.
               String toPath = intent.getStringExtra(
                  "com.Music.CNCO.Offline.extra.TO_PATH"
               );

               if (fromFile != null && fromFile.length() > 0 &&
                   key != null && key.length() > 0 &&
                   toPath != null && toPath.length() > 0)
               {
                  Intent updateIntent = new Intent(
                     "com.Music.CNCO.Offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                     null,
                     getApplicationContext(),
                     AudioCacheUpdater.class
                  );
                  if (intent != null)
                  {
                     // Copies all downloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, so they
                     // travel with the update request.
                     Bundle fromIntent = intent.getExtras();
                     updateIntent.putExtras(
                        fromIntent
                     );
                  }
                  // Set after putExtras, so these values replace any copied extras with the same
                  // names.
                  updateIntent.putExtra(
                     "com.Music.CNCO.Offline.extra.AUDIO_CACHE_FILENAME",
                     fromFile
                  );
                  updateIntent.putExtra(
                     "com.Music.CNCO.Offline.extra.KEY",
                     key
                  );
                  updateIntent.putExtra(
                     "com.Music.CNCO.Offline.extra.PATH",
                     toPath
                  );
                  // Started in the foreground, as the saver is, so on Android 8.0 and later the
                  // updater must promptly enter the foreground itself.
                  ContextCompat.startForegroundService(
                     AudioCacheService.this,
                     updateIntent
                  );
               }
            }
         }
         else if ("com.Music.CNCO.Offline.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            // PROGRESS only updates the notification. It changes no status, so nothing is stamped
            // for saving.
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FROM_URI"
            );
            if (key == null || key.length() <= 0)
               return;

            if (!activeFile &&
               !cacheMap.isTracked(
                  key
               ))
               return;

            long   currentBytes = intent.getLongExtra(
               "com.Music.CNCO.Offline.extra.PROGRESS_BYTES",
               0
            );
            long   contentBytes = intent.getLongExtra(
               "com.Music.CNCO.Offline.extra.TOTAL_BYTES",
               0
            );
            String filePath = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.TO_PATH"
            );
            // Shows only the last path segment. For example, "/files/audio_cache/a.mp3" gives
            // "a.mp3". A backslash is tried only when there is no slash.
            String fileName = "";
            if (filePath != null)
            {
               fileName = filePath;
               int filePos = fileName.lastIndexOf('/');
               if (filePos < 0)
                  filePos = fileName.lastIndexOf('\\');
               if (filePos >= 0)
                  fileName = fileName.substring(filePos + 1);
            }
            Notification notification;
            // Both byte counts are cast to int. For example, a total of 5000000 with 1250000
            // received draws the bar a quarter full.
            notification = getNotificationBuilder()
               .setContentText(fileName)
               .setProgress(
                  (int)contentBytes,
                  (int)currentBytes,
                  false
               )
               .build();

            // Uses the startForeground id, so this replaces the foreground notification instead of
            // adding another.
            notificationManager.notify(
               R.id.audio_download_notification,
               notification
            );
         }
         else if ("com.Music.CNCO.Offline.FileDownloader.broadcast.CANCELLED".equals(action) ||
                  "com.Music.CNCO.Offline.FileDownloader.broadcast.ERROR".equals(action))
         {
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FROM_URI"
            );
            if (key == null || key.length() <= 0)
               return;

            // If this file was not part of the current cache,
            // we simply do not care that the event took place.
            if (!activeFile &&
               !cacheMap.isTracked(
                  key
               ))
               return;

            if ("com.Music.CNCO.Offline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
               cacheMap.setStatus(
                  key,
                  CacheItem.CacheState.CANCELLED
               );
            }
            else
            {
               cacheMap.setStatus(
                  key,
                  CacheItem.CacheState.ERROR
               );

               // A detailed message goes out with the item key. Without one, the generic error
               // with an empty FILE extra is sent.
               String errorDetails = intent.getStringExtra(
                  "com.Music.CNCO.Offline.extra.ERROR_MESSAGE"
               );
               if (errorDetails != null && errorDetails.length() > 0)
               {
                  Intent errorIntent = new Intent();
                  errorIntent.setAction(
                     "com.Music.CNCO.Offline.AudioCache.broadcast.ERROR"
                  );
                  errorIntent.addCategory(
                     Intent.CATEGORY_DEFAULT
                  );
                  errorIntent.putExtra(
                     "com.Music.CNCO.Offline.extra.FILE",
                     key
                  );
                  errorIntent.putExtra(
                     "com.Music.CNCO.Offline.extra.ERROR_MESSAGE",
                     errorDetails
                  );
                  broadcastManager.sendBroadcast(
                     errorIntent
                  );
               }
               else
                  broadcastError();
            }

            // Only downloads tagged with the active file or still pending lower the count. The
            // pending set is emptied to null so it can be created again later.
            if (activeFile ||
               isPendingDownload(
                  key
               ))
            {
               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(
                     key
                  );
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }

               activeDownloadCount--;
               if (activeDownloadCount <= 0)
               {
                  activeDownloadCount = 0;
                  saveIfChanged();
                  stopForeground(
                     true
                  );
               }
            }
         }
      }
   }

   /**
    * Handles AudioCacheLoader results. Merge loads are told apart by the echoed MERGE_AND_DELETE
    * flag. A non-merge result counts only for currentFilename or loadingFilename.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.Music.CNCO.Offline.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FILENAME"
            );
            if (key == null || key.length() <= 0)
               return;

            if (intent.getBooleanExtra("com.Music.CNCO.Offline.extra.MERGE_AND_DELETE", false))
            {
               // The loaded file gets merged with the current
               // cache map, after which the file is deleted.
               boolean merged = false;

               // Also covers a merge reply that arrives after its source has become the current
               // file; such a reply is ignored.
               if (key.length() > 0 && !key.equals(currentFilename))
               {
                  AudioCacheMap findCacheMap = getCacheMap(
                     key
                  );

                  // Merging needs a map registered under the loaded name. Without one, nothing is
                  // merged, deleted or broadcast.
                  if (findCacheMap != null)
                  {
                     merged = true;

                     findCacheMap.mapListener = mapListener;
                     findCacheMap.statusListener = statusListener;

                     // The loaded map takes in the current entries and then becomes current, but
                     // it keeps the active filename, not its own.
                     if (findCacheMap != cacheMap && cacheMap != null) // Prev exists, differs
                        findCacheMap.mergeFrom(
                           cacheMap
                        );

                     cacheMap = findCacheMap;

                     // Registered under the active name, so lookups and saves for the active file
                     // find the merged map.
                     registerCacheMap(
                        currentFilename,
                        cacheMap
                     );

                     // getFileStreamPath resolves the name inside the app's files directory, where
                     // the merged source file is deleted.
                     File file = getFileStreamPath(key);
                     final String originalFilePath = file.getAbsolutePath();

                     if (file.exists())
                        new FileDeleteTask(
                           new FileDeleteTask.FileDeleteCallback()
                        {
                           @Override
                           public final void onFileDeleted(boolean success)
                           {
                              // The result of this removal is not needed.
                           }
                        })
                           .execute(originalFilePath);

                     // Mark the file as non-existent, so that
                     // it does not get merged again.
                     markNotFound(
                        AudioCacheService.this,
                        key
                     );

                     // The source name leaves the registry, so a later open of that name will not
                     // find this map, which is now the active one.
                     if (key.length() > 0 && cacheMapsByName != null)
                        cacheMapsByName.remove(
                           key
                        );
                  }
               }

               if (merged)
               {
                  // Stamped so the next saveIfChanged writes the merged result under the active
                  // filename.
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(key);
               }
            }
            else
            if (key.equals(currentFilename))
            {
               // The file just loaded is opened as if it had been
               // selected, keeping entries from the current map.
               openCacheFile(key, true);

               // This file has just loaded, so a deferred load of it after the next save is no
               // longer wanted.
               if (key.equals(nextLoadFilename))
                  nextLoadFilename = "";

               lastChangeTime = System.currentTimeMillis();

               broadcastLoaded(key);
               // Clearing the name lets a later loadCache reload this file.
               loadingFilename = "";
            }
         }
         else if ("com.Music.CNCO.Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
            // A cancellation counts only for the active load in flight. Other names are ignored.
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FILENAME"
            );
            if (key != null)
            {
               if (key.equals(loadingFilename))
               {
                  broadcastCancelled(
                     key
                  );
                  loadingFilename = "";
               }
            }
         }
         else if ("com.Music.CNCO.Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
         {
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FILENAME"
            );
            // A missing merge source is flagged so loadAndMerge does not request it again. For the
            // active load, the reply is reported as a generic error.
            if (intent.getBooleanExtra("com.Music.CNCO.Offline.extra.MERGE_AND_DELETE", false))
            {
               markNotFound(
                  AudioCacheService.this,
                  key
               );
            }
            else
            if (key != null)
            {
               if (key.equals(loadingFilename))
               {
                  broadcastError();
                  loadingFilename = "";
               }
            }
         }
         else if ("com.Music.CNCO.Offline.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
            // An ERROR clears loadingFilename only when the name matches, so a stale error cannot
            // unblock a newer load.
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FILENAME"
            );

            // Errors of merge-and-delete loads are ignored.
            if (!intent.getBooleanExtra("com.Music.CNCO.Offline.extra.MERGE_AND_DELETE", false))
            {
               if (key != null)
               {
                  if (key.equals(loadingFilename))
                  {
                     broadcastError();
                     loadingFilename = "";
                  }
               }
            }
         }
      }
   }

   /**
    * Handles AudioCacheSaver results. Only replies for pendingSaveFilename count. Each of them
    * clears the pending name and then starts any deferred load.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.Music.CNCO.Offline.AudioCacheSaver.broadcast.SAVED".equals(action))
         {
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FILENAME"
            );
            if (key != null)
            {
               if (key.equals(pendingSaveFilename))
               {
                  // Using the save's start time, not the reply time, means a change made while the
                  // save ran still counts as unsaved.
                  lastSaveTime = pendingSaveTime;

                  Intent savedIntent = new Intent();
                  savedIntent.setAction(
                     "com.Music.CNCO.Offline.AudioCache.broadcast.SAVED"
                  );
                  savedIntent.addCategory(
                     Intent.CATEGORY_DEFAULT
                  );
                  savedIntent.putExtra(
                     "com.Music.CNCO.Offline.extra.FILENAME",
                     key
                  );
                  broadcastManager.sendBroadcast(
                     savedIntent
                  );
                  // Cleared before the deferred load starts, so a later startSaver for this file
                  // is no longer blocked.
                  pendingSaveFilename = "";

                  // If they want another load
                  // operation once this is done, then now
                  // is the time it becomes allowed to start.
                  if (nextLoadFilename != null && nextLoadFilename.length() > 0)
                  {
                     loadCache(nextLoadFilename);
                     nextLoadFilename = "";
                  }
               }
            }
         }
         else if ("com.Music.CNCO.Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
         {
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FILENAME"
            );
            if (key != null)
            {
               // A cancelled save leaves lastSaveTime unchanged, so the changes remain unsaved.
               if (key.equals(pendingSaveFilename))
               {
                  broadcastCancelled(
                     key
                  );
                  pendingSaveFilename = "";

                  // If they want another load
                  // operation once this is done, then now
                  // is the time it becomes allowed to start.
                  if (nextLoadFilename != null && nextLoadFilename.length() > 0)
                  {
                     loadCache(nextLoadFilename);
                     nextLoadFilename = "";
                  }
               }
            }
         }
         else if ("com.Music.CNCO.Offline.AudioCacheSaver.broadcast.ERROR".equals(action))
         {
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.FILENAME"
            );
            if (key != null)
            {
               // A failed save also leaves lastSaveTime unchanged. Clients get the generic error
               // without a filename.
               if (key.equals(pendingSaveFilename))
               {
                  broadcastError();
                  pendingSaveFilename = "";

                  // If they want another load
                  // operation once this is done, then now
                  // is the time it becomes allowed to start.
                  if (nextLoadFilename != null && nextLoadFilename.length() > 0)
                  {
                     loadCache(nextLoadFilename);
                     nextLoadFilename = "";
                  }
               }
            }
         }
      }
   }

   /**
    * Handles AudioCacheUpdater results for downloads written into another cache file. It uncounts
    * only keys still in the pending set.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.Music.CNCO.Offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
         {
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.KEY"
            );
            if (key == null || key.length() <= 0)
               return;

            String path = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.PATH"
            );

            // Autoplay for downloads routed through the updater fires here, not in the downloader
            // receiver.
            if (intent.getBooleanExtra("com.Music.CNCO.Offline.extra.AUTOPLAY", false))
            {
               PendingIntent autoPlayIntent = intent.getParcelableExtra(
                  "com.Music.CNCO.Offline.extra.AUTOPLAY_INTENT"
               );
               if (autoPlayIntent != null)
                  try
                  {
                     autoPlayIntent.send();
                  }
                  catch (PendingIntent.CanceledException ignored)
                  {
                  }
            }

            // A download not counted here, for instance one already uncounted, is only announced.
            // The count is left alone.
            if (!isPendingDownload(key))
            {
               broadcastDownloaded(
                  key,
                  path
               );
               return;
            }

            if (pendingDownloads != null)
            {
               pendingDownloads.remove(
                  key
               );
               if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
            }

            // Tell client: file was downloaded.
            broadcastDownloaded(
               key,
               path
            );

            // Same bookkeeping as a counted DOWNLOADED result: the last one saves and leaves the
            // foreground.
            activeDownloadCount--;
            if (activeDownloadCount <= 0)
            {
               activeDownloadCount = 0;
               saveIfChanged();
               stopForeground(
                  true
               );
            }
         }
         else if ("com.Music.CNCO.Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ||
            "com.Music.CNCO.Offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
         {
            String key = intent.getStringExtra(
               "com.Music.CNCO.Offline.extra.KEY"
            );
            if (key == null || key.length() <= 0)
               return;

            // Only pending downloads are of interest here.
            if (!isPendingDownload(
               key
            ))
               return;

            if (pendingDownloads != null)
            {
               pendingDownloads.remove(
                  key
               );
               if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
            }

            // A cancelled or failed update still ends the download as far as the count is
            // concerned, so the foreground cannot stay stuck.
            activeDownloadCount--;
            if (activeDownloadCount <= 0)
            {
               activeDownloadCount = 0;
               saveIfChanged();
               stopForeground(
                  true
               );
            }
         }
      }
   }
}
