package com.garnetor.wasp.tools.httpproxy;

/**
 * This interface represents HTTP call and its request and response messages.
 *
 */
public interface HttpCall {

  /**
   * UNKNOWN is the message type for any value other than REQUEST or RESPONSE.
   */
  public final static int UNKNOWN = -1;

  public final static int REQUEST = 0;

  public final static int RESPONSE = 1;

  /**
   * Returns unique identifier of this object.
   */
  public long getKey();

  /**
   * Returns if this object represent REQUEST, RESPONSE or
   * unknown message.
   */
  public int getMessageType();

  /**
   * Returns target host name.
   */
  public String getHostName();

  /**
   * Returns target port.
   */
  public int getHostPort();

  /**
   * Returns the HTTP request message content.
   */
  public String getRequestMessage();

  /**
   * Returns the HTTP response message content.
   */
  public String getResponseMessage();

  /**
   * Returns the URL path.
   */
  public String getUrlPath();

  /**
   * Returns the full URL host with URL path.
   */
  public String getURL();

  /**
   * Returns the protocol 'http' or 'https'.
   */
  public String getProtocol();

  /**
   * Returns true if both request and response messages are stored.
   */
  public boolean isCallComplete();
}
