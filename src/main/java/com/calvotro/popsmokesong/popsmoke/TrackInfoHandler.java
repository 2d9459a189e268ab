/*
 * Receives track info for one AudioItem and closes dialog 3. It stores the title and source from
 * the item and the artist, album and genre from the info. It then marks the info ready, refreshes
 * the player and opens dialog 2.
 */
package com.calvotro.popsmokesong.popsmoke;

final class TrackInfoHandler implements TrackInfoCallback {

    private final AudioplayerActivity audioPlayer;
    private final AudioItem item;

    TrackInfoHandler(AudioplayerActivity audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismiss dialog
        this.audioPlayer.removeDialog(3);

        audioPlayer.clearTrackInfo();

        // Store information
        audioPlayer.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre left empty.
        if (trackInfo != null) {
            audioPlayer.infoArtist = trackInfo.artist;
            audioPlayer.infoAlbum = trackInfo.album;
            audioPlayer.infoGenre = trackInfo.genre;
        } else {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoGenre = "";
        }
        audioPlayer.infoComment = "";
        audioPlayer.infoSource = this.item.source;

        audioPlayer.updateTrackInfo();

        audioPlayer.infoReady = true;

        audioPlayer.refreshPlayer();

        // Show the dialog
        audioPlayer.showDialog(2);
    }
}
