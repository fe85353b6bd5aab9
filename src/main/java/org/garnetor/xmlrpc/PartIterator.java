package org.garnetor.xmlrpc;

import java.util.NoSuchElementException;

/**
 * Iterator over multiple XML-RPC message parts.
 */
public interface PartIterator {
  /**
   * Indicates whether there is a next Body part.
   *
   * @return   <code>true</code> if next part exists, <code>false</code> otherwise
   *
   * @throws MessageProcessingException  if there is an error processing incoming
   *                                     message
   */
  public boolean hasNext()
      throws MessageProcessingException;

  /**
   * Advances to next body part and returns it. The
   * behavior of this method is undefined if there is
   * no next Body part.
   *
   * @throws MessageProcessingException  if there is an error processing incoming
   *                                     message
   *
   * @throws NoSuchElementException if there is no next part.
   */
  public MessagePart next()
      throws MessageProcessingException,
             NoSuchElementException;
}
