/*
 * Contract for handling message headers at four points: normal input, normal output, input faults
 * and output faults. Each method receives the whole message and may reject it by throwing
 * HeaderProcessingException.
 */
package org.garnetor.xmlrpc.header;

/** Interface HeaderProcessor defines API for processing of SOAP headers
  */
public interface HeaderProcessor
{
   void processInput(org.garnetor.xmlrpc.Message message)
      throws org.garnetor.xmlrpc.header.HeaderProcessingException;

   void processOutput(org.garnetor.xmlrpc.Message message)
      throws org.garnetor.xmlrpc.header.HeaderProcessingException;

   void processInputFault(org.garnetor.xmlrpc.Message message)
      throws org.garnetor.xmlrpc.header.HeaderProcessingException;

   void processOutputFault(org.garnetor.xmlrpc.Message message)
      throws org.garnetor.xmlrpc.header.HeaderProcessingException;
}
