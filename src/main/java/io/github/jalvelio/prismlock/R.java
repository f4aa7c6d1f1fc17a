package io.github.jalvelio.prismlock;

/**
 * Android resource identifiers used by this module.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int catalog_background_dark = 0x7f010000;
        public static int catalog_background_light = 0x7f010001;
        public static int catalog_native_fingerprint = 0x7f010002;
        public static int ic_catalog_add = 0x7f010003;
        public static int ic_catalog_animation = 0x7f010004;
        public static int ic_catalog_apply = 0x7f010005;
        public static int ic_catalog_check = 0x7f010006;
        public static int ic_catalog_chevron = 0x7f010007;
        public static int ic_catalog_fingerprint = 0x7f010008;
        public static int ic_catalog_import = 0x7f010009;
        public static int ic_catalog_info = 0x7f01000a;
        public static int ic_catalog_settings = 0x7f01000b;
        public static int ic_catalog_size = 0x7f01000c;
        public static int ic_catalog_theme = 0x7f01000d;
        public static int ic_launcher_foreground = 0x7f01000e;
        public static int ic_launcher_monochrome = 0x7f01000f;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }

    public static final class string {
        public static int module_description = 0x7f030000;
        private string() {}
    }

    public static final class style {
        public static int SamsungCatalogDarkTheme = 0x7f040000;
        public static int SamsungCatalogLightTheme = 0x7f040001;
        public static int SamsungCatalogTheme = 0x7f040002;
        private style() {}
    }
}
