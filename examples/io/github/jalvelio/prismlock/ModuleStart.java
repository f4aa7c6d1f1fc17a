/*
 * Drives the Xposed module through one session as the target app would see it. Settings are stored
 * first, then the module is started and Application.attach is invoked so that it loads them. Each
 * hooked call is made through the framework's invoker and its result is printed. Later steps
 * choose another icon set, import a dark PNG and then turn Customization off, and repeat the calls
 * so the printout shows each change reaching the hooks. settle() after every settings write gives
 * the module time to apply it; without it the next call would still see the previous settings.
 */
package io.github.jalvelio.prismlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.samsung.android.biometrics.app.setting.Utils;
import com.samsung.android.biometrics.app.setting.fingerprint.UdfpsKeyguardSensorWindow;

import io.github.libxposed.api.XposedFramework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the Xposed module the way the framework does in the biometrics settings process, then
 * makes the target app's calls through their hooks and prints what each returned. The framework
 * and the target app are the stand-ins under stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    private Application app;
    /**
     * window() compares the type this window holds by object identity, so a choice the module
     * keeps reads as unchanged.
     */
    private final UdfpsKeyguardSensorWindow window = new UdfpsKeyguardSensorWindow(
            "indisplay_fingerprint_touch_effect_ripple");

    @Test
    public void start() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        SettingsStore.select(settings, "icon", "aosp");
        SettingsStore.select(settings, "animation", "ripple");
        settle();

        XposedFramework.start(Hook.TARGET, getClass().getClassLoader());
        // Attach runs on a fresh Application with the host's base context, so the hook sees the
        // attach that the target process makes and reads the settings stored above.
        call(Application.class.getDeclaredMethod("attach", Context.class), new Application(),
                app.getBaseContext());
        settle();

        for (String name : new String[]{"ic_fingerprint_normal.json", "ic_fingerprint_light.json",
                "ic_fingerprint_aod.json", "indisplay_fingerprint_touch_effect_ripple.json"}) {
            System.out.println("AssetManager.open(" + name + "): " + asset(name));
        }
        File touch = new File(app.getFilesDir(), "user_fingerprint_touch_effect.json");
        // The app's own touch file, named "stock touch", which describe() prints when the hook
        // passes the file through unchanged.
        Files.writeString(touch.toPath(), "{\"nm\":\"stock touch\",\"layers\":[]}");
        File fallback = png(new File(app.getFilesDir(), "user_fingerprint_touch_effect.png"), 8);
        System.out.println(touchEffect(touch, fallback));

        LottieAnimationView icon = new LottieAnimationView(app);
        new FrameLayout(app).addView(icon);
        call(LottieAnimationView.class.getMethod("setAnimation", String.class), icon, "ic_fingerprint_normal.json");
        System.out.println("LottieAnimationView.setAnimation(ic_fingerprint_normal.json): " + view(icon));
        // Adds a colour-filter callback through the hooked addValueCallback; the next line prints
        // what the drawable kept, which is null when the hook dropped the tint.
        call(com.airbnb.lottie.LottieDrawable.class.getMethod("addValueCallback", Object.class, Object.class,
                Object.class), icon.getDrawable(), "**", LottieProperty.COLOR_FILTER, "stock tint");
        System.out.println("  COLOR_FILTER callback: " + icon.getDrawable().getValueCallback(LottieProperty.COLOR_FILTER));
        String chosen = window();
        // A reference comparison: false means the window kept the type it chose before, because
        // the version has not changed.
        System.out.println("UdfpsKeyguardSensorWindow chose again, same version: " + (window() != chosen));

        SettingsStore.select(settings, "icon", "miui");
        settle();
        System.out.println("After choosing MIUI in the app, the icon view reloaded: " + view(icon));
        System.out.println("UdfpsKeyguardSensorWindow chose again, new version: " + (window() != chosen));

        // Imports a blank 64-pixel PNG into the dark slot. The callback receives null on success
        // or the error. The asset reads that follow show icons built from the import, and the
        // light icon is served the dark import too.
        ArtworkImports.load(app, Uri.fromFile(png(new File(app.getCacheDir(), "picked.png"), 64)), "dark", error -> System.out.println(
                "Imported a dark icon: " + (error == null ? "ok" : error)));
        settle();
        System.out.println("AssetManager.open(ic_fingerprint_normal.json): " + asset("ic_fingerprint_normal.json"));
        System.out.println("AssetManager.open(ic_fingerprint_light.json): " + asset("ic_fingerprint_light.json"));

        // Turning Customization off also raises the version, which the module tracks to know when
        // to reload. apply() writes in the background, so settle() follows.
        settings.edit().putBoolean("enabled", false).putLong("ver", SettingsStore.nextVersion(settings)).apply();
        settle();
        System.out.println("With Customization off:");
        System.out.println("AssetManager.open(ic_fingerprint_normal.json): " + asset("ic_fingerprint_normal.json"));
        System.out.println(touchEffect(touch, fallback));
        System.out.println("Icon view: " + view(icon));
    }

    private Object call(java.lang.reflect.Method method, Object target, Object... args) throws Throwable {
        // Goes through the framework's invoker so that any hook installed on the method runs, as
        // it would for the target app's own call. A static method takes a null target.
        return XposedFramework.invoker(method).invoke(target, args);
    }

    /** The type the keyguard window holds after it asks to choose one; a new choice is a new object. */
    private String window() throws Throwable {
        call(UdfpsKeyguardSensorWindow.class.getMethod("setAnimationTypeIfNeeded"), window);
        return window.getCurrentAnimationType();
    }

    /** What the app reads for the custom touch JSON and its PNG fallback. */
    private String touchEffect(File json, File png) throws Throwable {
        // readFile's bytes are described as Lottie JSON. decodeFile's result is printed as it
        // comes back, which is null while a touch animation is chosen.
        return "Utils.readFile(" + json.getName() + "): " + describe((byte[]) call(
                Utils.class.getDeclaredMethod("readFile", File.class), null, json))
                + "\nBitmapFactory.decodeFile(" + png.getName() + "): " + call(
                BitmapFactory.class.getDeclaredMethod("decodeFile", String.class), null, png.getPath());
    }

    private static File png(File file, int size) throws Exception {
        try (FileOutputStream output = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    private String asset(String name) throws Throwable {
        // A FileNotFoundException from the hooked open means the module left the asset alone and
        // the host has no such file, so it is reported as stock instead of failing.
        try (InputStream input = (InputStream) call(
                AssetManager.class.getDeclaredMethod("open", String.class), app.getAssets(), name)) {
            return describe(input.readAllBytes());
        } catch (java.io.FileNotFoundException stock) {
            return "the stock asset (" + stock.getMessage() + " is not in this host)";
        }
    }

    private String view(LottieAnimationView view) throws Exception {
        // A null composition means the view got no JSON to show, so only the requested name is
        // printed; otherwise the composition, its cache key and its clipping are printed.
        return view.getComposition() == null ? "stock animation " + view.getAnimationName()
                : describe(view.getComposition().toString().getBytes(StandardCharsets.UTF_8))
                + " under key " + view.getCacheKey() + ", clipped to composition: "
                + view.getClipToCompositionBounds();
    }

    /** Names the catalog file whose first image the Lottie shows, or the imported PNG. */
    private String describe(byte[] bytes) throws Exception {
        JSONObject lottie = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder("Lottie");
        // Catalog and imported icons carry an image under "assets", and its path "p" is searched
        // for in every catalog file. The loop does not stop early, so the last file that contains
        // it wins, and no match means the imported PNG. A Lottie without assets prints only its
        // "nm".
        if (lottie.has("assets")) {
            String image = lottie.getJSONArray("assets").getJSONObject(0).getString("p");
            String source = "the imported PNG";
            for (String file : new String[]{"icons_aosp", "icons_aosp_light", "icons_aosp_aod", "icons_miui",
                    "animations_ripple", "animations_halo"}) {
                if (Catalog.read(app, file + ".json").contains(image)) source = "catalog " + file;
            }
            JSONArray layers = lottie.getJSONArray("layers");
            JSONObject first = layers.getJSONObject(0).getJSONObject("ks");
            out.append(" of ").append(source).append(", ").append(layers.length()).append(" layers");
            out.append(", scale ").append(first.getJSONObject("s").getJSONArray("k").get(0));
            out.append(", opacity animated ").append(first.getJSONObject("o").optInt("a") == 1);
        } else {
            out.append(" \"").append(lottie.optString("nm")).append('"');
        }
        return out.toString();
    }

    /** Lets the module's worker and the main thread finish what a change started. */
    private static void settle() throws InterruptedException {
        // Forty rounds of a main-looper idle and a 25 ms sleep give about one second, during which
        // the worker finishes and the main thread runs what it posted.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
