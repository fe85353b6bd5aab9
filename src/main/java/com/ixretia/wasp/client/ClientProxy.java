/*
 * Turns calls on a service interface into SOAP calls by acting as the invocation handler behind a
 * dynamic proxy. The constructor looks for a mapping document next to the interface class and
 * reads its operation entries and unwrapped flag from it. When it finds none, it uses an empty
 * mapping and the default binding style. Each call goes through invoke, which delegates to _invoke
 * and then unwraps the detail of a RemoteException. _invoke sorts the method into sync, async
 * begin or async end, resolves its WSDL operation and creates a WaspCall. It binds the arguments
 * to message parts, invokes the call and copies the out values back into holder arguments. The
 * method-info cache and the lazily built schema are shared by all calls on one proxy, and both are
 * touched while the port info object is locked.
 */
package com.ixretia.wasp.client;

import com.garnetor.debug.Category;
import com.garnetor.transport.util.URLDecoder;
import com.garnetor.util.ElementHelper;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.serialization.JaxRPC;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.ixretia.wasp.async.AsyncConversationImpl;
import com.ixretia.wasp.rpc.WaspCallImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.WSDLException;
import javax.xml.rpc.holders.Holder;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.Base64;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.rpc.IWaspCall;
import org.ixretia.wasp.rpc.WaspCall;
import org.ixretia.wasp.rpc.WaspCallFactory;
import org.ixretia.wasp.webservice.ServiceClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a generic implementation of {@code InvocationHandler} for
 * JAX-RPC web service artifacts. It also contains additional support
 * for asynchronous invocation.
 */
public class ClientProxy implements InvocationHandler {

    /**
     * Receives errors about a missing mapping section and any failure while loading schemas from
     * the mapping document.
     */
    private static final Category log = Category.getCategory(ClientProxy.class.getName());

    /**
     * Proxied service client.
     */
    protected ServiceClientImpl serviceClient;
    /**
     * Operation entries from the mapping document. When the document is absent the array is empty,
     * and every lookup then goes straight to the port info instead of matching signatures.
     */
    private OperationMapping[] operationMapping;
    /**
     * Default unwrapped flag for method lookups. A Boolean stored under "client.proxy.unwrapped"
     * in the call context data overrides it for each call.
     */
    private boolean unwrapped = false;
    /**
     * Maps a reflected Method to its resolved SOAPMethodInfo. Only getMethodMapping fills it, so
     * it is used only when mapping entries exist.
     */
    private Map methodToMethodInfoCache = new HashMap();

    /**
     * Root element of the mapping document, or null when there is none. It is kept because the
     * schema-mapping section is read later, on the first call that needs a schema.
     */
    private Element xmap;

    /**
     * The service interface.
     */
    protected Class iface;

    /**
     * Schema built once, by the first call whose WaspCall has no schema of its own. Every later
     * call on this proxy reuses it.
     */
    private Schema cachedSchema;

    /**
     * Looked up once for the class. It is only read for the default binding style when no mapping
     * document exists.
     */
    private static IWasp iWasp = (IWasp) Context.getInstance("org.ixretia.wasp.Wasp");

    /**
     * Creates a new proxy.
     *
     * @param serviceClient
     *            service client to proxy
     * @param iface
     *            the service interface
     */
    public ClientProxy(ServiceClient serviceClient, Class iface) {
        // The cast means only a ServiceClientImpl is accepted; any other ServiceClient fails here
        // with a ClassCastException.
        this.serviceClient = (ServiceClientImpl) serviceClient;
        this.iface = iface;
        xmap = null;

        if (operationMapping == null) {
            // The mapping resource is resolved relative to the interface class, so it must sit in
            // the same package as the interface.
            xmap = getMappingFile(iface);
            if (xmap != null) {
                XMapMapping mappping = readXMapMapping(xmap);
                operationMapping = mappping.getOperationMapping();
                unwrapped = mappping.isUnwrapped();
            } else {
                // Without mapping data, an empty array sends lookups to the port info. Unwrapped
                // is true only when the default binding style is exactly "wrapped".
                operationMapping = new OperationMapping[0];
                unwrapped = iWasp.getDefaultBindingStyle().equals("wrapped");
            }
        }
    }

    /**
     * Returns the proxied client.
     *
     * @return the proxied client
     */
    public ServiceClient getServiceClient() {
        return serviceClient;
    }

