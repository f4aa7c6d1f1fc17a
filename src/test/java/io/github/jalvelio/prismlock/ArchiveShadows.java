package io.github.jalvelio.prismlock;

import android.content.pm.SigningInfo;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lets the host's PackageManager read a downloaded APK's package, version and signer. */
final class ArchiveShadows {
    private ArchiveShadows() {
    }

    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class Incremental {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /** Undoes Robolectric's own SigningInfo shadow, so the parsed signers stay. */
    @Implements(SigningInfo.class)
    public static class Signing {
    }
}
