package com.calvotro.popsmokesong.popsmoke;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be retrieved.
 */
final class  Audioplayer_1598783262_014e48358e$19 implements Runnable {

  final  AudioplayerActivity this$0;
  
  Audioplayer_1598783262_014e48358e$19(AudioplayerActivity audioplayer_1598783262_014e48358e)
  {
    this$0 =  audioplayer_1598783262_014e48358e;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // The outer player serves as the toast's context.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
