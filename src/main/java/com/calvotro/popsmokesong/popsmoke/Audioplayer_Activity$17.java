package com.calvotro.popsmokesong.popsmoke;

final class Audioplayer_Activity$17 implements TrackInfoCallback {

	final AudioplayerActivity this$0;
	final AudioItem val$tt;

	Audioplayer_Activity$17(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$tt = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is closed before dialog 2 opens.
		this$0.removeDialog(3);

		this$0.clearTrackInfo();

		this$0.infoTitle = val$tt.title;
		// Without track info the fields are blanked, so values from an earlier track never show.
		// Title and path always come from the item.
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoSource = val$tt.source;
		this$0.updateTrackInfo();
		this$0.infoReady = true;
		this$0.refreshPlayer();
		this$0.showDialog(2);
	}
}
