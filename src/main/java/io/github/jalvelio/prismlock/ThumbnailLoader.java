/*
 * Loads downsampled asset images into ImageViews on one background daemon thread and caches
 * decoded bitmaps in an LRU keyed by path plus size. Each view's tag holds its current key. The
 * worker checks it before decoding and the main-thread callback checks it before setting the
 * bitmap, so a view that was re-bound to another image ignores stale results.
 */
package io.github.jalvelio.prismlock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ThumbnailLoader {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The capacity is in bytes, 2 MiB, because sizeOf reports each bitmap's allocation size.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(2 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getAllocationByteCount();
        }
    };
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "prismlock-thumbnails");
        thread.setDaemon(true);
        return thread;
    });

    private ThumbnailLoader() {
    }

    static void load(Context context, String path, ImageView target, int size) {
        String key = path + ":" + size;
        // The tag is set before the cache lookup so pending tasks for an older key see the change.
        // On a miss, setImageBitmap(null) clears the previous image while loading.
        target.setTag(key);
        Bitmap bitmap = CACHE.get(key);
        target.setImageBitmap(bitmap);
        if (bitmap != null) {
            return;
        }
        Context app = context.getApplicationContext();
        WeakReference<ImageView> reference = new WeakReference<>(target);
        WORKER.execute(() -> {
            ImageView image = reference.get();
            // Skips the work if the view has been garbage-collected or re-bound to another key.
            if (image == null || !key.equals(image.getTag())) {
                return;
            }
            // The cache is checked again because an earlier queued task for the same key may
            // already have decoded it.
            Bitmap decoded = CACHE.get(key);
            if (decoded == null) {
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try (InputStream stream = app.getAssets().open(path)) {
                        BitmapFactory.decodeStream(stream, null, bounds);
                    }
                    // Largest power-of-two downsampling that keeps both sides at least the requested size.
                    bounds.inSampleSize = 1;
                    // For example, a 1000x800 image with size 200: halves 500x400 pass, so the
                    // sample size becomes 2; quarters 250x200 pass, so it becomes 4; eighths give
                    // a width of 125 < 200, which stops the loop, and the decode is 250x200.
                    while (bounds.outWidth / (bounds.inSampleSize * 2) >= size
                            && bounds.outHeight / (bounds.inSampleSize * 2) >= size) {
                        bounds.inSampleSize *= 2;
                    }
                    bounds.inJustDecodeBounds = false;
                    // The asset is opened again because the bounds pass consumed the first stream.
                    try (InputStream stream = app.getAssets().open(path)) {
                        decoded = BitmapFactory.decodeStream(stream, null, bounds);
                    }
                    if (decoded != null) {
                        CACHE.put(key, decoded);
                    }
                } catch (Exception ignored) {
                }
            }
            // If opening or decoding fails, decoded stays null and the callback sets a null bitmap
            // on the still-matching view.
            Bitmap result = decoded;
            MAIN.post(() -> {
                ImageView view = reference.get();
                if (view != null && key.equals(view.getTag())) {
                    view.setImageBitmap(result);
                }
            });
        });
    }
}
