package com.calvotro.popsmokesong.popsmoke;

final class Audioplayer_Activity$16 implements TrackLoader.LoadListener {

	final Audioplayer_Activity this$0;
	final AudioItem val$tt;

	Audioplayer_Activity$16(Audioplayer_Activity audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$tt = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		Audioplayer_Activity.access$2900(this$0, val$tt, loadresult);
	}

	@Override
	public final void onFailed(String s, int i)
	{
		// Only codes -3 and -1 store the message in loadErrorMessage. Other failures leave it
		// unchanged.
		if (i == -3 || i == -1)
		{
			this$0.loadErrorMessage = s;
		}
	}
}
