/*
 * Checked exception that EncodingTokenWriter.setEncoding declares for an unrecognized or
 * unsupported encoding style URI.
 */
package org.garnetor.xmlrpc.encoding;

public class NoSuchEncodingException extends Exception {
  public NoSuchEncodingException() {
  }

  /**
   * Passes the text to Exception, so getMessage() returns it.
   */
  public NoSuchEncodingException(String s) {
    super(s);
  }
}
