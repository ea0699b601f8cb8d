/*
 * Broadcast receiver whose onReceive ignores every broadcast delivered to it.
 */
package com.dv.dc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderDummyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
