/*
 * Manifest receiver that drops a removed package from the hub records and then reapplies the kiosk
 * allow-list.
 */
package ru.evtevex.uem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HubPackageReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        HubApps.packageRemoved(context, intent);
        KioskPolicy.refresh(context);
    }
}
