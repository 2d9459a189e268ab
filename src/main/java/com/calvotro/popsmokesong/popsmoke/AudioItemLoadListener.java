/*
 * Passes a track load result for one AudioItem back to the AudioplayerActivity. Errors are not
 * passed on; only for codes -3 and -1 is the message stored in the activity's loadErrorMessage.
 */
package com.calvotro.popsmokesong.popsmoke;

final class AudioItemLoadListener implements TrackLoader.LoadListener {

    private final AudioplayerActivity audioPlayer;
    private final AudioItem item;

    AudioItemLoadListener(AudioplayerActivity audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onLoad(LoadResult res) {
        this.audioPlayer.onTrackLoaded(this.item, res);
    }

    @Override
    public final void onError(String message, int code) {
        // Keep the message for error codes -3 and -1
        if (code == -3 || code == -1) {
            this.audioPlayer.loadErrorMessage = message;
        }
    }
}
