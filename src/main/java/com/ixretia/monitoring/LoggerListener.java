package com.ixretia.monitoring;

import org.ixretia.monitoring.EventListener;

/**
 * Logger listener for <tt>EventListenerService</tt> for logging facility.
 *
 * @see org.ixretia.monitoring.EventListenerService
 */
public interface LoggerListener extends EventListener {

    /**
     * Get path for the file name of target file for logging.
     *
     * @param host Host for log path substitution.
     * @return path for the given <code>host</code> name.
     */
    String[] getLogFilePath(String host);

}
