/*
 * Checks the Xposed module end to end in one Robolectric process. The framework's start creates
 * the Hook for the target package, invoking Application.attach makes it load the "cfg" settings,
 * and each hooked call goes through the framework's invoker as the target app's call would.
 * Settings changes raise "ver", and awaitSettings polls the hook's private config until its
 * version matches, so assertions never see a half-applied change. The provider test queries the
 * config URI under chosen calling uids, and the last two tests call Hook.iconPayload and
 * IconOverflow directly.
 */
package io.github.jalvelio.prismlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.samsung.android.biometrics.app.setting.Utils;
import com.samsung.android.biometrics.app.setting.fingerprint.UdfpsKeyguardSensorWindow;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/** Jobs 15 to 21: Hook as the framework stand-in starts it, ConfigProvider as the host installs it. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private static final String ICON = "ic_fingerprint_normal.json";
    private Application app;
    private SharedPreferences settings;
    /**
     * Null until start() runs. awaitSettings returns at once while it is null, so settings can be
     * selected before the module starts.
     */
    private Hook hook;

    @Before
    public void settings() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("cfg", Context.MODE_PRIVATE);
    }

    /** The framework starts the module in the target process, which then attaches its Application. */
    private void start() throws Throwable {
        // start returns the modules it created, and the first is taken as the Hook. Attach then
        // runs on a fresh Application with the host's base context, which is when the hook reads
        // its settings.
        hook = (Hook) XposedFramework.start(Hook.TARGET, getClass().getClassLoader()).get(0);
        call(Application.class.getDeclaredMethod("attach", Context.class), new Application(), app.getBaseContext());
        awaitSettings();
    }

    private void select(String key, String value) {
        SettingsStore.select(settings, key, value);
        awaitSettings();
    }

    private RuntimeConfig config() throws Exception {
        Field field = Hook.class.getDeclaredField("config");
        field.setAccessible(true);
        return (RuntimeConfig) field.get(hook);
    }

    private void awaitSettings() {
        Host.await(() -> {
            try {
                // Compares the loaded config's version with the stored "ver". A reflection failure
                // ends the wait as an assertion error instead of a timeout.
                return hook == null || config().configVersion == settings.getLong("ver", 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static Object call(Method method, Object target, Object... args) throws Throwable {
        return XposedFramework.invoker(method).invoke(target, args);
    }

    /** What the target app gets when it opens the asset: the bytes, or null for the stock asset. */
    private byte[] asset(String name) throws Throwable {
        try (InputStream input = (InputStream) call(android.content.res.AssetManager.class
                .getDeclaredMethod("open", String.class), app.getAssets(), name)) {
            return input.readAllBytes();
        } catch (FileNotFoundException stock) {
            return null;
        }
    }

    private byte[] catalog(String category, String name) throws Exception {
        // The expected payloads use size 50, matching what the hook serves in these tests, none of
        // which stores a size.
        return Catalog.selected(app, category, name, 50);
    }

    private File imported(String slot, String kind, byte[] bytes) throws Exception {
        File file = new File(app.getFilesDir(), "custom_" + slot + "." + kind);
        Files.write(file.toPath(), bytes);
        // Writes the file the way an import does and raises the version with commit(), which
        // writes at once; callers still await the module's reload.
        settings.edit().putString(slot + "_kind", kind).putLong("ver", SettingsStore.nextVersion(settings)).commit();
        return file;
    }

    @Test
    public void providerServesOwnAndSystemUidsReadOnly() throws Exception {
        imported("dark", "json", "{\"layers\":[]}".getBytes(StandardCharsets.UTF_8));
        // Written without a version bump, yet the provider query below still returns them.
        settings.edit().putInt("size", 60).putString("icon", "aosp").commit();
        ContentResolver resolver = app.getContentResolver();
        AtomicInteger changes = new AtomicInteger();
        resolver.registerContentObserver(Hook.CFG, false, new ContentObserver(null) {
            @Override public void onChange(boolean self) { changes.incrementAndGet(); }
        });
        // The system uid may query. Later the uid is switched to another app's to see the same
        // calls refused, and then reset to the test's own.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try (Cursor cursor = resolver.query(Hook.CFG, null, null, null, null)) {
            // The column order is fixed, so the checks below read by index: 0 size, 2 dark_kind, 4
            // ver, 5 enabled as 1 for true, 6 icon.
            assertEquals(Arrays.asList("size", "stroke10", "dark_kind", "light_kind", "ver", "enabled", "icon",
                    "animation"), Arrays.asList(cursor.getColumnNames()));
            assertTrue(cursor.moveToFirst());
            assertEquals(60, cursor.getInt(0));
            assertEquals("json", cursor.getString(2));
            assertEquals(settings.getLong("ver", 0), cursor.getLong(4));
            assertEquals(1, cursor.getInt(5));
            assertEquals("aosp", cursor.getString(6));
        }
        Uri dark = Uri.parse("content://io.github.jalvelio.prismlock.config/file/dark");
        try (InputStream input = resolver.openInputStream(dark)) {
            assertEquals("{\"layers\":[]}", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only imported slots are served: light was never imported, ".." is refused instead of
        // resolved, and opening for writing fails.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://io.github.jalvelio.prismlock.config/file/light")));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://io.github.jalvelio.prismlock.config/file/..")));
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(dark));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(
                Uri.parse("content://io.github.jalvelio.prismlock.config/other"), null, null, null, null));
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        assertThrows(SecurityException.class, () -> resolver.query(Hook.CFG, null, null, null, null));
        assertThrows(SecurityException.class, () -> resolver.openInputStream(dark));
        ShadowBinder.setCallingUid(Process.myUid());

        // Drains notifications already queued, so the count covers only the two edits below: a
        // plain edit must not notify, and SettingsStore.select must notify exactly once.
        shadowOf(Looper.getMainLooper()).idle();
        changes.set(0);
        settings.edit().putString("icon", "miui").apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, changes.get());
        SettingsStore.select(settings, "icon", "aosp");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.get());
    }

    @Test
    public void installsOnceOnlyInTheTargetAndReadsOnAttach() throws Throwable {
        select("icon", "aosp");
        start();
        assertArrayEquals(catalog("icons", "aosp"), asset(ICON));
        // A second onPackageReady for the target, and one on a new Hook for another package, must
        // not install hooks again, so the install message is logged once.
        hook.onPackageReady(param(Hook.TARGET));
        new Hook().onPackageReady(param("com.android.settings"));
        assertEquals(1, ShadowLog.getLogsForTag("PrismLock").stream()
                .filter(log -> log.msg.startsWith("API 102 hooks installed")).count());
    }

    private static XposedModuleInterface.PackageReadyParam param(String name) {
        return new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() { return name; }
            @Override public ClassLoader getClassLoader() { return ModuleTest.class.getClassLoader(); }
        };
    }

    @Test
    public void iconAssetsServeCatalogVariantsThenImportsThenStock() throws Throwable {
        start();
        assertNull(asset(ICON));
        select("icon", "aosp");
        assertArrayEquals(catalog("icons", "aosp"), asset(ICON));
        assertArrayEquals(catalog("icons", "aosp_light"), asset("ic_fingerprint_light.json"));
        assertArrayEquals(catalog("icons", "aosp_aod"), asset("ic_fingerprint_aod.json"));
        // The name must match exactly; without ".json" the call gets the stock asset.
        assertNull(asset("ic_fingerprint_normal"));

        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        imported("dark", "png", png.toByteArray());
        awaitSettings();
        // An imported PNG is wrapped in a Lottie named "custom" whose first image asset is the PNG
        // bytes as a base64 data URI without line breaks.
        JSONObject wrapped = new JSONObject(new String(asset(ICON), StandardCharsets.UTF_8));
        assertEquals("custom", wrapped.getString("nm"));
        assertEquals("data:image/png;base64," + android.util.Base64.encodeToString(png.toByteArray(),
                android.util.Base64.NO_WRAP), wrapped.getJSONArray("assets").getJSONObject(0).getString("p"));
        // With only the dark slot imported, the light icon is served the same bytes.
        assertArrayEquals(asset(ICON), asset("ic_fingerprint_light.json"));

        settings.edit().putBoolean("enabled", false).putLong("ver", SettingsStore.nextVersion(settings)).commit();
        awaitSettings();
        assertNull(asset(ICON));
        assertNull(asset("ic_fingerprint_light.json"));
    }

    @Test
    public void touchEffectIsTheSizedSmoothedAnimation() throws Throwable {
        select("animation", "ripple");
        start();
        File touch = new File(app.getFilesDir(), "user_fingerprint_touch_effect.json");
        // The app's own file holds just "{}". With an animation chosen, readFile returns the
        // catalog ripple instead, and the same bytes serve the asset name.
        Files.write(touch.toPath(), new byte[]{'{', '}'});
        Method readFile = Utils.class.getDeclaredMethod("readFile", File.class);
        byte[] animation = catalog("animations", "ripple");
        assertArrayEquals(animation, (byte[]) call(readFile, null, touch));
        assertArrayEquals(animation, asset("indisplay_fingerprint_touch_effect_ripple.json"));
        JSONObject first = new JSONObject(new String(animation, StandardCharsets.UTF_8))
                .getJSONArray("layers").getJSONObject(0).getJSONObject("ks");
        assertEquals(1, first.getJSONObject("o").getInt("a"));
        // At size 50 the first layer is expected at scale 550, with its opacity keyframed.
        assertEquals(550, first.getJSONObject("s").getJSONArray("k").getDouble(0), 1e-9);
        File fallback = new File(app.getFilesDir(), "user_fingerprint_touch_effect.png");
        try (FileOutputStream output = new FileOutputStream(fallback)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        Method decode = BitmapFactory.class.getDeclaredMethod("decodeFile", String.class);
        // The fallback PNG decodes to null while an animation is chosen, yet a copy under another
        // name decodes normally, so the hook matches on this path.
        assertNull(call(decode, null, fallback.getPath()));
        File other = new File(app.getFilesDir(), "other.png");
        Files.copy(fallback.toPath(), other.toPath());
        assertNotNull(call(decode, null, other.getPath()));

        // Clearing the animation brings back all three stock results.
        select("animation", "");
        assertNotNull(call(decode, null, fallback.getPath()));
        assertArrayEquals(new byte[]{'{', '}'}, (byte[]) call(readFile, null, touch));
        assertNull(asset("indisplay_fingerprint_touch_effect_ripple.json"));
    }

    private LottieAnimationView iconView(FrameLayout parent) {
        LottieAnimationView view = new LottieAnimationView(app);
        parent.addView(view);
        return view;
    }

    private static Method setAnimation() throws Exception {
        return LottieAnimationView.class.getMethod("setAnimation", String.class);
    }

    private static Object tint(LottieAnimationView view) throws Throwable {
        call(LottieDrawable.class.getMethod("addValueCallback", Object.class, Object.class, Object.class),
                view.getDrawable(), "**", LottieProperty.COLOR_FILTER, "stock tint");
        // Null means the hooked addValueCallback dropped the tint; "stock tint" means it let the
        // tint through.
        return view.getDrawable().getValueCallback(LottieProperty.COLOR_FILTER);
    }

    @Test
    public void iconViewLoadsCustomBytesUnclippedAndUntinted() throws Throwable {
        select("icon", "aosp");
        start();
        FrameLayout parent = new FrameLayout(app);
        LottieAnimationView view = iconView(parent);
        call(setAnimation(), view, ICON);
        assertEquals(new JSONObject(new String(catalog("icons", "aosp"), StandardCharsets.UTF_8)).toString(),
                view.getComposition().toString());
        // The cache key carries the config version, e.g.
        // prismlock:104:7:ic_fingerprint_normal.json at version 7, so compositions cached for an
        // older version are not looked up again.
        assertEquals("prismlock:104:" + settings.getLong("ver", 0) + ":" + ICON, view.getCacheKey());
        assertFalse(view.getClipToCompositionBounds());
        assertFalse(parent.getClipChildren());
        assertNull(tint(view));

        // On the same view, a touch-effect name gets no custom bytes: the stock name stays,
        // clipping on the view and the parent is back on, and the tint is kept.
        call(setAnimation(), view, "indisplay_fingerprint_touch_effect_ripple.json");
        assertEquals("indisplay_fingerprint_touch_effect_ripple.json", view.getAnimationName());
        assertTrue(view.getClipToCompositionBounds());
        assertTrue(parent.getClipChildren());
        assertEquals("stock tint", tint(view));
    }

    @Test
    public void keyguardWindowChoosesAgainAfterAVersionChange() throws Throwable {
        start();
        UdfpsKeyguardSensorWindow window = new UdfpsKeyguardSensorWindow("touch");
        Method choose = UdfpsKeyguardSensorWindow.class.getMethod("setAnimationTypeIfNeeded");
        call(choose, window);
        String chosen = window.getCurrentAnimationType();
        call(choose, window);
        // Without a settings change the window keeps the very same type object; after a new
        // version it must choose a new one.
        assertSame(chosen, window.getCurrentAnimationType());
        select("animation", "halo");
        call(choose, window);
        assertNotSame(chosen, window.getCurrentAnimationType());
    }

    @Test
    public void settingsChangeReloadsShownIcons() throws Throwable {
        select("icon", "aosp");
        start();
        LottieAnimationView view = iconView(new FrameLayout(app));
        call(setAnimation(), view, ICON);
        select("icon", "miui");
        // The reload happens in the background, so the test waits for the key with the new version
        // before comparing the composition.
        Host.await(() -> view.getCacheKey().equals("prismlock:104:" + settings.getLong("ver", 0) + ":" + ICON));
        assertEquals(new JSONObject(new String(catalog("icons", "miui"), StandardCharsets.UTF_8)).toString(),
                view.getComposition().toString());
    }

    @Test
    public void unforcedReadsWaitTwoSecondsWhileForcedOnesGoThrough() throws Throwable {
        select("icon", "aosp");
        start();
        Field observer = Hook.class.getDeclaredField("observer");
        observer.setAccessible(true);
        ContentObserver notifications = (ContentObserver) observer.get(hook);
        // With the hook's observer unregistered, change notifications no longer reach it, so only
        // its own timed reload can pick up the change below.
        app.getContentResolver().unregisterContentObserver(notifications);
        SettingsStore.select(settings, "icon", "miui");
        Host.settle();
        // Reads within two seconds of the last load keep the loaded settings, even across two
        // settle() calls.
        assertArrayEquals(catalog("icons", "aosp"), asset(ICON));
        Host.settle();
        assertArrayEquals(catalog("icons", "aosp"), asset(ICON));
        // Moves the main looper's clock on by two seconds; the read after it starts the reload
        // that awaitSettings then waits for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000));
        asset(ICON);
        awaitSettings();
        assertArrayEquals(catalog("icons", "miui"), asset(ICON));

        SettingsStore.select(settings, "icon", "");
        Host.settle();
        assertArrayEquals(catalog("icons", "miui"), asset(ICON));
        // Calling the observer directly forces a reload without the two-second wait, so the
        // cleared icon is seen.
        notifications.onChange(false);
        awaitSettings();
        assertNull(asset(ICON));
    }

    @Test
    public void importOverTheLimitKeepsThePreviousSettings() throws Throwable {
        select("icon", "aosp");
        start();
        long loaded = settings.getLong("ver", 0);
        // 921601 bytes is one over 900 × 1024, so the import is not loaded: the config keeps the
        // old version and the catalog icon stays. Exactly 921600 bytes is accepted and served
        // unchanged.
        imported("dark", "json", new byte[921_601]);
        Host.settle();
        assertEquals(loaded, config().configVersion);
        assertArrayEquals(catalog("icons", "aosp"), asset(ICON));
        imported("dark", "json", new byte[921_600]);
        awaitSettings();
        assertArrayEquals(new byte[921_600], asset(ICON));
    }

    @Test
    public void iconPayloadPrefersImportsThenLightFallsBackAndAodWins() {
        byte[] dark = {1}, light = {2}, icon = {3}, iconLight = {4}, iconAod = {5};
        RuntimeConfig both = RuntimeConfig.create(1, 50, 26, true, "json", "json", dark, light, icon, iconLight, iconAod, null);
        // With both slots imported, the light name gets the light import and the AOD name gets the
        // dark one. assertSame shows the stored arrays themselves are returned.
        assertSame(light, Hook.iconPayload(both, "ic_fingerprint_light.json"));
        assertSame(dark, Hook.iconPayload(both, "ic_fingerprint_aod.json"));
        RuntimeConfig darkOnly = RuntimeConfig.create(1, 50, 26, true, "json", "", dark, light, icon, iconLight, iconAod, null);
        // The light name falls back to the dark import when light_kind is empty.
        assertSame(dark, Hook.iconPayload(darkOnly, "ic_fingerprint_light.json"));
        RuntimeConfig catalog = RuntimeConfig.create(1, 50, 26, true, "", "", null, null, icon, iconLight, iconAod, null);
        // Without imports, an AOD name wins over a light one, and a config lacking the variants
        // falls back to the plain icon.
        assertSame(iconAod, Hook.iconPayload(catalog, "ic_fingerprint_aod_light.json"));
        assertSame(iconLight, Hook.iconPayload(catalog, "ic_fingerprint_light.json"));
        assertSame(icon, Hook.iconPayload(catalog, ICON));
        RuntimeConfig plain = RuntimeConfig.create(1, 50, 26, true, "", "", null, null, icon, null, null, null);
        assertSame(icon, Hook.iconPayload(plain, "ic_fingerprint_aod_light.json"));
    }

    @Test
    public void overflowRestoresASharedParentAfterItsLastIcon() {
        FrameLayout parent = new FrameLayout(app);
        LottieAnimationView first = iconView(parent), second = iconView(parent);
        IconOverflow.allow(first);
        IconOverflow.allow(second);
        // The repeated allow on the first icon does not hold the parent. After one restore, the
        // first icon clips again while the parent stays unclipped for the second, and the parent's
        // clipping returns only when its last icon is restored.
        IconOverflow.allow(first);
        IconOverflow.restore(first);
        assertFalse(parent.getClipChildren());
        assertTrue(first.getClipToCompositionBounds());
        assertFalse(second.getClipToCompositionBounds());
        IconOverflow.restore(second);
        assertTrue(parent.getClipChildren());
        assertTrue(parent.getClipToPadding());
    }
}
