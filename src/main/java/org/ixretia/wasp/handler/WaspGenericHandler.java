package org.ixretia.wasp.handler;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;

import org.ixretia.wasp.webservice.Current;

/**
 * Class describes the possible generic handler abstraction.
 *
 * 
 */
public abstract class WaspGenericHandler extends GenericHandler {

   /**
    * Zero argument constructor.
    */
   public WaspGenericHandler() {
   }



   /**
    * The implementation for this method will invoke handleOutput(MessageContext)
    * if processing type is 1 and handleInput(MessageContext) otherwise.
    *
    * @param context the context of a message for a processing.
    * @return result of a processing.
    */
  public final boolean handleRequest(MessageContext context) {
    // A processing type of 1 swaps the roles: the request is handled as outgoing and the response
    // as incoming. Every other value keeps request as input and response as output.
    int processingType =  Current.getProcessingType();
    // The method is final so subclasses override handleInput and handleOutput; this mapping from
    // request and response to a direction then applies to every subclass.
    return processingType == 1
      ? handleOutput(context)
      : handleInput(context);
  }

   /**
    * The implementation for this method will invoke handleInput(MessageContext)
    * if processing type is 1 and handleOutput(MessageContext) otherwise.
    *
    * @param context the context of a message for a processing.
    * @return result of a processing.
    */
  public final boolean handleResponse(MessageContext context) {
    // This is the mirror of handleRequest: with processing type 1 the response is the incoming
    // message.
    int processingType =  Current.getProcessingType();
    return processingType == 1
      ? handleInput(context)
      : handleOutput(context);
  }

  /**
   * Method for an incoming message processing.
   *
   * @param context for a message which is processed
   * @return <code>true</code> processing was successful
   */
  public boolean handleInput(MessageContext context) {
    // The default returns true so a subclass that handles only one direction lets the other
    // direction go on through the chain.
    return true;
  }

  /**
   * Method for an outgoing message processing.
   *
   * @param context for a message which is processed
   * @return <code>true</code> processing was successful
   */
  public boolean handleOutput(MessageContext context) {
    return true;
  }

  /**
   * Get the header blocks processed by this handler.
   * In the case of header blocks that are implied by the SOAP binding
   * (by the use of soapbind:headerfault binding) an implementation of <code>getHeaders()</code>
   * should return the QName of the header and the Handler will be invoked.
   * The reference for creating SOAPHeaders is given in JAXRPC specification.
   *
   * @return array of qnames processed by this handler.
   */
  public QName[] getHeaders() {
    // Returns a new empty array, never null, so callers can loop over it without a check.
    return new QName[0];
  }
}
