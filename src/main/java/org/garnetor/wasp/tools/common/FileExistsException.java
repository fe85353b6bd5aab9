/*
 * Signals that an output file already exists, with a message that names it and suggests the force
 * option.
 */
package org.garnetor.wasp.tools.common;

import java.io.File;
import java.io.IOException;

/**
 * Exception that signals an existing file harming proper behavior
 */
public class FileExistsException extends IOException {

  private String filename;

  public FileExistsException() {
  };

  public FileExistsException(File f) {
    super("Output file " + f + " already exists. Use 'force' option if you wish to overwrite it.");
    // A null File leaves filename null. Otherwise only the last name segment is kept, while the
    // String constructor keeps its argument whole.
    if (f!=null)
        filename = f.getName();
  }

  public FileExistsException(String f) {
    super("Output file " + f + " already exists. Use 'force' option if you wish to overwrite it.");
    this.filename = f;
  }

  public String getFile() { return filename; }

}
