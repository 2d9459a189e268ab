/*
 * Creates a MediaPlayer for a path, sets the path as its data source, and prepares it
 * synchronously on the calling thread. It then hands the prepared player to the listener, or
 * reports which of the two steps failed with a code.
 */
package com.calvotro.popsmokesong.popsmoke;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a track's file in a MediaPlayer.
 */
public class TrackLoader {

    public interface LoadListener {
        void onLoad(LoadResult result);

        /**
         * code is -1 when the file can't be opened and -3 when the player can't prepare it.
         */
        void onError(String message, int code);
    }

    private final Context context;

    public TrackLoader(Context context) {
        this.context = context;
    }

    public void load(String path, LoadListener listener) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
        } catch (IOException | RuntimeException e) {
            // Each failure path releases the player, so onLoad receives only a player that
            // prepared, and from then on releasing it is the receiver's job.
            player.release();
            listener.onError(this.context.getString(R.string.unable_to_open_track), -1);
            return;
        }
        try {
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            listener.onError(this.context.getString(R.string.unable_to_play_track), -3);
            return;
        }
        listener.onLoad(new LoadResult(player));
    }
}
