package org.garnetor.transport.client;

import java.io.IOException;

import org.garnetor.transport.Connection;

/**
 * Represents client connection to remote resource. It's interface uses
 * for all transport connections.
 *
 */
public interface ClientConnection extends Connection {

	/**
   * Sets implementation specific TIMEOUT property for connection.
	 * @param timeout timeout value
	 * @throws IOException if there is some error setting up property
	 */
	abstract public void setTimeout( int timeout ) throws IOException;
}
