package io.github.jalvelio.prismlock;

/**
 * Android resource identifiers used by this module.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int catalog_background_dark = 0x7f020000;
        public static int catalog_background_light = 0x7f020001;
        public static int catalog_native_fingerprint = 0x7f020002;
        public static int ic_catalog_add = 0x7f020003;
        public static int ic_catalog_animation = 0x7f020004;
        public static int ic_catalog_apply = 0x7f020005;
        public static int ic_catalog_check = 0x7f020006;
        public static int ic_catalog_chevron = 0x7f020007;
        public static int ic_catalog_fingerprint = 0x7f020008;
        public static int ic_catalog_import = 0x7f020009;
        public static int ic_catalog_info = 0x7f02000a;
        public static int ic_catalog_settings = 0x7f02000b;
        public static int ic_catalog_size = 0x7f02000c;
        public static int ic_catalog_theme = 0x7f02000d;
        public static int ic_launcher_foreground = 0x7f02000e;
        public static int ic_launcher_monochrome = 0x7f02000f;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class string {
        public static int module_description = 0x7f040000;
        private string() {}
    }

    public static final class style {
        public static int SamsungCatalogDarkTheme = 0x7f050000;
        public static int SamsungCatalogLightTheme = 0x7f050001;
        public static int SamsungCatalogTheme = 0x7f050002;
        private style() {}
    }
}
