package ru.evtevex.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stand-in for Android's package installer finishing a committed session. Robolectric's session
 * reports right at commit, without a status; here the commit only hands the session to
 * "Android", and {@link #finish} sends the status the installer would send. Used by the tests.
 */
@Implements(PackageInstaller.Session.class)
public class InstallerSessionShadow extends ShadowPackageInstaller.ShadowSession {
    static final Map<Integer, IntentSender> COMMITTED = new ConcurrentHashMap<>();

    @Implementation @Override
    protected void commit(IntentSender statusReceiver) {
        try {
            Field id = ShadowPackageInstaller.ShadowSession.class.getDeclaredField("sessionId");
            id.setAccessible(true);
            COMMITTED.put(id.getInt(this), statusReceiver);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter public static void reset() { COMMITTED.clear(); }

    /** The sessions handed to the installer and not yet finished. */
    public static java.util.Set<Integer> committed() { return COMMITTED.keySet(); }

    /** Sends the installer's status for a committed session, with any extras Android adds. */
    public static void finish(int sessionId, int status, Intent extras) throws IntentSender.SendIntentException {
        Intent result = new Intent(extras).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
        IntentSender receiver = status == PackageInstaller.STATUS_PENDING_USER_ACTION ? COMMITTED.get(sessionId) : COMMITTED.remove(sessionId);
        receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
    }
}
