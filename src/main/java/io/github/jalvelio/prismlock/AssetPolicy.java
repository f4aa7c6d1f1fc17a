/*
 * Classifies asset file names by a fixed prefix plus the .json suffix, separately for fingerprint
 * icons and in-display touch effects.
 */
package io.github.jalvelio.prismlock;

/** Recognizes fingerprint icon and touch-effect asset names. */
final class AssetPolicy {
    private AssetPolicy() {}

    static boolean isIcon(String name) {
        return name.startsWith("ic_fingerprint_") && name.endsWith(".json");
    }

    static boolean isTouchEffect(String name) {
        return name.startsWith("indisplay_fingerprint_touch_effect_") && name.endsWith(".json");
    }
}
