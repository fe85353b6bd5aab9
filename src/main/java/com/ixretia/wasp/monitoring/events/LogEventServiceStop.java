/*
 * Builds the WSP4004 service stop event, where the service name is also the only message
 * parameter. A later setServiceName changes only the field and leaves that parameter as it was.
 */
package com.ixretia.wasp.monitoring.events;

public class LogEventServiceStop extends WaspLogEvent {
    String serviceName;

    public static final String TYPE = "WSP4004";

    public LogEventServiceStop(String serviceName) {
        super(TYPE);

        this.serviceName = serviceName;
        Object msgParams[] = new Object[] {serviceName};
        setMessageParameters(msgParams);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
