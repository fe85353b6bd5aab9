package org.garnetor.transport.server;

import org.garnetor.transport.Connection;
import org.garnetor.transport.TransportMethod;

/**
 * Connection received by a server transport.
 */
public interface ServerConnection extends Connection {

   /** @return address of the client that opened the connection */
   public String getClientAddress();

   public TransportMethod getMethod();
}
