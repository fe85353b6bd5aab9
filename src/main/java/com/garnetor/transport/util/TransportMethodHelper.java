/*
 * Maps a TransportMethod to the US-ASCII bytes of its name. The bytes are encoded once at class
 * load and the same arrays are returned on every call, so callers must not modify them.
 */
package com.garnetor.transport.util;

import java.io.UnsupportedEncodingException;

import org.garnetor.transport.TransportMethod;
import org.garnetor.util.RuntimeWrappedException;

public class TransportMethodHelper {
  private static final byte[] __POST;
  private static final byte[] __GET;
  private static final byte[] __PUT;
  private static final byte[] __DELETE;

  static {
    try {
      __POST = TransportMethod.POST.toString().getBytes("US-ASCII");
      __GET = TransportMethod.GET.toString().getBytes("US-ASCII");
      __PUT = TransportMethod.PUT.toString().getBytes("US-ASCII");
      __DELETE = TransportMethod.DELETE.toString().getBytes("US-ASCII");
    } catch (UnsupportedEncodingException e) {
      // US-ASCII is a standard charset on every Java platform, so this wrap only satisfies the
      // checked exception.
      throw new RuntimeWrappedException(e);
    }
  }
  
  public static byte[] toBytes(TransportMethod method) {
    try {
      // Dispatches on value(): 0 to 3 select the cached names, and any other value gets a freshly
      // encoded placeholder instead of an exception.
      switch (method.value()) {
        case 0:
          return __POST;
        case 1:
          return __GET;
        case 2:
          return __PUT;
        case 3:
          return __DELETE;
        default:
          return "Invalid state".getBytes("US-ASCII");
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeWrappedException(e);
    }
  }
  
}
