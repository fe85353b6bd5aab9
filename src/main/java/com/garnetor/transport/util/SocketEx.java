/*
 * Abstract handle for a pooled connection. Callers use the public input and output streams, open
 * and close the connection, tune its timeout and periodic refresh, and call release to hand it
 * back. ext is an untyped slot that this class never reads.
 */
package com.garnetor.transport.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Map;

public abstract class SocketEx {
  /**
   * In SocketPool's implementation, open assigns both streams, so they are usable only after open.
   */
  public InputStream input;
  public OutputStream output;
  public Object ext;

  public abstract void release();

  public abstract void open() throws UnknownHostException, IOException;
  public abstract void close() throws IOException;

  public abstract void setProperties(Map properties);
  public abstract Map getProperties();

  public abstract void setTimeout(int millis) throws IOException;
  public abstract int getTimeout();

  public abstract int getPort();

  public abstract void setUpdateInterval(int millis);
  public abstract int getUpdateInterval();

  /**
   * returns true, if the connection hasn't been used yet
   */
  public abstract boolean isFresh();
}
