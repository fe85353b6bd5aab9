package com.garnetor.xml;

import com.garnetor.debug.Category;
import com.ixretia.wasp.errors.ErrorMsgHelper;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ErrorHandlerImpl
 *
 */
public class ErrorHandlerImpl extends DefaultHandler {
  // Constants
  private static final Category log =
          Category.getCategory("com.garnetor.xml.ErrorHandlerImpl");


  /**
   * Receive notification of a warning. SAX parsers will use this method
   * to report conditions including SAX warnings as well as parser warnings.
   *
   * @param  e  The  warning information encoded as an exception.
   * @exception  org.xml.sax.SAXException  Any SAX exception, possibly  wrapping another exception.
   */
  public void warning(SAXParseException e) throws SAXException {
    // Only logs; the SAX parser keeps going after a warning.
    log.warn( "URI=" + e.getSystemId()
              + " " + ErrorMsgHelper.printSaxException( e ) );
  }


  /**
   * Receive notification of a recoverable parser error.
   *
   * @param  e  The warning information encoded as an exception.
   * @exception  org.xml.sax.SAXException  Any SAX exception, possibly wrapping another exception.
   */
  public void error(SAXParseException e) throws SAXException {
    // Logs and returns without throwing, so parsing continues past recoverable errors such as
    // validity errors.
    log.error( "URI=" + e.getSystemId()
               + " " + ErrorMsgHelper.printSaxException( e ) );
  }


  /**
   * Report a fatal XML parsing error.
   *
   * @param  e  The warning information encoded as an exception.
   * @exception  org.xml.sax.SAXException  Any SAX exception, possibly wrapping another exception.
   */
  public void fatalError(SAXParseException e) throws SAXException {
    // Overrides DefaultHandler, which would throw here. This logs at error level and returns, so
    // the parser alone decides whether parsing stops.
    log.error( "URI=" + e.getSystemId()
               + " " + ErrorMsgHelper.printSaxException( e ) );
  }

}
