/*
 * Starts MainActivity when the boot-completed broadcast arrives and passes that action on; other
 * actions are ignored.
 */
package com.privilia.garberel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.AppLog;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean start = false;
        if (intent.getAction().equals((Intent.ACTION_BOOT_COMPLETED))) {
            AppLog.log("received BOOT_COMPLETED");
            start = true;
        }
        if (start) {
            Intent in = new Intent(context, MainActivity.class);
            // A receiver has no activity task of its own, so starting an activity from its context
            // needs FLAG_ACTIVITY_NEW_TASK.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.setAction(intent.getAction());
            context.startActivity(in);
        }
    }
}
