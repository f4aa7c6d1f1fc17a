/*
 * Stand-in for the libxposed API (io.github.libxposed:api), which no registry reachable here
 * serves. It holds only what the module calls.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    /** The package whose code the framework has just loaded. */
    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }
}
