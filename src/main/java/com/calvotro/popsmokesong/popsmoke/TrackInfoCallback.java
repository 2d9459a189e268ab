package com.calvotro.popsmokesong.popsmoke;

/**
 * Receives a track's tags, or null when the file has none.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
