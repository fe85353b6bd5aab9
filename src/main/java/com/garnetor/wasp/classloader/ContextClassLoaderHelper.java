package com.garnetor.wasp.classloader;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Sets the context class loader of the current thread as a privileged action.
 */
public class ContextClassLoaderHelper {

    /**
     * Runs under doPrivileged so a security manager checks this class's permissions rather than
     * those of every caller on the stack.
     */
    public static void setContextClassLoader(final ClassLoader classLoader) {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Thread.currentThread().setContextClassLoader(classLoader);
                return null;
            }
        });
    }
}
