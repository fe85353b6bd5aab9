/*
 * Builds the WSP4002 server stop event, with the local host name as its only message parameter.
 */
package com.ixretia.wasp.monitoring.events;

public class LogEventServerStop extends WaspLogEvent {
    public static final String TYPE = "WSP4002";

    public LogEventServerStop() {
        super(TYPE);

        Object msgParams[] = new Object[] {this.getServerName()};
        setMessageParameters(msgParams);
    }
}
