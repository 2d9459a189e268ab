/*
 * Robolectric tests of the audio player screen against a local HTTP server that serves the WAV
 * files under stubs/tracks. Each test starts the activity, waits until the three playlist rows are
 * laid out, and then taps or long-taps rows. It checks the now-playing text, the cached file, the
 * track-info dialogs and toasts, and the grid's column count. Media playback and tag reading are
 * faked through Robolectric's media player and metadata retriever shadows, and their state is set
 * before the code under test reads it. AndroidPart binds the cache service, runs queued work and
 * records broadcasts for the assertions.
 */
package com.calvotro.popsmokesong.popsmoke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * Expected row texts in list order; start() waits until exactly this many rows are shown.
     */
    private static final List<String> TITLES = Arrays.asList("Low tone", "Middle tone", "High tone");

    private AndroidPart android;
    private HttpServer trackServer;

    @Before
    public void setUp() throws Exception {
        android = new AndroidPart();
        android.bind(AudioCacheService.class);
        // Makes any data source the shadow player is given report a 1000 ms track with no
        // preparation delay, so a track can play without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The track server of stubs/, at the port that the playlist names
        String[] files = android.app.getResources().getStringArray(R.array.playlist_files);
        // Binds to the port of the first playlist URL, so the playlist resources must name
        // localhost on that one port for every track to be served here.
        trackServer = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(files[0]).getPort()), 0);
        trackServer.createContext("/", exchange -> {
            // The request path is resolved under stubs/tracks, so a URL ending in /low.wav serves
            // stubs/tracks/low.wav; the length is sent up front as the content length.
            File file = new File("stubs/tracks", exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        trackServer.start();
    }

    @After
    public void tearDown() {
        // Stops at once so the port is free when the next test's setUp binds it again.
        trackServer.stop(0);
    }

    private AudioplayerActivity start() throws Exception {
        // setup() drives create, start, resume and visible, so the list is attached before
        // runUntil polls its children.
        android.activity = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        android.runUntil(() -> titles().size() == TITLES.size());
        return (AudioplayerActivity) android.activity.get();
    }

    private RecyclerView list() {
        return android.activity.get().findViewById(R.id.track_list);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads only the row views that are attached, so a row scrolled off screen would be
        // missing from the result.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private String nowPlaying() {
        return ((TextView) android.activity.get().findViewById(R.id.now_playing)).getText().toString();
    }

    private String cachedPath(int track) {
        String[] files = android.app.getResources().getStringArray(R.array.playlist_files);
        // The cache service maps a track's URL to its local file; tests use this path both to
        // compare bytes and to key the shadow exceptions and metadata.
        return android.service(AudioCacheService.class).getFilePath(files[track]);
    }

    /** Dialog 2, once it shows; dialog 3 is a ProgressDialog, which is an AlertDialog too. */
    private String trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While the latest dialog is the progress dialog this returns null, so
        // runUntil(trackInfo() != null) waits until the info dialog replaces it.
        return dialog instanceof ProgressDialog ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /** Taps a track and waits until it plays. */
    private void play(int track, String shown) throws Exception {
        list().getChildAt(track).performClick();
        // The expected text can be an error message as well as a title, so the same wait serves
        // the failure case.
        android.runUntil(() -> nowPlaying().equals(shown));
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartReadsIt() throws Exception {
        android.listen(Audioplayer_Main_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED,
                Audioplayer_Main_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        // The first start must expand the resource arrays and then save the result, which the
        // SAVED broadcast confirms.
        start();
        assertEquals(TITLES, titles());
        assertTrue(android.received(Audioplayer_Main_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED));

        android.activity.pause().stop().destroy();
        android.broadcasts.clear();
        // After teardown and a cleared broadcast log, the second start must still show the titles
        // without an EXPANDED broadcast, so they come from the file saved on the first start.
        AudioService.onPlaylistLoaded(null);
        start();
        assertEquals(TITLES, titles());
        assertFalse(android.received(Audioplayer_Main_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED));
    }

    @Test
    public void aTapDownloadsTheTrackThenPlaysItAndPlaysItFromTheCacheAfter() throws Exception {
        start();
        play(0, "Low tone");
        // A byte-for-byte match with the served file shows that the download was written to the
        // cache path.
        assertArrayEquals(Files.readAllBytes(new File("stubs/tracks/low.wav").toPath()),
                Files.readAllBytes(new File(cachedPath(0)).toPath()));

        ((TextView) android.activity.get().findViewById(R.id.now_playing)).setText("");
        // With the file cached, the second tap must update the text at once, with no wait, and
        // queue no service start.
        list().getChildAt(0).performClick();
        assertEquals("Low tone", nowPlaying());
        assertNull(shadowOf(android.app).getNextStartedService());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheLoadError() throws Exception {
        AudioplayerActivity activity = start();
        // Registered before the tap, so the shadow player fails when it is handed track 1's cached
        // path, and the activity must show its open-error text instead of a title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(cachedPath(1)), new IOException("unreadable"));
        play(1, activity.getString(R.string.unable_to_open_track));
    }

    @Test
    public void trackInfoShowsTheTagsOfADownloadedTrack() throws Exception {
        AudioplayerActivity activity = start();
        play(0, "Low tone");
        // The tags are keyed by the cached path, so they can only be added once play() has
        // finished the download.
        ShadowMediaMetadataRetriever.addMetadata(cachedPath(0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(cachedPath(0), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(cachedPath(0), MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");

        list().getChildAt(0).performLongClick();
        // The progress dialog appears straight away on the long-tap; the info dialog only replaces
        // it later.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        android.runUntil(() -> trackInfo() != null);
        String[] files = activity.getResources().getStringArray(R.array.playlist_files);
        // The format takes title, artist, album, genre, an empty fifth field and the source URL,
        // in that order.
        assertEquals(activity.getString(R.string.track_info_format, "Low tone", "Tone Maker", "Tones", "Test", "", files[0]), trackInfo());
        // Reading the tags also rewrites the now-playing line to include the artist.
        assertEquals(activity.getString(R.string.now_playing_by, "Low tone", "Tone Maker"), nowPlaying());
    }

    @Test
    public void trackInfoOfATrackNotDownloadedHasTitleAndSourceOnly() throws Exception {
        AudioplayerActivity activity = start();
        // Track 2 is never tapped, so there is no cached file and every tag field stays empty.
        list().getChildAt(2).performLongClick();
        android.runUntil(() -> trackInfo() != null);
        String[] files = activity.getResources().getStringArray(R.array.playlist_files);
        assertEquals(activity.getString(R.string.track_info_format, "High tone", "", "", "", "", files[2]), trackInfo());
    }

    @Test
    public void trackInfoOfAnUnreadableFileShowsAToast() throws Exception {
        AudioplayerActivity activity = start();
        play(0, "Low tone");
        // Makes the retriever throw on the cached file, so the long-tap ends in a toast and the
        // latest dialog stays the progress dialog, which trackInfo() reports as null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedPath(0)), new IllegalArgumentException("unreadable"));
        list().getChildAt(0).performLongClick();
        android.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(trackInfo());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void onALargeScreenTheGridTakesTheColumnCountNearestTheDesignWidth() throws Exception {
        start();
        // One column was designed 360 px wide: 1280 px hold 4 columns of 320 px, the nearest
        assertEquals(4, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());

        // Attached again, it counts from the design once more
        RecyclerView list = list();
        // Detaching and re-adding the same view runs its attach handling again; idling the main
        // looper runs any layout work posted by that.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-normal-mdpi")
    public void onANormalScreenTheGridKeepsTheDesignedColumnCount() throws Exception {
        start();
        // A normal-size screen of the same width keeps one column, so the count is only recomputed
        // on xlarge screens.
        assertEquals(1, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
    }
}
