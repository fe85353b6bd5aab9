package org.garnetor.util;

/**
 * Implemented by exceptions that know whether their error has already been reported to the
 * user.
 */
public interface UserErrorNotificationStatus {

    boolean getUserErrorReported();
}
