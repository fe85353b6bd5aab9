package org.ixretia.monitoring;

/**
 * Internal logging of the monitoring layer: the log4j 1.2 LogLog (debug, warn, error to System.err).
 */
public class LogLog extends org.apache.log4j.helpers.LogLog {
}
