/*
 * Declares a single callback that is handed the Connection about to enter processing.
 */
package com.garnetor.wasp.interceptor;

import org.garnetor.transport.Connection;

public interface ProcessingMonitor {
    void onEnterProcessing(Connection connection);
}
