package ru.evtevex.uem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The stop action of the ring notification. */
public class RingStopReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        DeviceCommands.stopRing(context);
    }
}
