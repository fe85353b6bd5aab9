package org.garnetor.transport;

import java.net.MalformedURLException;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.Endpoint;

/**
 * Registry of the transports, bound as "org.garnetor.transport.TransportRepository".
 */
public interface TransportRepository {

   /** @return the transports registered for the scheme (empty when none) */
   public Transport[] getTransportForScheme(String scheme);

   /**
    * Endpoint finds the repository through Context.getInstance under the name in the class
    * comment. Without it Endpoint finds no client transport.
    */
   public String getLocalPath(URI uri);

   public Endpoint[] getAbsolutePath(String path) throws MalformedURLException;

   /** Registers a server transport, with defaults from the default server of its scheme. */
   public Transport addServer(Configurable config, boolean startPreloaded) throws TransportStartException;

   public Transport addTransport(Configurable config, boolean startPreloaded) throws TransportStartException;

   /** @return the removed transport or null */
   public Transport removeTransport(String name);
}
