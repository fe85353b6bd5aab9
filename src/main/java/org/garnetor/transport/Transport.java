package org.garnetor.transport;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

/**
 * A transport for one URI scheme. A server transport (type bit 1) passes
 * incoming connections to its ConnectionHandler; a client transport (type
 * bit 2) opens ClientConnections.
 */
public interface Transport {

   public void load(Configurable config);

   public void destroy();

   /** Starts the server, on the given address or (null) on the configured one. */
   public void start(URI uri) throws TransportStartException;

   public void stop();

   /**
    * Endpoint's client transport lookup reads the getType bits, not this flag.
    */
   public boolean isStarted();

   /** @return the previous handler */
   public ConnectionHandler setHandler(ConnectionHandler handler);

   /** @return the supported TransportMethods */
   public Set getMethods();

   /**
    * Endpoint passes itself as uri and may pass null properties. It calls this only for a method
    * found in getMethods, so that set must hold TransportMethod constants.
    */
   public ClientConnection newConnection(URI uri, TransportMethod method, Map properties) throws IOException;

   /** @return bit 1 set for a server, bit 2 set for a client transport */
   public int getType();

   /** @return the path of the URI relative to this server, or null when it is not served here */
   public String getLocalPath(URI uri);

   /** @return the endpoints under which this server serves the relative path */
   public Endpoint[] getAbsolutePath(String path) throws MalformedURLException;
}
