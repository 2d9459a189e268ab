package com.calvotro.popsmokesong.popsmoke;

/**
 * Holds the playlist that the player plays from.
 */
public final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The original is dropped when it is the playlist played from; its expanded copy replaces it.
     */
    static void onPlaylistExpanded(Playlist original) {
        if (playlist == original) {
            playlist = null;
        }
    }
}
