/*
 * Input message over a URLConnection, whose stream letsGo opens on the first read, status or
 * header call. Each InputStream method is forwarded to that stream. The status comes from
 * HttpURLConnection when the connection is one, otherwise from the x-wasp-sc header.
 * JdkRequest.close also calls letsGo, so the reply is fetched as soon as the request body is
 * finished.
 */
package com.garnetor.transport.jdk.client;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import org.garnetor.transport.RawInputMessage;

public class JdkResponse extends RawInputMessage {
	private URLConnection connection;
	/**
	 * Built by the first getHeaderNames call and returned as is afterwards.
	 */
	private Set headerSet;
	
	public JdkResponse(URLConnection connection) {
		super(null);
		this.connection=connection;
	}

	public int getStatusCode() throws java.io.IOException {
		letsGo();
		if (connection instanceof HttpURLConnection) {
			return ((HttpURLConnection)connection).getResponseCode();
		} else {
			// Non-HTTP connections have no status line, so the code is read from the x-wasp-sc
			// header through the inherited getIntHeader.
			return getIntHeader("x-wasp-sc");
		}
	}
	public Set getHeaderNames() throws java.io.IOException {
		if (headerSet==null) {
			letsGo();
			headerSet=new HashSet(20);
			String headerName=null;
			// Starts at 1 since for HTTP field 0 is the status line, whose key is null; it stops
			// at the first index with no key.
			for(int headerFieldNdex=1; (headerName=connection.getHeaderFieldKey(headerFieldNdex)) != null; headerFieldNdex++) {
				headerSet.add(headerName);
			}
		}
		return headerSet;
	}
	public String getStringHeader(String name) throws java.io.IOException {
		letsGo();
		// Returns null when the header is absent, as URLConnection.getHeaderField does.
		return connection.getHeaderField(name);
	}
	
	public int read() throws java.io.IOException {
		letsGo();
		return getWrappedStream().read();
	}
	
	public int read(byte[] b) throws java.io.IOException {
		letsGo();
		return	getWrappedStream().read(b);
	
	}
	
	public int read(byte[] b, int off, int len) throws java.io.IOException {
		letsGo();
		return	getWrappedStream().read(b,off,len);
	}
	
	public long skip(long n) throws java.io.IOException {
		letsGo();
		return getWrappedStream().skip(n);
	}
	
	public int available() throws java.io.IOException {
		letsGo();
		return getWrappedStream().available();
	}
	
	public void close() throws java.io.IOException {
		letsGo();
		getWrappedStream().close();
	}
	
	public void mark(int readlimit) {
		// mark declares no IOException, so a failure to open the stream is swallowed and no mark
		// is set.
		try {
			letsGo();
			getWrappedStream().mark(readlimit);
		} catch (java.io.IOException ex) {}
	}
	
	public void reset() throws java.io.IOException {
		letsGo();
		getWrappedStream().reset();
	}
	
	public boolean markSupported() {
		try {
			letsGo();
			return getWrappedStream().markSupported();
		} catch (java.io.IOException ex) {}
		// Reached only when opening the stream failed, in which case marking is reported as
		// unsupported.
		return false;
	}
	
	// opens the connection's input stream lazily on first use
	void letsGo() throws java.io.IOException {
		// Only the first call opens a stream; later calls keep the wrapped one.
		if (getWrappedStream()==null) {
			try {
				setWrappedStream(connection.getInputStream());
			} catch (java.io.IOException ex) {
				// An HTTP error status makes getInputStream throw; its body is read from the error
				// stream instead, so the status code can still be returned.
				if (!(connection instanceof HttpURLConnection) || ((HttpURLConnection)connection).getErrorStream()==null)
					throw ex;
				setWrappedStream(((HttpURLConnection)connection).getErrorStream());
			}
		}
	}
}
