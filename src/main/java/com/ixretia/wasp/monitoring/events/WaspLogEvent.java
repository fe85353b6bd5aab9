/*
 * Base class for these log events. The constructor loads severity, message pattern and category
 * name from the configuration WaspEventConfigurator holds for the event's type. Subclasses then
 * add message parameters, which getMessageText merges into that pattern.
 */
package com.ixretia.wasp.monitoring.events;

import com.ixretia.monitoring.LogEvent;
import com.ixretia.wasp.monitoring.WaspEventConfigurator;
import com.ixretia.wasp.monitoring.config.EventConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import org.ixretia.monitoring.Severities;

public class WaspLogEvent extends LogEvent {
    /**
     * Shared by every event after the first successful host lookup; if the lookup fails it stays
     * null and is tried again on the next call.
     */
    static String serverName = null;

    public String getServerName() {
        if (serverName != null)
            return serverName;
        try {
            serverName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // server name stays unknown
        }
        return serverName;
    }

    protected WaspLogEvent(String type) {
        this.type = type;
        WaspEventConfigurator configurator = WaspEventConfigurator.getInstance();
        EventConfig eventConfig = configurator.getEventConfig(type);
        // When the type has no configuration, severity, message and category name are not assigned
        // here.
        if (eventConfig != null) {
            severity = Severities.severityNameToInt(eventConfig.getSeverity());
            message = eventConfig.getMessage();
            categoryName = eventConfig.getCategoryName();
        }
    }

    public String getMessageText() {
        StringBuffer ret = new StringBuffer();
        ret.append("<").append(Severities.getSeverityName(severity)).append("> ");
        ret.append("<").append(type).append("> ");
        if (subsystem != null)
            ret.append("<").append(subsystem).append("> ");
        // For example, the pattern "Service {0} started" with parameters {"db"} and no subsystem
        // gives "<severity name> <WSP4003> Service db started". Without parameters, the bare
        // pattern is returned with no tags; without a pattern, only the tags are returned.
        if ((message != null) && (messageParameters != null)) {
            ret.append(MessageFormat.format(message, messageParameters));
        } else if (message != null)
            return message;
        else
            ret.toString();
        return ret.toString();
    }
}
