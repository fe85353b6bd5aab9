/*
 * Adapts log4j's Category to the ICategory interface: each instance wraps one log4j category and
 * forwards logging, appender and priority calls to it. Loading the class configures log4j once
 * from the system properties, and initialize or init can be called again with other settings.
 * Configuration comes from a properties file when one is found, and otherwise from a console
 * appender on System.err. Numeric debug levels are mapped to log4j priorities by level2priority
 * and read back on a 0 to 4 scale by getDebugLevel.
 */
package com.garnetor.debug;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;

public class CategoryLog4J implements ICategory {

    public static final String DEFAULT_CONFIG_LOCATION = "conf/log4j.config";
    private org.apache.log4j.Category impl;

    static {
        // Runs when the class is first loaded, so log4j is already configured before getCategory
        // can hand out any wrapper.
        initialize(System.getProperties());
    }

    /**
     * Reads 'log4j.configuration' (default DEFAULT_CONFIG_LOCATION), 'wasp.location' and
     * 'garnetor.debug.level' from the map. A level that is not an integer, such as 'high', stays
     * null, and init then leaves the priorities of a found file untouched.
     */
    public static void initialize(Map initParams) {
        String configFilePath = (String) initParams.get("log4j.configuration");
        if (configFilePath == null) {
            configFilePath = DEFAULT_CONFIG_LOCATION;
        }
        String location = (String) initParams.get("wasp.location");

        String txtLevel = (String) initParams.get("garnetor.debug.level");
        Integer level = null;
        if (txtLevel != null) {
            try {
                level = Integer.valueOf(txtLevel);
            } catch (NumberFormatException e) {
                // bad format, leave level to null and dont set it
            }
        }

        init(location, configFilePath, level);

    }

    public static void init(
        String waspHome,
        String configLocation,
        Integer level) {
        try {
            File configFile = null;
            // An absolute path is used as is. A relative one needs a non-empty, existing waspHome;
            // otherwise configFile stays null and the console fallback below is used. For example,
            // 'conf/log4j.config' with waspHome '/opt/wasp' gives '/opt/wasp/conf/log4j.config'.
            if (configLocation != null) {
                File config = new File(configLocation);
                if (config.isAbsolute()) {
                    configFile = config;
                } else {
                    File confBase = null;
                    if (waspHome != null && waspHome.length() > 0) {
                        confBase = new File(waspHome);
                    }
                    if (confBase != null && confBase.exists()) {
                        configFile = new File(confBase, configLocation);
                    }
                }
            }

            if (configFile != null && configFile.exists()) {
                // if the configuration file is found, configure log4j with it
                PropertyConfigurator.configure(configFile.getCanonicalPath());
                // Only an explicit level overrides the file. It is set on the root, so categories
                // without a priority of their own inherit it.
                if (level != null) {
                    // set the given priority to all categories in configuration file (root)
                    org.apache.log4j.Category root =
                        org.apache.log4j.Category.getRoot();
                    Priority priority = level2priority(level);
                    root.setPriority(priority);
                }
            } else {
                // we have no file -> make both the default layput and console appender
                Layout l = new PatternLayout(defaultLayout);
                Appender a = new ConsoleAppender(l, "System.err");
                // Resetting first drops the appenders of any earlier configuration, so calling
                // init again does not add a second console appender.
                BasicConfigurator.resetConfiguration();
                BasicConfigurator.configure(a);

                // set the given priority on the root category
                org.apache.log4j.Category root =
                    org.apache.log4j.Category.getRoot();
                // Unlike the file branch, this branch sets the priority every time; a null level
                // reaches level2priority and is treated there as 0.
                Priority priority = level2priority(level);
                root.setPriority(priority);
            }
        }
        catch (Throwable e) {
            // Any failure, including a bad config file, is only printed to stderr, so neither
            // class loading nor the caller is interrupted.
            e.printStackTrace();
        }
    }

    /**
     * Matches the number against the Category constants. A null level is treated as 0, and any
     * value that matches none of the constants yields DEBUG.
     */
    private static Priority level2priority(Integer level) {
        int l = 0;
        if (level != null) {
            l = level.intValue();
        }

        switch (l) {
            case Category.NONE :
                return Priority.FATAL;

            case Category.ERROR :
                return Priority.ERROR;

            case Category.WARN :
                return Priority.WARN;

            case Category.INFO :
                return Priority.INFO;

            case Category.DEBUG :
                return Priority.DEBUG;

        }
        return Priority.DEBUG;
    }

    private CategoryLog4J(org.apache.log4j.Category impl) {
        this.impl = impl;
    }

