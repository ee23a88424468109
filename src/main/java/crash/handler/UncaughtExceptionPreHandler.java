package crash.handler;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Forwards a throwable to the thread's hidden uncaught exception pre-handler, if the
 * platform provides one.
 */
public final class UncaughtExceptionPreHandler {
    /*
     * caches the hidden static 'getUncaughtExceptionPreHandler' method of the Thread class
     * this = not looked up yet
     * null = method not available
     * method = method has been found
     */
    private volatile Object preHandler;

    public UncaughtExceptionPreHandler() {
        // set to 'this' to mark it as 'not yet initialized'
        this.preHandler = this;
    }

    /*
     * Looks up the pre-handler via reflection (below API 28 only) and passes the throwable
     * to it on the current thread.
     *
     * @param throwable the exception to forward
     */
    public void dispatchToPreHandler(Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        // On API 28 and above nothing is looked up or forwarded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Thread.UncaughtExceptionHandler handler = null;
            // Read once so the identity check and the cast below see the same value.
            Object cache = this.preHandler;
            Method method;
            // The lookup runs once; a failed lookup is cached as null and never retried.
            // Concurrent first calls may both look up and store the same outcome.
            if (cache != this) {
                method = (Method) cache;
            } else {
                try {
                    method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                    // only a public static getter is usable
                    if (!Modifier.isPublic(method.getModifiers())
                            || !Modifier.isStatic(method.getModifiers())) {
                        method = null;
                    }
                } catch (Throwable e) {
                    method = null;
                }
                this.preHandler = method;
            }
            Object result = null;
            if (method != null) {
                // Static method, so the receiver is null; exceptions from invoke reach the caller.
                result = method.invoke(null);
            }
            // A null or non-handler result forwards nothing.
            if (result instanceof Thread.UncaughtExceptionHandler) {
                handler = (Thread.UncaughtExceptionHandler) result;
            }
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), throwable);
            }
        }
    }
}
