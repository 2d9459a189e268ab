package com.calvotro.popsmokesong.popsmoke;

final class Audioplayer_Activity$18 implements Runnable {

	final Audioplayer_Activity this$0;
	final AudioItem val$tt;

	Audioplayer_Activity$18(Audioplayer_Activity audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$tt = audioitem;
	}

	@Override
	public final void run()
	{
		// Same result as a lookup with no track info: every metadata field is cleared and only
		// title and path are kept.
		this$0.removeDialog(3);
		Audioplayer_Activity.access$4500(this$0);
		Audioplayer_Activity.access$4700(this$0);
		this$0.trackTitle = val$tt.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackPath = val$tt.path;
		Audioplayer_Activity.access$4300(this$0);
		this$0.showTrackInfo = true;
		this$0.showDialog(2);
	}
}
