/*
 * Reads the stored "theme" preference, defaulting to "system", and reports dark when it is "dark",
 * or when it is "system" and the configuration's night mode is on.
 */
package io.github.jalvelio.prismlock;

import android.content.Context;

/** Single source of truth for whether the UI is effectively dark. */
final class Appearance {
    private Appearance() {}

    static boolean isDark(Context context) {
        String mode = context.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString("theme", "system");
        // Any other stored value, such as "light", gives false.
        return "dark".equals(mode)
                || "system".equals(mode)
                    && (context.getResources().getConfiguration().uiMode
                                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                            == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }
}
