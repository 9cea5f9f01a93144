package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Protocol;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Merkt sich die Exception, mit der ein Thread (z.B. ein SupportPackager) endet, damit sie nach
 * seinem Ende noch abgefragt werden kann.
 */
public class B2UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final B2UncaughtExceptionHandler instance = new B2UncaughtExceptionHandler();

    private final Map<Thread, Throwable> exceptions = new WeakHashMap<>();

    public static B2UncaughtExceptionHandler getInstance() {
        return instance;
    }

    public void setHandler(Thread thread) {
        thread.setUncaughtExceptionHandler(this);
    }

    public synchronized Throwable getException(Thread thread) {
        return exceptions.get(thread);
    }

    @Override
    public synchronized void uncaughtException(Thread thread, Throwable e) {
        exceptions.put(thread, e);
        B2Protocol.getInstance().printError(e);
    }
}
