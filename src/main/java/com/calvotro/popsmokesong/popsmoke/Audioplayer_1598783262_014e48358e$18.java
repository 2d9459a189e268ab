package com.calvotro.popsmokesong.popsmoke;

/**
 * Fallback that shows dialog 2 with only the item's path and title, leaving every tag field blank.
 */
final class  Audioplayer_1598783262_014e48358e$18 implements Runnable {

  final  Audioplayer_1598783262_014e48358e this$0;
  final AudioItem audioItem;
  
  Audioplayer_1598783262_014e48358e$18(Audioplayer_1598783262_014e48358e audioplayer_1598783262_014e48358e, AudioItem audioitem)
  {
    this$0 =  audioplayer_1598783262_014e48358e;
    audioItem = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1598783262_014e48358e.access$4500(this$0);
    Audioplayer_1598783262_014e48358e.access$4700(this$0);
    // Every field is overwritten so no value from a previous track remains.
    this$0.trackInfoPath = audioItem.path;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoGenre = "";
    this$0.trackInfoComment = "";
    this$0.trackInfoTitle = audioItem.title;
    Audioplayer_1598783262_014e48358e.access$4300(this$0);
    this$0.trackInfoLoaded = true;
    this$0.showDialog(2);
  }
}
