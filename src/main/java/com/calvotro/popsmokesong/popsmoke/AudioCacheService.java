/*
 * Keeps an in-memory map of downloaded audio files and hands the actual work to other services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read map files, and
 * AudioCacheUpdater records downloads into a cache file other than the active one. Requests arrive
 * as start intents in onStartCommand or as direct calls through the binder, and the four inner
 * receivers registered in onCreate turn the helpers' local broadcasts back into map updates and
 * AudioCache broadcasts. The fields savingFile and loadingFile hold back duplicate saves and
 * loads, and queuedFile is loaded once a save settles. The fields pendingDownloads and
 * activeDownloads keep the service in the foreground until the last counted download ends, and at
 * that point a changed map is saved. A static registry keyed by file name holds maps so that
 * switching files can reuse or merge them.
 */
package com.calvotro.popsmokesong.popsmoke;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCache
 *
 * Manage a cache of audio files that have been downloaded from the network.
 * This class starts FileDownloader service actions to download files, and
 * AudioCacheSaver / AudioCacheLoader services to save and load the cache map.
 *
 * --- INTENTS ---
 *
 * com.calvotro.popsmokesong.popsmoke.AudioCache.action
 *
 * START
 * SAVE_CACHE
 * LOAD_CACHE
 * SET_ITEM
 * DOWNLOAD
 * DELETE
 *
 * --- BROADCASTS ---
 *
 * com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast
 *
 * STATUS_CHANGE
 * DOWNLOADING
 * DOWNLOADED
 * ALREADY_IN_CACHE
 * LOADED
 * SAVED
 * CANCELLED
 * DELETED
 *
 * ERROR
 *
 * The service stores its AudioCacheMap object in this.cache. If the name of
 * the cache file is non-empty, the map is also registered in a static Map of
 * AudioCacheMap objects keyed by file name.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

  /**
   * Names the private SharedPreferences store that holds the "notfound_" flags written by
   * markNotFound and read by loadAndMerge.
   */
  private static final String PREFERENCES_NAME = "AudioCacheService";

  /**
   * Set in onCreate; every incoming helper result and every outgoing AudioCache broadcast goes
   * through this process-local manager.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Name of the file whose save is in flight, with empty meaning none; saver results for any other
   * name are ignored, and startSaver won't start a second save for the same name.
   */
  private String savingFile;
  /**
   * Name of the file whose load was started through startLoader, with empty meaning none; it works
   * like savingFile but for loader results that carry no merge flag.
   */
  private String loadingFile;
  /**
   * Cache file the active map belongs to, empty until a file is selected; downloads are tagged
   * with it so that results can be matched to the active map.
   */
  private String currentFile= "";
  /**
   * File to load once the pending save reports any outcome; startLoader and the LOADED handler
   * clear it when they load that same name.
   */
  private String queuedFile= "";

  /**
   * Outside listener that statusForwarder calls after it sends the STATUS_CHANGE broadcast, only
   * when non-null.
   */
  private AudioCacheManager.StatusListener statusListener;

  /**
   * isDirty compares these two times: for example, a status change at 5000 ms and a save at 4000
   * ms make the map dirty, and a later save at 6000 ms clears that.
   */
  private long lastChangeTime;
  private long lastSaveTime;

  /**
   * Number of downloads started under the foreground notification; each finished, cancelled or
   * failed counted download lowers it, it is clamped at 0, and reaching 0 ends foreground mode.
   */
  private int activeDownloads;
  /**
   * URLs with a download in flight; the set is created on first add and reset to null when its
   * last entry is removed, so every reader checks for null.
   */
  private Set<String> pendingDownloads;

  private NotificationManager notificationManager;
  /**
   * Built once by getNotificationBuilder and reused, so progress updates edit the same
   * notification instead of creating new ones.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Each receiver field is null while unregistered; onCreate registers a receiver only when its
   * field is null, and onDestroy unregisters it and nulls the field.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set before the receivers below are registered, since all of them register through
    // it.
    broadcastManager= LocalBroadcastManager.getInstance(this);

    // Set up the notification channel for download progress.
    this.notificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // NotificationChannel exists only from API 26; the id "audio_cache" must match the channel id
    // used in getNotificationBuilder or the download notification has no channel on those
    // versions.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String id= "audio_cache";
      CharSequence name= getString(R.string.audio_manager_notification_channel);
      int importance= NotificationManager.IMPORTANCE_LOW;

      NotificationChannel channel= new NotificationChannel(id, name, importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    // Replace a missing or empty map with a new one.
    if (this.cache==null || this.cache==AudioCacheMap.EMPTY) {
      // Field initializers run before onCreate, so cache normally already holds the map built at
      // its declaration; only a null or EMPTY map is replaced.
      this.cache = new AudioCacheMap(defaultCapacity(), deleteCallback);
    }
    // Attaching the forwarder makes status changes mark the map dirty and go out as STATUS_CHANGE
    // broadcasts.
    this.cache.statusListener= statusForwarder;

    if (this.downloaderReceiver==null){
      IntentFilter filter= new IntentFilter("com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.ERROR");
      // An intent matches a filter only if the filter lists all of the intent's categories, so the
      // default category is added here for results that carry it; this service's own broadcasts
      // add it too.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver= new FileDownloaderReceiver();
      if (downloaderReceiver!=null) this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
    }

    if (this.saverReceiver==null) {
      IntentFilter filter= new IntentFilter("com.calvotro.popsmokesong.popsmoke.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.calvotro.popsmokesong.popsmoke.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.calvotro.popsmokesong.popsmoke.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver= new AudioCacheSaverReceiver();
      if (this.saverReceiver!=null) {
        this.broadcastManager.registerReceiver(this.saverReceiver, filter);
        // An empty savingFile means no save is in flight, so the first startSaver call for any
        // name goes ahead.
        this.savingFile= "";
      }
    }

    if (this.loaderReceiver==null) {
      IntentFilter filter= new IntentFilter("com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.LOADED");
      // FILE_NOT_FOUND is handled separately from ERROR because, for merge loads, it marks the
      // file as missing instead of reporting an error.
      filter.addAction("com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver= new AudioCacheLoaderReceiver();
      if (this.loaderReceiver!=null) {
        this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
        this.loadingFile= "";
      }
    }

    if (this.updaterReceiver==null) {
      // These are the results of AudioCacheUpdater runs started by the DOWNLOADED handler for
      // files other than the current one.
      IntentFilter filter= new IntentFilter("com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.updaterReceiver= new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver!=null) this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Each branch routes one action to the matching public method. START and SET_ITEM do nothing
    // beyond keeping the service started, and unknown actions fall through to the return.
    String action= intent.getAction();
    if (action.equals("com.calvotro.popsmokesong.popsmoke.AudioCache.action.START")) {
    } else if (action.equals("com.calvotro.popsmokesong.popsmoke.AudioCache.action.SAVE_CACHE")) {

      // Save the cache. Get the file name and check the "only if changed"
      // flag to see if it is useful to save.

      String filename= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME");
      // An empty or missing FILENAME extra falls back to currentFile; if both are empty,
      // startSaver returns without starting anything.
      if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
        filename= currentFile;
      }

      boolean onlyIfChanged= intent.getBooleanExtra("com.calvotro.popsmokesong.popsmoke.extra.ONLY_IF_CHANGED", false);
      // A forced save always runs; with ONLY_IF_CHANGED it runs only when a change is newer than
      // the last save, for example a change at 7000 ms after a save at 6000 ms.
      if (!onlyIfChanged || isDirty()) {
        saveFile(filename);
      }

    } else if (action.equals("com.calvotro.popsmokesong.popsmoke.AudioCache.action.LOAD_CACHE")) {

      // Load a cache map from the data file.

      String filename= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME");
      if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
        filename= currentFile;
      }
      // startLoader ignores empty names and names already being loaded.
      startLoader(filename);

    } else if (action.equals("com.calvotro.popsmokesong.popsmoke.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.calvotro.popsmokesong.popsmoke.AudioCache.action.DOWNLOAD")) {

      // A missing URL comes through as null; downloadFile returns false for it without doing
      // anything.
      String url= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI");

      boolean overwrite= intent.getBooleanExtra("com.calvotro.popsmokesong.popsmoke.extra.OVERWRITE", false);
      boolean autoplay= intent.getBooleanExtra("com.calvotro.popsmokesong.popsmoke.extra.AUTOPLAY", false);

      // Optional extra.
      PendingIntent postDownloadAction= intent.getParcelableExtra("com.calvotro.popsmokesong.popsmoke.extra.AUTOPLAY_INTENT");

      // The boolean result is dropped here; callers through intents learn the outcome only from
      // broadcasts.
      downloadFile(url, overwrite, autoplay, postDownloadAction);

    } else if (action.equals("com.calvotro.popsmokesong.popsmoke.AudioCache.action.DELETE")) {

      // deleteCachedFile does nothing for a null or unknown link.
      String url= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI");
      deleteCachedFile(url);
    }
    // START_NOT_STICKY tells the system not to recreate the service after it is killed unless more
    // start intents are pending.
    return START_NOT_STICKY;
  }

  /**
   * Every download uses the same notification id, so one foreground notification covers all of
   * them while the counter records how many are in flight.
   */
  private void startForegroundDownload(Notification notification) {
    this.activeDownloads+= 1;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Saves the active map under currentFile only when it changed since the last save; it is called
   * when the last download ends and in onDestroy.
   */
  private void persistCurrent() {
    if (isDirty()) {
      startSaver(currentFile, cache);
    }
  }

  /**
   * Saves without checking isDirty; the caller decides whether a save is needed.
   */
  private void saveFile(String filename) {
    startSaver(filename, cache);
  }

  /**
   * Returns silently for an empty name or a null map. The map is registered under the name before
   * the saver starts, so the registry holds it under that name. A second request for a name
   * already in savingFile is dropped until the SAVED, CANCELLED or ERROR result clears it.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename == null || filename.length() <= 0) return;
    if (map == null) return;
    if (!filename.equals(savingFile)) {
      Intent intent= new Intent(this, AudioCacheSaver.class);
      registerMap(filename, map);
      intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME", filename);
      savingFile = filename;
      // ContextCompat uses startForegroundService on API 26 and up and startService below that.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Works like startSaver but for loads: a name equal to loadingFile is skipped, and starting a
   * load for the queued name clears queuedFile so it isn't loaded twice.
   */
  final void startLoader(String filename) {
    if (filename == null || filename.length()<=0) return;
    if (!filename.equals(this.loadingFile)) {
      Intent intent= new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME", filename);
      this.loadingFile= filename;
      startService(intent);
      if (filename.equals(queuedFile)) {
        queuedFile= "";
      }
    }
  }

  // The map of filenames to maps.
  private static Map<String,AudioCacheMap> cacheMaps;

  // Broadcast the result of deletions from the map.
  private AudioCacheMap.MapDeleteListener deleteCallback= new AudioCacheMap.MapDeleteListener() {
    @Override
    public void onDelete(String from, String to, boolean success) {
      if (success) {
        broadcastDeleted(from, to);
      } else {
        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
      }
    }
  };

  /**
   * Built when the service object is constructed. It is replaced by switchToFile and
   * selectFileAndMerge and set to null in onDestroy, which is why the accessors below check for
   * null.
   */
  private AudioCacheMap cache= new AudioCacheMap(defaultCapacity(), deleteCallback);

  // Handle broadcasts from FileDownloader.
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every branch first needs a non-empty FROM_URI. When the tagged cache file differs from
      // currentFile, the DOWNLOADING, PROGRESS, CANCELLED and ERROR branches go on only if the
      // current map reports the URL as downloaded.
      String action= intent.getAction();
      String file= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.AUDIO_CACHE_FILENAME");
      // current is true only when the download was started while the same cache file was active,
      // which downloadFile records in AUDIO_CACHE_FILENAME.
      boolean current= file!=null && file.equals(currentFile);
      if ("com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String from= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI");
        if (from!=null && from.length() > 0) {
          if (!current && !cache.isDownloaded(from)) return;
          String path= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.TO_PATH");
          // The URL goes into pendingDownloads even if downloadFile already added it; the set
          // ignores duplicates.
          cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
          addPendingDownload(from);
          Intent downloading= new Intent();
          downloading.setAction("com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast.DOWNLOADING");
          downloading.addCategory(Intent.CATEGORY_DEFAULT);
          downloading.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI", from);
          downloading.putExtra("com.calvotro.popsmokesong.popsmoke.extra.TO_PATH", path);
          // The FileDownloader event is passed on as an AudioCache DOWNLOADING broadcast with the
          // same source URL and target path.
          broadcastManager.sendBroadcast(downloading);
        }
      }
      if ("com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String from= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI");
        if (from!=null && from.length() > 0) {
          // Only results for the active map update its entry: keep is set, status becomes
          // DOWNLOADED, and the optional continuation fires when AUTOPLAY is set.
          if (current || cache.isDownloaded(from)) {
            String path= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.TO_PATH");
            cache.setKeep(from, true);
            cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

            boolean autoplay= intent.getBooleanExtra("com.calvotro.popsmokesong.popsmoke.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent postDownloadAction= intent.getParcelableExtra("com.calvotro.popsmokesong.popsmoke.extra.AUTOPLAY_INTENT");
              if (postDownloadAction!=null) {
                try{
                  // A continuation that was cancelled throws CanceledException; it is swallowed so
                  // that the download result is still recorded and broadcast.
                  postDownloadAction.send();
                } catch (PendingIntent.CanceledException e) {
                  // Do nothing.
                }
              }
            }

            // pending must be read before the URL is removed from the set below, because
            // afterwards isPending would return false and the counter would never drop.
            boolean pending= current || isPending(from);
            if (pendingDownloads!=null){
              pendingDownloads.remove(from);
              if (pendingDownloads.isEmpty()) pendingDownloads=null;
            }

            broadcastDownloaded(from, path);

            // Only downloads this service counted lower activeDownloads. For example, with 2
            // active, the first finish leaves 1 and the second reaches 0, which saves a dirty map
            // and calls stopForeground(true) to remove the notification.
            if (pending) {
              activeDownloads-= 1;
              if (activeDownloads<=0) {
                activeDownloads=0;
                persistCurrent();
                stopForeground(true);
              }
            }
          }
          // The download was started for another cache file, so the result is sent to
          // AudioCacheUpdater to be written into that file; its outcome comes back through
          // AudioCacheUpdaterReceiver.
          if (!current) {
            // Record the download in the cache file it was started for.
            String path= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.TO_PATH");
            if (file!=null && !file.isEmpty() && from!=null && !from.isEmpty() && path!=null && !path.isEmpty()) {
              Intent updater= new Intent("com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first, and
              // the explicit puts after this line then set the file, key and path.
              if (intent!=null) updater.putExtras(intent.getExtras());
              updater.putExtra("com.calvotro.popsmokesong.popsmoke.extra.AUDIO_CACHE_FILENAME", file);
              updater.putExtra("com.calvotro.popsmokesong.popsmoke.extra.KEY", from);
              updater.putExtra("com.calvotro.popsmokesong.popsmoke.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updater);
            }
          }
        }
        return;
      }
      if ("com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String from= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI");
        if (from!=null && from.length() > 0) {
          if (!current && !cache.isDownloaded(from)) return;
          // Both byte counts default to 0 when absent, and both are narrowed to int for
          // setProgress.
          long bytes = intent.getLongExtra("com.calvotro.popsmokesong.popsmoke.extra.PROGRESS_BYTES", 0);
          long totalbytes = intent.getLongExtra("com.calvotro.popsmokesong.popsmoke.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.TO_PATH");
          // Show only the file name of the target path.
          if (path==null) path= "";
          // Keeps only the file name, trying '/' first and then '\\': "/data/a/song.mp3" becomes
          // "song.mp3", and a path with no separator is left whole.
          int i= path.lastIndexOf('/');
          if (i < 0) i=path.lastIndexOf('\\');
          if (i >=0) path= path.substring(i + 1);
          Notification notification = getNotificationBuilder().setContentText(path).setProgress((int) totalbytes, (int) bytes, false).build();
          // Using the foreground notification's id makes each update replace it instead of adding
          // a second notification.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }

        return;
      }
      if ("com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String from= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI");
        if (from!=null && from.length() > 0) {
          if (!current && !cache.isDownloaded(from)) return;
          // No AudioCache CANCELLED broadcast is sent here; that action is used only for save and
          // load results.
          cache.setStatus(from, CacheItem.CacheStatus.CANCELLED);
          // Like the DOWNLOADED case, the counter drops only for a download on the active file or
          // one still in pendingDownloads.
          if (current || isPending(from)) {
            if (pendingDownloads!=null){
              pendingDownloads.remove(from);
              if (pendingDownloads.isEmpty()) pendingDownloads=null;
            }
            activeDownloads-= 1;
            if (activeDownloads<=0) {
              activeDownloads=0;
              persistCurrent();
              stopForeground(true);
            }
          }
        }
        return;
      }
      if ("com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.ERROR".equals(action)) {
        String from= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI");
        if (from!=null && from.length() > 0) {
          if (!current && !cache.isDownloaded(from)) return;
          cache.setStatus(from, CacheItem.CacheStatus.ERROR);
          // A message from the downloader is passed on together with the URL; without one, the
          // generic ERROR carries an empty FILE extra.
          String error = intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.ERROR_MESSAGE");
          if (error!=null && error.length() > 0) {
            broadcastErrorMessage(from, error);
          } else {
            broadcastError();
          }
          if (current || isPending(from)) {
            if (pendingDownloads!=null){
              pendingDownloads.remove(from);
              if (pendingDownloads.isEmpty()) pendingDownloads=null;
            }
            activeDownloads-= 1;
            if (activeDownloads<=0) {
              activeDownloads=0;
              persistCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Each of the three outcomes counts only when it names savingFile. Each clears savingFile so a
   * later save can start, and then starts any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action= intent.getAction();

      // Saver action results
      if ("com.calvotro.popsmokesong.popsmoke.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME");
        if (filename!=null && filename.equals(savingFile)) {
          // Recording the save time makes isDirty false until the next status change or load.
          lastSaveTime= System.currentTimeMillis();
          Intent saved= new Intent();
          saved.setAction("com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast.SAVED");
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(saved);
          savingFile= "";
          // The queued load starts only after the save has ended, whatever the outcome.
          if (queuedFile!=null && queuedFile.length()>0) {
            startLoader(queuedFile);
            queuedFile= "";
          }
        }
        return;
      }

      if ("com.calvotro.popsmokesong.popsmoke.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME");
        if (filename!=null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile= "";
          if (queuedFile!=null && queuedFile.length()>0) {
            startLoader(queuedFile);
            queuedFile= "";
          }
        }
        return;
      }

      if ("com.calvotro.popsmokesong.popsmoke.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME");
        if (filename!=null && filename.equals(savingFile)) {
          broadcastError();
          savingFile= "";
          if (queuedFile!=null && queuedFile.length()>0) {
            startLoader(queuedFile);
            queuedFile= "";
          }
        }
        return;
      }

    }
  }

  /**
   * Loads that came from loadAndMerge carry MERGE_AND_DELETE and are matched by that flag; plain
   * loads are matched against loadingFile and currentFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action= intent.getAction();

      // Loader action results
      if ("com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME");

        if (filename!=null && filename.length()>0) {

          // With the merge flag, switch to the map loaded for this file and
          // merge the current map into it. Otherwise, if this is the current
          // file, switch to its map.

          boolean merge= intent.getBooleanExtra("com.calvotro.popsmokesong.popsmoke.extra.MERGE_AND_DELETE", false);
          if (merge) {
            // selectFileAndMerge succeeds only when a map is registered under that name and the
            // name isn't the current file; otherwise no LOADED broadcast is sent.
            if (selectFileAndMerge(filename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFile)) {

            // The registered map for this file absorbs the entries of the map in use. Because
            // loadingFile is cleared only after this call, a startLoader inside switchToFile for
            // the same name is skipped while loadingFile still holds it.
            switchToFile(filename, true);

            if (filename.equals(queuedFile)) {
              queuedFile= "";
            }

            lastChangeTime= System.currentTimeMillis();
            broadcastLoaded(filename);
            // LOADED for a file other than currentFile leaves loadingFile set, so further loads of
            // that name are skipped until a CANCELLED or error result arrives.
            loadingFile= "";

          }
        }
        return;
      }

      if ("com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME");
        if (filename!=null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile= "";
        }
        return;
      }

      // For a merge load, a missing file is flagged so that loadAndMerge won't ask for it again;
      // for a plain load it is reported as an error.
      if ("com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME");
        boolean merge= intent.getBooleanExtra("com.calvotro.popsmokesong.popsmoke.extra.MERGE_AND_DELETE", false);

        if (merge) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename!=null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile= "";
        }
        return;
      }

      if ("com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME");
        boolean merge= intent.getBooleanExtra("com.calvotro.popsmokesong.popsmoke.extra.MERGE_AND_DELETE", false);

        // Errors from merge loads are dropped without any broadcast.
        if (!merge && filename!=null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile= "";
        }
      }
    }
  }

  /**
   * Handles the results of recording a download into a cache file other than the active one; only
   * keys still in pendingDownloads lower activeDownloads.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action= intent.getAction();
      if ("com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.KEY");
        if (key!=null && key.length()>0) {
          String path= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.PATH");
          // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's result, and the continuation
          // fires before the DOWNLOADED broadcast.
          boolean autoplay= intent.getBooleanExtra("com.calvotro.popsmokesong.popsmoke.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent postDownloadAction= intent.getParcelableExtra("com.calvotro.popsmokesong.popsmoke.extra.AUTOPLAY_INTENT");
            if (postDownloadAction != null) {
              try {
                postDownloadAction.send();
              } catch (PendingIntent.CanceledException e) {
                // Do nothing.
              }
            }
          }
          // DOWNLOADED is broadcast in both branches; the pending check decides only whether the
          // counter and foreground state change.
          if (isPending(key)) {
            if (pendingDownloads!=null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads=null;
            }
            broadcastDownloaded(key, path);
            activeDownloads-= 1;
            if (activeDownloads<=0) {
              activeDownloads=0;
              persistCurrent();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
        return;
      }
      if ("com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.KEY");
        // A cancelled or failed update only settles the counter for pending keys; no AudioCache
        // broadcast is sent.
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads!=null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads=null;
          }
          activeDownloads-=1;
          if (activeDownloads<=0) {
            activeDownloads=0;
            persistCurrent();
            stopForeground(true);
          }
        }
        return;
      }

      if ("com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key= intent.getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads!=null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads=null;
          }
          activeDownloads-=1;
          if (activeDownloads<=0) {
            activeDownloads=0;
            persistCurrent();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Creates the registry on first use. A null map removes the entry for the name, and an empty or
   * null name is ignored.
   */
  public static void registerMap(String file, AudioCacheMap map) {
    if (file==null || file.length()<=0) return;
    if (cacheMaps==null) {
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (cacheMaps==null) return;
    if (map !=null) {
      cacheMaps.put(file, map);
    } else {
      cacheMaps.remove(file);
    }
  }

  /**
   * Returns null for an empty name, before any registration, or when nothing is stored under the
   * name.
   */
  public static AudioCacheMap findMap(String file) {
    if (file==null || file.length()<=0) return null;
    if (cacheMaps==null) return null;
    return cacheMaps.get(file);
  }

  /**
   * filename must be non-null, because length() is called before any null check. The load bypasses
   * startLoader, so loadingFile stays untouched and the result is recognized by its
   * MERGE_AND_DELETE flag. Files flagged as not found and the current file are skipped.
   */
  public final void loadAndMerge(String filename) {
    if (filename.length() <= 0) return;
    // Skip files that are tagged as not found.
    boolean notFound= false;
    if (filename.length()>0) {
      SharedPreferences store= getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (store != null) {
        notFound= store.getBoolean("notfound_"+filename, false);
      }
    }
    if (!notFound && !filename.equals(currentFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME", filename);
      intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  /**
   * With no registered map, a fresh empty map is registered under the name and a load is requested
   * to fill it, and merge is ignored in that case. With a registered map, its callbacks are
   * pointed at this service and it may absorb the old map. currentFile changes in both cases.
   */
  private void switchToFile(String filename, boolean merge) {
    AudioCacheMap map= findMap(filename);
    if (map==null) {
      this.cache=new AudioCacheMap(defaultCapacity(), deleteCallback);
      this.cache.statusListener = statusForwarder;
      registerMap(filename, this.cache);
      startLoader(filename);
    } else {
      // Replace the delete and status callbacks and optionally merge the
      // previous map into this one.
      map.deleteListener= deleteCallback;
      map.statusListener= statusForwarder;
      if (merge && this.cache!=null && map!=this.cache) {
        map.mergeFrom(this.cache);
      }
      this.cache= map;
    }
    this.currentFile= filename;
  }

  /**
   * filename must be non-null. With no current file, a registered map for the new name absorbs
   * entries gathered so far; for example, 3 entries added before any file was chosen carry over to
   * it. Otherwise the old map is registered and saved under its own name, and the switch happens
   * without merging.
   */
  public final void selectFile(String filename) {
    if (filename.length() <= 0) return;
    if (cache!=null) {
      if (filename.equals(currentFile)) return;
      if (currentFile==null || currentFile.length()<=0) {
        switchToFile(filename, true);
        return;
      } else {
        registerMap(currentFile, cache);
        saveFile(currentFile);
      }
    }
    switchToFile(filename, false);
  }

  /**
   * Compares the last status change or load time with the last successful save time.
   */
  private boolean isDirty() {
    return lastChangeTime > lastSaveTime;
  }

  private void addPendingDownload(String url) {
    if (pendingDownloads==null) {
      pendingDownloads= new android.support.v4.util.ArraySet<>();
    }
    pendingDownloads.add(url);
  }

  /**
   * Safe for a null URL and for the null set that stands for no pending downloads.
   */
  final boolean isPending(String url) {
    return pendingDownloads!=null && url!=null && pendingDownloads.contains(url);
  }

  // Start or add to a pending download for the specified url.
  public final boolean download(String url) {
    // Downloads without overwrite, autoplay or continuation, and returns downloadFile's result.
    return downloadFile(url, false, false, null);
  }

  /**
   * The builder is shared, so each caller's setContentText changes it for later builds.
   * setOnlyAlertOnce keeps repeated progress updates from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      Context context= getApplicationContext();
      String channel= "audio_cache";
      String title= getString(R.string.status_downloading);
      notificationBuilder = new NotificationCompat.Builder(context, channel)
        .setContentTitle(title)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  // Start a download of the file, and optionally continue with an intent
  // after downloading.
  public final boolean downloadFile(String link, boolean overwrite, boolean autoplay, PendingIntent continuation) {
    // If the url is already pending, do nothing.
    if (isPending(link)) {
      return true;
    }

    // Without a cache or a link, do nothing.
    if (this.cache==null || link==null || link.length()<=0) {
      return false;
    }

    // An entry is reused only if its file still exists on disk; an entry whose file is gone falls
    // through and is downloaded again.
    if (!overwrite && this.cache.hasFile(link)) {
      String path= this.cache.getFilePath(link);
      File file= new File(path);
      if (file.exists()) {
        this.cache.setStatus(link, CacheItem.CacheStatus.READY);
        broadcastAlreadyCached(link, path);
        return true;
      }
    }

    if (!NetworkUtils.isNetworkAvailable()) {
      return false;
    }

    // Show that a download is happening.
    Notification notification= getNotificationBuilder().setContentText("").build();
    // A url that is already pending, already in the cache, or that can't be fetched has returned
    // above, without raising activeDownloads or starting a second download.
    startForegroundDownload(notification);

    // The status becomes QUEUED before the downloader starts, so cancelDownload can act on it
    // straight away.
    this.cache.setStatus(link, CacheItem.CacheStatus.QUEUED);
    // The map's getCurrentFile result is treated as a directory path here; mkdirs returns false
    // rather than throwing when it can't create it.
    File dir = new File(this.cache.getCurrentFile());

    // Make sure the subdirectory where this is being stored exists.
    dir.mkdirs();

    // The temp path is recorded in the map entry, while the downloader is given the final path
    // from getFilePath as TO_PATH.
    String temppath= cache.createTempPath(link);
    cache.setTempPath(link, temppath);

    // Start a download.
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI", link);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.TO_PATH", this.cache.getFilePath(link));
    // The download accepts audio types, and text/html is listed separately as a type to refuse.
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.AUTOPLAY", autoplay);
    // The receivers compare this tag with currentFile when results arrive to decide whether they
    // belong to the active map.
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.AUDIO_CACHE_FILENAME", currentFile);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.TIMESTAMP", System.currentTimeMillis());
    if (continuation!=null) {
      intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.AUTOPLAY_INTENT", continuation);
    }
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.OVERWRITE", overwrite);
    ArrayList<String> unacceptable= new ArrayList<>();
    unacceptable.add("text/html");
    intent.putStringArrayListExtra("com.calvotro.popsmokesong.popsmoke.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

    startService(intent);
    // The URL is added only after the service starts; the DOWNLOADING broadcast adds it again,
    // which the set ignores.
    addPendingDownload(link);

    return true;
  }

  /**
   * A CANCEL is sent only for QUEUED or DOWNLOADING entries, and its outcome arrives later as a
   * FileDownloader CANCELLED broadcast.
   */
  public final void cancelDownload(String link) {
    if (this.cache==null || link==null || link.length()<=0) {
      return;
    }
    CacheItem.CacheStatus status= this.cache.getStatus(link);
    if (status==CacheItem.CacheStatus.QUEUED || status==CacheItem.CacheStatus.DOWNLOADING) {
      Intent intent = new Intent("com.calvotro.popsmokesong.popsmoke.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI", link);
      intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.TIMESTAMP", System.currentTimeMillis());
      intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.AUDIO_CACHE_FILENAME", currentFile);
      startService(intent);
    }
  }

  /**
   * Returns true whenever the map has an entry for the link, even when its path is empty, and
   * false otherwise. An existing file is deleted on a background task whose callback updates the
   * entry and broadcasts; a file already gone is reset at once with no broadcast.
   */
  public final boolean deleteCachedFile(String link) {
    if (this.cache!=null && link!=null && link.length()>0) {
      if (this.cache.hasFile(link)) {
        String path= this.cache.getFilePath(link);
        if (path!=null && path.length() > 0) {
          File file= new File(path);
          if (file.exists()) {
            // Post a task to delete the specified file, then update cache
            // status.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onResult(boolean success) {
                if (success) {
                  cache.setKeep(link, false);
                  cache.setStatus(link, CacheItem.CacheStatus.READY);
                  broadcastDeleted(link, path);
                } else {
                  broadcastErrorMessage(link, getString(R.string.unable_to_delete_file, path));
                }
              }
            }).execute(path);
          } else {
            this.cache.setKeep(link, false);
            this.cache.setStatus(link, CacheItem.CacheStatus.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the map's own getCurrentFile value, which is separate from the currentFile field, or
   * "" once onDestroy has cleared the map.
   */
  public final String getCurrentFile() {
    if (this.cache!=null) return this.cache.getCurrentFile();
    return "";
  }

  public final CacheItem getItem(String link) {
    if (this.cache!=null) return this.cache.getItem(link);
    // After onDestroy there is no map, so an empty CacheItem is returned instead of null.
    return CacheItem.empty();
  }

  // Return true if this link is downloaded.
  public final boolean isDownloaded(String link) {
    if (this.cache!=null) return this.cache.isDownloaded(link);
    return false;
  }

  // Return true if this link is in the cache, even if the file is not
  // downloaded yet.
  public final boolean hasFile(String link) {
    if (this.cache!=null) return this.cache.hasFile(link);
    return false;
  }

  // Mark this link as keeper or temporary in the cache.
  public final void setKeep(String link, boolean keeper)  {
    if (this.cache!=null) {
      this.cache.setKeep(link, keeper);
    }
  }

  /**
   * This setter and the ones around it do nothing once onDestroy has set cache to null.
   */
  public final void setProgress(String link, int progress) {
    if (this.cache!=null) {
      this.cache.setProgress(link, progress);
    }
  }

  public final void setStatus(String link, CacheItem.CacheStatus status) {
    if (this.cache!=null) {
      this.cache.setStatus(link, status);
    }
  }

  public final void setProgressAndStatus(String link, int progress, CacheItem.CacheStatus status) {
    if (this.cache!=null) {
      this.cache.setProgressAndStatus(link, progress, status);
    }
  }

  /**
   * Returns "" when there is no map; otherwise the map decides the value.
   */
  public final String getFilePath(String link) {
    return this.cache!=null ? this.cache.getFilePath(link) : "";
  }

  public final String getTempPath(String link) {
    return this.cache!=null ? this.cache.getTempPath(link) : "";
  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver!=null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver= null;
    }
    if (saverReceiver!=null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver= null;
      savingFile="";
    }
    if (loaderReceiver!=null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver= null;
      loadingFile="";
    }
    if (updaterReceiver!=null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver= null;
    }

    persistCurrent();

    if (this.cache !=null) {
      this.cache.statusListener= null;
      this.cache.deleteListener= null;
    }

    this.cache= null;

    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder wrapping this service.
    return new AudioCacheServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  // State change listener.
  private AudioCacheManager.StatusListener statusForwarder = new AudioCacheManager.StatusListener() {
    @Override
    public void onStatusChanged(String file, CacheItem.CacheStatus status) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent= new Intent();
      intent.setAction("com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.STATUS", status.name());
      intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FILE", file);
      broadcastManager.sendBroadcast(intent);
      if (statusListener!=null){
        statusListener.onStatusChanged(file, status);
      }
    }
  };

  /**
   * Sent for finished downloads on the active map and for updater results, with the source URL and
   * stored path.
   */
  final void broadcastDownloaded(String from, String to) {
    Intent intent= new Intent();
    intent.setAction("com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI", from);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent when downloadFile finds the file already on disk and sets the entry to READY instead of
   * downloading.
   */
  private void broadcastAlreadyCached(String from, String to) {
    Intent intent= new Intent();
    intent.setAction("com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI", from);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent= new Intent();
    intent.setAction("com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Used only for cancelled saves and loads, with the affected cache file name.
   */
  final void broadcastCancelled(String filename) {
    Intent intent= new Intent();
    intent.setAction("com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String from, String to) {
    Intent intent= new Intent();
    intent.setAction("com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI", from);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries an empty FILE extra and no message, so receivers can't tell which item failed.
   */
  final void broadcastError() {
    Intent intent= new Intent();
    intent.setAction("com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Puts the source URL or cache file in FILE and a readable message in ERROR_MESSAGE.
   */
  final void broadcastErrorMessage(String from, String message) {
    Intent intent= new Intent();
    intent.setAction("com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra.FILE", from);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Static so it needs only a Context. apply() writes the flag in the background, and loadAndMerge
   * reads it back under the same "notfound_" key.
   */
  private static void markNotFound(Context context, String filename){
    if (filename!=null && filename.length()>0) {
      SharedPreferences store= context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (store != null) {
        SharedPreferences.Editor editor = store.edit();
        if (editor != null) {
          editor.putBoolean("notfound_"+filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * A fixed capacity passed to every AudioCacheMap this service creates.
   */
  static int defaultCapacity() {
    return 1024;
  }

  private boolean selectFileAndMerge(String filename) {
    // Unlike switchToFile, this keeps currentFile unchanged: the loaded map is adopted and then
    // registered under the current name.
    if (filename!=null && filename.length()>0 && !filename.equals(currentFile)) {

      AudioCacheMap map= findMap(filename);

      if (map!=null) {

        // Replace the delete and status callbacks and copy over the contents
        // of the previous map.
        map.deleteListener= deleteCallback;
        // Reattaching both callbacks makes deletions and status changes in the adopted map report
        // through this service.
        map.statusListener= statusForwarder;

        // Merge missing keys.
        if (map!=cache && cache!=null) {
          map.mergeFrom(cache);
        }

        // Use the requested map.
        cache= map;

        // Associate the current filename with the new map.
        registerMap(currentFile, cache);

        // Delete the merged file if it still exists.
        File file= getFileStreamPath(filename);
        // getFileStreamPath resolves the name inside the app's private files directory; the delete
        // runs on a background task and its result is ignored.
        final String path= file.getAbsolutePath();
        if (file.exists()) {
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
              // Do nothing, success or failure.
            }
          }).execute(path);
        }

        // Tag this filename as a not found file.
        markNotFound(this, filename);

        // Remove the previously stored map from the list.
        if (filename.length() > 0 && cacheMaps != null) {
          // Dropping the registry entry, together with the not-found flag set above, keeps this
          // file from being found or loaded again by name.
          cacheMaps.remove(filename);
        }

        return true;
      }
    }

    // false for an empty name, the current file, or no registered map; the LOADED handler then
    // sends no broadcast.
    return false;
  }

}
