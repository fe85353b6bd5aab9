/*
 * Writes monitoring events through log4j categories. init must run first. It loads an optional
 * log4j property file and stores the default category, error category and stack-trace settings
 * that handle reads. handle tags each message with a running ID, picks categories, and maps the
 * numeric severity to a log4j level.
 */
package com.ixretia.wasp.monitoring.log4j;

import com.ixretia.monitoring.LoggerListener;
import com.ixretia.wasp.monitoring.config.Log4JAdapterConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PropertyConfigurator;
import org.garnetor.config.Configurable;
import org.ixretia.monitoring.Event;
import org.ixretia.wasp.Wasp;

/**
 * Handles the events from EventLogger using the log4j utility.
 * The log file is configured in property file used by log4j.
 */
public class Log4JAdapter implements LoggerListener {
    private static Category cat = Category.getInstance(Log4JAdapter.class.getName());
    private String log4jInitFile;
    private String defaultCategory;
    private String defaultErrorCategory;
    private boolean writeStackTraces;

    /**
     * The counter is shared by all instances and starts at the class load time in milliseconds. It
     * grows by one for each handled event, including severity 0 events that are later dropped.
     */
    private static long eventId = System.currentTimeMillis();

    public void handle(Event event) {
        Category catError = null;
        Category cat = null;
        String categoryName = event.getCategoryName();
        // For example, with the counter at 1700 and event text "abc", the line reads "<ID1700>
        // abc". An attached throwable appends " - EXCEPTION: " and its toString.
        String messageText = "<ID" + String.valueOf(Log4JAdapter.eventId++) + "> " + event.getMessageText();
        Throwable throwable = event.getThrowable();
        if (throwable != null)
            messageText += " - EXCEPTION: " + throwable.toString();
        // Only events without their own category also go to the error category. A missing default
        // falls back to root, so when both defaults are unset, a fatal, error or warning event
        // reaches root twice.
        if (categoryName == null) {
            if (defaultErrorCategory == null)
                catError = Category.getRoot();
            else
                catError = Category.getInstance(defaultErrorCategory);
            if (defaultCategory == null)
                cat = Category.getRoot();
            else
                cat = Category.getInstance(defaultCategory);
        } else {
            cat = Category.getInstance(categoryName);
        }

        // Stack traces reach the main category only when writeStackTraces is set, but the error
        // category always gets the throwable.
        Throwable th = event.getThrowable();
        if (!writeStackTraces)
            th = null;

        // severity values: 0 none, 1000 fatal, 2000 error, 3000 warning, 4000 info, 5000 debug
        switch (event.getSeverity()) {
            case 0:
                return;
            case 1000:
                if (catError != null)
                    catError.fatal(messageText, throwable);
                cat.fatal(messageText, th);
                break;
            case 2000:
                if (catError != null)
                    catError.error(messageText, throwable);
                cat.error(messageText, th);
                break;
            case 3000:
                if (catError != null)
                    catError.warn(messageText, throwable);
                cat.warn(messageText, th);
                break;
            case 4000:
                cat.info(messageText, th);
                break;
            case 5000:
                cat.debug(messageText, th);
                break;
            // Any severity value other than those listed is logged at info level.
            default:
                cat.info(messageText, th);
        }
    }

    /**
     * Returns the files of the FileAppender instances attached directly to the named category. A
     * null name gives an empty array.
     */
    public String[] getLogFilePath(String loggerName) {
        if (loggerName == null)
            return new String[0];
        Category cat = Category.getInstance(loggerName);
        ArrayList ret = new ArrayList();
        Enumeration enumeration = cat.getAllAppenders();
        while (enumeration.hasMoreElements()) {
            Object o = enumeration.nextElement();
            if (FileAppender.class.isAssignableFrom(o.getClass())) {
                FileAppender fileAppender = (FileAppender)o;
                ret.add(fileAppender.getFile());
            }
        }
        return (String[])ret.toArray(new String[0]);
    }

    public void destroy() {
    }

    /**
     * An absolute path is used as it is, and a relative one is resolved inside the directory named
     * by the WASP location URL. If that location is missing, malformed or not a directory, or the
     * file does not exist, log4j is left unconfigured without an error.
     */
    private void initLog4J() {
        if (log4jInitFile == null)
            return;

        String configLocation = Wasp.getWaspLocation();
        File configFile = null;
        File f = new File(log4jInitFile);
        if (f.isAbsolute()) {
            configFile = f;
        } else {
            File confBase = null;
            try {
                if (configLocation != null && configLocation.length() > 0) {
                    confBase = new File(new URL(configLocation).getFile());
                }
            } catch (MalformedURLException e) {
                 cat.debug("error", e);
            }

            if (confBase != null && confBase.isDirectory()) {
                configFile = new File(confBase, log4jInitFile);
            }
        }
        if (configFile != null && configFile.exists()) {
            try {
                PropertyConfigurator.configure(configFile.toURL());
            } catch (MalformedURLException e) {
                cat.error("Unable to initialize log4j.", e);
            }
        }
    }

    /**
     * The argument must be an org.garnetor.config.Configurable, or a ClassCastException is thrown.
     */
    public void init(Object configurable) {
        Log4JAdapterConfig config = (Log4JAdapterConfig)((Configurable)configurable).narrow(Log4JAdapterConfig.class);

        this.log4jInitFile = config.getInitLog4jFromFile();

        // Configuring log4j before the lookups below lets them find the file appenders that the
        // property file defines.
        initLog4J();

        defaultCategory = config.getDefaultCategoryName();
        defaultErrorCategory = config.getDefaultErrorCategoryName();
        this.writeStackTraces = config.isWriteStackTraces();

        String[] fileLogs = getLogFilePath(defaultCategory);
        for (int i = 0; i < fileLogs.length; i++) {
            String fileLog = fileLogs[i];
            cat.info("Events Log File: " + fileLog);
        }
        String[] errorFileLogs = getLogFilePath(defaultErrorCategory);
        for (int i = 0; i < errorFileLogs.length; i++) {
            String fileLog = errorFileLogs[i];
            cat.info("Error Events Log File: " + fileLog);
        }
    }
}
