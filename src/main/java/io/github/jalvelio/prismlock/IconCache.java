/*
 * Builds a key that changes with the module build code and the config version.
 */
package io.github.jalvelio.prismlock;

final class IconCache {
    private IconCache() {}

    static String key(String effectPath, long configVersion) {
        return "prismlock:" + BuildConfig.VERSION_CODE + ":"
                + configVersion + ":" + effectPath;
    }
}
