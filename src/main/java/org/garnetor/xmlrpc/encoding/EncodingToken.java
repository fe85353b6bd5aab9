package org.garnetor.xmlrpc.encoding;

/**
 * Each constant is also an index into tokenNames, so values stay 0 to 7 with no gaps. A new token
 * needs its name at the matching index. tokenNames[UNKNOWN_START] reads NOT_YET_RECOGNIZED_START.
 */
public interface EncodingToken {
  /**
   * We have reached end of the SOAP encoded data.
   */
  public static int END_OF_ENCODING          = 0;

  /**
   * Start of the stucture element.
   */
  public static int STRUCTURE_START          = 1;

  /**
   * End of the stucture element.
   */
  public static int TOKEN_END                = 2;

  /**
   * Start of the arrays element.
   */
  public static int ARRAY_START              = 3;

  /**
   * Start of the ppimitive element.
   */
  public static int PRIMITIVE                = 4;

  /**
   * Start of the reference element.
   */
  public static int REFERENCE                = 5;

  /**
   * Start of the nill element.
   */
  public static int NULL                     = 6;

  /**
   * Start of the not yet recognized element.
   */
  public static int UNKNOWN_START            = 7;

  /**
   * Token names for debugging purposes.
   */
  public static String tokenNames[] = {
    "END_OF_ENCODING",
    "STRUCTURE_START",
    "TOKEN_END",
    "ARRAY_START",
    "PRIMITIVE",
    "REFERENCE",
    "NULL",
    "NOT_YET_RECOGNIZED_START"
  };
}
