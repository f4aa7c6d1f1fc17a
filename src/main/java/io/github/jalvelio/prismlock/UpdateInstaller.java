/*
 * Downloads a release APK, checks it and installs it, first through a root shell and otherwise
 * through a PackageInstaller session. downloadAndInstall runs on one daemon worker thread.
 * download streams the body to a .part file while hashing it. verify then compares the package
 * name, signer and version code with the installed app. installWithRoot tries su, and
 * installWithSession is the fallback. Progress, status and the final Result are all posted to the
 * main looper through Callback. When unknown-app installs are not allowed, the APK file name is
 * kept in the "cfg" preferences so that resumeInstall can pick the install up again once
 * takePermissionResume sees the permission granted.
 */
package io.github.jalvelio.prismlock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class UpdateInstaller {
    /**
     * Posts every Callback invocation onto the main thread, since the work itself runs on
     * EXECUTOR.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A 200 MiB cap, checked against the declared length and again against the running byte count.
     */
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;
    /**
     * Preference key for the file name (not the path) of the APK awaiting a session install;
     * resumeInstall rebuilds the path under cache/updates.
     */
    private static final String PENDING_APK = "pending_update_apk";
    private static final String WAITING_PERMISSION = "update_waiting_permission";
    /**
     * A single thread, so a download and a resume never run at the same time; it is a daemon
     * thread, so it does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "prismlock-update");
        thread.setDaemon(true);
        return thread;
    });

    private UpdateInstaller() {}

    /**
     * Returns at once and reports only through callback; the application context is captured so
     * the worker does not hold the caller's context.
     */
    static void downloadAndInstall(Context context, UpdateChecker.Release release, Callback callback) {
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                File apk = download(appContext, release, callback);
                postStatus(callback, "Verifying update…");
                verify(appContext, apk);

                postStatus(callback, "Installing " + release.version + "…");
                // Root install is tried first; any result other than SUCCESS falls through to the
                // session installer.
                RootResult rootResult = installWithRoot(appContext, apk);
                if (rootResult == RootResult.SUCCESS) {
                    postFinished(callback, new Result(true,
                            "PrismLock " + release.version
                                    + " installed. Reopen the app or reboot to load the new module code."));
                    return;
                }
                if (rootResult == RootResult.UNAVAILABLE || rootResult == RootResult.FAILED) {
                    postStatus(callback, "Opening the system installer…");
                    // Returning here only means the session was committed; the real outcome
                    // arrives later in UpdateReceiver, hence the message asking the user to follow
                    // the installer.
                    installWithSession(appContext, apk);
                    postFinished(callback, new Result(true,
                            "Follow the system installer to finish updating PrismLock."));
                    return;
                }
            } catch (UnknownSourcesException e) {
                postFinished(callback, new Result(false, e.getMessage(), true));
            } catch (Throwable t) {
                postFinished(callback, new Result(false, message(t)));
            }
        });
    }

    /**
     * Writes to a .part file and renames it to the final name only after the length and checksum
     * pass, so a half-written file never carries the name that resumeInstall looks for.
     */
    private static File download(Context context, UpdateChecker.Release release, Callback callback)
            throws Exception {
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create the update directory.");
        }
        // Requires twice the advertised size to be free; the check is skipped when the release
        // reports no size.
        if (release.size > 0 && directory.getUsableSpace() < release.size * 2) {
            throw new IOException("Not enough free storage for this update.");
        }
        // safe() keeps the name inside the pattern resumeInstall accepts; for example, version
        // 1.2/beta gives prismlock-1.2_beta.apk, and a null version gives prismlock-update.apk.
        File finalFile = new File(directory, "prismlock-" + safe(release.version) + ".apk");
        File temporary = new File(directory, finalFile.getName() + ".part");
        // Removes any partial file left from an interrupted earlier attempt.
        delete(temporary);

        HttpURLConnection connection = (HttpURLConnection) new URL(release.apkUrl).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/octet-stream");
        connection.setRequestProperty("User-Agent", UpdateChecker.USER_AGENT);
        // The hash is fed from the same buffers written to disk, so the file is not read a second
        // time.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("GitHub returned HTTP " + code + " for the update.");
            }
            long expected = connection.getContentLengthLong();
            // An unknown Content-Length (-1) falls back to the size in the release metadata; if
            // both are unknown, progress reporting and the length check are skipped.
            if (expected <= 0) expected = release.size;
            if (expected > MAX_APK_BYTES) throw new IOException("The update file is too large.");
            long total = 0;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                int lastPercent = -1;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    total += read;
                    if (total > MAX_APK_BYTES) {
                        throw new IOException("The update file is too large.");
                    }
                    if (expected > 0) {
                        // Example: with expected 1,000,000 and total 250,000 this gives 25. The
                        // min keeps the value at 100 if more arrives than announced, and a
                        // callback is posted only when the whole percent changes.
                        int percent = (int) Math.min(100, (total * 100) / expected);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            postProgress(callback, percent);
                        }
                    }
                }
                // Forces the bytes to storage before the rename, so the final file is complete on
                // disk.
                output.getFD().sync();
            }
            // Rejects truncated or oversized bodies whenever any expected length was known.
            if (expected > 0 && total != expected) {
                delete(temporary);
                throw new IOException("The update download was incomplete.");
            }
            String actual = hex(digest.digest());
            // The checksum is compared only when the release supplies one, case-insensitively
            // against the lowercase hex from hex().
            if (release.sha256 != null && !release.sha256.isEmpty()
                    && !release.sha256.equalsIgnoreCase(actual)) {
                delete(temporary);
                throw new IOException("The update failed SHA-256 verification.");
            }
            // Removes any earlier copy for the same version before the rename.
            delete(finalFile);
            if (!temporary.renameTo(finalFile)) {
                delete(temporary);
                throw new IOException("Could not finish writing the update file.");
            }
            return finalFile;
        } finally {
            // Runs on every exit path, including the exceptions thrown above.
            connection.disconnect();
        }
    }

    /**
     * Throws IOException unless the archive parses, has this app's package name, is signed by the
     * same first certificate as the installed app, and has a strictly higher version code; an
     * equal version is rejected too.
     */
    private static void verify(Context context, File apk) throws Exception {
        PackageManager manager = context.getPackageManager();
        // On API 28+ SigningInfo is read through Api28; older releases use the legacy signatures
        // array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Api28.SIGNING_FLAG : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null) {
            throw new IOException("The downloaded file is not a valid APK.");
        }
        if (!context.getPackageName().equals(archive.packageName)) {
            throw new IOException("The downloaded APK belongs to another package.");
        }
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        String installedSigner = signer(installed);
        String archiveSigner = signer(archive);
        // A null installed signer always fails, and equals also fails when the archive has no
        // signer.
        if (installedSigner == null || !installedSigner.equals(archiveSigner)) {
            throw new IOException("The downloaded APK is not signed by the PrismLock release key.");
        }
        if (versionCode(archive) <= versionCode(installed)) {
            throw new IOException("The downloaded release is not newer than the installed version.");
        }
    }

    /**
     * UNAVAILABLE means su could not be started, and FAILED means it ran but the install did not
     * succeed; the caller falls back to the session installer in both cases.
     */
    private enum RootResult { SUCCESS, UNAVAILABLE, FAILED }

    private static RootResult installWithRoot(Context context, File apk) {
        // The APK is copied to a fixed staging path and made readable before pm install. result=$?
        // keeps the exit status of the last command run, so the staging file is removed whichever
        // step failed while that status is still returned.
        String staging = "/data/local/tmp/prismlock-update.apk";
        String command = "cp " + quote(apk.getAbsolutePath()) + " " + staging
                + " && chmod 644 " + staging
                + " && pm install -r " + staging + "; result=$?;"
                + " rm -f " + staging + "; exit $result";
        Process process = null;
        try {
            process = new ProcessBuilder("su", "-c", command)
                    .redirectErrorStream(true)
                    .start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Process running = process;
            // Drains the merged stdout and stderr on its own thread, so the process cannot stall
            // on a full pipe while waitFor is waiting.
            Thread reader = new Thread(() -> copyQuietly(running.getInputStream(), output),
                    "prismlock-pm-output");
            reader.setDaemon(true);
            reader.start();
            // A two-minute limit; a hung su prompt or pm run counts as FAILED.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroy();
                return RootResult.FAILED;
            }
            // Gives the reader up to one second to finish collecting output after the process
            // exits.
            reader.join(1000);
            String text = output.toString("UTF-8");
            // Both a zero exit code and pm's "Success" text are required.
            return process.exitValue() == 0 && text.contains("Success")
                    ? RootResult.SUCCESS : RootResult.FAILED;
        } catch (IOException ignored) {
            return RootResult.UNAVAILABLE;
        } catch (Throwable t) {
            return RootResult.FAILED;
        } finally {
            // Also covers the timeout and exception paths.
            if (process != null) process.destroy();
        }
    }

    /**
     * The pending name is saved before the permission check, so it is already stored when
     * UnknownSourcesException sends the user to settings and resumeInstall later reads it;
     * commit() writes it synchronously.
     */
    private static void installWithSession(Context context, File apk) throws Exception {
        context.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                .edit().putString(PENDING_APK, apk.getName()).commit();
        PackageManager manager = context.getPackageManager();
        if (!manager.canRequestPackageInstalls()) {
            throw new UnknownSourcesException(
                    "Allow PrismLock to install unknown apps, then return to continue the update.");
        }
        PackageInstaller installer = manager.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(apk.length());
        // Any failure after createSession leaves committed false, so the finally block abandons
        // the session instead of leaving it open.
        int sessionId = installer.createSession(params);
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The write stream has to be closed before the session can be committed.
            try (OutputStream output = session.openWrite("base.apk", 0, apk.length());
                 InputStream input = new FileInputStream(apk)) {
                copy(input, output);
                session.fsync(output);
            }
            Intent statusIntent = new Intent(context, UpdateReceiver.class)
                    .setAction(UpdateReceiver.ACTION_STATUS);
            // Using sessionId as the request code gives each session its own PendingIntent, and
            // the status goes to UpdateReceiver.
            PendingIntent pending = PendingIntent.getBroadcast(
                    context, sessionId, statusIntent, statusIntentFlags());
            // Returns immediately; the outcome, including any user confirmation step, arrives as a
            // broadcast to UpdateReceiver.
            session.commit(pending.getIntentSender());
            committed = true;
        } finally {
            if (!committed) {
                installer.abandonSession(sessionId);
            }
        }
    }

    /**
     * FLAG_MUTABLE on Android 12+ lets the system add the status extras to the intent; earlier
     * versions lack the flag, and their PendingIntents are mutable by default.
     */
    static int statusIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE : 0);
    }

    /**
     * Opens the settings screen for this app's install-unknown-apps permission.
     */
    static Intent unknownSourcesIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Written with commit, so the flag is stored on disk before the user leaves for settings.
     */
    static void waitingForPermission(Context context, boolean waiting) {
        context.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                .edit().putBoolean(WAITING_PERMISSION, waiting).commit();
    }

    /**
     * Returns true at most once per wait: only when the flag is set and the permission is now
     * granted, and it clears the flag before returning.
     */
    static boolean takePermissionResume(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("cfg",
                Context.MODE_PRIVATE);
        if (!preferences.getBoolean(WAITING_PERMISSION, false)) return false;
        if (!context.getPackageManager().canRequestPackageInstalls()) return false;
        waitingForPermission(context, false);
        return true;
    }

    /**
     * Continues from the APK stored by installWithSession without downloading again; the cached
     * file is verified again before it is handed to the installer.
     */
    static void resumeInstall(Context context, Callback callback) {
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                String name = appContext.getSharedPreferences("cfg",
                        Context.MODE_PRIVATE).getString(PENDING_APK, "");
                // Uses the same pattern as the names download builds with safe(), and it allows no
                // path separator, so the name stays inside cache/updates; a missing entry fails
                // the match.
                if (!name.matches("prismlock-[a-zA-Z0-9._-]+\\.apk")) {
                    throw new IOException("No update is ready. Tap Update to download it again.");
                }
                File apk = new File(new File(appContext.getCacheDir(), "updates"), name);
                verify(appContext, apk);
                installWithSession(appContext, apk);
                postFinished(callback, new Result(true,
                        "Follow the system installer to finish updating PrismLock."));
            } catch (UnknownSourcesException e) {
                postFinished(callback, new Result(false, e.getMessage(), true));
            } catch (Throwable t) {
                postFinished(callback, new Result(false, message(t)));
            }
        });
    }

    /**
     * Keeps the API 28 members apart, so they are reached only after the SDK_INT checks in signer
     * and versionCode.
     */
    private static final class Api28 {
        static final int SIGNING_FLAG = PackageManager.GET_SIGNING_CERTIFICATES;

        @SuppressWarnings("deprecation")
        static Signature[] signatures(PackageInfo info) {
            SigningInfo signing = info.signingInfo;
            if (signing == null) return null;
            // With multiple signers the current signer set is used, otherwise the certificate
            // history; signer() looks only at index 0.
            return signing.hasMultipleSigners()
                    ? signing.getApkContentsSigners()
                    : signing.getSigningCertificateHistory();
        }

        static long versionCode(PackageInfo info) {
            return info.getLongVersionCode();
        }
    }

    @SuppressWarnings("deprecation")
    private static String signer(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Api28.signatures(info) : info.signatures;
        if (signatures == null || signatures.length == 0) return null;
        return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Api28.versionCode(info) : info.versionCode;
    }

    /**
     * Writes two lowercase hex digits per byte; %02x treats a negative byte as unsigned, so (byte)
     * -1 gives ff.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value));
        return out.toString();
    }

    /**
     * Every character other than a letter, digit, dot, underscore or hyphen becomes an underscore.
     */
    private static String safe(String value) {
        return value == null ? "update" : value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Single-quotes the value for sh; each embedded quote becomes '\'' so that a'b turns into
     * 'a'\''b'.
     */
    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }

    /**
     * Used by the reader thread; a read error just ends the collection and keeps what was already
     * read.
     */
    private static void copyQuietly(InputStream input, ByteArrayOutputStream output) {
        try {
            copy(input, output);
        } catch (IOException ignored) {}
    }

    /**
     * Falls back to deleteOnExit when the file cannot be removed now.
     */
    private static void delete(File file) {
        if (file.exists() && !file.delete()) file.deleteOnExit();
    }

    private static void postProgress(Callback callback, int percent) {
        MAIN.post(() -> callback.onProgress(percent));
    }

    private static void postStatus(Callback callback, String status) {
        MAIN.post(() -> callback.onStatus(status));
    }

    private static void postFinished(Callback callback, Result result) {
        MAIN.post(() -> callback.onFinished(result));
    }

    /**
     * Uses the exception's class name when its message is null or blank.
     */
    private static String message(Throwable t) {
        String text = t.getMessage();
        return text == null || text.trim().isEmpty() ? t.getClass().getSimpleName() : text;
    }

    /**
     * A separate type, so the callers can return a Result with needsPermission set instead of a
     * plain failure.
     */
    private static final class UnknownSourcesException extends Exception {
        UnknownSourcesException(String message) { super(message); }
    }

    /**
     * All three methods are called on the main thread, and onFinished is posted once per
     * downloadAndInstall or resumeInstall call.
     */
    interface Callback {
        void onProgress(int percent);
        void onStatus(String status);
        void onFinished(Result result);
    }

    /**
     * needsPermission is true only in the unknown-sources case.
     */
    static final class Result {
        final boolean success;
        final String message;
        final boolean needsPermission;

        Result(boolean success, String message) {
            this(success, message, false);
        }

        Result(boolean success, String message, boolean needsPermission) {
            this.success = success;
            this.message = message;
            this.needsPermission = needsPermission;
        }
    }
}
