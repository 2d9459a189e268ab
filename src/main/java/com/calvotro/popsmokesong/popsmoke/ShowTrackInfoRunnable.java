/*
 * Fills the activity's track info from the AudioItem alone: title and source are set, and artist,
 * album, genre and comment are left empty. It then marks the info ready and replaces dialog 3 with
 * dialog 2.
 */
package com.calvotro.popsmokesong.popsmoke;

final class ShowTrackInfoRunnable implements Runnable {

    private final AudioplayerActivity audioPlayer;
    private final AudioItem item;

    ShowTrackInfoRunnable(AudioplayerActivity audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss dialog
        this.audioPlayer.removeDialog(3);

        audioPlayer.clearTrackInfo();
        audioPlayer.refreshPlayer();

        // Store information
        audioPlayer.infoTitle = item.title;
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoGenre = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoSource = this.item.source;

        audioPlayer.updateTrackInfo();

        audioPlayer.infoReady = true;

        // Show the dialog
        audioPlayer.showDialog(2);
    }
}
