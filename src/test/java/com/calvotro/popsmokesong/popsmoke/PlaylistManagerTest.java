/*
 * Robolectric tests of the playlist manager services, which take LOAD, EXPAND, SAVE and CANCEL
 * intents and answer with broadcasts. Action and broadcast names are a manager's prefix followed
 * by "action." or "broadcast." and a name. Each test starts a service with an explicit intent,
 * lets AndroidPart run it, and inspects the recorded broadcasts, their filename and status extras,
 * and the manager's static current playlist. The three manager classes share one expand, save and
 * load check against the playlist resource arrays. One test blocks a load on a named pipe so that
 * a cancel arrives while the load is still running.
 */
package com.calvotro.popsmokesong.popsmoke;

import static com.calvotro.popsmokesong.popsmoke.Audioplayer_Main_PlaylistManager.EXTRA_FILENAME;
import static com.calvotro.popsmokesong.popsmoke.Audioplayer_Main_PlaylistManager.EXTRA_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Broadcasts from the main manager are built from this prefix, e.g. MAIN + "broadcast.ERROR".
     */
    private static final String MAIN = Audioplayer_Main_PlaylistManager.getActionPrefix();

    private AndroidPart android;

    @Before
    public void setUp() throws Exception {
        android = new AndroidPart();
        // The current playlists of these two managers are static, so they are cleared so that no
        // earlier test's playlist is seen by the next one.
        Audioplayer_1598782677_d5109f56bc_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1598783262_014e48358e_PlaylistManager.setCurrentPlaylist(null);
        android.listen(MAIN + "broadcast.PLAYLIST_LOADED", MAIN + "broadcast.PLAYLIST_NOT_LOADED",
                MAIN + "broadcast.PLAYLIST_EXPANDED", MAIN + "broadcast.PLAYLIST_SAVED", MAIN + "broadcast.ERROR");
    }

    private static List<String> describe(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            // Joins the four fields so a whole playlist can be compared with a single list
            // equality.
            tracks.add(track.title + "|" + track.source + "|" + track.description + "|" + track.type);
        }
        return tracks;
    }

    /** One track for each file of the track arrays, with its title, description and type. */
    private List<String> expected() {
        List<String> tracks = new ArrayList<>();
        String[] files = android.app.getResources().getStringArray(R.array.playlist_files);
        // Index i picks the matching entry from each of the four parallel arrays, so every array
        // needs at least as many entries as playlist_files.
        for (int i = 0; i < files.length; i++) {
            tracks.add(android.app.getResources().getStringArray(R.array.playlist_titles)[i] + "|" + files[i] + "|"
                    + android.app.getResources().getStringArray(R.array.playlist_descriptions)[i] + "|"
                    + android.app.getResources().getStringArray(R.array.playlist_track_types)[i]);
        }
        return tracks;
    }

    private Intent intent(Class<? extends Service> manager, String prefix, String action, String filename) {
        // The explicit component makes the intent reach the given manager; the filename extra
        // names the playlist file that is read or written.
        return new Intent(prefix + "action." + action, null, android.app, manager).putExtra(EXTRA_FILENAME, filename);
    }

    private void run(Intent intent) throws Exception {
        android.app.startService(intent);
        // The service only handles the intent once AndroidPart runs the queued work, so the
        // broadcasts can be checked right after this returns.
        android.run();
    }

    private String lastStatus(String broadcast) {
        return android.last(MAIN + "broadcast." + broadcast).getStringExtra(EXTRA_STATUS);
    }

    /**
     * EXPAND of the current playlist with the track arrays, saving it after, then a LOAD of what
     * was saved. Returns the loaded playlist.
     */
    private Playlist expandSaveAndLoad(Class<? extends Service> manager, String prefix,
            Consumer<Playlist> setCurrent, Supplier<Playlist> current) throws Exception {
        android.listen(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED");
        // EXPAND adds tracks to the current playlist, so an empty one with id "tones" is set
        // first; with none set, EXPAND ends in an error.
        setCurrent.accept(new Playlist("tones", "Tones"));
        run(intent(manager, prefix, "EXPAND", "list")
                .putExtra(Audioplayer_Main_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_Main_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_Main_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_Main_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_Main_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        assertTrue(android.received(prefix + "broadcast.PLAYLIST_EXPANDED"));
        assertTrue(android.received(prefix + "broadcast.PLAYLIST_SAVED"));
        assertEquals(expected(), describe(current.get()));

        // Clearing the current playlist makes the later comparison prove that LOAD rebuilt it from
        // the saved file and kept its id.
        setCurrent.accept(null);
        run(intent(manager, prefix, "LOAD", "list"));
        assertEquals("tones", android.last(prefix + "broadcast.PLAYLIST_LOADED")
                .getStringExtra(Audioplayer_Main_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(expected(), describe(current.get()));
        return current.get();
    }

    @Test
    public void expandMakesATrackPerFileSavesItAndALoadReadsItBack() throws Exception {
        Playlist loaded = expandSaveAndLoad(Audioplayer_Main_PlaylistManager.class, MAIN,
                Audioplayer_Main_PlaylistManager::setLoadedPlaylist, Audioplayer_Main_PlaylistManager::getLoadedPlaylist);
        // Loading into the main manager also makes the same instance the one AudioService returns.
        assertSame(loaded, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_Main_PlaylistManager.getStatus(android.app));
        assertFalse(Audioplayer_Main_PlaylistManager.isLoadingOrExpanding(android.app));
    }

    @Test
    public void theOtherTwoManagersExpandSaveAndLoadTheSameWay() throws Exception {
        expandSaveAndLoad(Audioplayer_1598782677_d5109f56bc_PlaylistManager.class,
                Audioplayer_1598782677_d5109f56bc_PlaylistManager.getActionPrefix(),
                Audioplayer_1598782677_d5109f56bc_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1598782677_d5109f56bc_PlaylistManager::getCurrentPlaylist);
        expandSaveAndLoad(Audioplayer_1598783262_014e48358e_PlaylistManager.class,
                Audioplayer_1598783262_014e48358e_PlaylistManager.getActionPrefix(),
                Audioplayer_1598783262_014e48358e_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1598783262_014e48358e_PlaylistManager::getCurrentPlaylist);
        // Only this manager is checked with readStatus; the main manager's status is read through
        // getStatus.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598783262_014e48358e_PlaylistManager.readStatus(android.app));
    }

    @Test
    public void aLoadTellsWhyNothingWasLoaded() throws Exception {
        run(intent(Audioplayer_Main_PlaylistManager.class, MAIN, "LOAD", "missing"));
        // A filename with no saved file gives NOT_LOADED with status NOT_FOUND, not an ERROR
        // broadcast.
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        Audioplayer_Main_PlaylistManager.setLoadedPlaylist(new Playlist("tones", "Tones"));
        run(intent(Audioplayer_Main_PlaylistManager.class, MAIN, "SAVE", "list"));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the LOAD rejects
        // it as STALE.
        Thread.sleep(5);
        run(intent(Audioplayer_Main_PlaylistManager.class, MAIN, "LOAD", "list")
                .putExtra(Audioplayer_Main_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

        run(intent(Audioplayer_Main_PlaylistManager.class, MAIN, "LOAD", ""));
        // An empty filename is expected to end in an ERROR broadcast with ERROR_LOADING.
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
    }

    @Test
    public void withNothingLoadedExpandAndSaveAreErrors() throws Exception {
        // No playlist is loaded at this point, so EXPAND and SAVE have nothing to work on and each
        // ends in its own error status.
        run(intent(Audioplayer_Main_PlaylistManager.class, MAIN, "EXPAND", "list"));
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
        run(intent(Audioplayer_Main_PlaylistManager.class, MAIN, "SAVE", "list"));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
        assertFalse(android.received(MAIN + "broadcast.PLAYLIST_SAVED"));

        Audioplayer_Main_PlaylistManager.setLoadedPlaylist(new Playlist("tones", "Tones"));
        run(intent(Audioplayer_Main_PlaylistManager.class, MAIN, "SAVE", "list"));
        // Once a playlist is loaded, SAVE succeeds and echoes the filename it was given.
        assertEquals("list", android.last(MAIN + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void aCancelStopsARunningLoad() throws Exception {
        // The load waits at the file, a pipe, until the test writes the playlist into it
        File pipe = new File(android.app.getFilesDir(), "list");
        pipe.getParentFile().mkdirs();
        // mkfifo must exist on the host and exit with 0; a read of the pipe blocks until some
        // writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        android.app.startService(intent(Audioplayer_Main_PlaylistManager.class, MAIN, "LOAD", "list"));
        android.startQueued();
        // Polls every 10 ms for up to 10 s until the load has reached the pipe and the status
        // reads LOADING.
        for (long end = System.currentTimeMillis() + 10000; Audioplayer_Main_PlaylistManager.getStatus(android.app) != PlaylistStatus.LOADING; Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        assertTrue(Audioplayer_Main_PlaylistManager.isLoadingOrExpanding(android.app));
        assertFalse(Audioplayer_Main_PlaylistManager.isSavingOrExpanding(android.app));

        // The cancel is queued while the load is still blocked, before anything is written to the
        // pipe.
        android.app.startService(new Intent(Audioplayer_Main_PlaylistManager.ACTION_CANCEL, null, android.app,
                Audioplayer_Main_PlaylistManager.class));
        android.startQueued();
        Playlist playlist = new Playlist("tones", "Tones");
        playlist.tracks.add(new AudioItem("Tone", "http://localhost/tone.wav", "", ""));
        // Writing a valid playlist unblocks the read; the load must still end in CANCELLED_LOADING
        // and must not broadcast PLAYLIST_LOADED.
        new Playlist.PlaylistFile(playlist).write(android.app, "list");
        android.runUntil(() -> android.received(MAIN + "broadcast.ERROR"));
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        assertFalse(android.received(MAIN + "broadcast.PLAYLIST_LOADED"));
    }
}
