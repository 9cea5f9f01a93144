package de.ixnovo.Kai.server;

/**
 * Holds only a static lookup and cannot be instantiated.
 */
public abstract class KaiAppCtx {

    /**
     * Returns null for every class passed.
     */
    public static Object getBean(Class clazz) {
        return null;
    }
}
