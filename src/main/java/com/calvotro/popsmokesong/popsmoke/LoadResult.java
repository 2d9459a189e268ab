package com.calvotro.popsmokesong.popsmoke;

import android.media.MediaPlayer;

/**
 * A track that TrackLoader has prepared, ready to start.
 */
public class LoadResult {

    public final MediaPlayer player;

    public LoadResult(MediaPlayer player) {
        this.player = player;
    }
}
