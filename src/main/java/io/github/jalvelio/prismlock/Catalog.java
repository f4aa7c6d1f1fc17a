/*
 * Reads JSON catalog files from the app's assets under catalog/ and turns them into display
 * titles, tag lists and ready-to-play animation bytes. The parsed index.json is cached
 * process-wide and backs both tags and iconTag, while selected reads one per-entry file, recentres
 * and rescales every image layer using CatalogScale.percent, and, for the animations category
 * only, hands the result to Motion.smooth before serialising it as UTF-8.
 */
package io.github.jalvelio.prismlock;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    /**
     * Only lowercase letters, digits and underscores may follow the category prefix, so a name
     * containing "/", "." or uppercase fails here and read throws; index.json is allowed
     * separately in read.
     */
    private static final Pattern FILE = Pattern.compile("(?:icons|animations)_[a-z0-9_]+\\.json");
    private static volatile JSONObject cachedIndex;

    /**
     * Double-checked locking: the volatile field lets the fast path skip the lock once set, and
     * the second null check inside the lock keeps index.json to one parse even under concurrent
     * first calls. If parsing throws, the field stays null and the next call retries.
     */
    private static JSONObject index(Context context) throws Exception {
        JSONObject cached = cachedIndex;
        if (cached != null) {
            return cached;
        }
        synchronized (Catalog.class) {
            if (cachedIndex == null) {
                cachedIndex = new JSONObject(read(context, "index.json"));
            }
            return cachedIndex;
        }
    }

    private Catalog() {
    }

    /**
     * Null or empty gives the default label. "coloros17_deep_sea" becomes "ColorOS 17 · Deep sea".
     * The bare "coloros17_" fails the length check and falls to the default branch, giving
     * "Coloros17_". Any unlisted name just gets its first letter uppercased.
     */
    static String title(String name) {
        if (name == null || name.isEmpty()) {
            return "Samsung default";
        }
        if (name.startsWith("coloros17_") && name.length() > "coloros17_".length()) {
            String variant = name.substring("coloros17_".length()).replace('_', ' ');
            return "ColorOS 17 \u00b7 " + variant.substring(0, 1).toUpperCase(Locale.ROOT) + variant.substring(1);
        }
        switch (name) {
            case "aosp":
                return "AOSP";
            case "miui":
                return "MIUI";
            case "starblue":
                return "Star blue";
            case "bluegradient":
                return "Blue gradient";
            case "oxygenos":
                return "OxygenOS";
            case "originos":
                return "OriginOS";
            case "originosblue":
                return "OriginOS blue";
            case "aqua":
                return "Aqua";
            case "nothingos":
                return "Nothing OS";
            case "yinyang":
                return "Yin Yang";
            case "spark":
                return "ColorOS 17 \u00b7 Sparks";
            case "coloros2":
                return "ColorOS 17 \u00b7 Melodic stream";
            case "coloros3":
                return "ColorOS 17 \u00b7 Fizz";
            case "coloros":
            case "ripple":
                return "ColorOS 17 \u00b7 Ripple";
            case "halo":
                return "ColorOS 17 \u00b7 Halo";
            case "buble":
                return "ColorOS 17 \u00b7 Bubble";
            case "stardust":
                return "ColorOS 17 \u00b7 Stardust";
            case "flare":
                return "ColorOS 17 \u00b7 Flare";
            case "swirl":
                return "ColorOS 17 \u00b7 Swirl";
            default:
                return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
        }
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8; try-with-resources closes the
     * stream even when a read fails.
     */
    static String read(Context context, String name) throws Exception {
        if (!FILE.matcher(name).matches() && !"index.json".equals(name)) {
            throw new IllegalArgumentException("Invalid catalog file");
        }
        try (InputStream input = context.getAssets().open("catalog/" + name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Throws JSONException if the category key is not an array or an entry lacks "tag"; order
     * follows the index.
     */
    static List<String> tags(Context context, String category) throws Exception {
        JSONArray items = index(context).getJSONArray(category);
        List<String> names = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            names.add(items.getJSONObject(index).getString("tag"));
        }
        return names;
    }

    static byte[] selected(Context context, String category, String name, int sizeDp) throws Exception {
        // The built file name must pass FILE, so category has to be icons or animations and name
        // lowercase.
        JSONObject animation = new JSONObject(read(context, category + "_" + name + ".json"));
        JSONArray layers = animation.getJSONArray("layers");
        JSONArray assets = animation.getJSONArray("assets");
        JSONArray content = animation.getJSONArray("catalogBounds");
        // catalogBounds is read as left, top, right, bottom of the drawn content.
        double left = content.getDouble(0), top = content.getDouble(1), right = content.getDouble(2), bottom = content.getDouble(3);
        double percent = CatalogScale.percent(category, sizeDp, right - left, bottom - top);
        // With duplicate asset ids the later entry wins.
        Map<String, JSONObject> byId = new HashMap<>();
        for (int index = 0; index < assets.length(); index++) {
            JSONObject asset = assets.getJSONObject(index);
            byId.put(asset.getString("id"), asset);
        }
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.getJSONObject(index);
            JSONObject asset = byId.get(layer.getString("refId"));
            if (asset == null) {
                throw new IllegalArgumentException("Missing image asset");
            }
            // Anchor is the asset centre offset by the bounds centre: w=200, h=100, bounds
            // 10,20,110,120 gives (100+60, 50+70) = (160, 120). For icons at 50 dp and bounds 100
            // wide, scale is 200/100*100 = 200 percent on x and y.
            JSONObject ks = layer.getJSONObject("ks");
            ks.getJSONObject("a").put("k", new JSONArray()
                    .put(asset.getInt("w") / 2.0 + (left + right) / 2.0)
                    .put(asset.getInt("h") / 2.0 + (top + bottom) / 2.0)
                    .put(0));
            ks.getJSONObject("s").put("k", new JSONArray().put(percent).put(percent).put(100));
        }
        // Smoothing runs only for animations and after anchors and scales are set.
        if ("animations".equals(category)) {
            Motion.smooth(animation);
        }
        return animation.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns name_mode only when an index entry with this tag lists mode among its variants; an
     * unknown name, absent variants or unlisted mode all return the plain name.
     */
    static String iconTag(Context context, String name, String mode) throws Exception {
        JSONArray icons = index(context).getJSONArray("icons");
        for (int index = 0; index < icons.length(); index++) {
            JSONObject icon = icons.getJSONObject(index);
            if (name.equals(icon.getString("tag"))) {
                JSONArray variants = icon.optJSONArray("variants");
                if (variants != null) {
                    for (int variant = 0; variant < variants.length(); variant++) {
                        if (mode.equals(variants.getString(variant))) {
                            return name + "_" + mode;
                        }
                    }
                }
            }
        }
        return name;
    }
}
