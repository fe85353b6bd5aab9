/*
 * Passes messages logged through Category objects on to the monitoring event manager. Each message
 * at or below the configured level becomes a user log event with the category name, a severity
 * mapped from the level, the message and the throwable.
 */
package com.ixretia.wasp.monitoring;

import com.garnetor.debug.Category;
import com.ixretia.wasp.monitoring.events.LogEventUserLog;

import org.ixretia.monitoring.EventManager;
import org.ixretia.monitoring.Severities;

/**
 * Turns the messages of user log categories into user log events, for levels up to its own.
 */
public class FireEventLogListener implements Category.LogListener {

    private int level;

    public FireEventLogListener(int level) {
        this.level = level;
    }

    public void log(Category category, int level, String message, Throwable t) {
        if (level > this.level || level <= Category.NONE)
            return;
        EventManager.fireEvent(new LogEventUserLog(category.getName(), toSeverity(level), message, t));
    }

    private static int toSeverity(int level) {
        switch (level) {
            case Category.ERROR:
                return Severities.ERROR;
            case Category.WARN:
                return Severities.WARN;
            case Category.INFO:
                return Severities.INFO;
            // Any other level that passes the filter in log becomes FINE.
            default:
                return Severities.FINE;
        }
    }
}
