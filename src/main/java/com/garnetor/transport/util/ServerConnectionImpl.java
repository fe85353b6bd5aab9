/*
 * Holds one server-side exchange: the method, URI and client address are fixed at construction,
 * and the request and response messages are attached later through setters. Both messages are null
 * until set, and the object only stores and returns these values.
 */
package com.garnetor.transport.util;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.server.ServerConnection;

public class ServerConnectionImpl implements ServerConnection {
  private InputMessage  request;
  private OutputMessage response;
  private TransportMethod method;
  private URI uri;
  private String clientAddress;

  public ServerConnectionImpl(TransportMethod method, URI uri, String clientAddress) {
    this.method = method;
    this.uri = uri;
    this.clientAddress = clientAddress;
  }

  //
  // org.garnetor.transport.server.ServerConnection interface
  //
  public InputMessage getInputMessage() {
    return request;
  }

  public void setInputMessage(InputMessage inputMessage) {
    this.request = inputMessage;
  }

  public OutputMessage getOutputMessage() {
    return response;
  }

  public void setOutputMessage(OutputMessage outputMessage) {
    this.response = outputMessage;
  }

  public URI getURI() {
    return uri;
  }

  public String getClientAddress() {
    return clientAddress;
  }

  public TransportMethod getMethod() {
    return method;
  }

}
