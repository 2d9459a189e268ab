package com.calvotro.popsmokesong.popsmoke;

final class Audioplayer_Activity$17 implements TrackInfoCallback {

	final Audioplayer_Activity this$0;
	final AudioItem val$tt;

	Audioplayer_Activity$17(Audioplayer_Activity audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$tt = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is closed before dialog 2 opens.
		this$0.removeDialog(3);

		Audioplayer_Activity.access$4500(this$0);

		this$0.trackTitle = val$tt.title;
		// Without track info the fields are blanked, so values from an earlier track never show.
		// Title and path always come from the item.
		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = val$tt.path;
		Audioplayer_Activity.access$4300(this$0);
		this$0.showTrackInfo = true;
		Audioplayer_Activity.access$4700(this$0);
		this$0.showDialog(2);
	}
}
