/*
 * Immutable holder for a track's artist, album and genre tags, each set once in the constructor.
 */
package com.calvotro.popsmokesong.popsmoke;

/**
 * Tags read from a track's file.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
