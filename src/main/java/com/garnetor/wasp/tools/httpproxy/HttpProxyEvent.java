package com.garnetor.wasp.tools.httpproxy;

import java.util.EventObject;

/**
 * HttpProxyEvent class is an object created via interface HttpCall.
 *
 */
public class HttpProxyEvent extends EventObject {

  /** Object implements specific HttpCall interface. */
  private HttpCall source;

  /** Type of event. */
  int type;

  /**
   * Constructor which creates HttpProxyEvent object which implements specific
   * HttpCall interface.
   */
  public HttpProxyEvent(HttpCall comm, int type) {
    // The call is passed to EventObject as the source and also kept typed, so getHttpCall needs no
    // cast.
    super(comm);
    this.source = comm;
    // The type is stored as given; no check ties it to the HttpCall constants.
    this.type = type;
  }

  /** Returns the HttpCall object. */
  public HttpCall getHttpCall() {
    return source;
  }

  /** Returns the Type of event. */
  public int getType() {
    return type;
  }
}
