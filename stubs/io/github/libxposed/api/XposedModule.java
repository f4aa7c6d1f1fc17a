/*
 * Stand-in for the libxposed API (io.github.libxposed:api), which no registry reachable here
 * serves. It holds only what the module calls; the hooks themselves live in XposedFramework, the
 * framework's stand-in.
 */
package io.github.libxposed.api;

import android.util.Log;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedModuleInterface {
    public XposedModule() {
    }

    public void onPackageReady(PackageReadyParam param) {
    }

    /** Registers interceptors for calls of the method. */
    public final Hooker hook(Method method) {
        return interceptor -> XposedFramework.register(method, interceptor);
    }

    /** Calls the method through its interceptors, as when the app calls it. */
    public final Invoker getInvoker(Method method) {
        return XposedFramework.invoker(method);
    }

    public final void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public final void log(int priority, String tag, String message, Throwable throwable) {
        Log.println(priority, tag, message + '\n' + Log.getStackTraceString(throwable));
    }

    public interface Hooker {
        void intercept(Interceptor interceptor);
    }

    public interface Interceptor {
        Object intercept(Chain chain) throws Throwable;
    }

    public interface Chain {
        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;

        Object getThisObject();

        Object getArg(int index);
    }

    public interface Invoker {
        Object invoke(Object thisObject, Object... args) throws Throwable;
    }
}
