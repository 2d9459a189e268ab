package com.calvotro.popsmokesong.popsmoke;

/**
 * Forwards load results for one audio item to the player.
 */
final class  Audioplayer_1598783262_014e48358e$16 implements TrackLoader.LoadListener {

  final  AudioplayerActivity this$0;
  final AudioItem audioItem;
  
  Audioplayer_1598783262_014e48358e$16(AudioplayerActivity audioplayer_1598783262_014e48358e, AudioItem audioitem)
  {
    this$0 =  audioplayer_1598783262_014e48358e;
    audioItem = audioitem;
  }

  @Override
  public final void onLoad(LoadResult loadresult)
  {
    this$0.onTrackLoaded(audioItem, loadresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Keep the message for the failure codes -3 and -1
    if (i == -3 || i == -1)
    {
      this$0.loadErrorMessage = s;
    }
  }
}
