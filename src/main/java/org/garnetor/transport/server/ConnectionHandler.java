package org.garnetor.transport.server;

/**
 * Receives the connections of server transports, one method per transport method.
 */
public interface ConnectionHandler {

   public void handlePost(ServerConnection connection);

   public void handleGet(ServerConnection connection);

   public void handlePut(ServerConnection connection);

   public void handleDelete(ServerConnection connection);
}
