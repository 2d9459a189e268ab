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

import java.io.IOException;

/**
 * A background intent service to save an audio cache to storage
 */

public class AudioCacheSaver extends IntentService {

    // Local broadcast manager
    private LocalBroadcastManager broadcaster;

    // Cache notification
    private static String CHANNEL_ID = "audio_cache";
    /**
     * Shares this id and CHANNEL_ID with AudioCacheUpdater, so while both services run they post
     * into the same notification on the same channel.
     */
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private boolean foreground;

    // Worker
    private CancelSignal worker;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
            @SuppressLint({"NewApi", "LocalSuppress"})
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, secret lock screen visibility, no badge, no lights and no vibration
            // keep the saving notification quiet and off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register channel
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Cancels a save that may still be running on the worker thread. The foreground flag records
     * whether startForeground ran, so the notification is removed at most once.
     */
    @Override
    public void onDestroy() {
        // Clean worker
        if (this.worker != null) {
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

    /**
     * Runs on the main thread at every start, while onHandleIntent takes queued intents one at a
     * time on the worker thread. A cancel handled here can therefore reach the save in progress
     * instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                this.foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }

            // Get action
            String action = intent.getAction();
            // The cancel intent is still passed to super below, so it is also queued for
            // onHandleIntent.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (this.worker != null) {
                    // Only flags the signal. The save on the worker thread reads it afterwards
                    // through isCancelled to choose the cancelled broadcast.
                    this.worker.cancel();
                }
                stopForeground(true);
                this.foreground = false;
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Variables passed to service by intent
    public final static String ACTION_CANCEL = "com.calvotro.popsmokesong.popsmoke.AudioCacheSaver.action.CANCEL";
    public final static String BROADCAST_ERROR = "com.calvotro.popsmokesong.popsmoke.AudioCacheSaver.broadcast.ERROR";
    public final static String BROADCAST_SAVED = "com.calvotro.popsmokesong.popsmoke.AudioCacheSaver.broadcast.SAVED";
    public final static String BROADCAST_CANCELLED = "com.calvotro.popsmokesong.popsmoke.AudioCacheSaver.broadcast.CANCELLED";
    public final static String EXTRA_FILENAME = "com.calvotro.popsmokesong.popsmoke.extra.FILENAME";

    /**
     * Sends exactly one broadcast per save intent: SAVED, CANCELLED or ERROR. Each one carries the
     * received extras, so receivers can match the filename. A cancel, handled in onStartCommand,
     * sends none.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        // Get filename
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Get map
        final AudioCacheMap map = AudioCacheService.findMap(filename);

        // The labelled block lets the success and cancel paths skip the error broadcast at its
        // end. No map, a null or empty filename, or an IOException all fall through to it.
        handleIntent:
        {
            // If the map exists and the filename is not blank, save the cache
            if (map != null && filename != null && filename.length() > 0) {
                // Create a worker, kept here too: onDestroy clears the field while the save runs
                final CancelSignal worker = new BasicCancelSignal();
                this.worker = worker;

                try {
                    // Save cache
                    map.save(this, filename, worker);

                    // Broadcast successful or cancelled
                    if (worker.isCancelled()) {
                        // Broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_CANCELLED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            broadcastIntent.putExtras(intent.getExtras());
                        }
                        this.broadcaster.sendBroadcast(broadcastIntent);
                        break handleIntent;
                    } else {
                        // Broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_SAVED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            broadcastIntent.putExtras(intent.getExtras());
                        }
                        this.broadcaster.sendBroadcast(broadcastIntent);
                        break handleIntent;
                    }
                } catch (IOException e) {
                    // After logging, control leaves the try block and reaches the error broadcast
                    // below.
                    e.printStackTrace();
                }
            }

            // Broadcast error
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            this.broadcaster.sendBroadcast(broadcastIntent);
        }

        // Remove notification
        if (this.foreground) {
            stopForeground(true);
            this.foreground = false;
        }
    }
}
