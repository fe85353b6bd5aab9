package com.garnetor.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The program's logging category: one shared instance per name, writing through an ICategory
 * back end (CategoryLog4J). A category that fires user events also hands each message, up to its
 * instance debug level, to the log listeners added with addLogListener.
 */
public class Category {

    /** Levels, as in org.ixretia.logging.Category. */
    public static final int NONE = 0;
    public static final int ERROR = 1;
    public static final int WARN = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;

    /** Receives the messages of categories that fire user events. */
    public interface LogListener {
        void log(Category category, int level, String message, Throwable t);
    }

    /**
     * One wrapper per name, kept for the life of the class. destroy clears the listeners but not
     * this map.
     */
    private static final Map categories = new HashMap();
    private static final List listeners = new ArrayList();

    private final ICategory impl;
    private boolean fireUserEvent;
    /**
     * Lower numbers are more severe, from ERROR 1 to DEBUG 4. With the default WARN, ERROR and
     * WARN messages reach the listeners; INFO and DEBUG do not.
     */
    private int instanceDebugLevel = WARN;

    protected Category(ICategory impl) {
        this.impl = impl;
    }

    public static Category getCategory(String name) {
        synchronized (categories) {
            Category c = (Category) categories.get(name);
            if (c == null) {
                c = new Category(CategoryLog4J.getCategory(name));
                categories.put(name, c);
            }
            return c;
        }
    }

    /** Configures the back end from the boot arguments (wasp.location, log4j.configuration). */
    public static void initialize(Map initParams) {
        CategoryLog4J.initialize(initParams);
    }

    public static void addLogListener(LogListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void destroy() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    private void fire(int level, Object message, Throwable t) {
        // Nothing reaches the listeners until setFireUserEvent(true) is called.
        if (!fireUserEvent || level > instanceDebugLevel) {
            return;
        }
        Object[] ls;
        // Listeners are copied under the lock and called outside it. A listener may therefore log
        // or add listeners while the lock is not held.
        synchronized (listeners) {
            ls = listeners.toArray();
        }
        // A null message is passed on as "null" by String.valueOf.
        for (int i = 0; i < ls.length; i++) {
            ((LogListener) ls[i]).log(this, level, String.valueOf(message), t);
        }
    }

    public void debug(Object message) {
        // The back end logs first, so an exception from a listener arrives after the message is
        // already written.
        impl.debug(message);
        fire(DEBUG, message, null);
    }

    public void debug(String message, Throwable t) {
        impl.debug(message, t);
        fire(DEBUG, message, t);
    }

    public void info(Object message) {
        impl.info(message);
        fire(INFO, message, null);
    }

    public void info(String message, Throwable t) {
        impl.info(message, t);
        fire(INFO, message, t);
    }

    public void warn(Object message) {
        impl.warn(message);
        fire(WARN, message, null);
    }

    public void warn(String message, Throwable t) {
        impl.warn(message, t);
        fire(WARN, message, t);
    }

    public void error(Object message) {
        impl.error(message);
        fire(ERROR, message, null);
    }

    public void error(String message, Throwable t) {
        impl.error(message, t);
        fire(ERROR, message, t);
    }

    public boolean isDebugEnabled() {
        return impl.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return impl.isInfoEnabled();
    }

    public void assertLog(boolean assertion, String msg) {
        // Only a failed assertion logs and fires, at ERROR.
        if (!assertion) {
            impl.assertLog(assertion, msg);
            fire(ERROR, msg, null);
        }
    }

    public String getName() {
        return impl.getName();
    }

    public void setFireUserEvent(boolean fire) {
        fireUserEvent = fire;
    }

    public int getInstanceDebugLevel() {
        return instanceDebugLevel;
    }

    /** The highest level whose messages this category hands to the log listeners. */
    public void setInstanceDebugLevel(int level) {
        instanceDebugLevel = level;
    }
}
