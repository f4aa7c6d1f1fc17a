package io.github.jalvelio.prismlock;

import android.app.Activity;
import android.widget.ImageView;

/** Puts the catalog wallpaper for the current appearance on the backdrop. */
final class WallpaperLoader {
    private WallpaperLoader() {}

    static void load(Activity activity, ImageView backdrop, boolean dark) {
        backdrop.setImageDrawable(activity.getDrawable(dark
                ? R.drawable.catalog_background_dark : R.drawable.catalog_background_light));
    }
}
