package com.garnetor.transport.resource.client;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

/**
 * Transport class for client connection to a resource.
 * 
 */
public class ResourceTransport implements Transport {

	// A set containing the Resource method
	private static final HashSet methods;

	// Initialize static fields
	static {
		// Only GET, matching the check in ResourceConnection.
		methods = new HashSet(1);
		methods.add(TransportMethod.GET);
	}

	/**
	 * Client-only transport: lifecycle and handler calls do nothing, and it never reports itself
	 * started.
	 */
	public void load(Configurable c) {
	}

	public void destroy() {
	}

	public void start(URI address) {
	}

	public void stop() {
	}

	public boolean isStarted() {
		return false;
	}

	public ConnectionHandler setHandler(ConnectionHandler handler) {
		return null;
	}

	/**
	 * Start a new Resource connection to the specified endpoint.
	 */
	public ClientConnection newConnection(URI endpoint, TransportMethod method,
			Map properties) throws IOException {
		return new ResourceConnection(endpoint, method);
	}

	/**
	 * Return the supported transport methods.
	 */
	public Set getMethods() {
		// Every caller gets the same static set, so a change to it is seen by all.
		return methods;
	}

	/**
	 * Get the type of the transport i.e. CLIENT.
	 */
	public int getType() {
		return 2;
	}

	/**
	 * Resources do not expose endpoint paths.
	 */
	public String getLocalPath(URI address) {
		return null;
	}

	/**
	 * Resources do not expose endpoint paths.
	 */
	public Endpoint[] getAbsolutePath(String path) {
		return null;
	}

}