    /**
     * This is a compile-time constant, so the static initializer above can use it even though it
     * is declared later. The pattern prints the priority, the last two parts of the category name
     * and the message; for example, WARN from com.garnetor.soap.EnvelopeCaching prints 'WARN:
     * soap.EnvelopeCaching - text'.
     */
    private static final String defaultLayout =
        "%p: %c{2} - %m\n";

    /**
     * Each call builds a new wrapper around log4j's category of that name. Two wrappers for one
     * name share the log4j category but not the lock taken by the synchronized appender methods.
     */
    public static ICategory getCategory(String name) {
        org.apache.log4j.Category c = org.apache.log4j.Category.getInstance(name);
        if (c != null) {
            return new CategoryLog4J(c);
        } else {
            return null;
        }
    }

    public synchronized void addAppender(Appender newAppender) {
        impl.addAppender(newAppender);
    }

    /**
     * A false assertion is logged at error priority with msg; a true one logs nothing.
     */
    public void assertLog(boolean assertion, String msg) {
        if (!assertion) {
            impl.error(msg);
        }
    }

    public void callAppenders(LoggingEvent event) {
        impl.callAppenders(event);
    }

    public void debug(Object message) {
        impl.debug(message);
    }

    public void debug(String message) {
        impl.debug(message);
    }

    public void debug(String message, Throwable t) {
        impl.debug(message, t);
    }

    public void error(Object message) {
        impl.error(message);
    }

    public void error(String message) {
        impl.error(message);
    }

    public void error(String message, Throwable t) {
        impl.error(message, t);
    }

    public Enumeration getAllAppenders() {
        return impl.getAllAppenders();
    }

    public Appender getAppender(String name) {
        return impl.getAppender(name);
    }

    public Priority getChainedPriority() {
        return impl.getChainedPriority();
    }

    public static Enumeration getCurrentCategories() {
        return org.apache.log4j.Category.getCurrentCategories();
    }

    public final String getName() {
        return impl.getName();
    }

    public final Priority getPriority() {
        return impl.getPriority();
    }

    public void info(Object message) {
        impl.info(message);
    }

    public void info(String message) {
        impl.info(message);
    }

    public void info(String message, Throwable t) {
        impl.info(message, t);
    }

    public boolean isDebugEnabled() {
        return impl.isDebugEnabled();
    }

    public boolean isEnabledFor(Priority priority) {
        return impl.isEnabledFor(priority);
    }

    public boolean isInfoEnabled() {
        return impl.isInfoEnabled();
    }

    public void l7dlog(Priority priority, String key, Throwable t) {
        impl.l7dlog(priority, key, t);
    }

    public void l7dlog(
        Priority priority,
        String key,
        Object[] params,
        Throwable t) {
        impl.l7dlog(priority, key, params, t);
    }

    public void log(Priority priority, String message, Throwable t) {
        impl.log(priority, message, t);
    }

    public void log(Priority priority, String message) {
        impl.log(priority, message);
    }

    public void log(
        String callerFQCN,
        Priority priority,
        String message,
        Throwable t) {
        impl.log(callerFQCN, priority, message, t);
    }

    public synchronized void removeAppender(Appender appender) {
        impl.removeAppender(appender);
    }

    public synchronized void removeAppender(String name) {
        impl.removeAppender(name);
    }

    public synchronized void removeAllAppenders() {
        impl.removeAllAppenders();
    }

    public void setAdditivity(boolean additive) {
        impl.setAdditivity(additive);
    }

    public void setPriority(Priority priority) {
        impl.setPriority(priority);
    }

    public void setResourceBundle(ResourceBundle bundle) {
        impl.setResourceBundle(bundle);
    }

    public void warn(Object message) {
        impl.warn(message);
    }

    public void warn(String message) {
        impl.warn(message);
    }

    public void warn(String message, Throwable t) {
        impl.warn(message, t);
    }

    /**
     * Turns the effective priority into a level from 0 (FATAL or higher) to 4 (below INFO),
     * testing from the highest priority down. For example, a chained priority of WARN fails the
     * FATAL and ERROR tests and returns 2.
     */
    public int getDebugLevel() {
        Priority p = getChainedPriority();
        if (p.isGreaterOrEqual(Priority.FATAL)) return 0;
        if (p.isGreaterOrEqual(Priority.ERROR)) return 1;
        if (p.isGreaterOrEqual(Priority.WARN)) return 2;
        if (p.isGreaterOrEqual(Priority.INFO)) return 3;
        return 4;
    }

    /**
     * Maps the level through level2priority, so a value that matches no Category constant sets
     * DEBUG.
     */
    public void setDebugLevel(int level) {
        setPriority(level2priority(new Integer(level)));
    }
}
