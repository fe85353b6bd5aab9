package org.garnetor.xml.schema;

import org.garnetor.util.UserErrorNotificationStatus;
import org.garnetor.util.WrappedException;

/**
 * Error raised while handling schemas that also records whether the user has already been told
 * about it. Constructors that wrap a cause copy that flag from the cause when the cause implements
 * the same status interface. Otherwise the flag starts false and can be set later through
 * setUserErrorReported.
 */
public class SchemaException extends WrappedException implements UserErrorNotificationStatus {

  boolean userErrorReported = false;

  public SchemaException() {
    super();
  }

  public SchemaException(String message) {
    super(message);
  }

  public SchemaException(String message, Throwable reason) {
    super(message, reason);
    if (reason instanceof UserErrorNotificationStatus) {
      userErrorReported = ((UserErrorNotificationStatus) reason).getUserErrorReported();
    }
  }

  public SchemaException(Throwable reason) {
    super(reason);
    if (reason instanceof UserErrorNotificationStatus) {
      userErrorReported = ((UserErrorNotificationStatus) reason).getUserErrorReported();
    }
  }

  public void setUserErrorReported(boolean userErrorReported) {
    this.userErrorReported = userErrorReported;
  }

  public boolean getUserErrorReported() {
    return userErrorReported;
  }

}
