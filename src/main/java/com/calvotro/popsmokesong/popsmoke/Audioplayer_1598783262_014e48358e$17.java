package com.calvotro.popsmokesong.popsmoke;

final class  Audioplayer_1598783262_014e48358e$17 implements TrackInfoCallback {

  final  AudioplayerActivity this$0;
  final AudioItem audioItem;
  
  Audioplayer_1598783262_014e48358e$17(AudioplayerActivity audioplayer_1598783262_014e48358e, AudioItem audioitem)
  {
    this$0 =  audioplayer_1598783262_014e48358e;
    audioItem = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the fetched fields.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.infoSource = audioItem.source;
    // With no track info, the tag fields are blanked so values from a previous track do not
    // appear.
    if(trackinfo != null)
    {
      this$0.infoArtist = trackinfo.artist;
      this$0.infoAlbum = trackinfo.album;
      this$0.infoGenre = trackinfo.genre;
    } else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    // The comment is always cleared. The title comes from the audio item, not from the tags.
    this$0.infoComment = "";
    this$0.infoTitle = audioItem.title;
    this$0.updateTrackInfo();
    // Set just before dialog 2 is shown, after every trackInfo field has been filled.
    this$0.infoReady = true;
    this$0.refreshPlayer();
    this$0.showDialog(2);
  }
}
