package com.calvotro.popsmokesong.popsmoke;

final class  Audioplayer_1598783262_014e48358e$17 implements TrackInfoCallback {

  final  Audioplayer_1598783262_014e48358e this$0;
  final AudioItem audioItem;
  
  Audioplayer_1598783262_014e48358e$17(Audioplayer_1598783262_014e48358e audioplayer_1598783262_014e48358e, AudioItem audioitem)
  {
    this$0 =  audioplayer_1598783262_014e48358e;
    audioItem = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the fetched fields.
    this$0.removeDialog(3);
    Audioplayer_1598783262_014e48358e.access$4500(this$0);
    this$0.trackInfoPath = audioItem.path;
    // With no track info, the tag fields are blanked so values from a previous track do not
    // appear.
    if(trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoGenre = trackinfo.genre;
    } else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoGenre = "";
    }
    // The comment is always cleared. The title comes from the audio item, not from the tags.
    this$0.trackInfoComment = "";
    this$0.trackInfoTitle = audioItem.title;
    Audioplayer_1598783262_014e48358e.access$4300(this$0);
    // Set just before dialog 2 is shown, after every trackInfo field has been filled.
    this$0.trackInfoLoaded = true;
    Audioplayer_1598783262_014e48358e.access$4700(this$0);
    this$0.showDialog(2);
  }
}
