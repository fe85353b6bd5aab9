/*
 * Extends the client proxy so that interface methods whose return type is assignable to
 * AsyncReceipt also count as asynchronous begin methods. For such methods the begin result, an
 * AsyncConversation, is wrapped in a dynamic proxy handled by an AsyncReceiptHelper.
 * finishAsyncCall completes a call: it derives parameter and return types from the receipt
 * interface, builds a WaspCall for the operation name with "Async" stripped, and stores the
 * result, output parameters and exception in the receipt. Class lookups are cached lazily in
 * static fields.
 */
package com.ixretia.wasp.client;

import com.garnetor.wasp.client.AsyncReceiptHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.List;

import javax.wsdl.WSDLException;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.serialization.TopLevelReferenceHolder;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.schema.SchemaException;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.rpc.WaspCall;
import org.ixretia.wasp.rpc.WaspCallFactory;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Also treats methods returning org.garnetor.wasp.types.AsyncReceipt as asynchronous begin methods,
 * with an "Async" name suffix stripped to get the operation name.
 */
public class BCAwareClientProxy extends ClientProxy {
    private final static String ASYNC_POSTFIX = "Async";

    /**
     * Filled on first use through classForName, without locking.
     */
    static Class asyncReceiptClass;
    static Class holderClass;

    /**
     * Creates proxy for asynchronous Client object
     *
     * @param serviceClient  base ServiceClient isntance which is used for communication with remote
     *                       endpoint
     * @param remoteIface    Java-based interface which can used for referencing services on remote endpoints
     *                       (such as SOAP-based service)
     */

    public BCAwareClientProxy(ServiceClient serviceClient, Class remoteIface) {
        super(serviceClient, remoteIface);
    }

    public void finishAsyncCall(AsyncConversation asyncConversation, AsyncReceiptHelper receipt, Method method) {
        Object returnValue = null;
        Throwable exception = null;
        WaspCall waspCall = null;
        Constructor paramStructConstructor = null;
        Class[] paramTypes = null;
        Class returnType = null;

        //Here we determine end method parameters and create waspCall

        try {
            // The receipt interface's getParams() return type is a parameter struct; its first
            // constructor with arguments, in getConstructors order, gives the output parameter
            // types. A reflection failure, such as no getParams method, gives an empty type list.
            // If the struct has only a no-argument constructor, paramTypes stays null and no
            // struct is built.
            Class iface = method.getReturnType();
            Method getParamsMethod = iface.getMethod("getParams", null);
            Constructor[] cons = getParamsMethod.getReturnType().getConstructors();
            for (int i = 0; i < cons.length; i++) {
                if (cons[i].getParameterTypes().length != 0) {
                    paramStructConstructor = cons[i];
                    paramTypes = paramStructConstructor.getParameterTypes();
                    break;
                }
            }
        } catch (Exception e) {
            //nothin to do; method probably has no parameters
            paramTypes = new Class[0];
        }
        // For receipt return types this is the return type of getResult().
        returnType = handleAsyncMethodReturnType(method);
        try {
            // Encoding, WSDL and schema failures are stored as the receipt's exception rather than
            // thrown; waspCall then stays null, and so does the result.
            waspCall = createWaspCall(method, paramTypes, returnType);
        } catch (UnsupportedEncodingException e) {
            exception = e;
        } catch (WSDLException e) {
            exception = e;
        } catch (SchemaException e) {
            exception = e;
        }

        //waspCall is not null only when there was no exception in previous "try" section
        if (waspCall != null) {
            try {
                //prepare return type for wasp call
                waspCall.setReturnType(null, returnType);
                //get return value
                returnValue = waspCall.endInvoke(asyncConversation);
                //now it is time to fill out params
                List outValues = waspCall.getOutputValues(asyncConversation);
                // Output values are passed by position, so their order and count must match the
                // constructor's parameter types.
                if (paramStructConstructor != null) {
                    receipt.setParams(paramStructConstructor.newInstance(outValues.toArray()));
                }
            } catch (RemoteException e) {
                // The remote cause is stored, or the RemoteException itself when it has no cause.
                exception = e.detail != null ? e.detail : e;
            } catch (Exception e) {
                // Any other failure, including building the parameter struct, is rethrown
                // unchecked, and the receipt is not updated.
                throw new RuntimeWrappedException(e);
            }
        }
        // Both are set even when the call failed, and the result is then null.
        receipt.setException(exception);
        receipt.setResult(returnValue);
    }

