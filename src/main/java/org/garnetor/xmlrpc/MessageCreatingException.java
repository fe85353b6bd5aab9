package org.garnetor.xmlrpc;

/**
 * Signals that a serious error occured while creating
 * <code>Message</code> object.
 *
 * @see Message
 */
public class MessageCreatingException extends MessageProcessingException {
  // ---------------------------------------------------------------------
  // MessageCreatingException() - Constructor
  // ---------------------------------------------------------------------

  /**
   * Constructs a <code>MessageCreatingException</code> with no detail.
   */
  public MessageCreatingException() {
  }

  // ---------------------------------------------------------------------
  // MessageCreatingException() - Constructor
  // ---------------------------------------------------------------------

  /**
   * Constructs a <code>MessageCreatingException</code> detailed about
   * the fault.
   *
   * @param message   A string explaining the fault.
   */
  public MessageCreatingException(String message) {
    // This class extends MessageProcessingException, so a catch of that type also catches creation
    // failures. Put a more specific catch block first.
    super(message);
  }

  // ---------------------------------------------------------------------
  // MessageCreatingException() - Constructor
  // ---------------------------------------------------------------------

  /**
   * Constructs a <code>MessageCreatingException</code> wrapping a nested <code>Throwable</code>.
   *
   * @param message   A string explaining the fault.
   * @param reason    a <code>Throwable</code> causing this fault
   */
  public MessageCreatingException(String message, Throwable reason) {
    // Both arguments go unchanged to the matching parent constructor. This class adds no state of
    // its own.
    super(message, reason);
  }

  // ---------------------------------------------------------------------
  // MessageCreatingException() - Constructor
  // ---------------------------------------------------------------------

  /**
   * Constructs a <code>MessageCreatingException</code> wrapping a nested
   * <code>Throwable</code>.
   *
   * @param reason The <code>Throwable</code> the needs to be wrapped.
   */
  public MessageCreatingException(Throwable reason) {
    // This form takes only the cause, for rethrowing a lower-level failure.
    super(reason);
  }
}
