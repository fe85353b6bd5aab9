package org.garnetor.xmlrpc;

import org.garnetor.util.WrappedException;

/**
 * Signals that a serious error occured while processing
 * <code>Message</code> object.
 *
 * @see Message
 */
public class MessageProcessingException extends WrappedException {

  // ---------------------------------------------------------------------
  // MessageProcessingException() - Constructor
  // ---------------------------------------------------------------------

  /**
   * Constructs a <code>MessageProcessingException</code> with no detail.
   */
  public MessageProcessingException() {
  }

  // ---------------------------------------------------------------------
  // MessageProcessingException() - Constructor
  // ---------------------------------------------------------------------

  /**
   * Constructs a <code>MessageProcessingException</code> detailed about
   * the fault.
   *
   * @param message   A string explaining the fault.
   */
  public MessageProcessingException(String message) {
    // Message, EncodingTokenizer and related interfaces declare this type. Catching it also
    // catches MessageCreatingException.
    super(message);
  }

  // ---------------------------------------------------------------------
  // MessageProcessingException() - Constructor
  // ---------------------------------------------------------------------

  /**
   * Constructs a <code>MessageProcessingException</code> wrapping a nested <code>Throwable</code>.
   *
   * @param message   A string explaining the fault.
   * @param reason    a <code>Throwable</code> causing this fault
   */
  public MessageProcessingException(String message, Throwable reason) {
    // The message and cause go unchanged to WrappedException. Subclasses add no fields and mirror
    // these three constructor forms.
    super(message, reason);
  }

  // ---------------------------------------------------------------------
  // MessageProcessingException() - Constructor
  // ---------------------------------------------------------------------

  /**
   * Constructs an <code>MessageProcessingException</code> wrapping a nested
   * <code>Throwable</code>.
   *
   * @param reason The <code>Throwable</code> the needs to be wrapped.
   */
  public MessageProcessingException(Throwable reason) {
    // This form is for rethrowing a lower-level failure that has no message of its own.
    super(reason);
  }
}
