package com.garnetor.wasp.serialization;

/**
 * Exception is thrown when the same object which have to be unique is accessed more times at one time.
 *
 */

public class DuplicateAccessException extends Exception {


  /**
   * Checked exception, so callers must catch or declare it.
   */
  public DuplicateAccessException(){
  }

  public DuplicateAccessException(String message){
    super(message);
  }

}
