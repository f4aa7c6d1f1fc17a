/*
 * Writes a selected string setting and bumps the stored "ver" counter in the same edit, so readers
 * can tell the settings changed.
 */
package io.github.jalvelio.prismlock;

import android.content.SharedPreferences;

final class SettingsStore {
    private SettingsStore() {
    }

    static long nextVersion(SharedPreferences preferences) {
        // The result is at least the current time and always above the stored value, so versions
        // keep rising even if the clock moves back.
        return Math.max(System.currentTimeMillis(), preferences.getLong("ver", 0) + 1);
    }

    static void select(SharedPreferences preferences, String key, String value) {
        preferences
                .edit()
                .putString(key, value)
                .putLong("ver", nextVersion(preferences))
                .apply();
    }
}
