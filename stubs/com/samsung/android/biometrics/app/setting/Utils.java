/*
 * Stand-in for the Samsung biometrics settings app, the host program the module runs in: only the
 * member that the module hooks.
 */
package com.samsung.android.biometrics.app.setting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class Utils {
    private Utils() {
    }

    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
