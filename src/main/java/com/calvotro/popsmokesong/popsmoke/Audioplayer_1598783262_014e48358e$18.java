package com.calvotro.popsmokesong.popsmoke;

/**
 * Fallback that shows dialog 2 with only the item's path and title, leaving every tag field blank.
 */
final class  Audioplayer_1598783262_014e48358e$18 implements Runnable {

  final  AudioplayerActivity this$0;
  final AudioItem audioItem;
  
  Audioplayer_1598783262_014e48358e$18(AudioplayerActivity audioplayer_1598783262_014e48358e, AudioItem audioitem)
  {
    this$0 =  audioplayer_1598783262_014e48358e;
    audioItem = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.refreshPlayer();
    // Every field is overwritten so no value from a previous track remains.
    this$0.infoSource = audioItem.source;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoTitle = audioItem.title;
    this$0.updateTrackInfo();
    this$0.infoReady = true;
    this$0.showDialog(2);
  }
}
