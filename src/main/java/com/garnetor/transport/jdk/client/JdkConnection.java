/*
 * Resolves an endpoint to a java.net.URL, opens a URLConnection on it and pairs that connection
 * with a JdkRequest and, for POST and GET, a JdkResponse. A "resource" endpoint is looked up on
 * the classpath; any other scheme is handed to URL directly. The response is passed to the
 * request, so closing the request opens the response's input, and both open their streams lazily
 * on first use.
 */
package com.garnetor.transport.jdk.client;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;

public class JdkConnection implements ClientConnection {
  protected URI endpoint;
  protected TransportMethod method;
  protected OutputMessage request;
  protected InputMessage response;

  protected JdkConnection() {
  }

  public JdkConnection(URI endpoint, TransportMethod method) throws java.io.IOException {
  	URL url=null;
  	if ("resource".equals(endpoint.getScheme())) {
  		String path=endpoint.getPath();
      	// Strips every leading slash, since ClassLoader.getResource takes names without one;
      	// "//a/b.xml" becomes "a/b.xml".
      	while(path.startsWith("/")) {
      		path=path.substring(1);
      	}
	    // try the context class loader first, then this class's loader
	    ClassLoader packageClassloader=Thread.currentThread().getContextClassLoader();
	    if (packageClassloader!=null) {
  			url=packageClassloader.getResource(path);
	    }
  		if (url==null) {
  			// Falls back to the loader of JdkConnection itself, storing the Class in
  			// jdkConnectionClass on the first lookup and reusing it afterwards.
  			url=((jdkConnectionClass == null) ? (jdkConnectionClass=classForName("com.garnetor.transport.jdk.client.JdkConnection")) : jdkConnectionClass).getClassLoader().getResource(path);
      	}
  		if (url==null) {
  			throw new java.io.IOException("Resource '"+path+"' was not found in the classpath");
      	}
    } else {
  		// URL throws MalformedURLException, an IOException, when no protocol handler knows the
  		// scheme.
  		url=new URL(endpoint.toExternalForm());
  	}
    // openConnection does not connect yet; the streams are opened later by JdkRequest and
    // JdkResponse.
    URLConnection connection=url.openConnection();
    // The do-input and do-output flags must be set before the connection connects, which is why
    // they are set here before any stream is touched.
    if (method==TransportMethod.POST) {
      connection.setDoInput(true);
      response=new JdkResponse(connection);
      connection.setDoOutput(true);
      request=new JdkRequest(connection,(JdkResponse)response);
    } else if (method==TransportMethod.GET) {
      connection.setDoInput(true);
      response=new JdkResponse(connection);
      request=new JdkRequest(connection,(JdkResponse)response);
    } else if (method==TransportMethod.PUT) {
      // PUT and DELETE get no response message, so getInputMessage returns null for them and
      // closing their request opens no input stream.
      response=null;
      connection.setDoOutput(true);
      request=new JdkRequest(connection,null);
    } else if (method==TransportMethod.DELETE) {
      response=null;
      request=new JdkRequest(connection,null);
    } else {
      throw new java.io.IOException("Method "+method+" isn't supported for JDK transport");
    }
    // The HTTP verb is set only on HTTP connections; for other schemes the method only decides the
    // input and output flags.
    if (connection instanceof HttpURLConnection) {
    	((HttpURLConnection)connection).setRequestMethod(method.toString());
    }
    this.endpoint = endpoint;
    this.method = method;
  }

  public void setTimeout(int time) {
  }

  public InputMessage getInputMessage() {
    return response;
  }

  public void setInputMessage(InputMessage message) {
    response=message;
  }

  public OutputMessage getOutputMessage() {
    return request;
  }

  public void setOutputMessage(OutputMessage message) {
    request=message;
  }

  public TransportMethod getMethod() {
    return method;
  }

  public URI getURI() {
    return endpoint;
  }
  
  /**
   * Filled by the first classpath fallback and reused on later ones.
   */
  static Class jdkConnectionClass;

  static Class classForName(String className) {
	  try {
		  return Class.forName(className);
	  } catch (ClassNotFoundException ex) {
		  // Rethrown as an Error, so a missing class is not caught by callers that handle only
		  // IOException.
		  throw new NoClassDefFoundError(ex.getMessage());
	  }
  }
}
