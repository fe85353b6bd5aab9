/*
 * Wraps a logger from com.garnetor.debug and passes each call straight to it, so callers depend
 * only on this API. Instances come only from getCategory because the constructor is private. Each
 * wrap turns on user-event firing in the wrapped logger.
 */
package org.ixretia.logging;

/**
 * Works as Decorator to com.garnetor.debug.Category forwarding all method calls to Category implementation
 * The original com.garnetor.debug.Category implementation does it's job.
 */
public class Category {

    private com.garnetor.debug.Category impl;

    private Category(com.garnetor.debug.Category implementation) {
        impl = implementation;
        // This runs on every wrap, so any logger reached through this class has user-event firing
        // switched on, even if it was off before.
        impl.setFireUserEvent(true);
    }

    /**
     * A new wrapper is created on every call; this class keeps no cache of wrappers by name.
     */
    public static Category getCategory(String categoryName) {
        com.garnetor.debug.Category implementation = com.garnetor.debug.Category.getCategory(categoryName);
        return new Category(implementation);
    }

    public void assertLog(boolean assertion, String msg) {
        impl.assertLog(assertion, msg);
    }

    public void debug(java.lang.Object message) {
        impl.debug(message);
    }

    public void debug(java.lang.String message) {
        impl.debug(message);
    }

    public void debug(java.lang.String message, java.lang.Throwable t) {
        impl.debug(message, t);
    }

    public void error(java.lang.Object message) {
        impl.error(message);
    }

    public void error(java.lang.String message) {
        impl.error(message);
    }

    public void error(java.lang.String message, java.lang.Throwable t) {
        impl.error(message, t);
    }

    public final java.lang.String getName() {
        return impl.getName();
    }

    public void info(java.lang.Object message) {
        impl.info(message);
    }

    public void info(java.lang.String message) {
        impl.info(message);
    }

    public void info(java.lang.String message, java.lang.Throwable t) {
        impl.info(message, t);
    }

    public boolean isDebugEnabled() {
        return impl.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return impl.isInfoEnabled();
    }


    public void warn(java.lang.Object message) {
        impl.warn(message);
    }

    public void warn(java.lang.String message) {
        impl.warn(message);
    }

    public void warn(java.lang.String message, java.lang.Throwable t) {
        impl.warn(message, t);
    }

    /**
     * These level values run from NONE at 0 to DEBUG at 4, and the debug level methods below pass
     * them through unchanged.
     */
    public static final int DEBUG = 4;

    public static final int INFO = 3;

    public static final int WARN = 2;

    public static final int ERROR = 1;

    public static final int NONE = 0;

    public int getDebugLevel() {
        return impl.getInstanceDebugLevel();
    }

    /**
     * Sets the level only for the wrapped instance, through its instance-level setter. The value
     * is not checked against the constants above.
     */
    public void setDebugLevel(int debugLevel) {
        impl.setInstanceDebugLevel(debugLevel);
    }
}
