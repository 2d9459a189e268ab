package com.calvotro.popsmokesong.popsmoke;

final class Audioplayer_Activity$16 implements TrackLoader.LoadListener {

	final AudioplayerActivity this$0;
	final AudioItem val$tt;

	Audioplayer_Activity$16(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$tt = audioitem;
	}

	@Override
	public final void onLoad(LoadResult loadresult)
	{
		this$0.onTrackLoaded(val$tt, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the message in loadErrorMessage. Other failures leave it
		// unchanged.
		if (i == -3 || i == -1)
		{
			this$0.loadErrorMessage = s;
		}
	}
}
