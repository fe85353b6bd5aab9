/*
 * Builds the WSP4001 server start event, with the local host name as its only message parameter.
 */
package com.ixretia.wasp.monitoring.events;

public class LogEventServerStart extends WaspLogEvent {    
    public static final String TYPE = "WSP4001";

    public LogEventServerStart() {
        super(TYPE);

        Object msgParams[] = new Object[] {this.getServerName()};
        setMessageParameters(msgParams);
    }
}
