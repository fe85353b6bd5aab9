/*
 * Builds a USR4005 user log event; its category name and message are kept only as its two message
 * parameters.
 */
package com.ixretia.wasp.monitoring.events;

public class LogEventUserLog extends WaspLogEvent {
    public static final String TYPE = "USR4005";

    public LogEventUserLog(String categoryName, int severity, String msg, Throwable t) {
        super(TYPE);
        setThrowable(t);
        setSeverity(severity);
        setMessageParameters(new String[] {categoryName, msg});
    }
}
