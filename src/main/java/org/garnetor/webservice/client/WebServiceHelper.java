package org.garnetor.webservice.client;

import com.garnetor.wasp.client.AsyncReceiptHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.garnetor.security.Credentials;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.types.AsyncReceipt;
import org.garnetor.webservice.CallContext;
import org.ixretia.wasp.webservice.IRegistry;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Static accessors for WASP-related state attached to a stub object.
 */
public class WebServiceHelper {
    /**
     * Returns the stub's WebService delegate, or null if this is not a WASP-generated
     * stub.
     */
    public static WebService getWebService(Object stub) {
        if (stub == null)
            return null;

        // For a dynamic proxy stub, the delegate is the invocation handler. Otherwise the stub
        // itself may implement WebService.
        if (Proxy.isProxyClass(stub.getClass())) {
            InvocationHandler iH = Proxy.getInvocationHandler(stub);
            if (iH instanceof WebService)
                return (WebService)iH;
        }

        if (stub instanceof WebService)
            return (WebService)stub;

        // Not a WASP-generated stub
        return null;
    }

    public static CallContext getCallContext(Object stub) {
        // Null for a null stub or a stub without a WebService delegate.
        WebService ws = getWebService(stub);
        return ws == null ? null : ws.getCallContext();
    }

    public static Map getStubContext(Object stub) {
        // Null for a null stub or a stub without a WebService delegate.
        WebService ws = getWebService(stub);
        return ws == null ? null : ws.getStubContext();
    }


    /**
     * Gets authentication credentials to be used by client when
     * accessing Web service.
     *
     * @param stub Stub to use.
     */
    public static Credentials[] getCredentials(Object stub) {
        // The credential and provider methods skip getWebService. They resolve the stub through
        // the IRegistry instance registered in Context under this class name.
        IRegistry registry = (IRegistry) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
        ServiceClient sc = registry.getServiceClient(stub);
        return WaspSecurity.getCredentials(sc);
    }

    /**
     * Sets authentication credentials to be used by client when
     * accessing Web service.
     *
     * @param stub Stub to use.
     * @param creds Credentials to use.
     */
    public static void setCredentials(Object stub, Credentials[] creds) {
        IRegistry registry = (IRegistry) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
        ServiceClient sc = registry.getServiceClient(stub);
        WaspSecurity.setCredentials(sc, creds);        
    }

    /**
     * Sets security provider for client is used to access Web service.
     *
     * @throws java.security.NoSuchProviderException If provider with given name
     * is not installed.
     */
    public static void setSecurityProvider(Object stub, String
            providerName)
            throws NoSuchProviderException {
        IRegistry registry = (IRegistry) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
        ServiceClient sc = registry.getServiceClient(stub);
        WaspSecurity.setInitiatingProvider(sc, providerName);
    }

    /**
     * Returns seccurity provider name for client.
     * @param stub Stub to use.
     */
    public static String getSecurityProvider(Object stub) {
        IRegistry registry = (IRegistry) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
        ServiceClient sc = registry.getServiceClient(stub);
        return WaspSecurity.getInitiatingProvider(sc);
    }

    /**
     * Waits for the first incomming responce. Operation blocks as long
     * as there are outstanding invocations on one of the supplied
     * {@link AsyncReceipt} objects passed as paramater. <br>
     * It returns the array position of the first AsyncReceipt in the
     * array which became ready.<br>
     * If a number of AsyncReceipts become ready at the same time, then
     * one of the indices is returned.<br>
     * If the timeout elapses before receiving the next response
     * -1 is returned.<br><br>
     *
     * @param receipts the array of receipts on which this operation should wait
     * @param timeout the time out in milliseconds to waiting for a response
     * 0 indicates wait forever
     * @return index of the {@link AsyncReceipt} that become ready first
     * @exception InterruptedException if any thread has interrupted the current
     * thread.
     **/
    public static int select(AsyncReceipt[] receipts, long timeout)
            throws InterruptedException {
        return AsyncReceiptHelper.select(receipts, timeout);
    }

    /**
     * Waits for the first incomming responce. Operation blocks as long
     * as there are outstanding invocations on one of the supplied
     * {@link AsyncReceipt} objects passed as paramater. <br>
     * Null entries of the list are skipped; the returned index counts
     * only the non-null receipts.<br>
     * If a number of AsyncReceipts become ready at the same time, then
     * one of the indices is returned.<br>
     * If the timeout elapses before receiving the next response
     * -1 is returned.<br><br>
     *
     * @param receipts the list of receipts on which this operation should wait
     * @param timeout the time out in milliseconds to waiting for a response
     * 0 indicates wait forever
     * @return index of the {@link AsyncReceipt} that become ready first
     * @exception InterruptedException if any thread has interrupted the current
     * thread.
     **/
    public static int select(List receipts, long timeout)
            throws InterruptedException {
        // Nulls are dropped before the wait, so the returned index refers to the compacted array.
        // For example, with [null, a, b], if b becomes ready first the result is 1, not 2.
        ArrayList receiptsParam = new ArrayList();
        for (Iterator i = receipts.iterator(); i.hasNext();) {
            // A non-null element that is not an AsyncReceipt fails here with ClassCastException.
            AsyncReceipt asyncReceipt = (AsyncReceipt) i.next();
            if(asyncReceipt!=null)
                receiptsParam.add(asyncReceipt);
        }
        return AsyncReceiptHelper.select((AsyncReceipt[]) receiptsParam.toArray(new AsyncReceipt[0]), timeout);
    }
}
