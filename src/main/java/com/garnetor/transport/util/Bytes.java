/*
 * Parses hexadecimal, decimal and simple fractional numbers straight from ASCII bytes in the slice
 * buffer[off, off+len) without first building a String, and finds a byte in such a slice. Any byte
 * outside the accepted set raises NumberFormatException, with the slice as its text.
 */
package com.garnetor.transport.util;

public class Bytes {

  /**
   * Accepts digits and either case of A to F; for example "1aF" gives (1*16+10)*16+15 = 431. An
   * empty slice returns 0, no sign is accepted, and results beyond int range wrap around.
   */
  public static int parseHexInt(byte[] buffer, int off, int len) {
    int ret = 0;
    
    for (int i = off; i < off + len; i++) {
      if (buffer[i] >= '0' && buffer[i] <= '9') {
        ret = ret * 16 + buffer[i] - '0';
      } else if (buffer[i] >= 'A' && buffer[i] <= 'F') {
        ret = ret * 16 + buffer[i] - 'A' + 10;
      } else if (buffer[i] >= 'a' && buffer[i] <= 'f') {
        ret = ret * 16 + buffer[i] - 'a' + 10;
      } else {
        throw new NumberFormatException(new String(buffer, 0, off, len));
      }
    }

    return ret;
  }

  /**
   * Accepts digits only, with no sign; an empty slice returns 0.
   */
  public static int parseInt(byte[] buffer, int off, int len) {
    int ret = 0;
    
    for (int i = off; i < off + len; i++) {
      if (buffer[i] >= '0' && buffer[i] <= '9') {
        ret = ret * 10 + buffer[i] - '0';
      } else {
        throw new NumberFormatException(new String(buffer, 0, off, len));
      }
    }

    return ret;
  }

  /**
   * divider counts the dot plus each digit after it. For example, "12.34" accumulates 1234 with
   * divider 3, then divides by 10^2 to give 12.34. Without a dot the digit total is returned as
   * is.
   */
  public static float parseFloat(byte[] buffer, int off, int len) {
    float ret = 0f;
    int divider = 0;
    
    for (int i = off; i < off + len; i++) {
      switch (buffer[i]) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          ret = ret * 10f + buffer[i] - (float)'0';
          
          if (divider > 0) {
            divider++;
          }
          
          break;
        case '.':
          divider = 1;
          break;
        default:
          throw new NumberFormatException(new String(buffer, 0, off, len));
      }
    }

    if (divider > 0) {
      // divider - 1 digits follow the dot
      return ret / (float)Math.pow(10, divider - 1);
    } else {
      return ret;
    }
  }

  /**
   * Returns the absolute index within buffer, not one relative to off, or -1 if ch is not in the
   * slice.
   */
  public static int indexOf(byte[] buffer, int off, int len, byte ch) {
    for (int i = off; i < off + len; i++)
    if (buffer[i] == ch) {
        return i;
    }

    return -1;
  }

}
