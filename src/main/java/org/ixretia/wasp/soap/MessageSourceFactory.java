package org.ixretia.wasp.soap;

import com.garnetor.soap.RootNotEnvelopeException;
import com.garnetor.soap.VersionMismatchException;
import com.ixretia.wasp.soap.MessageSourceFactoryImpl;

import java.io.IOException;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.TokenizerException;

/**
 * Factory for MessageSource objects; newInstance always returns the built-in implementation.
 */
public abstract class MessageSourceFactory {
    
    /**
     * A new factory object on each call; nothing is shared or cached here.
     */
    public static MessageSourceFactory newInstance() {
        return new MessageSourceFactoryImpl();
    }
    
    /**
     * 
     * NEVER change InputMessage internaly (e.g. read headers) BEFORE delegating on MessageSource.
     * Everything MUST be returned as topmost stream token and so it will be consumed also
     * during MessageProcessor.getResponseMessage(~)
     */
    public abstract MessageSource getMessageSource(InputMessage input, SOAPMessageContext mcontext) throws IOException, TokenizerException, UnsupportedMessageTypeException, VersionMismatchException, RootNotEnvelopeException;
    
}
