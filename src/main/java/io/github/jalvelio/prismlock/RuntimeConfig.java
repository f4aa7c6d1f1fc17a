/*
 * Holds one immutable snapshot of settings: sizes, an enabled flag, dark and light imported
 * payloads with their kinds, and icon and animation bytes. create() turns null kinds into empty
 * strings and passes each payload through payload(). That method converts "png" payloads at the
 * configured size and drops any payload that has no kind. imported() and iconFor() then choose a
 * variant by theme and aod state, falling back to the dark payload or the base icon when the
 * specific one is absent.
 */
package io.github.jalvelio.prismlock;

import java.nio.charset.StandardCharsets;

final class RuntimeConfig {
    /**
     * Fallback used before any settings exist; configVersion -1 sorts below any version that
     * nextVersion() can return.
     */
    static final RuntimeConfig EMPTY = new RuntimeConfig(
            -1,
            Icons.DEF_SIZE,
            Icons.DEF_STROKE10,
            false,
            "",
            "",
            null,
            null,
            null,
            null,
            null,
            null
    );

    final long configVersion;
    final int size;
    final int stroke10;
    final boolean enabled;
    final String darkKind;
    final String lightKind;
    final byte[] darkPayload;
    final byte[] lightPayload;
    final byte[] icon;
    final byte[] iconLight;
    final byte[] iconAod;
    final byte[] animation;

    private RuntimeConfig(
            long configVersion,
            int size,
            int stroke10,
            boolean enabled,
            String darkKind,
            String lightKind,
            byte[] darkPayload,
            byte[] lightPayload,
            byte[] icon,
            byte[] iconLight,
            byte[] iconAod,
            byte[] animation
    ) {
        this.configVersion = configVersion;
        this.size = size;
        this.stroke10 = stroke10;
        this.enabled = enabled;
        this.darkKind = darkKind;
        this.lightKind = lightKind;
        this.darkPayload = darkPayload;
        this.lightPayload = lightPayload;
        this.icon = icon;
        this.iconLight = iconLight;
        this.iconAod = iconAod;
        this.animation = animation;
    }

    /**
     * Sole factory. The stored kinds become "" when null, but payload() receives the original
     * argument, so a null kind and an empty kind both give a null payload.
     */
    static RuntimeConfig create(
            long configVersion,
            int size,
            int stroke10,
            boolean enabled,
            String darkKind,
            String lightKind,
            byte[] darkPayload,
            byte[] lightPayload,
            byte[] icon,
            byte[] iconLight,
            byte[] iconAod,
            byte[] animation
    ) {
        return new RuntimeConfig(
                configVersion,
                size,
                stroke10,
                enabled,
                darkKind == null ? "" : darkKind,
                lightKind == null ? "" : lightKind,
                payload(darkKind, darkPayload, size),
                payload(lightKind, lightPayload, size),
                icon,
                iconLight,
                iconAod,
                animation
        );
    }

    // PNG payloads are wrapped into a Lottie document; other kinds pass through unchanged.
    private static byte[] payload(String kind, byte[] payload, int size) {
        // A payload without a kind is discarded; for example, kind "" with 10 bytes of data yields
        // null.
        if (payload == null || kind == null || kind.isEmpty()) {
            return null;
        }
        if ("png".equals(kind)) {
            // Any failure during conversion, Errors included, is swallowed and gives null, so
            // imported() then behaves as if no payload was set for that theme.
            try {
                return Icons.imageLottie(payload, size).getBytes(StandardCharsets.UTF_8);
            } catch (Throwable ignored) {
                return null;
            }
        }
        // Kinds other than "png" keep the caller's array as is.
        return payload;
    }

    byte[] imported(boolean light) {
        // Light mode uses lightPayload only when it exists; otherwise darkPayload is returned, and
        // it may itself be null.
        if (light && lightPayload != null) {
            return lightPayload;
        }
        return darkPayload;
    }

    /**
     * aod outranks light: iconFor(true, true) returns iconAod if set, else iconLight if set, else
     * icon.
     */
    byte[] iconFor(boolean light, boolean aod) {
        if (aod && iconAod != null) {
            return iconAod;
        }
        if (light && iconLight != null) {
            return iconLight;
        }
        return icon;
    }
}
