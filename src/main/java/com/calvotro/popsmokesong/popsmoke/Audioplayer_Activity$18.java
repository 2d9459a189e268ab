package com.calvotro.popsmokesong.popsmoke;

final class Audioplayer_Activity$18 implements Runnable {

	final AudioplayerActivity this$0;
	final AudioItem val$tt;

	Audioplayer_Activity$18(AudioplayerActivity audioplayer, AudioItem audioitem)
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
		this$0.clearTrackInfo();
		this$0.refreshPlayer();
		this$0.infoTitle = val$tt.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoSource = val$tt.source;
		this$0.updateTrackInfo();
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
