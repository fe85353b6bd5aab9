package org.ixretia.wasp.rpc;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;

import org.ixretia.wasp.async.AsyncConversation;

/**
 * Wasp implementation of the <code>javax.xml.rpc.Call</code> object.
 * A <code>WaspCall</code> instance provides Wasp-specific features for client-side
 * web service invocation.
 *
 * @see         javax.xml.rpc.Call
 * @see         javax.xml.rpc.Call#setProperty(String, Object)
 */
public interface WaspCall extends Call
{
    /**
    * Wasp-specific <code>Call</code> property for unwrapped client invocation.
    */
    public static final String UNWRAPPED_PROPERTY = "com.ixretia.wasp.client.invocation.unwrapped";

    /**
      * Begin invoking operation associated with Call instance
      * @param args Actual parameters to be sent
      * @return AsyncConversation instance representing the current conversation between client and server
    */
    AsyncConversation beginInvoke(Object[] args) throws RemoteException;

    /**
      * Begin invoking named operation
      * @param name Name of operation to be invoked
      * @param args Actual parameters to be sent
      * @return AsyncConversation instance representing the current conversation between client and server
    */
    AsyncConversation beginInvoke(QName name, Object[] args) throws RemoteException;

    /**
      * End invocaton
      * @param conversation AsyncConversation returned by beginInvoke
      * @return Returned value
    */
    Object endInvoke(AsyncConversation conversation) throws RemoteException;

    /**
      * Get output parameters of the given invocation
      * @return List with with output value order as in operation signature
    */
    public List getOutputValues(AsyncConversation asyncResult) throws RemoteException;

    /**
      * Get map where OUT and INOUT parameters are stored
      * @return Map with with INOUT and OUT parameter names stored as keys and data as values
    */
    public Map getOutputParams(AsyncConversation asyncResult) throws RemoteException;

    /**
     * Called when we don't need WaspCall anymore
     */
    void release();


}
