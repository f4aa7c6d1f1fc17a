/*
 * Compares release version strings by their first three numeric parts. normalize strips a leading
 * v, the build metadata after + and a pre-release suffix after -. parts turns what is left into
 * three ints, and isNewer compares them in order.
 */
package io.github.jalvelio.prismlock;

final class Versions {
    private Versions() {}

    static String normalize(String value) {
        if (value == null) return "";
        String v = value.trim();
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        int metadata = v.indexOf('+');
        if (metadata >= 0) v = v.substring(0, metadata);
        int prerelease = v.indexOf('-');
        if (prerelease >= 0) v = v.substring(0, prerelease);
        return v.trim();
    }

    /**
     * Missing or non-numeric parts become 0, and only leading digits count: "v1.2.3-beta" gives
     * [1,2,3], "1.10" gives [1,10,0] and "2.x" gives [2,0,0]; digits too large for an int also
     * become 0.
     */
    static int[] parts(String value) {
        String[] raw = normalize(value).split("\\.");
        int[] out = new int[3];
        for (int i = 0; i < out.length && i < raw.length; i++) {
            String digits = raw[i];
            int end = 0;
            while (end < digits.length() && Character.isDigit(digits.charAt(end))) end++;
            if (end == 0) continue;
            try {
                out[i] = Integer.parseInt(digits.substring(0, end));
            } catch (NumberFormatException ignored) {
                out[i] = 0;
            }
        }
        return out;
    }

    /**
     * Returns true only for a strictly newer version, decided by the first differing part, so 1.10
     * beats 1.9, while equal versions such as 1.2 and 1.2.0 give false.
     */
    static boolean isNewer(String candidate, String current) {
        int[] newest = parts(candidate);
        int[] installed = parts(current);
        for (int i = 0; i < newest.length; i++) {
            if (newest[i] != installed[i]) return newest[i] > installed[i];
        }
        return false;
    }
}