    /**
     * @see InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method,
     *      java.lang.Object[])
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Exceptions from the call are translated so that the caller sees, where possible, the
        // fault type the interface method declares.
        try {
            return _invoke(proxy, method, args);
        } catch (Exception e) {
            // Only RemoteException and its subclasses are unwrapped. Every other exception leaves
            // through the final throw unchanged.
            if (RemoteException.class.isAssignableFrom(e.getClass())) {
                Throwable detail = ((RemoteException) e).detail;

                // A RemoteException with no detail has nothing to unwrap, so it is rethrown as is.
                if (detail == null) {
                    throw e;
                }

                Class detailClass = detail.getClass();
                Class[] methodExceptions = method.getExceptionTypes();
                boolean containsRmiRemote = false;

                if (methodExceptions != null) {
                    for (int i = 0; i < methodExceptions.length; i++) {
                        Class methodExceptionClass = methodExceptions[i];

                        // The match uses exact class equality. A detail that is a subclass of a
                        // declared exception does not match here and falls through to the checks
                        // below.
                        if (detailClass.equals(methodExceptionClass)) {
                            throw detail;
                        }

                        // Records whether the method declares exactly RemoteException. In that
                        // case an undeclared detail stays wrapped in it.
                        if (RemoteException.class.equals(methodExceptionClass)) {
                            containsRmiRemote = true;
                        }
                    }
                }

                // Example: a method declaring only RemoteException whose detail is an
                // IllegalStateException gets the RemoteException itself.
                if (containsRmiRemote) {
                    throw e;
                }

                // Reached when no declared type matches and RemoteException is not declared. The
                // detail is thrown anyway; a checked detail then reaches the caller as an
                // UndeclaredThrowableException, as java.lang.reflect.Proxy does for undeclared
                // checked exceptions.
                throw detail;
            }

            throw e;
        }
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // A proxy argument is replaced by its handler. Since Object.equals is identity, two
        // proxies are equal only when they share this handler instance.
        if (obj != null && Proxy.isProxyClass(obj.getClass())) {
            obj = Proxy.getInvocationHandler(obj);
        }
        return super.equals(obj);
    }

    /**
     * Checks whether the given interface or one of its super interfaces
     * declares the given method.
     *
     * @param iface
     *            An interface or class
     * @param method
     *            An object method
     *
     * @return if the object passed by param has declared the method param
     *         passed
     */
    public static boolean hasDeclaredMethod(Class iface, Method method) {
        // For an interface, getDeclaredMethod finds only the methods that interface declares
        // itself. Superinterfaces are then searched depth first, and the first hit ends the
        // search. Superclasses are not walked.
        try {
            iface.getDeclaredMethod(method.getName(), method.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            Class[] ifaces = iface.getInterfaces();
            for (int i = 0; i < ifaces.length; i++) {
                if (hasDeclaredMethod(ifaces[i], method)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Converts an asynchronous method name to its synchronous counterpart.
     *
     * @param methodName
     *            the asynchronous method name
     * @param begin
     *            whether it is the {@code begin} or {@code end} methoed
     * @return the synchronous method name
     */
    protected String handleAsyncMethodName(String methodName, boolean begin) {
        // Removes as many leading characters as "begin" (5) or "end" (3) has, without checking
        // that the prefix is present. Example: "endGetQuote" becomes "getQuote".
        String toStrip = begin ? "begin" : "end";
        // strip begin or end
        return stripWordFromMethodName(methodName, toStrip.length());
    }

    /**
     * Possibly processes an asynchronous return value. By default returns the
     * value unchanged.
     *
     * @param returnValue
     *            the returned value
     *
     * @param method
     *            the called method
     * @param args
     *            the call arguments
     * @param classLoader
     *            an instance of classloader
     *
     * @return the processed value
     */
    protected Object handleBeginAsyncReturnValue(Object returnValue, Method method, Object[] args,
            ClassLoader classLoader) {
        // Hook for subclasses; returning the value unchanged passes the begin call's
        // AsyncConversation straight to the caller.
        return returnValue;
    }

    /**
     * Determines whether a method is an asynchronous method call.
     *
     * @param method
     *            the method to check
     * @return {@code true} if the method is asynchronous
     */
    protected boolean isBeginAsyncMethod(Method method) {
        // Only the return type is checked, so any method returning an AsyncConversation is treated
        // as a begin method. handleAsyncMethodReturnType later requires its name to start with
        // "begin".
        return AsyncConversation.class.isAssignableFrom(method.getReturnType());
    }

    /**
     * Returns a SOAPMethodInfo instance.
     *
     * @param methodName
     *            the SOAP name of the method
     * @param method
     *            the RPC method
     * @param params
     *            the method arguments
     * @param returnType
     *            the method return type
     *
     * @return a SOAPMethodInfo instance for the given method
     * @throws java.io.UnsupportedEncodingException
     *             if the encodingURI is not supported
     * @throws org.garnetor.xml.schema.SchemaException
     *             if an error occurs while working with the schema
     * @throws javax.wsdl.WSDLException
     *             if an error occurs while obtaining method info
     */
    protected SOAPMethodInfo createMethodInfo(Method method, String methodName, Class[] params, Class returnType)
            throws UnsupportedEncodingException, WSDLException, SchemaException {
        // Uses the same resolution rule as _invoke, including the per-call unwrapped override. It
        // has no retry with a capitalised name and takes no lock on the port info.
        SOAPPortInfo portInfo = serviceClient.getPortInfo();
        String serializationID = serviceClient.getSerializationID();

        SOAPMethodInfo methodInfo;
        boolean unwrapped = this.unwrapped;
        // The context value must be a Boolean, or the cast fails. When it is absent, the proxy's
        // own flag is kept.
        Boolean unwrappedOverride = (Boolean) serviceClient.getCallContext().getContextData().get("client.proxy.unwrapped");
        if (unwrappedOverride != null) {
            unwrapped = unwrappedOverride.booleanValue();
        }

        if ((operationMapping != null) && (operationMapping.length > 0)) {
            methodInfo = getMethodMapping(serializationID, operationMapping, methodName, method, portInfo, params,
                    returnType, unwrapped);
        } else {
            methodInfo = portInfo.getMethodInfo(serializationID, methodName, method, params, returnType, unwrapped);
        }
        return methodInfo;
    }

    /**
     * Returns a synchronous method given by a method name and parameter types.
     *
     * @param syncMethodName
     *            the synchronous method name
     * @param paramTypes
     *            the parameters of the synchronous method
     * @return the synchronous method
     * @throws NoSuchMethodException
     *             if there is no such method
     */
    protected Method getSyncMethod(String syncMethodName, Class[] paramTypes) throws NoSuchMethodException {
        // getMethod finds public methods only, including those inherited from superinterfaces.
        return iface.getMethod(syncMethodName, paramTypes);
    }

    /**
     * @see InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method,
     *      java.lang.Object[])
     */
    protected Object _invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The override is read on every call, so a change to the context data applies to the next
        // call through this proxy.
        boolean unwrapped = this.unwrapped;
        Boolean unwrappedOverride = (Boolean) serviceClient.getCallContext().getContextData().get("client.proxy.unwrapped");
        if (unwrappedOverride != null) {
            unwrapped = unwrappedOverride.booleanValue();
        }
        // delegate object.* methods to this class
        if (method.getDeclaringClass().equals(Object.class) && !hasDeclaredMethod(iface, method)) {
            return method.invoke(this, args);
        }

        // Analyze method and arguments
        Class[] parameterTypes = method.getParameterTypes();
        // An end method is one whose first parameter is an AsyncConversation. The begin check is
        // tested first below, so a method that looks like both is handled as begin.
        boolean asyncEnd = (parameterTypes.length > 0)
                && AsyncConversation.class.isAssignableFrom(parameterTypes[0]);
        boolean asyncBegin = isBeginAsyncMethod(method);

        String syncMethodName = method.getName();
        Class[] params = null;
        Class returnType = null;

        if (asyncBegin) {
            syncMethodName = handleAsyncMethodName(syncMethodName, true);
            params = method.getParameterTypes();
            // The WSDL operation answers with what the end method returns, so that type is used
            // for lookup instead of AsyncConversation.
            returnType = handleAsyncMethodReturnType(method);

        } else if (asyncEnd) {
            // Any other AsyncConversation implementation fails this cast. A null conversation is
            // rejected before the name is touched.
            AsyncConversationImpl async = (AsyncConversationImpl) args[0];
            if (async == null) {
                throw new RuntimeException("Invalid async conversation: " + async);
            }
            syncMethodName = handleAsyncMethodName(syncMethodName, false);

            // params - the method without AsyncConversation
            Class[] endParams = method.getParameterTypes();
            // Drops the leading AsyncConversation so the lookup signature matches the sync
            // operation. Example: endGetQuote(AsyncConversation, StringHolder) gives params
            // [StringHolder].
            params = new Class[endParams.length - 1];
            System.arraycopy(endParams, 1, params, 0, endParams.length - 1);

            returnType = method.getReturnType();

        } else { // sync
            params = method.getParameterTypes();
            returnType = method.getReturnType();
        }

        // Get method info
        SOAPPortInfo portInfo = serviceClient.getPortInfo();
        String serializationID = serviceClient.getSerializationID();
        SOAPMethodInfo methodInfo;
        WaspCall waspCall;

        // Locking the port info serialises the operation lookup, the cache writes and the lazy
        // schema setup among all proxies sharing that port info.
        synchronized (portInfo) {
            // use mapping only when we have mapping data,
            // otherwise ask the port info directly
            if ((operationMapping != null) && (operationMapping.length > 0)) {
                try {
                    // The mapping path matches on signature and method name first and falls back
                    // to the port info when nothing matches.
                    methodInfo = getMethodMapping(serializationID, operationMapping, syncMethodName, method, portInfo,
                            params, returnType, unwrapped);
                } catch (WSDLException e) {
                    // retry with the first letter of the method name capitalized
                    syncMethodName = new StringBuffer().append(syncMethodName.substring(0, 1).toUpperCase()).append(
                            syncMethodName.substring(1)).toString();
                    // Retry after the name has been capitalised, for example "getQuote" becomes
                    // "GetQuote", to match operations whose WSDL names start upper case.
                    try {
                        methodInfo = getMethodMapping(serializationID, operationMapping, syncMethodName, method,
                                portInfo, params, returnType, unwrapped);
                    } catch (WSDLException e1) {
                        // If the retry also fails, the exception from the name as written is
                        // thrown, not the one from the retry.
                        throw e;
                    }
                }
            } else {
                try {
                    // The direct lookup by name, signature and unwrapped flag. A failure is
                    // retried once, with the same capitalisation as above.
                    methodInfo = portInfo.getMethodInfo(serializationID, syncMethodName, method, params, returnType,
                            unwrapped);
                } catch (WSDLException e) {
                    // retry with the first letter of the method name capitalized
                    syncMethodName = new StringBuffer().append(syncMethodName.substring(0, 1).toUpperCase()).append(
                            syncMethodName.substring(1)).toString();
                    try {
                        methodInfo = portInfo.getMethodInfo(serializationID, syncMethodName, method, params,
                                returnType, unwrapped);
                    } catch (WSDLException e1) {
                        // As on the mapping path, the first failure is what the caller sees.
                        throw e;
                    }
                }
            }

            // Create waspCall
            waspCall = WaspCallFactory.newInstance().createWaspCall(serviceClient, methodInfo);

            // use the cached schema if the call has none of its own
            Schema schema = ((IWaspCall) waspCall).getSchema();
            // A call without a schema of its own gets the shared one. The first such call builds
            // it through setUpSchema, which prefers schemas from the mapping document.
            if (schema == null) {
                if (cachedSchema == null) {
                    cachedSchema = setUpSchema(portInfo, methodInfo);
                }
                ((IWaspCall) waspCall).setSchema(cachedSchema);
            }
            // The method info is always handed the proxy's cached schema. That schema is still
            // null until some call has arrived without a schema of its own.
            methodInfo.setCorrectSchema(cachedSchema);
        }

        ((WaspCallImpl) waspCall).setClassLoader(proxy.getClass().getClassLoader());

        // Stays null for one-way operations. For begin calls it holds whatever
        // handleBeginAsyncReturnValue returns.
        Object result;

        // Set return type
        waspCall.setReturnType(null, returnType);

        // End path: the conversation supplies the result. The out values are then copied into the
        // end method's own holder and attachment arguments, which follow the conversation at index
        // 0.
        if (asyncEnd) {
            // async end method
            AsyncConversation asyncResult = (AsyncConversation) args[0];
            result = waspCall.endInvoke(asyncResult);
            readOutParametersAsync(methodInfo, returnType, waspCall.getOutputValues(asyncResult), args);
            // The end call's WaspCall is released after its outputs have been read.
            waspCall.release();

        } else {
            // Prepare input parameters
            boolean hasReturnValue = !(returnType.equals(Void.TYPE) || returnType.equals(Void.TYPE));
            // Tells whether the WSDL operation has a dedicated return part, which counts toward
            // the arity check below.
            boolean isReturnValuePart = (methodInfo.returnValuePart != null);

            // prepare parameters into instance
            Object[] inputParameters = null; // input parameters
            List inputParamList;
            List outputParamList;

            // Java proxies pass null args for a method with no parameters. Both lists then stay
            // empty, and no arity check or binding happens.
            if (args != null) {
                inputParamList = new ArrayList(args.length);
                outputParamList = new ArrayList(args.length);
                // Each part normally consumes one argument. Attachment, in, out and inout parts
                // all advance argIndex.
                int methodInfoLen = methodInfo.parts.length;

                // Parts plus return part must equal arguments plus Java return value. Example: two
                // parts (in, out) and no return part against String foo(String) gives 2+0 = 1+1,
                // which passes.
                if ((methodInfoLen + (isReturnValuePart ? 1 : 0)) != (args.length + (hasReturnValue ? 1 : 0))) {
                    throw new RuntimeException(new StringBuffer().append(
                            "The number of parameters (").append(args.length).append(" args / ").append(
                            (hasReturnValue) ? "" : "no ").append("return value) to call ").append(
                            methodInfo.requestName).append(" does not correspond with WSDL operation (").append(
                            methodInfoLen).append(" parts / ").append((isReturnValuePart) ? "" : "no ").append(
                            " return part)").toString());
                }

                // check unwrapped
                boolean generateFirstOutAsReturn = ((methodInfo.returnValuePart == null)
                        && (methodInfo.requestMessageEncodingURI == null) && (methodInfo.parts.length == 2));
                // With no return part, no request encoding URI and exactly two parts, the first
                // out part becomes the Java return value instead of an argument, but only if the
                // method returns something. The flag makes sure only one part is consumed this
                // way.
                boolean firstOutAsReturnGenerated = false;

                // Counts arguments separately from parts, because the out part used as the return
                // value has no argument.
                int argIndex = 0;
                for (int i = 0; i < methodInfoLen; i++) {
                    SOAPMethodInfo.PartInfo p = methodInfo.parts[i];
                    if (generateFirstOutAsReturn && hasReturnValue && !firstOutAsReturnGenerated
                            && (p.partType == SOAPMethodInfo.DIR_OUT)) {
                        firstOutAsReturnGenerated = true;
                    } else {
                        // An attachment part is sent as an input with its declared parameter type,
                        // and it must not be null.
                        if (p.isAttachment) {
                            if (args[argIndex] != null) {
                                inputParamList.add(args[argIndex]);
                                waspCall.addParameter(p.partName, null, params[argIndex], null);
                            } else {
                                throw new RuntimeException(new StringBuffer().append(
                                        "Neither MessageAttachment nor a structure supplied for ").append(p)
                                        .toString());
                            }
                        } else if (p.partType == SOAPMethodInfo.DIR_IN) {
                            // passed as value
                            inputParamList.add(args[argIndex]);
                            // A plain in part is sent by value; a null argument is passed along as
                            // null.
                            waspCall.addParameter(p.partName, null, params[argIndex], null);
                        } else { // out part or inout part
                            if (args[argIndex] != null) {
                                // Out and inout arguments must be Holder instances. checkHolder
                                // throws otherwise, so no plain value can reach the output list.
                                args[argIndex] = checkHolder(args[argIndex], p);
                                // An inout holder's current value is also sent as input. The
                                // holder itself goes to the output list, which readOutParameters
                                // fills after the call.
                                if (p.partType == SOAPMethodInfo.DIR_INOUT) {
                                    // passed to client as input parameter
                                    inputParamList.add(JaxRPC.getHolderValue(args[argIndex]));
                                }
                                outputParamList.add(args[argIndex]);
                                // passed to client as output parameter
                                waspCall.addParameter(p.partName, null, JaxRPC.getHolderValueClass(args[argIndex]),
                                        null);
                            } else {
                                // A null holder for an out or inout part fails before anything is
                                // sent.
                                throw new RuntimeException(new StringBuffer().append(
                                        "Holder not supplied for ").append(p).toString());
                            }
                        }
                        argIndex++;
                    }
                }
            } else {
                inputParamList = new ArrayList();
                outputParamList = new ArrayList();
            }

            // Input values in part order, excluding out parts and the part used as the return
            // value.
            inputParameters = inputParamList.toArray();

            // invoke
            if (asyncBegin) {
                // async begin method
                Object returnValue = waspCall.beginInvoke(inputParameters);
                // Holders passed to a begin call are not filled here; the matching end call copies
                // the values into its own arguments.
                result = handleBeginAsyncReturnValue(returnValue, method, args, proxy.getClass().getClassLoader());
            } else {
                // sync method
                if (methodInfo.operationType == SOAPMethodInfo.OPERATION_ONEWAY) {
                    // One-way operations produce no response, so the result is null and holder
                    // arguments keep their values.
                    waspCall.invokeOneWay(inputParameters);
                    result = null;
                } else {
                    result = waspCall.invoke(inputParameters);
                    // The holders in outputParamList are filled by position from the call's output
                    // values.
                    readOutParameters(methodInfo, outputParamList.toArray(), returnType, waspCall.getOutputValues());
                }
                // Released once a sync or one-way call returns normally.
                waspCall.release();
            }
        }
        return result;
    }

    /**
     * Converts the return type of an asynchronous method to the return type of
     * the corresponding end() method.
     *
     * @param beginMethod
     *            the begin method
     * @return the return type of the end() method
     */
    protected Class handleAsyncMethodReturnType(Method beginMethod) {
        // Finds the end method paired with a begin method and returns its return type. Example:
        // beginGetQuote(String, IntHolder) yields a lookup of endGetQuote(AsyncConversation,
        // IntHolder).
        String beginName = beginMethod.getName();
        if (beginName.startsWith("begin")) {

            String endName = new StringBuffer().append("end").append(beginName.substring("begin".length())).toString();

            // generate new params for end method
            Class[] beginParams = beginMethod.getParameterTypes();
            List endParamsList = new ArrayList();
            endParamsList.add(AsyncConversation.class);

            for (int i = 0; i < beginParams.length; i++) {
                // Because && binds tighter than ||, every holder is kept. A MessageAttachment is
                // kept only if it is neither of the two RequestMessageAttachment types.
                if (JaxRPC.isHolder(beginParams[i])
                        || (MessageAttachment.class.isAssignableFrom(beginParams[i])
                                && !org.garnetor.wasp.types.RequestMessageAttachment.class
                                        .isAssignableFrom(beginParams[i]))
                        && !org.garnetor.wasp.RequestMessageAttachment.class.isAssignableFrom(beginParams[i])) {
                    endParamsList.add(beginParams[i]);
                }
            }

            try {
                // Any lookup failure, including a missing end method, is wrapped in a
                // RuntimeWrappedException and ends the call.
                Method endMethod = iface.getMethod(endName, (Class[]) endParamsList.toArray(new Class[0]));
                return endMethod.getReturnType();
            } catch (Exception e) {
                throw new RuntimeWrappedException(e);
            }
        } else {
            // should not happen
            throw new RuntimeException("This should be async begin method. This should not happen.");
        }

    }

    /**
     * Checks and potentially modifies a holder.
     *
     * @param o
     *            the object to check
     * @param part
     *            the SOAPPartInfo for the holder
     * @return the holder object
     */
    protected Object checkHolder(Object o, SOAPMethodInfo.PartInfo part) {
        // Returns the argument unchanged when it is a Holder and throws otherwise. Subclasses may
        // override it to replace the holder before it is bound.
        Object ret = o;

        if (!Holder.class.isAssignableFrom(o.getClass())) {
            throw new RuntimeException(new StringBuffer().append("Holder not supplied for ").append(part).toString());
        }

        return ret;
    }

    /**
     * Returns an XML document with WASP mapping metadata.
     *
     * @param cls
     *            a class object of a proxy class - to get resource as a file
     * @return the mapping file document root element
     */
    private Element getMappingFile(Class cls) {
        // load mappingFile from xmap file - if exists
        String className = cls.getName();
        // Uses the simple class name, so com.acme.Quote looks for "Quote." plus the mapping suffix
        // beside the class. A nested class keeps its "Outer$Inner" form.
        int p = className.lastIndexOf(".");
        if (p >= 0) {
            className = className.substring(p + 1);
        }
        className = new StringBuffer().append(className).append(".").append(Constants.MAPPING_FILE_SUFFIX)
                .toString();

        // A missing resource means no mapping document, and the constructor then takes the default
        // path.
        URL resourceURL = URLDecoder.decodeUrlWorkaround(cls.getResource(className));
        if (resourceURL == null)
            return null;
        String url = resourceURL.toExternalForm();
        if (url == null)
            return null;
        Document doc;
        try {
            // A resource that exists but cannot be loaded or parsed makes construction fail, with
            // the class named in the message.
            doc = ElementHelper.loadDocument(new Endpoint(url));
        } catch (Exception e) {
            throw new RuntimeWrappedException(new StringBuffer().append("Exception getting mapping file for ")
                    .append(cls).toString(), e);
        }
        return doc.getDocumentElement();
    }

    /**
     * Removes a word from a raw method name.
     *
     * @param methodName
     *            the method name
     * @param toStrip
     *            the number of characters to strip
     * @return the new method name
     */
    private static String stripWordFromMethodName(String methodName, int toStrip) {
        // Example: stripping 5 characters from "beginGetQuote" starts at 'G', lowercases it and
        // appends the rest, giving "getQuote".
        StringBuffer sb = new StringBuffer(methodName.length());
        for (int i = toStrip; i < methodName.length(); i++) {
            char firstLetter = methodName.charAt(i);
            // Digits right after the removed prefix are dropped too, so "begin2GetQuote" also
            // yields "getQuote". A tail made only of digits yields an empty string.
            if (firstLetter >= '0' && firstLetter <= '9') {
                continue;
            }
            // Forces the first non-digit char to lowercase
            firstLetter |= (char) 0x20;
            sb.append(firstLetter);
            sb.append(methodName.substring(i + 1));
            break;
        }
        return sb.toString();
    }

    /**
     * Returns the WASP mapping metadata from its DOM representation.
     *
     * @param rootElement
     *            the DOM element with the root schema element
     *
     * @return the WASP mapping metadata corresponding to the DOM representation
     */
    private XMapMapping readXMapMapping(Element rootElement) {
        // The constructor only calls this with a non-null element, so the null return is not
        // reached from there.
        if (rootElement == null) {
            return null;
        }

        OperationMapping[] operationMapping = getOperationFromMappingFile(rootElement);
        Element om = ElementHelper.getChildElementByTagName(rootElement, null, "operation-mapping");
        String unwrapped = ElementHelper.getAttribute(om, "unwrapped");
        // Only the exact value "true" enables unwrapped; any other present value disables it.
        boolean un = unwrapped != null && unwrapped.equals("true");

        //if the unwrapped attrib is not present, the one for the first method is taken
        if (unwrapped == null && operationMapping != null && operationMapping.length > 0) {
            // When the section has no unwrapped attribute, the first operation's flag applies to
            // the whole interface.
            un = operationMapping[0].unwrapped;
        }
        return new XMapMapping(operationMapping, un);
    }

    private OperationMapping[] getOperationFromMappingFile(Element rootElement) {
        OperationMapping[] ret;
        Element operationMapping = ElementHelper.getChildElementByTagName(rootElement, null, "operation-mapping");

        // Without an operation-mapping section, an empty array is returned, which sends every
        // lookup to the port info.
        if (operationMapping == null) {
            log.error("No schema mapping in the mapping file");
            return new OperationMapping[] {};
        }

        // Each operation element becomes one entry. Attributes that are absent are stored as
        // whatever ElementHelper returns for them.
        Element[] ops = ElementHelper.getChildrenElementsByTagName(operationMapping, null, "operation");
        ret = new OperationMapping[ops.length];
        for (int i = 0; i < ops.length; i++) {
            ret[i] = new OperationMapping();
            ret[i].operationName = ElementHelper.getAttribute(ops[i], "name");
            ret[i].inputName = ElementHelper.getAttribute(ops[i], "input");
            ret[i].outputName = ElementHelper.getAttribute(ops[i], "output");
            ret[i].signature = ElementHelper.getAttribute(ops[i], "signature");
            ret[i].methodName = ElementHelper.getAttribute(ops[i], "method");
            String unwrapepd = ElementHelper.getAttribute(ops[i], "unwrapped");
            // The per-operation flag is true only for the exact value "true".
            ret[i].unwrapped = unwrapepd != null && unwrapepd.equals("true");

            // faults
            Element[] faults = ElementHelper.getChildrenElementsByTagName(ops[i], null, "fault");
            // The fault array is always allocated, with length zero when the operation lists no
            // faults.
            ret[i].faults = new OperationMapping.FaultMapping[faults.length];
            if (faults != null && faults.length > 0) {
                for (int j = 0; j < faults.length; j++) {
                    ret[i].faults[j] = new OperationMapping.FaultMapping();
                    ret[i].faults[j].name = ElementHelper.getAttribute(faults[j], "name");
                    ret[i].faults[j].javaType = ElementHelper.getAttribute(faults[j], "java-type");
                }
            }
        }
        return ret;
    }

    private SOAPMethodInfo getMethodMapping(String serializationID, OperationMapping[] operationMapping,
            String methodName, Method method, SOAPPortInfo pinfo, Class[] params, Class returnType, boolean unwrapped)
            throws UnsupportedEncodingException, WSDLException, SchemaException {
        // The first resolution for a Method is reused for the life of this proxy, whatever
        // unwrapped flag or serialization ID later calls pass.
        SOAPMethodInfo ret = (SOAPMethodInfo) methodToMethodInfoCache.get(method);
        if (ret != null) {
            return ret;
        }

        // The mapping stores signatures as Base64 of the UTF-8 signature text, so the computed
        // signature is encoded the same way before comparing.
        String sig = SignatureHelper.getSignature(params, returnType);
        sig = new String(Base64.encode(sig.getBytes(Constants.UTF_8), false), Constants.UTF_8);
        for (int i = 0; i < operationMapping.length; i++) {
            if (sig.equals(operationMapping[i].signature)) {
                // An entry applies only when both its signature and its method name match the
                // call.
                if (methodName.equals(operationMapping[i].methodName)) {
                    String opName = operationMapping[i].operationName;
                    String inName = operationMapping[i].inputName;
                    String outName = operationMapping[i].outputName;
                    SOAPMethodInfo[] methods = pinfo.getMethodInfos(serializationID, unwrapped);
                    for (int m = 0; m < methods.length; m++) {
                        // The operation names must be equal. A null input or output name in the
                        // mapping matches only a null name in the method info, and a non-null one
                        // must be equal. Example: output "QuoteOut" skips a method info whose
                        // output name is null.
                        if ((opName.equals(methods[m].operationName))
                                && !((inName == null) && (methods[m].inputName != null))
                                && !((inName != null) && (!inName.equals(methods[m].inputName)))
                                && !((outName == null) && (methods[m].outputName != null))
                                && !((outName != null) && (!outName.equals(methods[m].outputName)))) {
                            // The port info's own method info is cached and gets the mapped
                            // faults. The matching and the fault additions happen once per Method,
                            // because later calls hit the cache.
                            methodToMethodInfoCache.put(method, methods[m]);
                            // faults
                            if (operationMapping[i].faults != null) {
                                for (int j = 0; j < operationMapping[i].faults.length; j++) {
                                    methods[m].addFault(operationMapping[i].faults[j].name,
                                            operationMapping[i].faults[j].javaType);
                                }
                            }
                            return methods[m];
                        }
                    }
                }
            }
        }
        // Reached when no entry matches. The port info lookup result is cached too; if it throws,
        // nothing is cached and _invoke may retry with a capitalised name.
        SOAPMethodInfo result = pinfo.getMethodInfo(serializationID, methodName, method, params, returnType, unwrapped);
        methodToMethodInfoCache.put(method, result);
        return result;
    }

    /**
     * Copies output values into holders after a blocking call. real indexes the output values,
     * including attachment parts, while realParam counts holders only. Example: parts [in a, out
     * attachment b, inout c] give output values [b, c] and holders [hc]; b is skipped and c goes
     * to hc.
     */
    private void readOutParameters(SOAPMethodInfo methodInfo, Object[] outParams, Class retunType, List params) {
        // This method is called after a blocking invoke
        int realParam = 0;
        int real = 0;

        boolean hasReturnValue = !(retunType.equals(Void.TYPE) || retunType.equals(Void.TYPE));

        // check unwrapped
        boolean generateFirstOutAsReturn = ((methodInfo.returnValuePart == null)
                && (methodInfo.requestMessageEncodingURI == null) && (methodInfo.parts.length == 2));
        boolean firstOutAsReturnGenerated = false;

        for (int i = 0; i < methodInfo.parts.length; i++) {
            SOAPMethodInfo.PartInfo p = methodInfo.parts[i];
            // Applies the same skip rule as the binding loop, so the out part used as the return
            // value advances neither index.
            if (generateFirstOutAsReturn && !firstOutAsReturnGenerated && hasReturnValue
                    && (p.partType == SOAPMethodInfo.DIR_OUT)) {
                firstOutAsReturnGenerated = true;
            } else {
                if (p.partType != SOAPMethodInfo.DIR_IN) {
                    if (!p.isAttachment) {
                        Object value = params.get(real);

                        try {
                            JaxRPC.setHolderValue(outParams[realParam], value);
                            realParam++;
                        } catch (IllegalAccessException e) {
                            throw new RuntimeWrappedException("Invalid holder", e);
                        }
                    }
                    real++;
                }
            }
        }
    }

    /**
     * Copies output values after endInvoke. outParams are the end method's arguments, so index 0
     * is the conversation and output value n lands in argument n+1. Attachment arguments count
     * here, matching the end signature built in handleAsyncMethodReturnType.
     */
    private void readOutParametersAsync(SOAPMethodInfo methodInfo, Class returnType, List params, Object[] outParams) {
        // This method is called after invocation of endInvoke()
        int realParam = 1;

        boolean hasReturnValue = !(returnType.equals(Void.TYPE) || returnType.equals(Void.TYPE));

        // check unwrapped
        boolean generateFirstOutAsReturn = ((methodInfo.returnValuePart == null)
                && (methodInfo.requestMessageEncodingURI == null) && (methodInfo.parts.length == 2));
        boolean firstOutAsReturnGenerated = false;

        for (int i = 0; i < methodInfo.parts.length; i++) {
            SOAPMethodInfo.PartInfo p = methodInfo.parts[i];
            if (generateFirstOutAsReturn && !firstOutAsReturnGenerated && hasReturnValue
                    && (p.partType == SOAPMethodInfo.DIR_OUT)) {
                firstOutAsReturnGenerated = true;
            } else {
                if (p.partType != SOAPMethodInfo.DIR_IN) {
                    Object value = params.get(realParam - 1);
                    // Every out, inout or attachment part needs both a supplied argument and a
                    // returned value; a null on either side fails the call.
                    if ((outParams[realParam] == null) || (value == null)) {
                        throw new RuntimeException("Null passed attachment or null deserialized attachment");
                    }
                    if (p.isAttachment) {
                        if (MessageAttachment.class.isAssignableFrom(outParams[realParam].getClass())
                                && MessageAttachment.class.isAssignableFrom(value.getClass())) {
                            // copy deserialized content
                            MessageAttachment argAtt = (MessageAttachment) outParams[realParam];
                            MessageAttachment deserAtt = (MessageAttachment) value;
                            // An attachment is copied into the caller's MessageAttachment object
                            // instead of replacing the argument.
                            argAtt.setAttachment(deserAtt);
                        } else {
                            throw new RuntimeException(
                                    "Passed object is not attachment or deserialized object is not attachment");
                        }
                    } else {
                        // out parameter
                        try {
                            JaxRPC.setHolderValue(outParams[realParam], value);
                        } catch (IllegalAccessException e) {
                            throw new RuntimeWrappedException("Invalid holder", e);
                        }
                    }
                    realParam++;
                }
            }
        }
    }

    /**
     * Locks the service info so that building and storing the schema does not interleave with
     * other ports of the same service.
     */
    private Schema setUpSchema(SOAPPortInfo portInfo, SOAPMethodInfo methodInfo) throws SchemaException {
        synchronized (portInfo.getServiceInfo()) {
            String encoding = serviceClient.getEncoding();
            String serializationID = serviceClient.getSerializationID();
            if (encoding == null) {
                // Without a client encoding, the request encoding URI of the first method that
                // needed a schema is used for the whole proxy.
                encoding = methodInfo.requestMessageEncodingURI;
            }

            Schema ret = getSchemaFromMappingFile(encoding, portInfo);
            if (ret == null) {
                portInfo.prepareSchema(serializationID, encoding);
                ret = portInfo.getSchema(serializationID, encoding);
            } else {
                // A schema from the mapping document is stored on the port info under this
                // serialization ID and encoding; otherwise the port info builds its own.
                portInfo.setSchema(serializationID, encoding, ret);
            }
            return ret;
        }
    }

    private Schema getSchemaFromMappingFile(String encoding, SOAPPortInfo portInfo) {
        Schema ret = null;
        try {
            if (xmap != null) {
                String baseURI = serviceClient.getWSDLLocation();
                if (baseURI != null) {
                    int size = baseURI.length();
                    if (size > 5) {
                        String lastPart = baseURI.substring(size - 5);
                        if (lastPart.equalsIgnoreCase(".wsdl")) {
                            int slash = baseURI.lastIndexOf('/');
                            int backslash = baseURI.lastIndexOf('\\');
                            int colom = baseURI.lastIndexOf(':');

                            if (slash < backslash)
                                slash = backslash;
                            if (slash < colom)
                                slash = colom;

                            if (slash > 0) {
                                baseURI = baseURI.substring(0, slash + 1);
                            }
                        }
                    }
                } else {
                    baseURI = serviceClient.getServiceURL();
                }
                ret = getSchemaFromMappingFile(xmap, serviceClient.getSerializationID(), encoding, new Endpoint(
                        baseURI));
            }
        } catch (Exception e) {
            // Any failure is only logged, and null then makes setUpSchema fall back to the port
            // info schema.
            log.error(e);
        }

        return ret;
    }

    private Schema getSchemaFromMappingFile(Element rootElement, String serviceSerializationID, String encoding,
            Endpoint url) throws SchemaException {

        SchemaFactory factory = (SchemaFactory) Context.getInstance("org.garnetor.xml.schema.SchemaFactory");
        SchemaParser parser = factory.newSchemaParser();
        SerializationRepositoryImpl sRepo = (SerializationRepositoryImpl) Context
                .getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        // Seeds the parser with the namespace locations known to the serialization repository for
        // this serialization ID and encoding.
        parser.getNamespaceLocationMap().putAll(sRepo.getNamespaceLocationMap(serviceSerializationID, encoding));

        Element schemaMapping = ElementHelper.getChildElementByTagName(rootElement, null, "schema-mapping");

        // A mapping document without a schema-mapping section yields null, which also leads to the
        // port info schema.
        if (schemaMapping == null) {
            log.error("No schema mapping in the mapping file");
            return null;
        }

        // Only schema children in the XML Schema namespace are parsed. Each is parsed against the
        // same base endpoint.
        Element[] schemas = ElementHelper.getChildrenElementsByTagName(schemaMapping,
                "http://www.w3.org/2001/XMLSchema", "schema");
        for (int i = 0; i < schemas.length; i++) {
            parser.parse(schemas[i], url);
        }

        // Resolution runs once, after all schemas are parsed, so references between them can be
        // resolved.
        parser.resolve();
        return parser.getSchema();
    }

    /**
     * Operation mapping data read from the mapping file.
     */
    static private class XMapMapping {
        /**
         * Operation entries and the interface-wide unwrapped flag read from one mapping document.
         */
        OperationMapping[] operationMapping;
        boolean unwrapped = false;

        public XMapMapping(OperationMapping[] operationMapping, boolean unwrapped) {
            this.operationMapping = operationMapping;
            this.unwrapped = unwrapped;
        }

        public OperationMapping[] getOperationMapping() {
            return operationMapping;
        }

        public boolean isUnwrapped() {
            return unwrapped;
        }
    }

    static private class OperationMapping {
        /**
         * Entry for one operation element. signature holds the Base64 form compared in
         * getMethodMapping, and the operation, input and output names select a port method info.
         */
        String operationName;
        String inputName;
        String outputName;
        String signature;
        String methodName;
        FaultMapping[] faults;
        boolean unwrapped = false;

        /**
         * Fault name and Java type pair, added to the matched method info through addFault.
         */
        static public class FaultMapping {
            String name;
            String javaType;
        }
    }

}
