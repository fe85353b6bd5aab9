package org.ixretia.wasp.webservice;

import java.io.IOException;

import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Represents the entry point to the active XML service; used by {@link
 * ServiceEndpoint}.
 */
public interface XMLService {

   // XMLService
   public void process(Message request) throws MessageProcessingException, TokenizerException, IOException;
}
