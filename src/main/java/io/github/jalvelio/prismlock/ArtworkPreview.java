/*
 * Draws a settings preview for one category: either catalog artwork decoded from base64 frames
 * inside a bundled JSON composition, or an imported PNG for an icon slot. loadCatalog turns the
 * current preferences into a request key. On a new key it bumps generation, cancels the previous
 * task and decodes on the shared single-thread LOADER. The worker and its main-thread post compare
 * their captured generation and key with the current ones before touching state, so only the
 * latest request publishes images and resizes the view. onDraw paints the frames, a status
 * message, or a fallback drawing.
 */
package io.github.jalvelio.prismlock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Settings preview of the selected catalog artwork or imported image, drawn from its embedded frames. */
final class ArtworkPreview extends View {
    /**
     * One worker is shared by all previews, so decodes run one at a time, and waiting tasks sit in
     * an unbounded queue.
     */
    private static final ThreadPoolExecutor LOADER = new ThreadPoolExecutor(1, 1,
            30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
        Thread thread = new Thread(task, "prismlock-preview");
        thread.setDaemon(true);
        return thread;
    });
    static {
        // Let the idle worker thread exit after the keep-alive time.
        LOADER.allowCoreThreadTimeOut(true);
    }
    private final MainActivity activity;
    private final String category;
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF imageBounds = new RectF();
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * images, requested, generation and status are shared between the main thread and the loader
     * thread.
     */
    private volatile PreviewImages images;
    private volatile String requested = "";
    private Future<?> loading;
    // Bumped on every new request so stale loads can detect they were superseded.
    private volatile long generation;
    /**
     * Uptime at which the current images were published; onDraw measures animation time from it.
     */
    private long started;
    private volatile String status = "";

    ArtworkPreview(MainActivity activity, String category) {
        super(activity);
        this.activity = activity;
        this.category = category;
    }

    /**
     * Picks which imported icon to show: none unless this is the icons preview and the feature is
     * enabled. In light appearance a light import wins; otherwise a dark import is used, even in
     * light appearance when no light import exists.
     */
    String importSlot() {
        if (!"icons".equals(category) || !activity.preferences().getBoolean("enabled", true)) return "";
        boolean dark = Appearance.isDark(activity);
        if (!dark && !activity.importKind("light").isEmpty()) return "light";
        if (!activity.importKind("dark").isEmpty()) return "dark";
        return "";
    }

    void loadCatalog() {
        // A detached view has nothing to load; onAttachedToWindow calls this again on attach.
        if (!isAttachedToWindow()) return;
        backgroundPaint.setColor(activity.catalogScreen.previewSurface());
        textPaint.setColor(activity.catalogScreen.muted);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(activity.dp(13));
        textPaint.setTypeface(activity.catalogScreen.text("", 13, 400,
                activity.catalogScreen.muted).getTypeface());
        String name = activity.preferences().getBoolean("enabled", true)
                ? activity.preferences().getString("icons".equals(category) ? "icon" : "animation", "")
                : "";
        String slot = importSlot();
        String asset = name.isEmpty() ? "" : category + "_" + name + ".json";
        if (!name.isEmpty() && "icons".equals(category)) {
            try {
                // Icons use the artwork tag for the current light or dark appearance.
                asset = category + "_" + Catalog.iconTag(activity, name,
                        Appearance.isDark(activity) ? "dark" : "light") + ".json";
            } catch (Exception exception) {
                // If the tag lookup fails, the untagged asset name is used instead.
                asset = category + "_" + name + ".json";
            }
        }
        // Imports are keyed by slot, kind and the ver counter, e.g. dark:png:7, so a new import
        // into the same slot changes the key and forces a reload.
        String key = slot.isEmpty() ? asset : slot + ":" + activity.importKind(slot) + ":"
                + activity.preferences().getLong("ver", 0);
        // Same request as before: keep the loaded images or the pending task and just redraw.
        if (key.equals(requested)) {
            invalidate();
            return;
        }
        requested = key;
        // generation is bumped before cancelling, so the old task sees a mismatch at its next
        // check even if the interrupt comes too late.
        long epoch = ++generation;
        cancelLoading();
        images = null;
        status = key.isEmpty() ? "" : "Loading preview...";
        if (key.isEmpty()) {
            invalidate();
            return;
        }
        String assetFile = asset;
        loading = LOADER.submit(() -> {
            try {
                PreviewImages loaded;
                if (slot.isEmpty()) {
                    JSONObject composition = new JSONObject(Catalog.read(activity, assetFile));
                    JSONArray assets = composition.getJSONArray("assets");
                    JSONArray previewBounds = composition.getJSONArray("catalogBounds");
                    Bitmap[] frames = new Bitmap[assets.length()];
                    for (int i = 0; i < frames.length; i++) {
                        // Stops early between frames when this task was interrupted or replaced.
                        if (Thread.currentThread().isInterrupted() || epoch != generation
                                || !key.equals(requested)) return;
                        String data = assets.getJSONObject(i).getString("p");
                        // Drops everything up to the first comma, such as a data URI header; with
                        // no comma indexOf gives -1 and the whole string is decoded.
                        byte[] encoded = Base64.decode(
                                data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
                        frames[i] = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
                        if (frames[i] == null) throw new IllegalArgumentException("Invalid preview frame");
                    }
                    // catalogBounds is used as left, top, right, bottom: width is [2]-[0], height
                    // is [3]-[1], and their midpoint offsets the drawing from the view center.
                    double[] bounds = new double[] {previewBounds.getDouble(0),
                            previewBounds.getDouble(1), previewBounds.getDouble(2),
                            previewBounds.getDouble(3)};
                    loaded = new PreviewImages(frames, bounds, composition.getDouble("fr"));
                    // Each frame takes its opacity from layers[i].ks.o.k, defaulting to 100; a
                    // missing layer throws and ends in "Preview unavailable".
                    for (int i = 0; i < loaded.opacity.length; i++) {
                        loaded.opacity[i] = composition.getJSONArray("layers").getJSONObject(i)
                                .getJSONObject("ks").getJSONObject("o").optInt("k", 100);
                    }
                } else {
                    // Imported Lottie files are not rendered here; only PNG imports get a preview.
                    if (!"png".equals(activity.importKind(slot))) {
                        if (epoch == generation && key.equals(requested)) {
                            status = "Imported Lottie - preview unavailable";
                            postInvalidate();
                        }
                        return;
                    }
                    Bitmap image = BitmapFactory.decodeFile(new File(
                            activity.getFilesDir(), "custom_" + slot + ".png").getPath());
                    if (image == null) throw new IllegalArgumentException("Invalid imported image");
                    // An imported PNG becomes one frame with bounds centred on the origin; the 30
                    // fps value has no effect because onDraw animates only with more than one
                    // frame.
                    loaded = new PreviewImages(new Bitmap[] {image}, new double[] {
                            -image.getWidth() / 2.0, -image.getHeight() / 2.0,
                            image.getWidth() / 2.0, image.getHeight() / 2.0}, 30);
                }
                post(() -> {
                    // Checked again on the main thread because a newer request or a detach may
                    // have happened while decoding.
                    if (epoch != generation || !key.equals(requested) || !isAttachedToWindow()) return;
                    started = SystemClock.uptimeMillis();
                    images = loaded;
                    double scale = CatalogScale.percent(category, activity.fingerprintSize(),
                            loaded.bounds[2] - loaded.bounds[0], loaded.bounds[3] - loaded.bounds[1]) / 100;
                    // The height is sized for the largest frame extent in 288-unit space, never
                    // less than 288. For example, a 400-wide frame with centred bounds at scale
                    // 0.9 gives 360, so the height becomes dp(165) instead of dp(132).
                    double smallest = 288;
                    for (Bitmap frame : loaded.frames) {
                        double width = frame.getWidth() + Math.abs(loaded.bounds[0] + loaded.bounds[2]);
                        double height = frame.getHeight() + Math.abs(loaded.bounds[1] + loaded.bounds[3]);
                        smallest = Math.max(smallest, Math.max(width, height) * scale);
                    }
                    ViewGroup.LayoutParams layout = getLayoutParams();
                    if (layout != null) {
                        layout.height = activity.dp((int) Math.ceil(smallest * 132 / 288));
                        setLayoutParams(layout);
                    }
                    status = "";
                    invalidate();
                });
            } catch (Exception exception) {
                // A cancelled task may throw after being replaced; only report the current request.
                if (epoch == generation && key.equals(requested)) {
                    status = "Preview unavailable";
                    postInvalidate();
                }
            }
        });
    }

    private void cancelLoading() {
        // cancel(true) interrupts a running task, and purge drops cancelled tasks still waiting in
        // the queue.
        if (loading != null) loading.cancel(true);
        LOADER.purge();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // onDraw stops scheduling frames while hidden, so becoming visible restarts the animation
        // loop.
        if (visibility == VISIBLE) postInvalidateOnAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadCatalog();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bumping generation discards any in-flight result, and clearing requested makes the next
        // attach reload.
        generation++;
        cancelLoading();
        requested = "";
        images = null;
        status = "";
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        canvas.drawRoundRect(0, 0, width, height, activity.dp(16), activity.dp(16),
                backgroundPaint);
        PreviewImages current = images;
        // Maps the 288-unit design space onto the view, capped at dp(132) wide.
        float activityScale = Math.min(width, activity.dp(132)) / 288f;
        if (current != null) {
            boolean animate = "animations".equals(category) && current.frames.length > 1;
            // Frame position is elapsed time times fps, wrapped by the frame count: 500 ms at 30
            // fps over 10 frames gives 15 % 10 = 5.
            double position = animate
                    ? (SystemClock.uptimeMillis() - started) * current.fps / 1000
                      % current.frames.length : 0;
            int index = FrameTimeline.index(position, current.frames.length);
            float blend = animate ? FrameTimeline.blend(position, index, current.frames.length) : 0;
            double visibleWidth = current.bounds[2] - current.bounds[0];
            double visibleHeight = current.bounds[3] - current.bounds[1];
            float catalogScale = (float) CatalogScale.percent(category,
                    activity.fingerprintSize(), visibleWidth, visibleHeight) / 100 * activityScale;
            // Shifts by the scaled midpoint of the bounds, so the bounds rather than the bitmap
            // are centred in the view.
            float centerX = width / 2f - (float) (current.bounds[0] + current.bounds[2]) / 2 * catalogScale;
            float centerY = height / 2f - (float) (current.bounds[1] + current.bounds[3]) / 2 * catalogScale;
            // The next frame is drawn first with weight blend, then the current frame on top with
            // 1 - blend, cross-fading between them.
            if (blend > 0) drawFrame(canvas, current, index + 1, blend, catalogScale, centerX, centerY);
            drawFrame(canvas, current, index, 1 - blend, catalogScale, centerX, centerY);
            if (animate && isShown() && getWindowVisibility() == VISIBLE) postInvalidateOnAnimation();
            return;
        }
        if (!status.isEmpty()) {
            // Shrinks long messages: a 37-character status on a 300 px wide view gets at most 300
            // / 37 * 1.7, about 13.8 px.
            textPaint.setTextSize(Math.min(activity.dp(13),
                    width / Math.max(1, status.length()) * 1.7f));
            canvas.drawText(status, width / 2, height / 2, textPaint);
            return;
        }
        // With nothing loaded and no status, icons get a tinted fingerprint glyph and other
        // categories a fixed label.
        if ("icons".equals(category)) {
            // mutate keeps the tint from changing other users of the drawable's shared state.
            Drawable fingerprint = getContext().getDrawable(R.drawable.ic_catalog_fingerprint).mutate();
            fingerprint.setTint(activity.catalogScreen.foreground);
            // The 200-unit glyph is scaled like the artwork and centred.
            int drawSize = Math.round(200 * activityScale);
            fingerprint.setBounds(((int) width - drawSize) / 2, ((int) height - drawSize) / 2,
                    ((int) width + drawSize) / 2, ((int) height + drawSize) / 2);
            fingerprint.draw(canvas);
        } else {
            canvas.drawText("Samsung default effect", width / 2, height / 2, textPaint);
        }
    }

    private void drawFrame(Canvas canvas, PreviewImages current, int index, float blend,
            float catalogScale, float centerX, float centerY) {
        Bitmap image = current.frames[index];
        float drawWidth = image.getWidth() * catalogScale / 2;
        float drawHeight = image.getHeight() * catalogScale / 2;
        // Alpha is the opacity percent scaled to 0-255, weighted by blend and clamped: opacity 100
        // at blend 0.4 gives 102.
        imagePaint.setAlpha(Math.max(0, Math.min(255,
                Math.round(current.opacity[index] * 2.55f * blend))));
        imageBounds.set(centerX - drawWidth, centerY - drawHeight,
                centerX + drawWidth, centerY + drawHeight);
        canvas.drawBitmap(image, null, imageBounds, imagePaint);
    }

    /**
     * Decoded frames with their bounds, frame rate and per-frame opacity percent, which defaults
     * to 100 so frames without an explicit value draw opaque.
     */
    private static final class PreviewImages {
        final Bitmap[] frames;
        final double[] bounds;
        final double fps;
        final int[] opacity;
        PreviewImages(Bitmap[] frames, double[] bounds, double fps) {
            this.frames = frames;
            this.bounds = bounds;
            this.fps = fps;
            opacity = new int[frames.length];
            Arrays.fill(opacity, 100);
        }
    }
}
