/*
 * Static front for XML clients that passes each SOAP invocation style to XMLInvocationHelperImpl
 * and returns its result unchanged: blocking call, one-way send, and begin/end asynchronous pairs.
 * An asynchronous exchange starts with beginSend or beginCall, whose AsyncConversation is later
 * handed to the matching endSend or endCall. No state is kept in this class.
 */
package org.ixretia.wasp.client;

import com.ixretia.wasp.client.XMLInvocationHelperImpl;

import java.rmi.RemoteException;

import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Helper for XML based clients.
 */
public abstract class XMLInvocationHelper {

    /**
     * Returns the response message produced by the implementation; setupContexts is forwarded as
     * given.
     */
    public static SOAPMessage call(SOAPMessage message, ServiceClient client, boolean setupContexts)
            throws XMLInvocationException, RemoteException {
        return XMLInvocationHelperImpl.call(message, client, setupContexts);
    }

    public static void send(SOAPMessage message, ServiceClient client) throws RemoteException {
        XMLInvocationHelperImpl.send(message, client);
    }

    /**
     * Hand the returned conversation to one of the endSend overloads to complete the one-way
     * exchange.
     */
    public static AsyncConversation beginSend(SOAPMessage message, ServiceClient client) throws RemoteException {

        return XMLInvocationHelperImpl.beginSend(message, client);
    }

    public static void endSend(AsyncConversation result) throws XMLInvocationException, RemoteException {
        XMLInvocationHelperImpl.endSend(result);
    }

    public static void endSend(AsyncConversation result, ServiceClient client) throws XMLInvocationException, RemoteException {
        XMLInvocationHelperImpl.endSend(result, client);
    }

    /**
     * Pair the returned conversation with an endCall overload to obtain the response message.
     */
    public static AsyncConversation beginCall(SOAPMessage message, ServiceClient client, boolean setupContexts) throws XMLInvocationException, RemoteException {
        return XMLInvocationHelperImpl.beginCall(message, client, setupContexts);
    }

    public static SOAPMessage endCall(AsyncConversation result, ServiceClient client, boolean setupContexts) throws XMLInvocationException, RemoteException {
        return XMLInvocationHelperImpl.endCall(result, client, setupContexts);
    }

    /**
     * Differs from the previous overload only in that no ServiceClient is passed on.
     */
    public static SOAPMessage endCall(AsyncConversation result, boolean setupContexts) throws XMLInvocationException, RemoteException {
        return XMLInvocationHelperImpl.endCall(result, setupContexts);
    }

    /**
     * Maps to destroy on the implementation, not to cleanup of any single conversation.
     */
    public static void close(){
        XMLInvocationHelperImpl.destroy();
    }
}
