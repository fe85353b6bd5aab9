/*
 * Builds the WSP4005 server log event, which carries a log category name and message text. The
 * severity passed in replaces the one taken from the type's configuration. The category and
 * message become the two message parameters.
 */
package com.ixretia.wasp.monitoring.events;

public class LogEventServerLog extends WaspLogEvent {
    String logCategoryName;
    String logMessage;

    public static final String TYPE = "WSP4005";

    public LogEventServerLog(String categoryName, int severity, String msg, Throwable t) {
        super(TYPE);
        logCategoryName = categoryName;
        logMessage = msg;
        setThrowable(t);
        setSeverity(severity);
        messageParameters = new String[] {categoryName, msg};
    }

    public String getLogCategoryName() {
        return logCategoryName;
    }

    public void setLogCategoryName(String logCategoryName) {
        this.logCategoryName = logCategoryName;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }
}
