package com.calvotro.popsmokesong.popsmoke;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background intent service to load an audio cache from storage
 */

public class AudioCacheLoader extends IntentService {

    // Local broadcast manager
    private LocalBroadcastManager broadcaster;

    // Worker
    private CancelSignal worker;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get broadcast manager instance
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Clean worker
        if (this.worker != null) {
            this.worker.cancel();
            this.worker = null;
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread, so a cancel reaches the load in progress on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (this.worker != null) {
                this.worker.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Variables passed to service by intent
    public final static String ACTION_CANCEL = "com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.action.CANCEL";
    public final static String BROADCAST_LOADED = "com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.LOADED";
    public final static String BROADCAST_FILE_NOT_FOUND = "com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public final static String BROADCAST_CANCELLED = "com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.calvotro.popsmokesong.popsmoke.AudioCacheLoader.broadcast.ERROR";
    public final static String EXTRA_FILENAME = "com.calvotro.popsmokesong.popsmoke.extra.FILENAME";
    public final static String EXTRA_MERGE_AND_DELETE = "com.calvotro.popsmokesong.popsmoke.extra.MERGE_AND_DELETE";

    /**
     * Sends one broadcast per load: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each carrying the
     * received extras. The loaded map is registered with AudioCacheService before LOADED.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            final AudioCacheMap map = new AudioCacheMap();
            // Kept here too: onDestroy clears the field while the load runs
            final CancelSignal worker = new BasicCancelSignal();
            this.worker = worker;
            try {
                map.load(this, filename, worker);
                if (worker.isCancelled()) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.worker = null;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
