/*
 * Checks the GitHub releases API for a version newer than the installed build and reports the
 * outcome to callbacks on the main thread. check() queues callbacks under a lock, and only the
 * first caller in a batch schedules work on the single daemon executor. That work calls
 * source.fetch(), stores the result in the "cfg" preferences, and on failure falls back to the
 * stored record. The posted main-thread task drains every queued callback, including those added
 * while the request ran. fetch() reads the release JSON through open() and read(), picks an APK
 * asset and checks its download URL before building a Release.
 */
package io.github.jalvelio.prismlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateChecker {
    static final String RELEASES_URL = "https://github.com/example-dev/prismlock/releases/latest";

    private static final String LATEST_URL =
            "https://api.github.com/repos/example-dev/prismlock/releases/latest";
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    static final String USER_AGENT = "PrismLock/" + BuildConfig.VERSION_NAME;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Callbacks awaiting the current request, guarded by synchronizing on the list itself; a
     * non-empty list means a request is in flight.
     */
    private static final List<Callback> waiting = new ArrayList<>();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "prismlock-update-check");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Can be assigned any ReleaseSource; volatile so an assignment made on another thread is seen
     * by the executor thread.
     */
    static volatile ReleaseSource source = UpdateChecker::fetch;

    private UpdateChecker() {
    }

    static void check(Context context, Callback callback) {
        // Only the application context is captured by the background task, so the passed context
        // is not retained.
        Context app = context.getApplicationContext();
        // Concurrent callers share a single in-flight request.
        synchronized (waiting) {
            waiting.add(callback);
            // Example: three calls before the result arrives; the first schedules the task, the
            // other two only enqueue, and all three receive the same result.
            if (waiting.size() > 1) {
                return;
            }
        }
        EXECUTOR.execute(() -> {
            SharedPreferences preferences = app.getSharedPreferences("cfg", Context.MODE_PRIVATE);
            Release release = null;
            String error = null;
            try {
                release = source.fetch();
                // A successful fetch is stored even when it returns null, which blanks the stored
                // record, so a later failure cannot bring back an outdated release.
                store(preferences, release);
            } catch (Exception failure) {
                // On failure a stored release is reported with a null error; an error message is
                // produced only when nothing usable is stored.
                release = cached(preferences);
                if (release == null) {
                    error = message(failure);
                }
            }
            Release result = release;
            String failure = error;
            MAIN.post(() -> {
                List<Callback> pending;
                synchronized (waiting) {
                    // Copying and clearing under the lock lets callbacks run outside it, and a
                    // check() made from inside a callback starts a fresh request because the list
                    // is empty.
                    pending = new ArrayList<>(waiting);
                    waiting.clear();
                }
                for (Callback current : pending) {
                    current.onResult(result, failure);
                }
            });
        });
    }

    private static Release cached(SharedPreferences preferences) {
        String version = preferences.getString("update_version", "");
        String apk = preferences.getString("update_apk", "");
        // Entries not newer than the installed version are ignored, so a stale record does not
        // survive an upgrade to that version.
        if (version == null || version.isEmpty() || apk == null || apk.isEmpty()
                || !Versions.isNewer(version, BuildConfig.VERSION_NAME)) {
            return null;
        }
        return new Release(
                preferences.getString("update_tag", "v" + version),
                version,
                preferences.getString("update_name", "PrismLock " + version),
                preferences.getString("update_notes", ""),
                apk,
                preferences.getString("update_sha256", ""),
                preferences.getLong("update_size", 0)
        );
    }

    private static void store(SharedPreferences preferences, Release release) {
        SharedPreferences.Editor editor = preferences.edit();
        if (release == null) {
            editor
                    .putString("update_tag", "")
                    .putString("update_version", "")
                    .putString("update_name", "")
                    .putString("update_notes", "")
                    .putString("update_apk", "")
                    .putString("update_sha256", "")
                    .putLong("update_size", 0);
        } else {
            editor
                    .putString("update_tag", release.tag)
                    .putString("update_version", release.version)
                    .putString("update_name", release.name)
                    .putString("update_notes", release.notes)
                    .putString("update_apk", release.apkUrl)
                    .putString("update_sha256", release.sha256)
                    .putLong("update_size", release.size);
        }
        editor.apply();
    }

    private static Release fetch() throws Exception {
        HttpURLConnection connection = open(LATEST_URL, "application/vnd.github+json");
        try {
            int status = connection.getResponseCode();
            // A 404 means no release exists and yields null, which is stored, instead of an error.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("GitHub returned HTTP " + status + ".");
            }
            JSONObject object = new JSONObject(read(connection.getInputStream()));
            String tag = object.optString("tag_name", "").trim();
            String version = Versions.normalize(tag);
            // The tag is normalized first; an empty result or one not newer than the installed
            // VERSION_NAME means no update.
            if (version.isEmpty() || !Versions.isNewer(version, BuildConfig.VERSION_NAME)) {
                return null;
            }
            JSONArray assets = object.optJSONArray("assets");
            if (assets == null) {
                return null;
            }
            // Prefer an APK named "PrismLock-...", otherwise take the first APK.
            JSONObject selected = null;
            // Example: assets "app.apk" then "PrismLock-1.4.apk" select app.apk first, then the
            // PrismLock asset replaces it and the loop stops; assets with no ".apk" name leave
            // selected null.
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.optJSONObject(i);
                if (asset == null) {
                    continue;
                }
                String name = asset.optString("name", "");
                if (name.endsWith(".apk")) {
                    if (selected == null || name.startsWith("PrismLock-")) {
                        selected = asset;
                    }
                    if (name.startsWith("PrismLock-")) {
                        break;
                    }
                }
            }
            if (selected == null) {
                return null;
            }
            String apkUrl = selected.optString("browser_download_url", "");
            // The download URL must be https on github.com under this project's release-download
            // path; anything else reports no update instead of an error.
            if (!trusted(apkUrl)) {
                return null;
            }
            String digest = selected.isNull("digest") ? "" : selected.optString("digest");
            // A digest "sha256:abc" becomes "abc"; a digest with another prefix is kept whole, and
            // a missing one becomes "".
            String sha256 = digest.startsWith("sha256:") ? digest.substring("sha256:".length()) : digest;
            return new Release(
                    tag,
                    version,
                    object.isNull("name") ? "PrismLock " + version : object.optString("name"),
                    object.isNull("body") ? "" : object.optString("body"),
                    apkUrl,
                    sha256,
                    selected.optLong("size", 0)
            );
        } finally {
            // Runs on every path, including the early null returns and thrown exceptions.
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        return connection;
    }

    private static boolean trusted(String value) {
        try {
            URI uri = new URI(value);
            // An empty or unparsable value fails here because its scheme is null or the parse
            // throws.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "github.com".equalsIgnoreCase(uri.getHost())
                    && uri.getPath() != null
                    && uri.getPath().startsWith("/example-dev/prismlock/releases/download/");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String read(InputStream input) throws IOException {
        // try-with-resources closes the connection's stream even when the size limit throws.
        try (InputStream stream = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // Checked after each chunk, so at most MAX_RESPONSE_BYTES plus one 8192-byte
                // buffer is held before the request is rejected.
                if (output.size() > MAX_RESPONSE_BYTES) {
                    throw new IOException("GitHub response is too large.");
                }
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String message(Throwable error) {
        String value = error.getMessage();
        // An exception with a null or blank message is reported by its class's simple name.
        return value == null || value.trim().isEmpty() ? error.getClass().getSimpleName() : value;
    }

    interface Callback {
        /**
         * Either release or error is null: a null release with a null error means no newer
         * release, and a non-null error comes only with a null release.
         */
        void onResult(Release release, String error);
    }

    interface ReleaseSource {
        Release fetch() throws Exception;
    }

    /**
     * Release data taken from the API or from stored preferences; size is 0 when unknown and
     * sha256 is "" when no digest was given.
     */
    static final class Release {
        final String tag;
        final String version;
        final String name;
        final String notes;
        final String apkUrl;
        final String sha256;
        final long size;

        Release(String tag, String version, String name, String notes, String apkUrl, String sha256, long size) {
            this.tag = tag;
            this.version = version;
            this.name = name;
            this.notes = notes;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
            this.size = size;
        }
    }
}
