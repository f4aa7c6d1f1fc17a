package io.github.jalvelio.prismlock;

final class CatalogScale {
    static double percent(String category, int sizeDp, double width, double height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image dimensions");
        }
        boolean icon = "icons".equals(category);
        // Icons scale with the clamped size; animations use a fixed target.
        double targetDp = icon ? Math.min(80, Math.max(30, sizeDp)) * 4.0 : 132.0;
        return targetDp / Math.max(width, height) * 100.0;
    }
}
