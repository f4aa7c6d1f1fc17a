/*
 * Runs as an Xposed module inside the target biometrics settings package and replaces its
 * fingerprint icon and touch-effect Lottie assets with the user's chosen or imported artwork.
 * onPackageReady installs each hook through optional, so a hook whose class or method is absent
 * logs one warning and leaves stock behaviour in place. Once Application.attach supplies a
 * context, configuration is read from the module's provider on one background worker into a
 * RuntimeConfig snapshot held in a volatile field. Hooks read that snapshot and call
 * refreshConfig(false), which rereads at most once per two seconds unless a change notification
 * forces a read. When a new version loads, reloadIcons replays setAnimation on the tracked views
 * on the main thread.
 */
package io.github.jalvelio.prismlock;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Hook extends XposedModule {
    static final String TARGET = "com.samsung.android.biometrics.app.setting";
    static final Uri CFG = Uri.parse(
            "content://io.github.jalvelio.prismlock.config/cfg");
    /**
     * Base URI for the provider's openFile; the side "dark" or "light" is appended.
     */
    private static final String FILE = "content://io.github.jalvelio.prismlock.config/file/";

    /**
     * Makes hook installation happen once even if onPackageReady fires again for the target
     * package.
     */
    private final AtomicBoolean installed = new AtomicBoolean();
    /**
     * refreshing lets only one worker task run at a time. dirty records a forced refresh requested
     * while a read is in progress, so the worker reads again.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private final AtomicBoolean dirty = new AtomicBoolean();
    /**
     * Keys already warned about; warnOnce logs each key at most once.
     */
    private final Set<String> logged = ConcurrentHashMap.newKeySet();
    /**
     * Lottie drawables currently showing custom icon bytes. Their color-filter callbacks are
     * dropped, and weak keys let the drawables be collected.
     */
    private final Map<Object, Boolean> customDrawables = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Icon views mapped to the asset path last passed to setAnimation, which reloadIcons replays
     * after a config change.
     */
    private final Map<Object, String> iconViews = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The config version each keyguard window last saw; a different version makes the hook clear
     * that window's animation type.
     */
    private final Map<Object, Long> windowVersions = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A single daemon thread, so config reads run one after another and never keep the process
     * alive.
     */
    private final ExecutorService configWorker =
            Executors.newSingleThreadExecutor(task -> {
                var thread = new Thread(task, "prismlock-config");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * The worker replaces this whole object. Hooks copy it to a local once, so all the fields they
     * use come from one snapshot.
     */
    private volatile RuntimeConfig config = RuntimeConfig.EMPTY;
    private volatile Context app;
    /**
     * Starts at -2000 because elapsedRealtime is never negative. On the first call now - lastRead
     * is at least 2000, so the throttle cannot skip it.
     */
    private volatile long lastRead = -2_000L;
    private Handler main;
    private ContentObserver observer;
    private Method setIcon;

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // Any other package, or a repeat call, installs nothing.
        if (!TARGET.equals(param.getPackageName()) || !installed.compareAndSet(false, true)) return;
        main = new Handler(Looper.getMainLooper());
        ClassLoader loader = param.getClassLoader();

        // Captures the context after attach has run. Until then app is null and refreshConfig does
        // nothing.
        optional("application context", () -> {
            var attach = Application.class.getDeclaredMethod("attach", Context.class);
            hook(attach).intercept(chain -> {
                Object result = chain.proceed();
                attachContext((Context) chain.getThisObject());
                return result;
            });
        });

        installIconLoader(loader);

        optional("custom touch JSON", () -> {
            Class<?> utils = Class.forName(TARGET + ".Utils", false, loader);
            Method readFile = utils.getDeclaredMethod("readFile", File.class);
            hook(readFile).intercept(chain -> {
                File file = (File) chain.getArg(0);
                // For the custom touch-effect JSON, the selected animation is returned in place of
                // reading the file, as long as the config is enabled and has one.
                if (file != null && "user_fingerprint_touch_effect.json".equals(file.getName())) {
                    refreshConfig(false);
                    RuntimeConfig current = config;
                    if (current.enabled && current.animation != null)
                        return current.animation;
                }
                return chain.proceed();
            });
        });

        optional("touch PNG fallback", () -> {
            Method decode = BitmapFactory.class.getDeclaredMethod("decodeFile", String.class);
            hook(decode).intercept(chain -> {
                String path = (String) chain.getArg(0);
                // Returns null, the same result decodeFile gives for an image it cannot decode,
                // whenever a custom animation is active.
                if (path != null && "user_fingerprint_touch_effect.png".equals(basename(path))) {
                    refreshConfig(false);
                    RuntimeConfig current = config;
                    if (current.enabled && current.animation != null)
                        return null;
                }
                return chain.proceed();
            });
        });

        // Both AssetManager.open overloads are hooked. Each one goes through its own optional, so
        // a missing overload does not stop the other from being hooked.
        Class<?>[][] openSignatures = new Class<?>[][]{
                new Class<?>[]{String.class},
                new Class<?>[]{String.class, int.class}
        };
        for (Class<?>[] signature : openSignatures) {
            optional("asset loader", () -> {
                Method open = AssetManager.class.getDeclaredMethod("open", signature);
                hook(open).intercept(chain -> {
                    String name = basename((String) chain.getArg(0));
                    boolean touch = AssetPolicy.isTouchEffect(name);
                    // Names that are neither a touch effect nor an icon pass through before any
                    // config work is done.
                    if (!touch && !AssetPolicy.isIcon(name)) return chain.proceed();
                    refreshConfig(false);
                    RuntimeConfig current = config;
                    // A touch effect gets the animation bytes and an icon gets iconPayload's
                    // choice. A disabled config or a null result opens the real asset.
                    byte[] payload = !current.enabled ? null
                            : touch ? current.animation : iconPayload(current, name);
                    if (payload == null) return chain.proceed();
                    return new ByteArrayInputStream(payload);
                });
            });
        }

        log(Log.INFO, "PrismLock",
                "API 102 hooks installed in " + TARGET);
    }

    /**
     * Hooks Lottie views so that custom icon bytes load directly, tinting is removed from those
     * drawables, and keyguard windows pick up config changes.
     */
    private void installIconLoader(ClassLoader loader) {
        optional("icon loader", () -> {
            Class<?> lottieView = Class.forName("com.airbnb.lottie.LottieAnimationView", false, loader);
            // field also searches superclasses, so the lookup still works when lottieDrawable is
            // declared in a parent class.
            Field lottieDrawable = field(lottieView, "lottieDrawable");
            Method file = lottieView.getMethod("setAnimation", InputStream.class, String.class);
            setIcon = lottieView.getMethod("setAnimation", String.class);
            var loadFile = getInvoker(file);
            hook(setIcon).intercept(chain -> {
                Object view = chain.getThisObject();
                String animation = (String) chain.getArg(0);
                if (animation == null) return chain.proceed();
                String name = basename(animation);
                var rendered = lottieDrawable.get(view);
                // A non-icon animation forgets the view and undoes any clipping changes, so a
                // later stock animation draws normally.
                if (!AssetPolicy.isIcon(name)) {
                    iconViews.remove(view);
                    customDrawables.remove(rendered);
                    IconOverflow.restore(view);
                    return chain.proceed();
                }
                // Recorded before the payload check, so reloadIcons can later switch a stock icon
                // to a custom one once a config enables it.
                iconViews.put(view, animation);
                refreshConfig(false);
                RuntimeConfig current = config;
                byte[] bytes = current.enabled ? iconPayload(current, name) : null;
                if (bytes == null) {
                    customDrawables.remove(rendered);
                    IconOverflow.restore(view);
                    return chain.proceed();
                }
                // Marked before loading so that any color-filter callback added during the load is
                // already dropped. previous is kept so a failed load can roll the mark back.
                Boolean previous = customDrawables.put(rendered, true);
                try {
                    // The cache key embeds the config version, so each version gets a distinct key
                    // for the same path.
                    loadFile.invoke(view, new ByteArrayInputStream(bytes),
                            IconCache.key(animation, current.configVersion));
                    IconOverflow.allow(view);
                    // Returning null skips the original setAnimation(String), because the custom
                    // bytes are already loaded.
                    return null;
                } catch (Throwable loadFailure) {
                    if (previous == null) customDrawables.remove(rendered);
                    else customDrawables.put(rendered, previous);
                    warnOnce("direct icon load", loadFailure);
                    return chain.proceed();
                }
            });
        });

        optional("custom icon tint", () -> {
            Class<?> drawable = Class.forName("com.airbnb.lottie.LottieDrawable", false, loader);
            Class<?> property = Class.forName("com.airbnb.lottie.LottieProperty", false, loader);
            Object colorFilter = field(property, "COLOR_FILTER").get(null);
            // Every three-argument addValueCallback overload is hooked. COLOR_FILTER is a static
            // constant, so an identity check is enough to find it.
            for (Method method : drawable.getDeclaredMethods()) {
                if (!"addValueCallback".equals(method.getName())
                        || method.getParameterCount() != 3) continue;
                hook(method).intercept(chain -> {
                    if (chain.getArg(1) == colorFilter
                            && Boolean.TRUE.equals(customDrawables.get(chain.getThisObject()))) {
                        // Passes null in place of the callback only for drawables marked custom;
                        // every other call proceeds unchanged.
                        return chain.proceed(new Object[]{chain.getArg(0), chain.getArg(1), null});
                    }
                    return chain.proceed();
                });
            }
        });

        optional("keyguard refresh", () -> {
            Class<?> keyguard = Class.forName(
                    TARGET + ".fingerprint.UdfpsKeyguardSensorWindow", false, loader);
            Field currentType = field(keyguard, "mCurrentAnimationType");
            Method setType = keyguard.getDeclaredMethod("setAnimationTypeIfNeeded");
            hook(setType).intercept(chain -> {
                refreshConfig(false);
                // Reads the field after the refresh call, so it may still be the old version if
                // that refresh only queued a read.
                long version = config.configVersion;
                Long previous = windowVersions.put(chain.getThisObject(), version);
                // previous is unboxed before comparing, so values are compared, not Long
                // identities. A new window, or a changed version, clears mCurrentAnimationType
                // before the original runs.
                if (previous == null || previous != version) {
                    currentType.set(chain.getThisObject(), null);
                }
                return chain.proceed();
            });
        });
    }

    private void attachContext(Context context) {
        app = context;
        // The observer runs on the main handler and forces a refresh, which bypasses the
        // two-second throttle.
        observer = new ContentObserver(main) {
            @Override
            public void onChange(boolean selfChange) {
                refreshConfig(true);
            }
        };
        // If registration fails only a warning is logged; the forced read below still loads the
        // config once.
        try {
            context.getContentResolver().registerContentObserver(CFG, false, observer);
        } catch (Exception e) {
            warnOnce("configuration observer", e);
        }
        refreshConfig(true);
    }

    /**
     * Does nothing until a context exists. Unforced calls inside 2000 ms of the last read return
     * at once; for example, with lastRead 10000 and now 11500 the call is skipped, while at 12000
     * a read is queued.
     */
    private void refreshConfig(boolean force) {
        Context current = app;
        if (current == null) return;
        if (force) dirty.set(true);
        long now = SystemClock.elapsedRealtime();
        if (!dirty.get() && now - lastRead < 2_000L) return;
        // Only one worker task runs at a time; a forced call that loses this race has already set
        // dirty for the running task to see.
        if (!refreshing.compareAndSet(false, true)) return;
        configWorker.execute(() -> {
            try {
                // Clearing dirty before each read means a notification that arrives mid-read sets
                // it again and causes another pass.
                do {
                    dirty.set(false);
                    lastRead = SystemClock.elapsedRealtime();
                    try (Cursor cursor = current.getContentResolver()
                            .query(CFG, null, null, null, null)) {
                        // Column 4 is ver. A row whose version equals the current one is ignored,
                        // so an unchanged config neither rebuilds payloads nor reloads icons.
                        if (cursor != null && cursor.moveToFirst()
                                && cursor.getLong(4) != config.configVersion) {
                            config = load(current, cursor);
                            // Icons are reloaded on the main thread because reloading calls
                            // methods on views.
                            main.post(this::reloadIcons);
                        }
                    } catch (Throwable refreshFailure) {
                        warnOnce("configuration refresh", refreshFailure);
                    }
                } while (dirty.get());
            } finally {
                refreshing.set(false);
                // A forced call that came after the loop's last check, but while refreshing was
                // still set, returned early; this reschedules it.
                if (dirty.get()) refreshConfig(true);
            }
        });
    }

    /**
     * Does nothing until the icon loader hook has captured setIcon.
     */
    private void reloadIcons() {
        if (setIcon == null) return;
        ArrayList<Map.Entry<Object, String>> views;
        // Iterating a synchronizedMap requires holding its lock. The entries are copied here so
        // that setAnimation, which re-enters the hook and changes iconViews, runs outside the
        // lock.
        synchronized (iconViews) {
            views = new ArrayList<>(iconViews.entrySet());
        }
        for (var entry : views) {
            Object view = entry.getKey();
            // A key whose view has been collected since the copy reads as null.
            if (view == null) continue;
            try {
                getInvoker(setIcon).invoke(view, entry.getValue());
            } catch (Throwable reloadFailure) {
                warnOnce("visible icon refresh", reloadFailure);
            }
        }
    }

    /**
     * Reads the provider row by column index. When enabled is not 1 it returns a disabled config
     * with no payloads. Otherwise it loads catalog assets through the module's own package
     * context, then any imported artwork. Exceptions propagate to refreshConfig, which logs them
     * and keeps the previous config.
     */
    static RuntimeConfig load(Context source, Cursor cursor) throws Exception {
        long configVersion = cursor.getLong(4);
        int size = cursor.getInt(0);
        int stroke10 = cursor.getInt(1);
        String darkKind = cursor.getString(2);
        String lightKind = cursor.getString(3);
        if (cursor.getInt(5) != 1) {
            return RuntimeConfig.create(configVersion, size, stroke10,
                    false, darkKind, lightKind, null, null, null, null, null, null);
        }
        var owner = source.createPackageContext(BuildConfig.APPLICATION_ID, 0);
        byte[] iconNormal = null;
        byte[] iconLight = null;
        byte[] iconAod = null;
        String iconName = cursor.getString(6);
        if (iconName != null && !iconName.isEmpty()) {
            iconNormal = Catalog.selected(owner, "icons", iconName, size);
            String lightName = Catalog.iconTag(owner, iconName, "light");
            String aodName = Catalog.iconTag(owner, iconName, "aod");
            // When a variant tag maps back to the same name, the normal bytes are reused instead
            // of being loaded again.
            iconLight = iconName.equals(lightName)
                    ? iconNormal : Catalog.selected(owner, "icons", lightName, size);
            iconAod = iconName.equals(aodName)
                    ? iconNormal : Catalog.selected(owner, "icons", aodName, size);
        }
        byte[] animation = null;
        String animationName = cursor.getString(7);
        if (animationName != null && !animationName.isEmpty()) {
            animation = Catalog.selected(owner, "animations", animationName, size);
        }
        return RuntimeConfig.create(configVersion, size, stroke10,
                true, darkKind, lightKind,
                imported(source, "dark", darkKind),
                imported(source, "light", lightKind),
                iconNormal, iconLight, iconAod, animation);
    }

    /**
     * Returns null for an empty or null kind, meaning nothing was imported for that side.
     * Otherwise it copies the provider file for that side into memory.
     */
    private static byte[] imported(Context source, String side, String kind)
            throws Exception {
        if (kind == null || kind.isEmpty()) return null;
        try (InputStream input = source.getContentResolver()
                     .openInputStream(Uri.parse(FILE + side))) {
            if (input == null) throw new IllegalStateException("Imported artwork unavailable");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked before writing, so a stream exactly MAX_BYTES long is accepted and one
                // more byte throws.
                if (output.size() + count > ArtworkImports.MAX_BYTES)
                    throw new IllegalStateException("Imported artwork too large");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Imported artwork for the side takes priority over the catalog icon. "light" in the name
     * picks the light side, and "aod" in the name picks the aod variant.
     */
    static byte[] iconPayload(RuntimeConfig current, String name) {
        boolean light = name.contains("light");
        byte[] imported = current.imported(light);
        if (imported != null) return imported;
        return current.iconFor(light, name.contains("aod"));
    }

    private static String basename(String path) {
        if (path == null) return "";
        // Without a slash, lastIndexOf returns -1 and the whole string is kept; a null path gives
        // "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Walks from the class up through its superclasses and makes the first field with that name
     * accessible. It throws only after Object has been checked.
     */
    static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        while (owner != null) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                owner = owner.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private interface Setup {
        void run() throws Throwable;
    }

    /**
     * Any failure during setup, including errors, is turned into a single warning, so one missing
     * hook does not stop the others.
     */
    private void optional(String name, Setup setup) {
        try {
            setup.run();
        } catch (Throwable t) {
            warnOnce(name, t);
        }
    }

    private void warnOnce(String key, Throwable cause) {
        if (logged.add(key)) log(Log.WARN, "PrismLock", key + " unavailable; keeping Samsung fallback", cause);
    }
}
