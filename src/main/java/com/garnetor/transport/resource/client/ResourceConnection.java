/*
 * Opens a read-only connection to a classpath resource named by an endpoint URI's path. The
 * constructor normalizes the path, looks it up through the thread's context class loader, then
 * falls back to the loader of this class. A missing resource or any method other than GET fails
 * with IOException. The resulting URLConnection backs a paired JdkResponse and JdkRequest held in
 * inherited fields.
 */
package com.garnetor.transport.resource.client;

import com.garnetor.transport.URIPathNormalizer;
import com.garnetor.transport.jdk.client.JdkConnection;
import com.garnetor.transport.jdk.client.JdkRequest;
import com.garnetor.transport.jdk.client.JdkResponse;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;

public class ResourceConnection extends JdkConnection {

	/**
	 * Create a new connection to a classpath resource.
	 *
	 * @param endpoint
	 *            Endpoint
	 * @exception IOException
	 *                IO Exception
	 */
	public ResourceConnection(URI endpoint, TransportMethod method)
			throws IOException {

		// Resolve the resource path from the endpoint
		String path = URIPathNormalizer.normalize(endpoint.getPath());

		// Remove trailing slash.
		if (path.endsWith("/")) {
			// Only one trailing slash is stripped, while the loop below strips every leading one,
			// since ClassLoader.getResource expects names without a leading slash.
			path = path.substring(0, path.length() - 1);
		}

		// Remove leading slash.
		while (path.startsWith("/")) {
			path = path.substring(1);
		}

		URL url = null;
		
		// Search in the context class loader first.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (null != cl) {
			url = cl.getResource(path);
		}
		
		if (null == url) {
			// The Class object for this class is loaded once and cached in the static field, and
			// its loader is then used for the lookup.
			url = (resourceConnectionClass == null ? (resourceConnectionClass = loadClass("com.garnetor.transport.resource.client.ResourceConnection")) : resourceConnectionClass).getClassLoader().getResource(path);
		}
		
		if (null == url) {
			throw new IOException("Resource '" + path
					+ "' was not found in the classpath!");
		}

		// The method is checked only after the lookup, so a missing resource reports not-found
		// even for a non-GET call.
		if (!TransportMethod.GET.equals(method)) {
			throw new IOException("Method '" + method
					+ "' isn't supported by Resource transport!");
		}

		URLConnection connection = url.openConnection();
		connection.setDoInput(true);
		
		response = new JdkResponse(connection);
		// The request shares the response's connection.
		request = new JdkRequest(connection, (JdkResponse) response);
		this.endpoint = endpoint;
		this.method = method;
	}
	static Class resourceConnectionClass;
	/**
	 * A ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError with the same
	 * message.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}

}
