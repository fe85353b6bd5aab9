/*
 * Looks up message text in one resource bundle for the default locale and can fill its
 * placeholders through MessageFormat. Every overload returns the key wrapped in question marks,
 * such as ???a.b??? for key a.b, instead of throwing when the key is absent.
 */
package org.ixretia.getopt.manager;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Wrapper over ResourceBundle.
 */
public class GetoptBundle {

  private static final String BUNDLE_NAME = "org.ixretia.getopt.MessagesBundle";

  /**
   * Loaded once at class initialization; if the bundle cannot be found, getBundle throws and the
   * class fails to initialize.
   */
  private static ResourceBundle bundle =
    ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());

  public static String getString(String key) {
    try {
      return bundle.getString(key);
    }
    catch (MissingResourceException ex) {
      return new StringBuffer()
        .append("???").append(key).append("???").toString();
    }
  }


  public static String getString(String key, Object param) {
    try {
      String keyValue = bundle.getString(key);
      // Only a missing key is caught; a malformed pattern makes MessageFormat throw
      // IllegalArgumentException.
      return MessageFormat.format(keyValue, param);
    }
    catch (MissingResourceException ex) {
      return new StringBuffer()
        .append("???").append(key).append("???").toString();
    }
  }


  public static String getString(String key, Object[] params) {
    try {
      String keyValue = bundle.getString(key);
      return MessageFormat.format(keyValue, params);
    }
    catch (MissingResourceException ex) {
      return new StringBuffer()
        .append("???").append(key).append("???").toString();
    }
  }
}
