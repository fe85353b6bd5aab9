/*
 * Output message that writes to a URLConnection's output stream, which is opened only when the
 * first write, flush or close arrives. Headers become request properties, which the JDK accepts
 * only before the connection connects. Closing the request also opens the paired response's input,
 * which for HTTP sends the request and reads the reply.
 */
package com.garnetor.transport.jdk.client;

import java.net.URLConnection;

import org.garnetor.transport.RawOutputMessage;

public class JdkRequest extends RawOutputMessage {
	private URLConnection connection;
	private JdkResponse response;
	
	public JdkRequest(URLConnection connection, JdkResponse response) {
		// No stream exists yet; letsGo supplies it on first use.
		super(null);
		this.connection=connection;
		this.response=response;
	}

	public void setStatusCode(int sc) {
		// Goes through the inherited setIntHeader under the name x-wasp-sc.
		setIntHeader("x-wasp-sc",sc);
	}
	public void setStringHeader(String name, String value) {
		connection.setRequestProperty(name,value);
	}

	public void write(byte[] b) throws java.io.IOException {
		letsGo();
		getWrappedStream().write(b);
	}

	public void write(byte[] b, int off, int len) throws java.io.IOException {
		letsGo();
		getWrappedStream().write(b,off,len);
	}

	public void write(int b) throws java.io.IOException {
		letsGo();
		getWrappedStream().write(b);
	}

	public void flush() throws java.io.IOException {
		letsGo();
		getWrappedStream().flush();
	}

	public void close() throws java.io.IOException {
		letsGo();
		getWrappedStream().close();
		// Null for PUT and DELETE, whose connection has no JdkResponse.
		if (response!=null) {
			response.letsGo();
		}
	}
	
	// opens the connection's output stream lazily on first use
	void letsGo() throws java.io.IOException {
		// getOutputStream connects the connection, so headers set after the first write or flush
		// can no longer reach the request.
		if (getWrappedStream()==null) {
			setWrappedStream(connection.getOutputStream());
		}
	}
}
