/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * obtained; the stored info fields stay untouched.
 */
package com.calvotro.popsmokesong.popsmoke;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    private final AudioplayerActivity audioPlayer;

    TrackInfoFailedRunnable(AudioplayerActivity audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        // Dismiss dialog
        this.audioPlayer.removeDialog(3);

        // Show toast that the track info is unavailable
        Toast.makeText(
                audioPlayer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
