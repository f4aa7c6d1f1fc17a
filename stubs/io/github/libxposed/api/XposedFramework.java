/*
 * Stand-in for the Xposed framework, the host program that loads modules: it starts the modules
 * that META-INF/xposed declares for a package in their scope and runs hooked methods through their
 * interceptors. Nothing is patched into the app's code: the host calls a hooked method through
 * invoker().
 */
package io.github.libxposed.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedFramework {
    private static final Map<Method, List<XposedModule.Interceptor>> HOOKS = new ConcurrentHashMap<>();

    private XposedFramework() {
    }

    /**
     * A new process of the package: creates each class that java_init.list names and hands it the
     * package when scope.list names it.
     */
    public static List<XposedModule> start(String packageName, ClassLoader appLoader) throws Exception {
        HOOKS.clear();
        ClassLoader moduleLoader = XposedFramework.class.getClassLoader();
        List<XposedModule> modules = new ArrayList<>();
        if (!lines(moduleLoader, "META-INF/xposed/scope.list").contains(packageName)) return modules;
        for (String name : lines(moduleLoader, "META-INF/xposed/java_init.list")) {
            XposedModule module = (XposedModule) Class.forName(name, true, moduleLoader)
                    .getDeclaredConstructor().newInstance();
            modules.add(module);
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
                @Override public String getPackageName() { return packageName; }
                @Override public ClassLoader getClassLoader() { return appLoader; }
            });
        }
        return modules;
    }

    private static List<String> lines(ClassLoader loader, String resource) throws IOException {
        List<String> lines = new ArrayList<>();
        InputStream stream = loader.getResourceAsStream(resource);
        if (stream == null) return lines;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String entry = line.trim();
                if (!entry.isEmpty() && !entry.startsWith("#")) lines.add(entry);
            }
        }
        return lines;
    }

    static void register(Method method, XposedModule.Interceptor interceptor) {
        HOOKS.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>()).add(interceptor);
    }

    /** Calls the method as the app does: through every interceptor, the last one reaching it. */
    public static XposedModule.Invoker invoker(Method method) {
        method.setAccessible(true);
        return (thisObject, args) -> new Call(method, HOOKS.getOrDefault(method, List.of()),
                0, thisObject, args).proceed();
    }

    private static final class Call implements XposedModule.Chain {
        private final Method method;
        private final List<XposedModule.Interceptor> interceptors;
        private final int index;
        private final Object thisObject;
        private final Object[] args;

        Call(Method method, List<XposedModule.Interceptor> interceptors, int index,
             Object thisObject, Object[] args) {
            this.method = method;
            this.interceptors = interceptors;
            this.index = index;
            this.thisObject = thisObject;
            this.args = args;
        }

        @Override public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override public Object proceed(Object[] args) throws Throwable {
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(
                        new Call(method, interceptors, index + 1, thisObject, args));
            }
            try {
                return method.invoke(thisObject, args);
            } catch (InvocationTargetException failure) {
                throw failure.getCause();
            }
        }

        @Override public Object getThisObject() {
            return thisObject;
        }

        @Override public Object getArg(int index) {
            return args[index];
        }
    }
}
