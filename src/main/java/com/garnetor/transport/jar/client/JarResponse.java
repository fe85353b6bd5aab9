/*
 * Input message whose body bytes come from the given stream, passed on to RawInputMessage, while
 * status code and headers are delegated to a wrapped message. JarConnection pairs the nested
 * connection's input message with a JAR stream positioned at the requested entry.
 */
package com.garnetor.transport.jar.client;

import java.io.InputStream;
import java.util.Set;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.RawInputMessage;

public class JarResponse extends RawInputMessage {
	private InputMessage wrappedMessage;
	
  public JarResponse(InputMessage wrappedMessage, InputStream jarStream) throws java.io.IOException {
    super(jarStream);
    this.wrappedMessage=wrappedMessage;
  }

  public int getStatusCode() throws java.io.IOException {
    return wrappedMessage.getStatusCode();
  }
  public Set getHeaderNames() throws java.io.IOException {
    return wrappedMessage.getHeaderNames();
  }
  public String getStringHeader(String name) throws java.io.IOException {
    return wrappedMessage.getStringHeader(name);
  }
}
