package com.melnevex.core.client.light;

import java.lang.reflect.Method;

/**
 * Asks Iris, when it is installed, whether a shader pack is in use; shader packs draw terrain
 * their own way, so dynamic lights then come back through re-meshing instead of the GPU volume.
 * Iris is optional: without it the answer is always no.
 */
public final class IrisCompat {
    private static final String API = "net.irisshaders.iris.api.v0.IrisApi";
    /**
     * Both are resolved once. They stay null when Iris is missing or fails to link.
     */
    private static final Object INSTANCE;
    private static final Method IN_USE;

    static {
        Object instance = null;
        Method inUse = null;
        try {
            Class<?> api = Class.forName(API);
            instance = api.getMethod("getInstance").invoke(null);
            inUse = api.getMethod("isShaderPackInUse");
        } catch (ReflectiveOperationException | LinkageError e) {
            // Iris is not installed.
        }
        INSTANCE = instance;
        IN_USE = inUse;
    }

    private IrisCompat() {
    }

    public static boolean shaderPackInUse() {
        if (INSTANCE == null || IN_USE == null) return false;
        try {
            return (Boolean) IN_USE.invoke(INSTANCE);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
