/*
 * Imports a user-picked icon file for a slot on one background daemon thread and reports back on
 * the main thread. load reads the content URI into memory under a size cap and checks for the PNG
 * signature. It then either re-encodes the image through preparePng or accepts JSON that has a
 * layers array. The result is staged in the files directory, renamed to custom_<slot>.<png|json>,
 * and the slot's kind and a new ver are committed to the cfg preferences.
 */
package io.github.jalvelio.prismlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates and normalizes user-selected icon sources off the UI thread. */
final class ArtworkImports {
    /**
     * Runs on the main thread; error is null when the import succeeded.
     */
    interface Callback { void complete(String error); }
    static final int MAX_BYTES = 900 * 1024;
    private static final int MAX_DIMENSION = 256;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs imports one at a time in submission order, and as a daemon thread it
     * does not keep the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "prismlock-import");
        thread.setDaemon(true);
        return thread;
    });

    private ArtworkImports() {}

    static void load(Context context, Uri uri, String slot, Callback callback) {
        // The task keeps the application context rather than the caller's context.
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            String error = null;
            File temporary = null;
            try {
                byte[] source;
                try (InputStream input = app.getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IllegalArgumentException("This file could not be opened.");
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    for (int read; (read = input.read(chunk)) != -1; ) {
                        // The check runs before each write, so a file of exactly MAX_BYTES
                        // (921,600 bytes) is accepted and one byte more fails.
                        if (buffer.size() + read > MAX_BYTES) {
                            throw new IllegalArgumentException("Choose a file smaller than 900 KB.");
                        }
                        buffer.write(chunk, 0, read);
                    }
                    source = buffer.toByteArray();
                }
                // Anything without the PNG signature is treated as JSON; text that does not parse
                // makes JSONObject throw, which ends in the catch below.
                boolean image = source.length > 8
                        && (source[0] & 255) == 0x89 && source[1] == 'P'
                        && source[2] == 'N' && source[3] == 'G';
                String kind = image ? "png" : "json";
                byte[] bytes = image ? preparePng(source)
                        : new JSONObject(new String(source, StandardCharsets.UTF_8))
                                .opt("layers") instanceof JSONArray
                        ? source : null;
                if (bytes == null) throw new IllegalArgumentException("Choose a valid Lottie JSON file.");
                // Stage the bytes in a temporary file, then rename it into place and record its kind.
                temporary = File.createTempFile("import-", ".tmp", app.getFilesDir());
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(bytes);
                    output.getFD().sync();
                }
                // The temporary file was created in the same files directory, so this is a rename
                // within one directory.
                File target = new File(app.getFilesDir(), "custom_" + slot + "." + kind);
                if (!temporary.renameTo(target)) throw new IllegalStateException("Could not save this icon.");
                SharedPreferences preferences = app.getSharedPreferences("cfg", Context.MODE_PRIVATE);
                // commit is synchronous, so a failed write is reported as an error here; bumping
                // ver changes the request key ArtworkPreview builds for imports.
                if (!preferences.edit().putString(slot + "_kind", kind)
                        .putLong("ver", SettingsStore.nextVersion(preferences)).commit()) {
                    throw new IllegalStateException("Could not save icon settings.");
                }
                // Clearing the reference on success keeps the finally block from deleting the
                // file, which has already been renamed.
                temporary = null;
            } catch (Exception exception) {
                error = "Could not import this icon: " + exception.getMessage();
            } finally {
                if (temporary != null) temporary.delete();
            }
            String message = error;
            MAIN.post(() -> callback.complete(message));
        });
    }

    /**
     * Returns PNG bytes at most MAX_DIMENSION pixels on the longest side. A bounds-only decode
     * checks the header, then a doubling inSampleSize brings the decoded side to 512 or less. For
     * example, a 2000x1500 image gets sample 4, decodes near 500x375, and is scaled by 0.512 to
     * 256x192.
     */
    private static byte[] preparePng(byte[] source) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("This PNG could not be opened.");
        }
        // Subsample large images while decoding, then scale down to at most MAX_DIMENSION pixels.
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 512) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        Bitmap original = BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (original == null) throw new IllegalArgumentException("This PNG could not be opened.");
        Bitmap scaled = original;
        try {
            int largest = Math.max(scaled.getWidth(), scaled.getHeight());
            if (largest > MAX_DIMENSION) {
                float ratio = (float) MAX_DIMENSION / largest;
                // Math.max(1, ...) keeps a very thin image at least one pixel wide or tall after
                // rounding.
                scaled = Bitmap.createScaledBitmap(scaled,
                        Math.max(1, Math.round(scaled.getWidth() * ratio)),
                        Math.max(1, Math.round(scaled.getHeight() * ratio)), true);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!scaled.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IllegalArgumentException("This PNG could not be saved.");
            }
            return output.toByteArray();
        } finally {
            // Both bitmaps are recycled on every path, including a failed compress; scaled is
            // recycled only when it is a separate bitmap.
            if (scaled != original) scaled.recycle();
            original.recycle();
        }
    }
}
