package com.garnetor.wasp.tools.httpproxyimpl;

import com.garnetor.wasp.tools.httpproxy.HttpCall;

/**
 * This class represents HTTP call and its request and response messages.
 *
 */
public class HttpCallImpl implements HttpCall {
  private int messageType;
  private String protocol;
  private String hostName;
  private String url;
  private String completeURL;
  private int hostPort;
  private String requestMessage;
  private String responseMessage;
  private long uKey;

  public HttpCallImpl(long key) {
    this.uKey = key;
  }

  /**
   * Returns unique identifier of this object.
   */
  public long getKey() {
    return uKey;
  }

  /** Returns if the message is response or request. */

  public int getMessageType() {
    return messageType;
  }

  /** Returns the remote host name. */

  public String getHostName() {
    return hostName;
  }

  /** Sets the remote host name. */

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  /** Returns the port number. */

  public int getHostPort() {
    return hostPort;
  }

  /** Sets the port number. */

  public void setHostPort(int hostPort) {
    this.hostPort = hostPort;
  }

  /** Returns text message from request object. */

  public String getRequestMessage() {
    return requestMessage;
  }

  /** Sets text message into request object. */

  public void setRequestMessage(String requestMessage) {
    this.requestMessage = requestMessage;
  }

  /** Returns text message from response object. */

  public String getResponseMessage() {
    return responseMessage;
  }

  /** Sets  text message into response object. */

  public void setResponseMessage(String responseMessage) {
    this.responseMessage = responseMessage;
  }

  /** Set text messageinto proper object depending on messageType. */

  public synchronized void setMessage(String data, int messageType) {
    // Null data is ignored entirely, leaving both the stored messages and the message type
    // unchanged.
    if (data == null) {
      return;
    }

    switch (messageType) {
      case REQUEST:
        this.messageType = REQUEST;
        requestMessage = data;
        break;
      case RESPONSE:
        this.messageType = RESPONSE;
        responseMessage = data;
        break;
      // An unknown type marks the call UNKNOWN but keeps any request or response text stored
      // before.
      default:
        this.messageType = UNKNOWN;
    }
  }

  /** Returns the URL path. */
  public String getUrlPath() {
    return url;
  }

  /** Sets the URL path. */
  public void setUrlPath(String urlPath) {
    this.url = urlPath;
  }

  /** Returns the full URL host with URL path. */
  public String getURL() {
    return completeURL;
  }

  /** Sets the full URL host with URL path. */
  public void setURL(String urlPath) {
    this.completeURL = urlPath;
  }

  /** Returns the protocol 'http' or 'https'. */

  public String getProtocol() {
    return protocol;
  }

  /** Sets the protocol 'http' or 'https'. */

  public void setProtocol(String proto) {
    this.protocol = proto;
  }

  /** Returns true if both request and response messages are stored. */
  public boolean isCallComplete() {
    // Complete means both texts are non-null; empty strings count as present.
    return ((getRequestMessage() != null) && (getResponseMessage() != null)) ? true : false;
  }
}
