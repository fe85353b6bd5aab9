package org.garnetor.xmlrpc;

/**
 * Signals that more than one header matches a given qualified name.
 */
public class MultipleHeadersException extends Exception {
  /**
   * This exception is checked and outside the MessageProcessingException hierarchy, so callers
   * catch it separately.
   */
  public MultipleHeadersException() {
  }

  public MultipleHeadersException(String reason) {
    super(reason);
  }
}
