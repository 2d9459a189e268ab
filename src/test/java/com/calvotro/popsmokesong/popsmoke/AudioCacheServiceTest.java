/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. The server serves a
 * generated track, an HTML page, and a track that stalls halfway until the test releases it. Each
 * test starts the service through AndroidPart and selects a cache file. It then runs loopers and
 * queued starts until an expected local broadcast arrives, and checks the file on disk and the
 * service's answers. Cancel tests freeze a worker at a chosen point, either by holding the map's
 * lock or with subclasses whose file opens wait on static latches, and cancel it there.
 */
package com.calvotro.popsmokesong.popsmoke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.calvotro.popsmokesong.popsmoke.AudioCache.action.";
    private static final String BROADCAST = "com.calvotro.popsmokesong.popsmoke.AudioCache.broadcast.";

    /**
     * setUp fills the track with (byte)(i * 31), so the bytes vary and a truncated or reordered
     * download would not compare equal.
     */
    private final byte[] track = new byte[50000];
    /**
     * Counted down by the cancel test or in tearDown; until then the /slow handler waits up to ten
     * seconds after sending its first half.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AndroidPart android;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) (i * 31);
        }
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> send(exchange, "audio/mpeg", track, track.length));
        // 13 is the whole length of the HTML body, so this answer goes out in one piece.
        server.createContext("/page", exchange -> send(exchange, "text/html", "<html></html>".getBytes(), 13));
        // Sends half the track, then waits for the test
        server.createContext("/slow", exchange -> send(exchange, "audio/mpeg", track, track.length / 2));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        android = new AndroidPart();
        android.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "CANCELLED", FileDownloader.BROADCAST_CANCELLED, AudioCacheUpdater.BROADCAST_SAVED,
                AudioCacheUpdater.BROADCAST_CANCELLED, AudioCacheLoader.BROADCAST_CANCELLED);
        cache = android.service(AudioCacheService.class);
        cache.selectFile("cache");
        android.run();
    }

    private void send(HttpExchange exchange, String type, byte[] body, int first) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length is always the full body, so when first is shorter the client keeps
        // waiting and the download stays in progress.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, first);
            out.flush();
            if (first < body.length) {
                // Blocks on release for at most ten seconds before sending the rest.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    @After
    public void tearDown() {
        // Frees any /slow handler still waiting before the server stops.
        release.countDown();
        server.stop(0);
    }

    private void start(String action, String extra, String value) {
        // Builds an explicit service intent from the ACTION prefix with one string extra under the
        // popsmoke extra prefix. AndroidPart delivers it on the next startQueued.
        Intent intent = new Intent(ACTION + action, null, android.app, AudioCacheService.class);
        android.app.startService(intent.putExtra("com.calvotro.popsmokesong.popsmoke.extra." + extra, value));
    }

    private void download(String url) throws Exception {
        cache.download(url);
        // The download runs on a thread of its own, so runUntil keeps running loopers and queued
        // starts until DOWNLOADED arrives.
        android.runUntil(() -> android.received(BROADCAST + "DOWNLOADED"));
    }

    /** Delivers broadcasts, but leaves the worker threads alone. */
    private void mainUntil(BooleanSupplier done) throws Exception {
        // Unlike runUntil, this never idles worker loopers. A worker that is blocked or
        // mid-download stays where it is while queued starts run and the main looper delivers
        // broadcasts.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            android.startQueued();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadFetchesTheUrlAndTheSameUrlAgainIsAlreadyInTheCacheUnlessOverwritten() throws Exception {
        String url = base + "/track";
        NotificationManager notifications = (NotificationManager) android.app.getSystemService(Context.NOTIFICATION_SERVICE);
        download(url);
        assertTrue(android.received(BROADCAST + "DOWNLOADING"));
        assertArrayEquals(track, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(cache.isDownloaded(url));

        // A second download of a cached URL is expected to answer ALREADY_IN_CACHE, with the URL
        // in FROM_URI, instead of fetching again.
        cache.download(url);
        android.run();
        assertEquals(url, android.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra("com.calvotro.popsmokesong.popsmoke.extra.FROM_URI"));
        // Nothing is downloading
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Replacing the file's bytes shows that the overwriting download below really fetched
        // again; clearing broadcasts makes runUntil wait for a new DOWNLOADED.
        Files.write(new File(cache.getFilePath(url)).toPath(), "old".getBytes());
        android.broadcasts.clear();
        cache.downloadFile(url, true, false, null);
        android.runUntil(() -> android.received(BROADCAST + "DOWNLOADED"));
        assertArrayEquals(track, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
    }

    @Test
    public void aMissingUrlOrAnHtmlAnswerIsAnError() throws Exception {
        // HttpServer answers 404 for the unregistered path; both that and the text/html answer are
        // expected to end in ERROR with nothing recorded as downloaded.
        for (String url : Arrays.asList(base + "/missing", base + "/page")) {
            android.broadcasts.clear();
            cache.download(url);
            android.runUntil(() -> android.received(BROADCAST + "ERROR"));
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(url).status);
            assertFalse(cache.isDownloaded(url));
        }
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String url = base + "/slow";
        NotificationManager notifications = (NotificationManager) android.app.getSystemService(Context.NOTIFICATION_SERVICE);
        cache.download(url);
        // The progress of the first half shows in the download notification
        mainUntil(() -> {
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getItem(url).status);

        // startQueued delivers the cancel before release lets the second half go, so the download
        // is expected to stop rather than complete.
        cache.cancelDownload(url);
        android.startQueued();
        release.countDown();
        android.runUntil(() -> android.received(FileDownloader.BROADCAST_CANCELLED));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesADownloadedFile() throws Exception {
        String url = base + "/track";
        download(url);
        // Deletion goes through a started intent carrying the URL in FROM_URI.
        start("DELETE", "FROM_URI", url);
        android.runUntil(() -> android.received(BROADCAST + "DELETED"));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void aSavedCacheIsLoadedBackByANewServiceAndASaveCanBeCancelled() throws Exception {
        String url = base + "/track";
        download(url);
        start("SAVE_CACHE", "FILENAME", "cache");
        android.runUntil(() -> android.received(BROADCAST + "SAVED"));

        // A new process: the maps held in memory are gone
        android.stop(AudioCacheService.class);
        // Dropping the map registered under this name makes the new instance load from the saved
        // file, as a fresh process would.
        AudioCacheService.registerMap("cache", null);
        cache = android.service(AudioCacheService.class);
        cache.selectFile("cache");
        android.runUntil(() -> android.received(BROADCAST + "LOADED"));
        assertTrue(cache.isDownloaded(url));

        // The save waits for the map while the cancel comes; Android, asked to stop the saver,
        // destroys it after the save ends or before
        for (boolean destroyed : new boolean[] {false, true}) {
            android.broadcasts.clear();
            // Holding the map's monitor keeps the save blocked on entering AudioCacheMap.save, so
            // the cancel reaches the saver while the save waits. The lock is freed only after the
            // cancel and the optional stop.
            synchronized (AudioCacheService.findMap("cache")) {
                start("SAVE_CACHE", "FILENAME", "cache");
                android.startQueued();
                waitForBlockedSave();
                android.app.startService(new Intent(AudioCacheSaver.ACTION_CANCEL, null, android.app, AudioCacheSaver.class));
                android.startQueued();
                if (destroyed) {
                    android.stop(AudioCacheSaver.class);
                }
            }
            // Either order, stopped before or after the lock is freed, is expected to end in the
            // CANCELLED broadcast.
            android.runUntil(() -> android.received(BROADCAST + "CANCELLED"));
        }
    }

    /** Waits until a thread is blocked in AudioCacheMap.save. */
    private static void waitForBlockedSave() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // Checks only the top stack frame, so the thread must be blocked on a monitor
                // directly inside save, as the synchronized block in the test causes.
                if (thread.getKey().getState() == Thread.State.BLOCKED && thread.getValue().length > 0
                        && thread.getValue()[0].getClassName().equals(AudioCacheMap.class.getName())
                        && thread.getValue()[0].getMethodName().equals("save")) {
                    return;
                }
            }
        }
        throw new AssertionError("the save never waited");
    }

    /**
     * Static because Robolectric constructs the Held subclasses itself; cancelHeld sets them
     * before each held run.
     */
    private static String held;
    private static CountDownLatch reached;
    private static CountDownLatch resume;

    /** Waits for the test at the held step, as a slow disk would. */
    private static void hold(String step) {
        // Only the step named in held pauses: reached tells the test it got there, and resume lets
        // it go on within ten seconds.
        if (step.equals(held)) {
            reached.countDown();
            try {
                resume.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Pauses before opening its file for reading (load) or for writing (save), so a test can
     * cancel the update at either step.
     */
    public static class HeldUpdater extends AudioCacheUpdater {
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            hold("load");
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            hold("save");
            return super.openFileOutput(name, mode);
        }
    }

    public static class HeldLoader extends AudioCacheLoader {
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            hold("load");
            return super.openFileInput(name);
        }
    }

    /** Runs the intent until it is held at step, then cancels it there: the service stops, and Android destroys it. */
    private void cancelHeld(Class<? extends IntentService> cls, Intent intent, String step, String cancel) throws Exception {
        held = step;
        reached = new CountDownLatch(1);
        resume = new CountDownLatch(1);
        android.broadcasts.clear();
        // The test thread waits on reached, so the intent proceeds without the test idling any
        // looper until it pauses at the held step.
        ServiceController<? extends IntentService> service = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        // The cancel arrives as a second start while the first is held, and destroy follows at
        // once, before resume lets the held step go on.
        service.withIntent(new Intent(cancel)).startCommand(0, 2).destroy();
        resume.countDown();
    }

    @Test
    public void aLoadOrAnUpdateCancelledWhileItReadsOrWritesIsReportedCancelled() throws Exception {
        // Writes a new map to the file other so the held loader has a file to open.
        new AudioCacheMap().save(android.app, "other", new BasicCancelSignal());
        cancelHeld(HeldLoader.class, new Intent().putExtra(AudioCacheLoader.EXTRA_FILENAME, "other"), "load", AudioCacheLoader.ACTION_CANCEL);
        mainUntil(() -> android.received(AudioCacheLoader.BROADCAST_CANCELLED));

        Intent update = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED)
                .putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "other")
                .putExtra(AudioCacheUpdater.EXTRA_KEY, base + "/track")
                .putExtra(AudioCacheUpdater.EXTRA_PATH, cache.getFilePath(base + "/track"));
        // The same update is cancelled once at its load step and once at its save step; neither
        // run may send SAVED.
        for (String step : Arrays.asList("load", "save")) {
            cancelHeld(HeldUpdater.class, update, step, AudioCacheUpdater.ACTION_CANCEL);
            // Waiting for either broadcast lets the assertion below fail plainly if the update
            // saved instead of cancelling.
            mainUntil(() -> android.received(AudioCacheUpdater.BROADCAST_CANCELLED) || android.received(AudioCacheUpdater.BROADCAST_SAVED));
            assertFalse(android.received(AudioCacheUpdater.BROADCAST_SAVED));
        }
    }

    @Test
    public void loadAndMergeAddsTheEntriesOfAnotherCacheFile() throws Exception {
        String url = base + "/track";
        cache.selectFile("other");
        download(url);
        cache.selectFile("second");
        android.run();
        assertFalse(cache.isDownloaded(url));

        android.broadcasts.clear();
        cache.loadAndMerge("other");
        // Also waits until the file other no longer exists, which the test expects once the merge
        // has happened.
        android.runUntil(() -> android.received(BROADCAST + "LOADED") && !android.app.getFileStreamPath("other").exists());
        assertTrue(cache.isDownloaded(url));
    }

    @Test
    public void aDownloadThatEndsForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = base + "/track";
        cache.selectFile("first");
        android.run();
        cache.download(url);
        android.startQueued();
        // Idling workers without the main looper lets the download finish while its broadcasts
        // stay queued.
        android.idleWorkers();
        // The download is done, but its broadcasts arrive after the switch
        cache.selectFile("second");
        android.startQueued();
        android.idleWorkers();
        android.runUntil(() -> android.received(BROADCAST + "DOWNLOADED"));
        // The update for first is expected to be saved even though the service has switched to
        // second, where the URL does not show.
        assertTrue(android.received(AudioCacheUpdater.BROADCAST_SAVED));
        assertFalse(cache.isDownloaded(url));

        // Loading first directly shows the entry was written to that file.
        AudioCacheMap first = new AudioCacheMap();
        first.load(android.app, "first", new BasicCancelSignal());
        assertTrue(first.isDownloaded(url));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestEntryThatIsNotKept() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a callback that records each deletion as from, to and success.
        AudioCacheMap map = new AudioCacheMap(2, (from, to, success) -> deleted.add(from + " " + to + " " + success));
        File kept = File.createTempFile("kept", null);
        File dropped = File.createTempFile("dropped", null);
        map.setPath("kept", kept.getPath());
        map.setKeep("kept", true);
        map.setPath("dropped", dropped.getPath());
        // The third entry goes past capacity. kept is marked to stay, so dropped is the oldest
        // entry that can go, and its file is deleted.
        map.setPath("new", "");
        assertEquals(Arrays.asList("dropped " + dropped.getPath() + " true"), deleted);
        assertFalse(dropped.exists());
        assertTrue(kept.exists());
        assertTrue(map.hasFile("kept") && map.hasFile("new") && !map.hasFile("dropped"));
    }
}
