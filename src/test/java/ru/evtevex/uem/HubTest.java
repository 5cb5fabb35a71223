/*
 * Tests the hub's app installs against a UemServer catalog that serves the notes APK from
 * target/notes.apk as version 7. The app's InstallJob performs installs through PackageInstaller
 * sessions, which InstallerSessionShadow records. The tests play the system's part themselves:
 * runInstallJob starts the pending job by hand, and androidInstalls registers the package with one
 * launcher activity and reports the session result. Covered are device-owner installs started from
 * the hub or queued by the server, refusal of a wrong digest or version code with no session
 * committed, the user path through UserInstallActivity and the system confirmation, and launcher
 * tiles that launch, become favourites and disappear with their package.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import ru.evtevex.stubs.InstallerSessionShadow;
import ru.evtevex.stubs.UemServer;

@Config(shadows = InstallerSessionShadow.class)
public class HubTest extends UemTestBase {
    /**
     * Path relative to the working directory; catalog() reads it before every test, so the build
     * must produce the APK first.
     */
    static final File APK = new File("target/notes.apk");
    UemServer.Device device;
    UemServer.App notes;

    @Before public void catalog() throws Exception {
        // Catalog entry with version code 7; queued install commands are built from it through
        // server.install.
        notes = server.addApp("ru.evtevex.demo.notes", "Заметки", 7, Files.readAllBytes(APK.toPath()));
    }

    /**
     * Makes the app device owner through the DevicePolicyManager shadow; the user-install test
     * leaves this out.
     */
    void owner() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
    }

    /** The host runs the install job that AppInstaller.queue scheduled. */
    void runInstallJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is scheduled asynchronously, so the test first waits until a job aimed at
        // InstallJob is pending.
        waitFor(() -> scheduler.getAllPendingJobs().stream().anyMatch(info -> info.getService().getClassName().equals(InstallJob.class.getName())));
        for (JobInfo info : scheduler.getAllPendingJobs())
            if (info.getService().getClassName().equals(InstallJob.class.getName())) {
                // Cancelling removes the job from the scheduler, so it cannot run a second time;
                // the job is then started directly with the same id and extras.
                scheduler.cancel(info.getId());
                InstallJob job = Robolectric.buildService(InstallJob.class).create().get();
                job.onStartJob(job(info.getId(), info.getExtras()));
                // Waiting until job.tasks is empty lets the job's queued work finish before the
                // caller inspects sessions or results.
                waitFor(job.tasks::isEmpty);
            }
    }

    /** Android's part of a session commit: the package is installed and success is reported. */
    void androidInstalls(int session) throws Exception {
        PackageManager pm = app.getPackageManager();
        // Parsed from the same APK the catalog serves, so the installed package name matches what
        // was downloaded.
        PackageInfo parsed = pm.getPackageArchiveInfo(APK.getPath(), PackageManager.GET_ACTIVITIES);
        // The archive's activities are dropped and a single <package>.Main launcher activity is
        // added below, which gives the launcher exactly one tile to show.
        parsed.activities = null;
        shadowOf(pm).installPackage(parsed);
        shadowOf(pm).setApplicationIcon(parsed.packageName, new android.graphics.drawable.ColorDrawable(android.graphics.Color.BLUE));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addActivityIfNotPresent(new ComponentName(parsed.packageName, parsed.packageName + ".Main"));
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(parsed.packageName, parsed.packageName + ".Main"), launcher);
        // Reports STATUS_SUCCESS for the given session, and idle lets the app's result callback
        // run.
        InstallerSessionShadow.finish(session, PackageInstaller.STATUS_SUCCESS, new Intent());
        idle();
    }

    @Test @Config(qualifiers = "w411dp-h891dp") public void managedInstallFromHubPutsATileOnTheLauncher() throws Exception {
        owner();
        device = enroll(new JSONObject());
        HubActivity hub = Robolectric.buildActivity(HubActivity.class).setup().get();
        waitFor(() -> find(hub.getWindow().getDecorView(), "Установить") != null);
        click(hub.getWindow().getDecorView(), "Установить");
        runInstallJob();
        // The first committed session is the one created by the hub's install.
        androidInstalls(InstallerSessionShadow.committed().iterator().next());
        // The sync uploads the command's result, so device.results holds the status only after it.
        Client.sync(app);
        assertEquals("completed", device.results.values().iterator().next().getString("status"));
        assertTrue(device.installedViaHub.contains("ru.evtevex.demo.notes"));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(text(launcher.getWindow().getDecorView()).contains("Заметки"));
        // The installed package must also be allowed in lock task.
        assertTrue(java.util.Arrays.asList(((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .getLockTaskPackages(new ComponentName(app, AdminReceiver.class))).contains("ru.evtevex.demo.notes"));
    }

    @Test public void wrongDigestOrVersionIsReportedFailedAndNothingIsCommitted() throws Exception {
        owner();
        device = enroll(new JSONObject());
        // Two copies of the normal install command: one with its sha256 replaced, one with
        // versionCode 8 instead of the catalog's 7.
        String badDigest = server.queue(device, "app_install", server.install(notes).put("sha256", "0".repeat(64)));
        String badVersion = server.queue(device, "app_install", server.install(notes).put("versionCode", "8"));
        // The first sync fetches both commands and schedules the job; the sync after the job
        // reports both results.
        Client.sync(app);
        runInstallJob();
        Client.sync(app);
        assertEquals("failed", device.results.get(badDigest).getString("status"));
        // The digest failure must name SHA-256 in its result text.
        assertTrue(device.results.get(badDigest).getString("result").contains("SHA-256"));
        assertEquals("failed", device.results.get(badVersion).getString("status"));
        // Neither bad command may reach a session commit.
        assertTrue(InstallerSessionShadow.committed().isEmpty());
    }

    @Test public void userInstallGoesThroughTheSystemConfirmation() throws Exception {
        device = enroll(new JSONObject());
        // Without device ownership, the app is allowed to request installs; the hub must then
        // start UserInstallActivity, as asserted below.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        HubActivity hub = Robolectric.buildActivity(HubActivity.class).setup().get();
        waitFor(() -> find(hub.getWindow().getDecorView(), "Установить") != null);
        click(hub.getWindow().getDecorView(), "Установить");
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(UserInstallActivity.class.getName(), next.getComponent().getClassName());
        UserInstallActivity screen = Robolectric.buildActivity(UserInstallActivity.class, next).setup().get();
        click(screen.getWindow().getDecorView(), "Скачать и установить");
        // Download and commit run off the main thread, so the test waits for the commit.
        waitFor(() -> !InstallerSessionShadow.committed().isEmpty());
        int session = InstallerSessionShadow.committed().iterator().next();
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Reporting PENDING_USER_ACTION with a confirmation intent in EXTRA_INTENT must make the
        // app start that intent, which is read back from the application's started activities.
        InstallerSessionShadow.finish(session, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirmation));
        idle();
        assertEquals(confirmation.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        // After the confirmation, the same session is completed as a successful install.
        androidInstalls(session);
        // HubApps must record the package once success arrives, and the state saved for it must
        // read success.
        waitFor(() -> HubApps.contains(app, "ru.evtevex.demo.notes"));
        assertEquals("success", UserInstallActivity.saved(app, "ru.evtevex.demo.notes").getString("state"));
    }

    @Test @Config(qualifiers = "w411dp-h891dp") public void tilesLaunchBecomeFavouritesAndGoWithTheirPackage() throws Exception {
        owner();
        device = enroll(new JSONObject());
        // A server-queued command marked with installSource "hub", so the tile appears without
        // going through the hub screen.
        server.queue(device, "app_install", server.install(notes).put("installSource", "hub"));
        Client.sync(app);
        runInstallJob();
        androidInstalls(InstallerSessionShadow.committed().iterator().next());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.view.View) find(launcher.getWindow().getDecorView(), "Заметки").getParent()).performClick();
        assertEquals("ru.evtevex.demo.notes", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
        ((android.view.View) find(launcher.getWindow().getDecorView(), "Заметки").getParent()).performLongClick();
        click(launcher.getWindow().getDecorView(), "Избранное");
        assertTrue(text(launcher.getWindow().getDecorView()).contains("★ Избранное"));
        // After the package and its activity are removed from the package manager, PACKAGE_REMOVED
        // is handed directly to HubPackageReceiver and to the launcher's packagesChanged receiver;
        // the tile must then be gone.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("ru.evtevex.demo.notes", "ru.evtevex.demo.notes.Main"));
        shadowOf(app.getPackageManager()).removePackage("ru.evtevex.demo.notes");
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:ru.evtevex.demo.notes"));
        new HubPackageReceiver().onReceive(app, removed);
        launcher.packagesChanged.onReceive(launcher, removed);
        assertFalse(text(launcher.getWindow().getDecorView()).contains("Заметки"));
    }
}
