package com.calvotro.popsmokesong.popsmoke;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that takes no action on the intents it receives
 */

public class AudioIntentReceiver extends BroadcastReceiver {
    /**
     * Intents delivered here are accepted and dropped without reading them.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
