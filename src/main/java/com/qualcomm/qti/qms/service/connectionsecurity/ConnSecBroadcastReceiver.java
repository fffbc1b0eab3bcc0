/*
 * Broadcast receiver whose onReceive ignores every intent; its only state is a fixed log tag set
 * in the constructor.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnSecBroadcastReceiver extends BroadcastReceiver {
    private final String logTag;

    public ConnSecBroadcastReceiver() {
        logTag = "ConnSecReceiver";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
