/*
 * Exercises the settings screen through MainActivity as a user would. Rows are found by their
 * shown titles and clicked in their ListView, and the results are checked in the "cfg"
 * preferences, in files under the files directory, in toasts, and in pixels drawn by the preview.
 * File imports are answered by intercepting the document-picker request and returning a file URI.
 * Work that finishes off the main thread is waited for with Host.await or Host.settle before any
 * assertion. The last two tests call Catalog directly to pin its size scaling, fade keyframes and
 * name checks.
 */
package io.github.jalvelio.prismlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 7 and 10 through MainActivity and CatalogScreen, and the catalog rules they use. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private SharedPreferences settings;
    private MainActivity activity;

    @Before
    public void open() {
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("cfg", Context.MODE_PRIVATE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    /** The list row of the shown page that has the title. */
    private ViewGroup row(String title) {
        View row = Host.find(screen(), title);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        return (ViewGroup) row;
    }

    private void pick(String title) {
        View row = row(title);
        ListView list = (ListView) row.getParent();
        // The position and id come from the list itself, so the click reaches the item listener as
        // a real tap on that row would. settle() then lets the choice be stored.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.settle();
    }

    private boolean checked(String title) {
        // A row's third child is its check mark, shown only on the selected entry.
        return row(title).getChildAt(2).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pickingAnIconStoresItAndMovesTheCheck() {
        assertTrue(checked("Samsung default"));
        assertTrue(Host.find(screen(), "MIUI").isShown());
        ImageView thumbnailView = (ImageView) row("AOSP").getChildAt(0);
        // Thumbnails load in the background, so the drawable is awaited before its centre pixel is
        // compared with the expected colour.
        Host.await(() -> thumbnailView.getDrawable() != null);
        Bitmap thumbnail = ((BitmapDrawable) thumbnailView.getDrawable()).getBitmap();
        assertEquals(0xff2e9e4f, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
        long version = settings.getLong("ver", 0);
        pick("AOSP");
        assertEquals("aosp", settings.getString("icon", ""));
        // A pick must raise "ver" as well as change the key.
        assertTrue(settings.getLong("ver", 0) > version);
        assertTrue(checked("AOSP"));
        assertFalse(checked("Samsung default"));
    }

    @Test
    public void pickingATouchEffectStoresIt() {
        Host.tap(screen(), "Animations");
        assertTrue(Host.find(screen(), "ColorOS 17 \u00b7 Ripple").isShown());
        pick("ColorOS 17 \u00b7 Halo");
        assertEquals("halo", settings.getString("animation", ""));
        assertTrue(checked("ColorOS 17 \u00b7 Halo"));
        assertFalse(checked("Samsung default"));
    }

    /** Answers the file picker that the header + or the Custom icons row opened. */
    private void answerPicker(File file) {
        // Takes the pending start-for-result request, checks that it is an open-document intent
        // and answers it with the file's URI. The import then runs off the main thread and reports
        // through a toast, so the toast is awaited. Callers reset toasts first so that an older
        // toast cannot satisfy the wait.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.await(() -> ShadowToast.getLatestToast() != null);
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private File png(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Every call writes the same cache file, so a later png() replaces the earlier picture.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    @Test
    public void importScalesPngsKeepsLottieAndRefusesOthers() throws Exception {
        long version = settings.getLong("ver", 0);
        Host.tap(screen(), "Import fingerprint");
        // A 1000 × 400 PNG is stored with its longer side scaled to 256: 400 × 256 / 1000 = 102.4,
        // which is checked as 102 pixels high.
        answerPicker(png(1000, 400, Color.RED));
        assertEquals("Icon imported.", ShadowToast.getTextOfLatestToast());
        Bitmap stored = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "custom_dark.png").getPath());
        assertEquals(256, stored.getWidth());
        assertEquals(102, stored.getHeight());
        assertEquals("png", settings.getString("dark_kind", ""));
        assertTrue(settings.getLong("ver", 0) > version);

        byte[] lottie = "{\"layers\":[]}".getBytes(StandardCharsets.UTF_8);
        Host.tap(screen(), "Settings");
        Host.tap(screen(), "Custom icons");
        // Item 1 of the Custom icons dialog is the slot that lands in custom_light.json and
        // light_kind.
        shadowOf(Host.dialog().getListView()).performItemClick(1);
        ShadowToast.reset();
        answerPicker(file("icon.json", lottie));
        assertArrayEquals(lottie, Files.readAllBytes(new File(activity.getFilesDir(), "custom_light.json").toPath()));
        assertEquals("json", settings.getString("light_kind", ""));

        File[] refused = {file("plain.json", "{\"nm\":1}".getBytes(StandardCharsets.UTF_8)),
                file("large.json", new byte[900 * 1024 + 1])};
        String[] messages = {"Choose a valid Lottie JSON file.", "Choose a file smaller than 900 KB."};
        for (int i = 0; i < refused.length; i++) {
            Host.tap(screen(), "Custom icons");
            shadowOf(Host.dialog().getListView()).performItemClick(1);
            ShadowToast.reset();
            answerPicker(refused[i]);
            assertEquals("Could not import this icon: " + messages[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("json", settings.getString("light_kind", ""));
        assertArrayEquals(lottie, Files.readAllBytes(new File(activity.getFilesDir(), "custom_light.json").toPath()));
    }

    private int centre(View preview) {
        // createBitmap needs a non-zero size, so this waits until the preview has been laid out.
        Host.await(() -> preview.getWidth() > 0);
        Bitmap drawn = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(drawn));
        return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
    }

    @Test
    public void previewDrawsTheChosenFramesAndTheImport() throws Exception {
        pick("AOSP");
        Host.tap(screen(), "Animations");
        pick("ColorOS 17 \u00b7 Ripple");
        Host.tap(screen(), "Settings");
        Host.tap(screen(), "Preview");
        View dialog = Host.dialog().getWindow().getDecorView();
        assertTrue(Host.find(dialog, "AOSP").isShown());
        assertTrue(Host.find(dialog, "ColorOS 17 \u00b7 Ripple").isShown());
        ArtworkPreview icon = Host.all(dialog, ArtworkPreview.class).get(0);
        // The preview draws its frames asynchronously, so the centre pixel is polled until it
        // reaches the colour expected for the chosen icon, and likewise for the touch effect
        // below.
        Host.await(() -> centre(icon) == 0xff1b6b33);
        ArtworkPreview effect = Host.all(dialog, ArtworkPreview.class).get(1);
        Host.await(() -> centre(effect) == 0xff9cc3ff);
        Host.dialog().dismiss();

        Host.tap(screen(), "Custom icons");
        // Item 0 starts the import that the preview then shows as "Imported icon", drawn in the
        // picked red.
        shadowOf(Host.dialog().getListView()).performItemClick(0);
        answerPicker(png(64, 64, Color.RED));
        Host.tap(screen(), "Preview");
        dialog = Host.dialog().getWindow().getDecorView();
        assertTrue(Host.find(dialog, "Imported icon").isShown());
        ArtworkPreview imported = Host.all(dialog, ArtworkPreview.class).get(0);
        Host.await(() -> centre(imported) == Color.RED);
    }

    @Test
    public void selectedSizesAgainstCatalogBounds() throws Exception {
        // Both sizes lie outside the catalog bounds. The expected scales treat 10 as 30 and 100 as
        // 80, so small gives 30 × 4 / 24 × 100 = 500 and large gives 80 × 4 / 24 × 100 ≈ 1333.3.
        JSONObject small = new JSONObject(new String(Catalog.selected(activity, "icons", "aosp", 10), StandardCharsets.UTF_8));
        JSONObject large = new JSONObject(new String(Catalog.selected(activity, "icons", "aosp", 100), StandardCharsets.UTF_8));
        JSONObject ks = small.getJSONArray("layers").getJSONObject(0).getJSONObject("ks");
        assertEquals(30 * 4 / 24.0 * 100, ks.getJSONObject("s").getJSONArray("k").getDouble(0), 1e-9);
        assertEquals(12, ks.getJSONObject("a").getJSONArray("k").getDouble(0), 1e-9);
        assertEquals(80 * 4 / 24.0 * 100, large.getJSONArray("layers").getJSONObject(0).getJSONObject("ks")
                .getJSONObject("s").getJSONArray("k").getDouble(1), 1e-9);
        JSONObject animation = new JSONObject(new String(Catalog.selected(activity, "animations", "ripple", 80),
                StandardCharsets.UTF_8));
        JSONArray layers = animation.getJSONArray("layers");
        // At size 80, layer 2 of the ripple is expected at 132 / 24 × 100 = 550.
        assertEquals(132 / 24.0 * 100, layers.getJSONObject(2).getJSONObject("ks").getJSONObject("s")
                .getJSONArray("k").getDouble(0), 1e-9);
        // Layer 0 holds full opacity to 0.5 and fades out by 1.5. Layer 1 fades in over 0.5 to 1.5
        // and out by 2.5. Layer 3 fades in from 2.5 to 3.5 and holds to its out point 4.
        assertEquals("[[0,100],[0.5,100],[1.5,0]]", fades(layers.getJSONObject(0)));
        assertEquals("[[0.5,0],[1.5,100],[2.5,0]]", fades(layers.getJSONObject(1)));
        assertEquals("[[2.5,0],[3.5,100],[4,100]]", fades(layers.getJSONObject(3)));
        assertEquals(2.5, layers.getJSONObject(3).getDouble("ip"), 0);
        assertEquals(4, layers.getJSONObject(3).getDouble("op"), 0);
    }

    private static String fades(JSONObject layer) throws Exception {
        JSONObject opacity = layer.getJSONObject("ks").getJSONObject("o");
        assertEquals(1, opacity.getInt("a"));
        JSONArray keys = opacity.getJSONArray("k");
        JSONArray out = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            JSONObject key = keys.getJSONObject(i);
            out.put(new JSONArray().put(key.getDouble("t")).put(key.getJSONArray("s").getDouble(0)));
        }
        // Keyframes become [time, first opacity value] pairs. The replaces drop ".0" from whole
        // numbers, so [[0.0,100.0],[0.5,100.0]] prints as [[0,100],[0.5,100]]; 0.5 survives
        // because no ".0," or ".0]" follows its 5.
        return out.toString().replace(".0,", ",").replace(".0]", "]");
    }

    @Test
    public void readRefusesNamesOutsideTheCatalog() throws Exception {
        assertNotNull(Catalog.read(activity, "index.json"));
        // Each name breaks a different rule: a path leaving the folder, upper case, a trailing
        // "..", an unknown prefix, and an empty name after the prefix. The name is the assertion
        // message, so a failure shows which one got through.
        for (String name : new String[]{"../fonts/OneUISans-VF.ttf", "icons_AOSP.json", "icons_aosp.json/..",
                "previews_aosp.json", "icons_.json"}) {
            assertThrows(name, IllegalArgumentException.class, () -> Catalog.read(activity, name));
        }
    }
}
