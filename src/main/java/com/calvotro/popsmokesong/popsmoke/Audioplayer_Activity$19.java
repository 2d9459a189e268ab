package com.calvotro.popsmokesong.popsmoke;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {

	final AudioplayerActivity this$0;

	Audioplayer_Activity$19(AudioplayerActivity audioplayer)
	{
		this$0 = audioplayer;
	}

	@Override
	public final void run()
	{
		// On failure dialog 3 is closed and a toast appears instead of dialog 2.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
