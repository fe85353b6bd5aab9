/*
 * Unchecked exception that carries the qualified names of the headers that were not understood,
 * returned as given by getCauseHeaders.
 */
package com.garnetor.soap;

import javax.xml.namespace.QName;

/**
 * Exception to report SOAP MustUnderstand SOAP fault.
 *
 */
public final class MustUnderstandException extends RuntimeException {

   private QName[] causeHeaders;

   public MustUnderstandException(QName[] qnames) {
      super("Some header(s) not understood");
      this.causeHeaders = qnames;
   }

   public QName[] getCauseHeaders() {
      return causeHeaders;
   }
}
