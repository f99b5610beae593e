/*
 * Broadcast receiver that accepts intents but does nothing with them, since onReceive is empty.
 */
package com.Music.CNCO.Offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
}