    protected boolean isBeginAsyncMethod(Method method) {
        boolean isAsync = super.isBeginAsyncMethod(method);
        if (!isAsync) {
            isAsync = isBCAsyncMethod(method);
        }
        return isAsync;
    }

    protected Class handleAsyncMethodReturnType(Method beginMethod) {
        Method getResultMethod = null;
        Class returnType = beginMethod.getReturnType();
        // For example, a begin method returning a receipt interface that extends AsyncReceipt with
        // Integer getResult() yields Integer.
        if ((asyncReceiptClass == null ? (asyncReceiptClass = classForName("org.garnetor.wasp.types.AsyncReceipt")) : asyncReceiptClass).isAssignableFrom(returnType)) {
            try {
                getResultMethod = returnType.getMethod("getResult", null);
            } catch (Exception e) {
                throw new RuntimeWrappedException("Bad interface type, BC async interface should contain " +
                        "getResult() method", e);
            }
            return getResultMethod.getReturnType();
        } else {
            return super.handleAsyncMethodReturnType(beginMethod);
        }
    }

    /**
     * A value that already implements Holder passes through unchanged. Anything else is wrapped in
     * a TopLevelReferenceHolder typed by the value's class and the part's out schema type. o must
     * not be null, since its class is read.
     */
    protected Object checkHolder(Object o, SOAPMethodInfo.PartInfo part) {
        Object ret = o;

        if (!(holderClass == null ? (holderClass = classForName("javax.xml.rpc.holders.Holder")) : holderClass).isAssignableFrom(o.getClass())) {
            ret = new TopLevelReferenceHolder(o.getClass(), part.outSchemaType);
        }
        return ret;
    }

    private boolean isBCAsyncMethod(Method method) {
        return (asyncReceiptClass == null ? (asyncReceiptClass = classForName("org.garnetor.wasp.types.AsyncReceipt")) : asyncReceiptClass).
                isAssignableFrom(method.getReturnType());
    }

    protected Object handleBeginAsyncReturnValue(
            Object returnValue, Method method, Object[] args, ClassLoader classLoader) {
        if (!isBCAsyncMethod(method)) {
            return super.handleBeginAsyncReturnValue(returnValue, method, args, classLoader);
        }
        // For receipt methods the raw return value must be an AsyncConversation.
        AsyncConversation async = (AsyncConversation) returnValue;
        AsyncReceiptHelper arh = new AsyncReceiptHelper(async, this, method);
        // The proxy implements both AsyncReceipt and the declared receipt interface, so it fits
        // the method's return type, and every call on it goes to the helper.
        return Proxy.newProxyInstance(
                classLoader,
                new Class[]{
                        asyncReceiptClass == null ? (asyncReceiptClass = classForName("org.garnetor.wasp.types.AsyncReceipt")) : asyncReceiptClass,
                        method.getReturnType()
                },
                arh
        );
    }

    protected String handleAsyncMethodName(String methodName, boolean begin) {
        // Only begin names are stripped; for example, "getQuoteAsync" becomes "getQuote".
        if (begin && methodName.endsWith(ASYNC_POSTFIX)) {
            return convertToCommonMethodName(methodName);
        } else {
            return super.handleAsyncMethodName(methodName, begin);
        }
    }

    private String convertToCommonMethodName(String methodName) {
        // Strips five characters without checking, so the name must end in "Async". Callers check
        // this before calling.
        return methodName.substring(0, methodName.length() - ASYNC_POSTFIX.length());
    }

    private WaspCall createWaspCall(Method method, Class[] params, Class returnType)
            throws UnsupportedEncodingException, WSDLException, SchemaException {
        // The name is resolved as for a begin method, so the "Async" suffix is stripped here as
        // well.
        SOAPMethodInfo methodInfo = createMethodInfo(
                method, handleAsyncMethodName(method.getName(), true),
                params, returnType
        );
        return WaspCallFactory.newInstance().createWaspCall(serviceClient, methodInfo);
    }

    /**
     * A missing class becomes NoClassDefFoundError, an unchecked Error, so callers catch nothing.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
