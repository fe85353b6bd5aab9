/*
 * Unchecked exception holding the name of an option registered twice, which it renders as a
 * localized message from the bundle.
 */
package org.ixretia.getopt.manager;

/**
 * Exception for duplicated options.
 */
public class DuplicatedOptionException extends RuntimeException {

  private String option = null;

  public DuplicatedOptionException(char option) {
    this.option = String.valueOf(option);
  }

  public DuplicatedOptionException(String option) {
    this.option = option;
  }


  public String toString() {
    // The option is the single format argument, so a {0} placeholder in the pattern receives it.
    return GetoptBundle.getString("ixretia.getopt.registeredOption", option);
  }
}
