/*
 * Runs on the IntentService worker thread and marks one entry of a saved audio cache as
 * downloaded. It loads the cache file named in the intent into a new AudioCacheMap, records the
 * extracted path, the downloaded flag and the DOWNLOADED status for the given key, then saves the
 * map back under the same filename. onStartCommand runs on the main thread: it puts the service in
 * the foreground on Oreo and later, and it handles a cancel by signalling the shared CancelSignal
 * field that the load and save check. Each SET_DOWNLOADED request ends in exactly one local
 * broadcast, SAVED, CANCELLED or ERROR, which carries the received extras.
 */
package com.calvotro.popsmokesong.popsmoke;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background intent service to update an audio cache that has already been saved and then re-save.
 */

public class AudioCacheUpdater extends IntentService {

    // Local broadcast manager
    private LocalBroadcastManager broadcaster;

    // Cache notification
    private static String CHANNEL_ID = "audio_cache";
    /**
     * Same channel ID and notification ID as AudioCacheSaver, so both services post to one channel
     * and one notification slot.
     */
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    /**
     * True only between startForeground and the stopForeground call that clears it; onHandleIntent
     * and onDestroy check it so the notification is removed once.
     */
    private boolean foreground;

    // Worker
    private CancelSignal worker;

    /**
     * The name given to IntentService names its worker thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcast manager instance
        this.broadcaster = LocalBroadcastManager.getInstance(this);

        // Get notification manager
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Oreo+, create a notification channel for this application
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not add a second one, so this can
            // run on every onCreate.
            @SuppressLint({"NewApi", "LocalSuppress"})
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // The channel is kept quiet: low importance, hidden on the lock screen, and no badge,
            // light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register channel
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Clean worker
        if (this.worker != null) {
            // Cancelling here lets a load or save still running on the worker thread stop early;
            // onHandleIntent keeps its own reference, so it still sees the cancel after the field
            // is nulled.
            this.worker.cancel();
            this.worker = null;
        }

        // Remove notification
        if (this.foreground) {
            stopForeground(true);
            this.foreground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the foreground and cancel handling and is only passed on to super.
        if (intent != null) {
            // If on Android Oreo or later, run in the foreground with a notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the notification to reflect saving
                @SuppressLint({"NewApi", "LocalSuppress"})
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // Every non-null start enters the foreground on Oreo and later, a cancel included,
                // because a service started from the background there must call startForeground
                // soon after it starts.
                this.foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }

            // Get action
            String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may still be busy with an earlier
            // intent, so a running load or save can only be stopped from here; the cancel intent
            // is still queued below, and onHandleIntent ignores it.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (this.worker != null) {
                    this.worker.cancel();
                }
                stopForeground(true);
                this.foreground = false;
                // stopSelf() with no start ID stops the service whatever starts are still pending,
                // which leads to onDestroy and its cleanup.
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    // Variables passed to service by intent
    public final static String ACTION_CANCEL = "com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.action.CANCEL";
    public final static String BROADCAST_ERROR = "com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.broadcast.ERROR";
    public final static String BROADCAST_SAVED = "com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.broadcast.SAVED";
    public final static String BROADCAST_CANCELLED = "com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.broadcast.CANCELLED";
    /**
     * The only action onHandleIntent acts on; it needs all three extras below to be non-empty.
     */
    public final static String ACTION_SET_DOWNLOADED = "com.calvotro.popsmokesong.popsmoke.AudioCacheUpdater.action.SET_DOWNLOADED";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.calvotro.popsmokesong.popsmoke.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_KEY = "com.calvotro.popsmokesong.popsmoke.extra.KEY";
    public final static String EXTRA_PATH = "com.calvotro.popsmokesong.popsmoke.extra.PATH";

    /**
     * The extras are checked in this order: filename, key, path. The first one that is null or
     * empty ends the request with ERROR before any storage is read; for example, a missing key
     * sends ERROR even when the filename is valid.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get action
        handleIntent:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                // Get the filename
                final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    broadcastError(intent);
                } else {
                    // Get item key
                    final String key = intent.getStringExtra(EXTRA_KEY);
                    if (key == null || key.length() <= 0) {
                        broadcastError(intent);
                    } else {
                        // Get extracted path
                        final String extractedPath = intent.getStringExtra(EXTRA_PATH);
                        if (extractedPath == null || extractedPath.length() <= 0) {
                            broadcastError(intent);
                        } else {
                            // Create a new cache map
                            final AudioCacheMap map = new AudioCacheMap();

                            // Create a worker, one for the load and the save, so that a cancel
                            // reaches either. It is kept here too: onDestroy clears the field.
                            final CancelSignal worker = new BasicCancelSignal();
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // from the main thread.
                            this.worker = worker;

                            // FileNotFoundException is a subclass of IOException, so it is caught
                            // first. When the cache file does not exist, the update goes on with
                            // the empty map, and the save writes a new cache.
                            try {
                                // Open cache
                                map.load(this, filename, worker);

                                // Check if cancelled
                                if (worker.isCancelled()) {
                                    // A cancel during the load stops before anything is changed or
                                    // saved. The field is cleared so that a later cancel does not
                                    // reach this finished signal.
                                    broadcastCancelled(intent);
                                    this.worker = null;
                                    break handleIntent;
                                }
                            } catch (FileNotFoundException e) {
                                // A missing cache file is not an error; continue
                            } catch (IOException e) {
                                // Any other read failure ends the update with ERROR and nothing
                                // saved.
                                e.printStackTrace();
                                broadcastError(intent);
                                this.worker = null;
                                break handleIntent;
                            }


                            // Set path and mark as downloaded
                            map.setPath(key, extractedPath);
                            // These three changes live only in memory until the save below writes
                            // the whole map.
                            map.setDownloaded(key, true);

                            // Set item state to downloaded
                            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                            // If filename is not null and not blank save the cache
                            if (filename != null && filename.length() > 0) {
                                // A save that throws IOException leaves the try and reaches the
                                // ERROR broadcast after it.
                                try {
                                    // Save cache
                                    map.save(this, filename, worker);

                                    // Broadcast successful or cancelled
                                    if (worker.isCancelled()) {
                                        // Broadcast
                                        broadcastCancelled(intent);
                                        // A cancelled save reports CANCELLED and skips the error
                                        // broadcast by leaving the labelled block.
                                        break handleIntent;
                                    } else {
                                        // Clear worker
                                        this.worker = null;

                                        // Broadcast
                                        Intent broadcastIntent = new Intent();
                                        // Built inline like the helpers; it copies every received
                                        // extra, so receivers can match the filename and key.
                                        broadcastIntent.setAction(BROADCAST_SAVED);
                                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            broadcastIntent.putExtras(intent.getExtras());
                                        }
                                        this.broadcaster.sendBroadcast(broadcastIntent);
                                        break handleIntent;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Broadcast error
                            broadcastError(intent);
                        }
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        // Remove notification
        if (this.foreground) {
            // Reached after every path, the breaks out of the labelled block included, so the
            // foreground notification is removed once each handled intent is done.
            stopForeground(true);
            this.foreground = false;
        }
    }

    /**
     * Broadcast that the update is cancelled
     * @param intent Intent received
     */
    private void broadcastCancelled(Intent intent) {
        // Broadcast
        Intent broadcastIntent = new Intent();
        // Carries every extra of the received intent, so receivers can tell which file and key the
        // result belongs to.
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an error
     * @param intent Intent received
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process get it.
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
