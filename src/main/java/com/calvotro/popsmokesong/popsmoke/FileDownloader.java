/*
 * Downloads one url at a time on the IntentService worker thread, streaming the HTTP body into a
 * file and reporting each step as a local broadcast. onStartCommand runs on the main thread as
 * each intent arrives and keeps a cancel signal per url in workers, so a CANCEL intent can raise
 * the flag of a download that is queued or running; onHandleIntent later looks that signal up by
 * url. A request with both url and path sends DOWNLOADING, any PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, and a request missing either sends only ERROR.
 */
package com.calvotro.popsmokesong.popsmoke;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A background intent service that downloads FROM_URI to TO_PATH over HTTP. Every broadcast
 * carries the received extras, so the receiver gets back what it sent with the request.
 */

public class FileDownloader extends IntentService {

    public final static String ACTION_CANCEL = "com.calvotro.popsmokesong.popsmoke.FileDownloader.action.CANCEL";
    /**
     * send adds CATEGORY_DEFAULT to each of these, so receivers must list that category in their
     * filters.
     */
    public final static String BROADCAST_DOWNLOADING = "com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_PROGRESS = "com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.PROGRESS";
    public final static String BROADCAST_DOWNLOADED = "com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_CANCELLED = "com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.calvotro.popsmokesong.popsmoke.FileDownloader.broadcast.ERROR";
    public final static String EXTRA_FROM_URI = "com.calvotro.popsmokesong.popsmoke.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.calvotro.popsmokesong.popsmoke.extra.TO_PATH";
    public final static String EXTRA_ACCEPT_HEADER = "com.calvotro.popsmokesong.popsmoke.extra.ACCEPT_HEADER";
    /**
     * Lower-case MIME type prefixes; download compares them with the lower-cased Content-Type, so
     * an entry with capitals never matches.
     */
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calvotro.popsmokesong.popsmoke.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_OVERWRITE = "com.calvotro.popsmokesong.popsmoke.extra.OVERWRITE";
    /**
     * Long extras of PROGRESS: the bytes written so far and the Content-Length, which is -1 when
     * the server sends none.
     */
    public final static String EXTRA_PROGRESS_BYTES = "com.calvotro.popsmokesong.popsmoke.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.calvotro.popsmokesong.popsmoke.extra.TOTAL_BYTES";
    public final static String EXTRA_ERROR_MESSAGE = "com.calvotro.popsmokesong.popsmoke.extra.ERROR_MESSAGE";

    // At most one progress broadcast in this many milliseconds
    private static final long PROGRESS_INTERVAL = 250;

    private LocalBroadcastManager broadcaster;

    // Cancel signals of the queued and running downloads, by url
    private final Map<String, CancelSignal> workers = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel reaches a download that is queued or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel raises the signal of the url's latest request; with none registered it
                // does nothing, and the intent still reaches onHandleIntent, which ignores it.
                CancelSignal worker = url != null ? this.workers.get(url) : null;
                if (worker != null) {
                    worker.cancel();
                }
            } else if (url != null) {
                // Registering here rather than in onHandleIntent lets a cancel reach a request
                // still waiting in the queue; a later request for the same url replaces the entry,
                // so a cancel raises only the newest signal.
                this.workers.put(url, new BasicCancelSignal());
            }
        }
        // super queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        if (url == null || path == null) {
            broadcast(intent, BROADCAST_ERROR, EXTRA_ERROR_MESSAGE, "No url or path");
            return;
        }
        CancelSignal worker = this.workers.get(url);
        // No signal is found when an earlier request for the same url already removed the entry; a
        // local one keeps the checks below uniform, though no cancel can reach it.
        if (worker == null) {
            worker = new BasicCancelSignal();
        }
        broadcast(intent, BROADCAST_DOWNLOADING, null, null);
        File file = new File(path);
        try {
            if (worker.isCancelled()) {
                broadcast(intent, BROADCAST_CANCELLED, null, null);
            } else if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
                broadcast(intent, BROADCAST_DOWNLOADED, null, null);
            } else {
                String error = download(intent, url, file, worker);
                // A cancelled copy leaves a partial file, so it is deleted before CANCELLED is
                // sent.
                if (worker.isCancelled()) {
                    file.delete();
                    broadcast(intent, BROADCAST_CANCELLED, null, null);
                } else if (error != null) {
                    broadcast(intent, BROADCAST_ERROR, EXTRA_ERROR_MESSAGE, error);
                } else {
                    broadcast(intent, BROADCAST_DOWNLOADED, null, null);
                }
            }
        } catch (IOException e) {
            // A failure while connecting or writing deletes whatever was written; String.valueOf
            // keeps the extra non-null even when the exception has no message.
            file.delete();
            broadcast(intent, BROADCAST_ERROR, EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // remove(url, worker) drops the entry only while it is still this signal, so a newer
        // request's signal for the same url stays in place.
        this.workers.remove(url, worker);
    }

    /**
     * Copies the url's body to the file until done or cancelled. Returns an error message when the
     * server refuses the request or answers with an unacceptable type, else null.
     */
    private String download(Intent intent, String url, File file, CancelSignal worker) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status but 200 becomes an error such as "HTTP
            // 404 Not Found", and no file is opened.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return "HTTP " + code + " " + connection.getResponseMessage();
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Prefix matching lets an entry text/html also reject "text/html;
                    // charset=utf-8".
                    if (type.toLowerCase().startsWith(mimeType)) {
                        return "Unacceptable type " + type;
                    }
                }
            }
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long lastProgress = 0;
            File dir = file.getParentFile();
            if (dir != null) {
                // mkdirs failing is not checked here; FileOutputStream then throws
                // FileNotFoundException, an IOException, and onHandleIntent reports ERROR.
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // The cancel flag is checked before each read, so the copy stops after the current
                // buffer; null is returned and onHandleIntent sees the flag.
                while (!worker.isCancelled() && (read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports, and later ones
                    // at most every 250 ms. Example: chunks at 1000, 1100 and 1300 ms report at
                    // 1000 and 1300 only; the last bytes may go unreported before DOWNLOADED.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = new Intent(BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(intent, progress);
                    }
                }
            }
            return null;
        } finally {
            // The connection is closed on every return and exception, after the streams are closed
            // by try-with-resources.
            connection.disconnect();
        }
    }

    private void broadcast(Intent intent, String action, String key, String value) {
        Intent broadcastIntent = new Intent(action);
        // Only ERROR passes a key; the other broadcasts get no extra of their own here.
        if (key != null) {
            broadcastIntent.putExtra(key, value);
        }
        send(intent, broadcastIntent);
    }

    private void send(Intent intent, Intent broadcastIntent) {
        // LocalBroadcastManager delivers only to filters that hold every category of the intent.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied after the broadcast's own, so a request extra with the
        // same key, such as ERROR_MESSAGE, replaces the value set here.
        broadcastIntent.putExtras(intent.getExtras());
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
