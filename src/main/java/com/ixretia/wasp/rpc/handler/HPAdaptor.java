/*
 * Adapts a HeaderProcessor into a JAX-RPC GenericHandler. Each handle method picks input or output
 * processing from the thread's processing type (1 is client) and this handler's direction bits. It
 * converts the SOAP message through MessageConvertor and rethrows HeaderProcessingException as
 * JAXRPCException. On the client a request is outgoing and a response incoming, and on the server
 * the roles swap. Every handle method returns true, so this handler never stops the chain itself.
 */
package com.ixretia.wasp.rpc.handler;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.bc.MessageConvertor;
import org.ixretia.wasp.webservice.Current;

/**
 *
 *  HeaderProcessor adaptor
 *
 */

public class HPAdaptor extends GenericHandler {
  private HeaderProcessor hpInstance;
  private int direction;
  private QName[] understandsHeaders;
  private boolean needsBody;
  /**
   * -1 means not yet read; getProcessingType stores the first value it sees, and this instance
   * keeps that value from then on.
   */
  private int processingType = -1;

  public HPAdaptor(HeaderProcessor hpInstance, WaspHandlerInfo info) {
    this.hpInstance = hpInstance;
    this.direction = info.getDirection();
    this.understandsHeaders = info.getHeaders();
    // The info must be a WaspHandlerInfoImpl; needsBody is later passed to MessageConvertor.
    this.needsBody = ((WaspHandlerInfoImpl) info).isNeedsBody();
  }

  // methods from GenericHandler
  // processing type 1 = client

  public boolean handleRequest(MessageContext context) {
    if (getProcessingType() == 1) {
      // The OUT bit must be set in the direction mask; otherwise the request passes without
      // processing.
      if ((direction & WaspHandlerInfo.DIRECTION_OUT) == WaspHandlerInfo.DIRECTION_OUT) {
        try {
          hpInstance.processOutput(convertMessage(context, false));
        } catch (HeaderProcessingException e) {
          // The processor class name and the exception text form the JAXRPCException message.
          throw new JAXRPCException("Exception during processing " + hpInstance.getClass().getName() + "." + e);
        }
      }
    } else {
      if ((direction & WaspHandlerInfo.DIRECTION_IN) == WaspHandlerInfo.DIRECTION_IN) {
        try {
          hpInstance.processInput(convertMessage(context, true));
        } catch (HeaderProcessingException e) {
          throw new JAXRPCException("Exception during processing " + hpInstance.getClass().getName() + "." + e);
        }
      }
    }
    return true;
  }

  public boolean handleResponse(MessageContext context) {
    if (getProcessingType() == 1) {
      if ((direction & WaspHandlerInfo.DIRECTION_IN) == WaspHandlerInfo.DIRECTION_IN) {
        try {
          hpInstance.processInput(convertMessage(context, true));
        } catch (HeaderProcessingException e) {
          throw new JAXRPCException("Exception during processing " + hpInstance.getClass().getName() + "." + e);
        }
      }
    } else {
      if ((direction & WaspHandlerInfo.DIRECTION_OUT) == WaspHandlerInfo.DIRECTION_OUT) {
        try {
          hpInstance.processOutput(convertMessage(context, false));
        } catch (HeaderProcessingException e) {
          throw new JAXRPCException("Exception during processing " + hpInstance.getClass().getName() + "." + e);
        }
      }
    }
    return true;
  }

  public boolean handleFault(MessageContext context) {
    // On the client a fault is handled as incoming (processInputFault); on the server it is
    // handled as outgoing (processOutputFault).
    if (getProcessingType() == 1) {
      // Both bits of DIRECTION_FAULT must be set; a direction with only one of them skips fault processing.
      if ((direction & WaspHandlerInfo.DIRECTION_FAULT) == WaspHandlerInfo.DIRECTION_FAULT) {
        try {
          hpInstance.processInputFault(convertMessage(context, true));
        } catch (HeaderProcessingException e) {
          throw new JAXRPCException("Exception during processing " + hpInstance.getClass().getName() + "." + e);
        }
      }
    } else {
      if ((direction & WaspHandlerInfo.DIRECTION_FAULT) == WaspHandlerInfo.DIRECTION_FAULT) {
        try {
          hpInstance.processOutputFault(convertMessage(context, false));
        } catch (HeaderProcessingException e) {
          throw new JAXRPCException("Exception during processing " + hpInstance.getClass().getName() + "." + e);
        }
      }
    }
    return true;
  }

  public QName[] getHeaders() {
    // Returns the array taken from the handler info, not a copy.
    return this.understandsHeaders;
  }

  /**
   * Retuns SOAP processing type that is assigned to actual thread
   */
  private int getProcessingType() {
    if (processingType == -1) {
      processingType = Current.getProcessingType();
    }  
    return processingType;
  }

  /**
   * Converts given wasp MessageContext to garnetor Message
   */
  private Message convertMessage(MessageContext context, boolean isInput) {
    // The context must be a SOAPMessageContext carrying a WaspSOAPMessage; isInput tells the
    // convertor which way the message travels.
    WaspSOAPMessage saajMess = (WaspSOAPMessage) ((SOAPMessageContext) context).getMessage();
    return MessageConvertor.convertSOAPMessage(saajMess, isInput, needsBody);
  }


  /**
   * Replaces the direction mask taken from the info, which changes which of the handle methods
   * act.
   */
  public void setDirection(int direction) {
    this.direction = direction;
  }
}
