/*
 * Drives MainActivity's in-app update flow against a local HTTPS server that serves a release
 * folder. Before each test a temp folder gets one release, v1.0.5, with a real APK and a notes
 * file, and the installed package is given the APK's signing certificate and allowed to request
 * installs. Tests then start the server, launch on the Settings tab and read the Updates row. The
 * check runs as the activity starts, so helpers wait for the status to leave "Checking", and later
 * steps accept the "Update available" dialog and follow the download, verification, installer
 * session or status broadcast.
 */
package io.github.jalvelio.prismlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import releases.ReleaseServer;

/** Jobs 11 and 12 against the release-server stand-in, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ArchiveShadows.Incremental.class, ArchiveShadows.Signing.class})
public class UpdatesTest {
    private Application app;
    private File folder;
    private File apk;
    // Set only by serve(), so it stays null when a test never serves or has already stopped it,
    // which stop() allows for.
    private HttpsServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void release() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets its own temp folder laid out as <tag>/<apk> with notes.txt beside the
        // APK; moving or deleting parts of it is how tests change what the server offers.
        folder = Files.createTempDirectory("releases").toFile();
        File release = new File(folder, "v1.0.5");
        assertTrue(release.mkdir());
        apk = new File(release, "PrismLock-1.0.5.apk");
        // The APK is copied from the folder named by the prismlock.releases system property, so
        // these tests need that property set.
        Files.copy(new File(System.getProperty("prismlock.releases"), "v1.0.5/PrismLock-1.0.5.apk").toPath(),
                apk.toPath());
        Files.writeString(new File(release, "notes.txt").toPath(), "Faster import.");
        // The installed package is signed with the release key, as the system holds it.
        PackageManager manager = app.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        shadowOf(manager).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = archive.signingInfo;
        // Installs are allowed by default; the permission round-trip test turns this off to reach
        // the system settings screen.
        shadowOf(manager).setCanRequestPackageInstalls(true);
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    private void serve() throws Exception {
        // Port 443 with the material named by prismlock.tls; the folder is read as requests
        // arrive, so later moves in a test change the next check's result.
        server = ReleaseServer.start(folder, new File(System.getProperty("prismlock.tls")), 443);
    }

    private View screen() {
        return controller.get().getWindow().getDecorView();
    }

    /** Opens the app on its Settings page and waits for the check that starts with it. */
    private String launch() {
        // Each test builds its activity here rather than in @Before, so the release folder and
        // server can be arranged before the check starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.tap(screen(), "Settings");
        return updates();
    }

    /** Recreates the app, which comes back on its Settings page, and waits for the new check. */
    private String reopen() {
        controller.recreate();
        return updates();
    }

    private String updates() {
        TextView row = (TextView) Host.find(screen(), "Updates");
        // The status text is the third child of the row holding the "Updates" label, so this index
        // must match the row's layout.
        TextView status = (TextView) ((android.view.ViewGroup) row.getParent()).getChildAt(2);
        // Waits until the status no longer starts with "Checking", then returns it.
        Host.await(() -> !status.getText().toString().startsWith("Checking"));
        return status.getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void checkSaysUpToDateNewerCachedOrFailed() throws Exception {
        // The release directory is moved beside the temp folder, out of what the server serves, so
        // the first check finds no release and reports "Up to date".
        File held = new File(folder.getParentFile(), folder.getName() + "-held");
        Files.move(apk.getParentFile().toPath(), held.toPath());
        serve();
        assertEquals("Up to date", launch());
        Files.move(held.toPath(), apk.getParentFile().toPath());
        // After moving it back, a recreated activity checks again and shows the tag v1.0.5, plus a
        // dialog whose message is the version line, a blank line, then the notes.
        assertEquals("v1.0.5", reopen());
        assertEquals("Version 1.0.5 is available.\n\nFaster import.", message(Host.dialog()));
        // A release without notes comes with "body": null.
        Files.delete(new File(apk.getParentFile(), "notes.txt").toPath());
        assertEquals("v1.0.5", reopen());
        assertEquals("Version 1.0.5 is available.", message(Host.dialog()));
        // Missing notes are stored as "" under update_notes rather than left absent, which the
        // null default tells apart.
        assertEquals("", app.getSharedPreferences("cfg", 0).getString("update_notes", null));

        // With the server stopped the status still reads v1.0.5; clearing update_version next
        // shows that this value comes from the stored result.
        server.stop(0);
        server = null;
        assertEquals("v1.0.5", reopen());
        app.getSharedPreferences("cfg", 0).edit().putString("update_version", "").commit();
        // With no stored version and no reachable server the row offers "Tap to check"; tapping
        // retries, reports "Check failed" and opens a dialog titled "Could not check for updates".
        assertEquals("Tap to check", reopen());
        Host.tap(screen(), "Updates");
        assertEquals("Check failed", updates());
        assertEquals("Could not check for updates", shadowOf(Host.dialog()).getTitle().toString());
    }

    @Test
    public void updateDownloadsVerifiesAndOpensAnInstallerSession() throws Exception {
        serve();
        launch();
        // Accepting the "Update available" dialog starts the download; idling the main looper lets
        // the progress dialog appear before it is looked up.
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog progress = Host.dialog();
        ProgressBar bar = Host.all(progress.getWindow().getDecorView(), ProgressBar.class).get(0);
        // The host's session reports its commit at once, with a toast of its own that may come first.
        Host.await(() -> ShadowToast.showedToast("Follow the system installer to finish updating PrismLock."));
        assertTrue(bar.isIndeterminate());
        // The install status turns the bar indeterminate; the download's last progress stays in it.
        bar.setIndeterminate(false);
        // A progress of 100 shows the download reached its end before the install status took over
        // the bar.
        assertEquals(100, bar.getProgress());
        // The cached copy under updates/ is named from the version and must match the served APK
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(
                new File(app.getCacheDir(), "updates/prismlock-1.0.5.apk").toPath()));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Exactly one installer session shows the APK was handed to PackageInstaller once.
        assertEquals(1, installer.getAllSessions().size());
    }

    @Test
    public void tamperedOrOlderDownloadsAreRefused() throws Exception {
        serve();
        launch();
        byte[] original = Files.readAllBytes(apk.toPath());
        byte[] tampered = original.clone();
        // Flipping one bit in the middle keeps the file's size, so the refusal must come from the
        // hash comparison, as the asserted message confirms.
        tampered[tampered.length / 2] ^= 1;
        Files.write(apk.toPath(), tampered);
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> "Update did not finish".equals(String.valueOf(shadowOf(Host.dialog()).getTitle())));
        assertEquals("The update failed SHA-256 verification.", message(Host.dialog()));

        // The untampered bytes are restored and the installed version code is raised to 105, so
        // this time the same release passes the hash but is refused as not newer.
        Files.write(apk.toPath(), original);
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.setLongVersionCode(105);
        controller.recreate();
        // Recreating runs a fresh check, which reopens the "Update available" dialog to accept
        // again.
        Host.await(() -> "Update available".equals(String.valueOf(shadowOf(Host.dialog()).getTitle())));
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> "Update did not finish".equals(String.valueOf(shadowOf(Host.dialog()).getTitle())));
        assertEquals("The downloaded release is not newer than the installed version.", message(Host.dialog()));
        // Neither refusal opened an installer session.
        assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void unknownSourcesPermissionRoundTripResumesTheInstall() throws Exception {
        // With install requests refused, accepting the update sends the user to the
        // unknown-sources settings screen for this package, started for a result.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        serve();
        launch();
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity shadow = shadowOf(controller.get());
        Host.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Permission is granted before the result is delivered, and the result arrives while
        // paused, as on a return from the settings screen; resuming then lets the install go on to
        // a single session.
        controller.pause();
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        controller.resume();
        // The host's session reports its commit at once, with a toast of its own that may come first.
        Host.await(() -> ShadowToast.showedToast("Follow the system installer to finish updating PrismLock."));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    private void installerSays(int status, Intent confirmation) {
        // Sends the installer's status broadcast straight to UpdateReceiver with a fixed status
        // message, so the failure toast can be matched exactly.
        app.sendBroadcast(new Intent(UpdateReceiver.ACTION_STATUS).setClass(app, UpdateReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_ABORTED")
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        Host.settle();
    }

    @Test
    public void receiverHandsTheConfirmationToTheResumedActivityOrKeepsIt() {
        launch();
        ShadowActivity shadow = shadowOf(controller.get());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // While the activity is resumed, a pending-user-action status starts the confirmation
        // intent at once and shows no toast.
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadow.getNextStartedActivity().getAction());
        assertNull(ShadowToast.getLatestToast());

        // While paused, the same status only shows a reminder toast; the confirmation is held and
        // started when the activity resumes.
        controller.pause();
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals("Return to PrismLock to confirm the update.", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
        controller.resume();
        assertEquals(confirm.getAction(), shadow.getNextStartedActivity().getAction());

        // The failure toast carries the installer's status message after "Install did not finish:
        // ", and the success toast starts with "PrismLock updated."
        installerSays(PackageInstaller.STATUS_FAILURE, null);
        assertEquals("Install did not finish: INSTALL_FAILED_ABORTED", ShadowToast.getTextOfLatestToast());
        installerSays(PackageInstaller.STATUS_SUCCESS, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("PrismLock updated."));
    }
}
