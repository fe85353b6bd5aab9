/*
 * Hands out MessageSourceImpl objects from a pool of 40 that each factory instance owns.
 * getMessageSource takes one from the pool and attaches the pool so the object can be returned
 * later. It then initializes the object with the message and SOAP context before handing it back.
 */
package com.ixretia.wasp.soap;

import com.garnetor.soap.VersionMismatchException;
import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

import java.io.IOException;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.UnsupportedMessageTypeException;

/**
 * Specific implementation of the {@link org.ixretia.wasp.soap.MessageSourceFactory} producing {@link
 * MessageSource} instances in a pool manner.
 */
public class MessageSourceFactoryImpl extends org.ixretia.wasp.soap.MessageSourceFactory {

    private Pool pool = new ObjectPool();

    public MessageSourceFactoryImpl() {
        pool.init(new MessageSourceFactory(), 40);
    }

    public MessageSource getMessageSource(InputMessage msg, SOAPMessageContext messageContext) throws IOException, TokenizerException, UnsupportedMessageTypeException, VersionMismatchException {
        MessageSourceImpl messageSource = (MessageSourceImpl)pool.get();
        messageSource.setPool(pool);
        // init runs last, after the pool has been attached, and any exception it throws passes to
        // the caller.
        messageSource.init(msg, messageContext);
        return messageSource;
    }
}
