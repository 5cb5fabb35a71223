package ru.evtevex.uem;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;

/** The device admin component: keeps provisioning extras and answers key alias requests. */
public class AdminReceiver extends DeviceAdminReceiver {
    /**
     * Keeps the admin extras' server, token and name for the enrollment that MainActivity,
     * ProvisionActivity or WorkProfileProvisioning finishes. Null extras leave everything as it is.
     */
    static void save(Context context, PersistableBundle extras) {
        if (extras == null) return;
        Client.prefs(context).edit()
                .putString("pendingServer", extras.getString("server", ""))
                .putString("pendingToken", extras.getString("token", ""))
                .putString("pendingName", extras.getString("name", ""))
                .commit();
    }

    /** The new work profile's instance saves the extras and lets MainActivity enroll on resume. */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        save(context, intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE));
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public String onChoosePrivateKeyAlias(Context context, Intent intent, int uid, Uri uri, String alias) {
        return EnterprisePolicy.chooseKeyAlias(context, uid, alias);
    }
}
