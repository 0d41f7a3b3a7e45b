package com.net.timaia.stream.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the actions of the notification's buttons to YPYStreamService.
 */
public class YPYIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action is passed on, not the broadcast's extras, so the service gets the same
        // action strings as the app's own starts.
        context.startService(new Intent(context, YPYStreamService.class).setAction(intent.getAction()));
    }
}
