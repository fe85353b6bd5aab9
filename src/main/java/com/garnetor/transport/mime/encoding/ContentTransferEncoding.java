package com.garnetor.transport.mime.encoding;

/**
 * Value Object.
 * (Enumeration)
 *
 * Holds attributes for Content-Transfer-Encoding allowed values
 */
public final class ContentTransferEncoding {


    /**
   * Name of the MIME header carrying the transfer encoding.
   */
  public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

  /******************************************************************************************************/

  /** Encoding signifying use of binary transfer encoding. */
  public static final ContentTransferEncoding ENC_BINARY = new ContentTransferEncoding("binary");

  /**
   * A <code>ContentTransferEncoding</code> constant - signifies 7 bit transfor encodding. Used to define encoding as "7bit" not encoding!
   */
  public static final ContentTransferEncoding ENC_7BIT = new ContentTransferEncoding("7bit");

  /** A <code>ContentTransferEncoding</code> constant - signifies 8 bit transfor encodding. Used to define encoding as "8bit" not encoding */
  public static final ContentTransferEncoding ENC_8BIT = new ContentTransferEncoding("8bit");

  /** A <code>ContentTransferEncoding</code> constant - signifies base 64 transfor encodding. */
  public static final ContentTransferEncoding ENC_BASE64 = new ContentTransferEncoding("base64");

  /** A <code>ContentTransferEncoding</code> constant - signifies quoted-printable transfor encodding. */
  public static final ContentTransferEncoding ENC_QUOTED_PRINTABLE = new ContentTransferEncoding("quoted-printable");

  /******************************************************************************************************/
  /** Field codes header value string as will be placed in Mime Header */
  private final String headerValue;


  /*************************************************************************************************************/
/* Constructors                                                                                              */
 /*************************************************************************************************************/

  private ContentTransferEncoding(String headerValue) {
    // Constructor is private so only the five constants exist; identity comparison with == is
    // therefore valid.
    this.headerValue = headerValue;
  }


  /*************************************************************************************************************/
/* Methods                                                                                                   */
 /*************************************************************************************************************/

  public String toString() {
    return headerValue;
  }

  /** Returns string value of Header */
  public String getHeaderValue() {
    return headerValue;
  }


  /*************************************************************************************************************/
/* static Methods                                                                                            */
 /*************************************************************************************************************/

  /**
   * @param val one of the header values of the encoding constants
   * @return properformated ContentTransferEncoding
   * @throws IllegalArgumentException if <CODE>val</CODE> is not recognized
   */
  public static ContentTransferEncoding valueOf(String val) {
    // Case is ignored; null or an unknown value falls through to the exception.
    if (ENC_BINARY.getHeaderValue().equalsIgnoreCase(val)) {
      return ENC_BINARY;
    }
    else if (ENC_7BIT.getHeaderValue().equalsIgnoreCase(val)) {
      return ENC_7BIT;
    }
    else if (ENC_8BIT.getHeaderValue().equalsIgnoreCase(val)) {
      return ENC_8BIT;
    }
    else if (ENC_BASE64.getHeaderValue().equalsIgnoreCase(val)) {
      return ENC_BASE64;
    }
    else if (ENC_QUOTED_PRINTABLE.getHeaderValue().equalsIgnoreCase(val)) {
      return ENC_QUOTED_PRINTABLE;
    }
    // Callers needing a lenient lookup use valueOfNonIdentity, which returns null instead.
    throw new IllegalArgumentException("Value: '" + val + "' not recognized");
  }

  /**
   * @param val one of the static two final attr variables (base64, quoted-printable)
   * @return ContentTransferEncoding, or <code>null</code> if <code>val</code> is not one of them
   */
  public static ContentTransferEncoding valueOfNonIdentity(String val) {
    if (ENC_BASE64.getHeaderValue().equalsIgnoreCase(val)) {
      return ENC_BASE64;
    }
    else if (ENC_QUOTED_PRINTABLE.getHeaderValue().equalsIgnoreCase(val)) {
      return ENC_QUOTED_PRINTABLE;
    }
    return null;
  }
}
