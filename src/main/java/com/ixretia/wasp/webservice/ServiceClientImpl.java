/*
 * Configures a web-service client and, in a one-time lookup, picks which WSDL service and port to
 * use, its endpoint URL, and cloned interceptor, handler and serialization chains taken from
 * persistent configuration or package defaults. The setters for the WSDL location, definition,
 * service name, port name and interface throw once lookup has completed. Getters that need
 * resolved data call lookup first. Each thread gets its own call context through an inheritable
 * thread-local, and child threads receive a copy of the parent's data. startProcessing and
 * endProcessing must bracket each call: the first saves the thread's current state and installs
 * this client's call context with policy and protocol entries, and the second restores the saved
 * state.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.soap.EnvelopeCaching;
import com.garnetor.util.HierarchicalMap;
import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.WSDLPortInfo;
import com.garnetor.wasp.client.config.ServiceConfig;
import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.ixretia.wasp.admin.PackageRepositoryImpl;
import com.ixretia.wasp.async.AsyncCallbackService;
import com.ixretia.wasp.async.AsyncRuntimeManager;
import com.ixretia.wasp.client.BCAwareClientProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.SchemaException;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.rpc.WaspCall;
import org.ixretia.wasp.rpc.WaspCallFactory;
import org.ixretia.wasp.webservice.Attributes;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Handlers;
import org.ixretia.wasp.webservice.HeaderProcessors;
import org.ixretia.wasp.webservice.IListenerRepository;
import org.ixretia.wasp.webservice.Interceptors;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceClientListener;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Implementation of ServiceClient.
 */
public class ServiceClientImpl extends ServiceClient {

    /**
     * Class-wide logger, used only for exceptions thrown by lookup listeners; per-instance logging
     * goes through getDebugCategory.
     */
    private static final Category cat = Category.getCategory("com.ixretia.wasp.webservice.ServiceClientImpl");

    // Run-time configurable.
    private Configurable configurable;

    /**
     * Interface that getProxy passes to createProxy.
     */
    private Class bcIface;
    private Attributes attributes;
    /**
     * Inputs to lookup: a WSDL URL or an already parsed definition selects the WSDL branch. After
     * lookup, definition holds the definition of the first service returned.
     */
    private String definitionURL;
    private Definition definition;
    /**
     * May be preset to narrow port selection; lookup overwrites it with the name of the port it
     * chose.
     */
    private String definitionPortName;
    /**
     * May be preset to narrow service selection; lookup overwrites it with the chosen port's
     * service QName, and createCall uses its namespace.
     */
    private QName definitionServiceName;
    /**
     * An explicit value wins over the WSDL endpoint address. It also forms the debug category name
     * and is the fallback key for ServiceConfig.
     */
    private String serviceURL;
    /**
     * The port selected by lookup; it stays null when lookup used only a service URL.
     */
    private SOAPPortInfo definitionPort;

    /**
     * lookedup becomes true only after a successful lookup and freezes the WSDL settings.
     * lookingup makes a nested lookup call, for example from a listener calling getWSDL, return at
     * once.
     */
    private boolean lookedup = false;
    private boolean lookingup = false;

    private static final String LOOKEDUP_MESSAGE = "It's not possible to change ServiceClient after lookup";
    private static final String ASYNC_ENDPOINT_MESSAGE = "AsyncTransport must be set before setting of asyncEndpointPath.";

    private ServiceClientContext context;
    /**
     * Holds one CallContext per thread, created on first use by getCallContext.
     */
    private InheritableThreadLocal callContext;

    /**
     * -1 means unset, so loadPersistentConfiguration fills it from ServiceConfig only while it is
     * still -1.
     */
    private int asyncTimeout = -1;
    private String asyncTransport;
    /**
     * True after any setAsyncTransport call, even with null. It then stops configuration from
     * overriding asyncTransport and stops startProcessing from adding policy.input.
     */
    private boolean asyncTransportWasSet = false;
    private AsyncCallbackService.Frontend asyncService;
    private AsyncCallbackService asyncCallbackService;
    /**
     * -1 means no timeout was set; this class only stores the value.
     */
    private int connectionTimeout = -1;
    private Interceptors interceptors;
    /**
     * ID of this client's cloned transport interceptor chain, assigned during lookup and readable
     * through getInterceptorsID only after lookup.
     */
    private String interceptorsID;
    private HeaderProcessors headers;
    private Handlers handlers;
    /**
     * ID of this client's cloned handler chain, assigned during lookup, published into the context
     * data and used for header processors and handlers.
     */
    private String handlersID;
    /**
     * Both serialization IDs are null until loadPersistentConfiguration clones them during lookup.
     */
    private String serializationID;
    private String faultSerializationID;
    /**
     * Reset by loadPersistentConfiguration: true without a ServiceConfig, or when its multirefs
     * value is missing or true.
     */
    private boolean doMultirefs = true; // use multi-references by default

    /**
     * A null map adds nothing to this client's context data.
     */
    public ServiceClientImpl(String url, Map contextData
    ) {
        this(url, contextData, null);
    }

    /**
     * Takes clones of the other client's header processors, handlers, interceptors and attributes,
     * and shares its Configurable. The WSDL location, service URL and context data are not carried
     * over.
     */
    public ServiceClientImpl(ServiceClient scp) {
        this(null, null, scp);
    }

    /**
     * Either url/contextData or scp is given by the public constructors, never both.
     */
    private ServiceClientImpl(String url, Map contextData, ServiceClient scp) {
        this.definitionURL = url;
        this.context = new ServiceClientContextImpl(this);
        if (contextData != null)
            context.getContextData().putAll(contextData);
        // The thread-local keeps a reference to this client so that childValue can build child
        // contexts over this client's context data.
        this.callContext = new InheritableThreadLocalCallontext(this);
        if (scp != null) {
            // The casts require scp's collections to be this package's implementation classes.
            // Copies come from clone() instead of sharing the instances.
            headers = (HeaderProcessors) (((HeaderProcessorsImpl) scp.getHeaderProcessors()).clone());
            handlers = (Handlers) (((HandlersImpl) scp.getHandlers()).clone());
            interceptors = (Interceptors) (((ServiceClientInterceptorsImpl) scp.getInterceptors()).clone());
            this.configurable = scp.getConfigurable();
            attributes = (Attributes) (((AttributesImpl) scp.getAttributes()).clone());
        }
    }

    /**
     * Created lazily. lookup may later replace it with a configurable that has defaults taken from
     * ServiceConfig.
     */
    public Configurable getConfigurable() {
        if (configurable == null) {
            configurable = Configurator.newRuntimeConfigurable();
        }
        return configurable;
    }

    public void setConfigurable(Configurable serviceClientConfig) {
        this.configurable = serviceClientConfig;
    }

    /**
     * Created lazily; lookup fills it from ServiceConfig attributes when such a configuration
     * exists.
     */
    public Attributes getAttributes() {
        if (attributes == null) {
            attributes = new AttributesImpl();
        }
        return attributes;
    }

    public Class getInterface() {
        return bcIface;
    }

    /**
     * Throws IllegalStateException once lookup has completed.
     */
    public void setInterface(Class serviceJavaIface) {
        if (lookedup) {
            throw new IllegalStateException(LOOKEDUP_MESSAGE);
        }
        this.bcIface = serviceJavaIface;
    }

    public ServiceClientContext getContext() {
        return context;
    }

    public String getAsyncTransport() {
        return asyncTransport;
    }

    /**
     * Not blocked after lookup. Marking the transport as explicit, even when it is null, stops
     * ServiceConfig's async protocol from replacing it.
     */
    public void setAsyncTransport(String asyncTransport) {
        this.asyncTransport = asyncTransport;
        this.asyncTransportWasSet = true;
    }

    public String getAsyncEndpointPath() {
        return this.asyncEndpointPath;
    }

    /**
     * Sets the path for the asynchronous endpoint and publishes the endpoint
     * on the asynchronous transport, which must already be set.
     *
     * @param path Path for asynchronous endpoint.
     */
    public void setAsyncEndpointPath(String path) {
        // The path and flag are stored before the transport check, so they stay set even when the
        // check throws. The flag then makes unpublishAsyncEndpoint refuse to unpublish.
        this.asyncEndpointPath = path;
        this.asyncEndpointPathWasSet = true;

        try {
            if (!asyncTransportWasSet) {
                // IllegalStateException is not among the caught types, so it reaches the caller
                // unwrapped.
                throw new IllegalStateException(ASYNC_ENDPOINT_MESSAGE);
            }

            // The server for the async transport starts first. The endpoint is then published
            // without its own transport start (false), and the resulting callback service is
            // handed to the frontend.
            Wasp.startServer(getAsyncTransport());
            getAsyncService().setAsyncService(this.publishAsyncEndpoint(false));

        } catch (PublishException e) {
            // Each checked failure is rethrown unchecked, because this setter declares no
            // exceptions.
            throw new RuntimeWrappedException(e);
        } catch (LookupException e) {
            throw new RuntimeWrappedException(e);
        } catch (TransportStartException e) {
            throw new RuntimeWrappedException(e);
        } catch (MalformedURLException e) {
            throw new RuntimeWrappedException(e);
        } catch (WaspInternalException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public int getAsyncTimeout() {
        return asyncTimeout;
    }

    /**
     * Only stored here; a positive ServiceConfig value is ignored once this is set to anything
     * other than -1.
     */
    public void setAsyncTimeout(int asyncTimeout) {
        this.asyncTimeout = asyncTimeout;
    }

    /**
     * Synchronized so that concurrent callers share a single lazily created frontend.
     */
    public synchronized AsyncCallbackService.Frontend getAsyncService() {
        if (asyncService == null) {
            asyncService = new AsyncCallbackService.Frontend(this);
        }
        return asyncService;
    }

    /**
     * Created lazily. lookup casts the result to InterceptorsImpl, so a replacement must keep that
     * type.
     */
    public Interceptors getInterceptors() {
        if (interceptors == null) {
            interceptors = new ServiceClientInterceptorsImpl();
        }
        return interceptors;
    }

    /**
     * Throws before lookup because the ID is only assigned by loadPersistentConfiguration.
     */
    public String getInterceptorsID() {
        if (!lookedup) {
            throw new IllegalStateException("Lookup was not done");
        }
        return interceptorsID;
    }

    /**
     * lookup casts the result to HeaderProcessorsImpl and registers it under the handler chain ID.
     */
    public HeaderProcessors getHeaderProcessors() {
        if (headers == null) {
            headers = new ServiceClientHeaderProcessorsImpl();
        }
        return headers;
    }

    public Handlers getHandlers() {
        if (handlers == null) {
            handlers = new HandlersImpl();
        }
        return handlers;
    }

    /**
     * Throws before lookup, for the same reason as getInterceptorsID.
     */
    public String getHandlersID() {
        if (!lookedup) {
            throw new IllegalStateException("Lookup was not done");
        }
        return handlersID;
    }

    /**
     * Returns the location of the resource mapped to the specified path.
     * The root path "/" maps to the reference location of the configuration;
     * other paths are resolved by the class loader.
     *
     * @param resourcePath Path of resource.
     * @return resource location or null.
     */

    public String getResource(String resourcePath) {
        // resourcePath must be non-null. Resources are resolved through the loader of this class,
        // not the caller's.
        ClassLoader cl = this.getClass().getClassLoader();
        if (resourcePath.equals("/")) {
            // Reads the field directly, so no configurable is created here. For example, a
            // reference location "file:/conf" yields "file:/conf/".
            if (configurable != null) {
                return configurable.getReferenceLocation() + "/";
            }
            return null;
        }
        URL url = cl.getResource(resourcePath);
        if (url == null) {
            return null;
        }
        return url.toExternalForm();
    }


    /**
     * Opens the resource returned by getResource for the given path
     * as an input stream.
     *
     * @param resourcePath Path of resource.
     * @return resource stream or null if no resource is mapped to the path.
     */
    public InputStream getResourceAsStream(String resourcePath) throws IOException {
        // Null when getResource finds nothing. Otherwise the returned URL string is opened with
        // URL.openStream.
        String file = getResource(resourcePath);
        if (file == null) {
            return null;
        }
        // The location is a URL in external form and is opened through URL.
        return new URL(file).openStream();
    }

    private Category debugLog;

    /**
     * Created once and cached, so later changes to serviceURL do not rename it. The name is
     * "client." plus the path of the service URL, or else of the WSDL URL. It is plain "client"
     * when neither URL is set or the URL cannot be parsed.
     */
    public Category getDebugCategory() {
        if (debugLog == null) {
            try {
                if (serviceURL != null) {
                    debugLog = Category.getCategory("client." + new Endpoint(serviceURL).getPath());
                } else if (definitionURL != null) {
                    debugLog = Category.getCategory("client." + new Endpoint(definitionURL).getPath());
                } else {
                    debugLog = Category.getCategory("client");
                }
            } catch (MalformedURLException e) {
                debugLog = Category.getCategory("client");
            }
            // INFO level and user events are applied once, when the category is created.
            debugLog.setInstanceDebugLevel(Category.INFO);
            debugLog.setFireUserEvent(true);
        }
        return debugLog;
    }

    /**
     * Messages go at info level; the overload with a Throwable logs at error level.
     */
    public void log(String msg) {
        getDebugCategory().info(msg);
    }

    public void log(String msg, Throwable t) {
        getDebugCategory().error(msg, t);
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * The context is per thread and is built over this client's shared context data. A child
     * thread starts with a copy of its parent's context.
     */
    public CallContext getCallContext() {
        CallContext currentCC = (CallContext) callContext.get();
        if (currentCC == null) {
            currentCC = new CallContextImpl(context.getContextData());
            callContext.set(currentCC);
        }
        return currentCC;
    }

    public String getWSDLLocation() {
        return definitionURL;
    }

    public void setWSDLLocation(String definitionURL) {
        if (lookedup) {
            throw new IllegalStateException(LOOKEDUP_MESSAGE);
        }
        this.definitionURL = definitionURL;
    }

    /**
     * Performs lookup if needed and requires a WSDL, so a client configured only with a service
     * URL gets a LookupException.
     */
    public Definition getWSDL() throws LookupException {
        lookup(true);
        return this.definition;
    }

    public synchronized void setWSDL(Definition definition) {
        if (lookedup) {
            throw new IllegalStateException(LOOKEDUP_MESSAGE);
        }
        this.definition = definition;
    }

    /**
     * lookup(false) accepts a client configured only with a service URL.
     */
    public String getServiceURL() throws LookupException {
        lookup(false);
        return this.serviceURL;
    }

    /**
     * Unlike the WSDL setters, this one stays allowed after lookup, and lookup itself uses it to
     * fill in the endpoint.
     */
    public synchronized void setServiceURL(String url) {
        this.serviceURL = url;
    }

    /**
     * Does not trigger lookup, so it is null before lookup or when no WSDL was used.
     */
    public SOAPPortInfo getPortInfo() {
        return definitionPort;
    }

    public String getWSDLPortName() throws LookupException {
        lookup(true);
        return definitionPortName;
    }

    public synchronized void setWSDLPortName(String portName) {
        if (lookedup) {
            throw new IllegalStateException(LOOKEDUP_MESSAGE);
        }
        definitionPortName = portName;
    }

    public QName getWSDLServiceName() throws LookupException {
        lookup(true);
        return definitionServiceName;
    }

    public synchronized void setWSDLServiceName(QName serviceName) {
        if (lookedup) {
            throw new IllegalStateException(LOOKEDUP_MESSAGE);
        }
        definitionServiceName = serviceName;
    }

    /**
     * Builds a proxy for the interface set with setInterface. A LookupException is rethrown
     * unchecked.
     */
    public Object getProxy() {
        try {
            return createProxy(bcIface);
        } catch (LookupException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Interfaces loaded by the bootstrap loader have a null class loader, so this class's loader
     * is used instead. The proxy also implements java.rmi.Remote, which is resolved once into the
     * static remoteClass.
     */
    public Object createProxy(Class javaIface) throws LookupException {
        lookup(true);
        ClassLoader classLoader = javaIface.getClassLoader();
        if (classLoader == null) {
            classLoader = getClass().getClassLoader();
        }
        return Proxy.newProxyInstance(classLoader,
                new Class[]{javaIface, remoteClass == null ? (remoteClass = classForName("java.rmi.Remote")) : remoteClass},
                new BCAwareClientProxy(this, javaIface));
    }

    /**
     * A single factory is shared by all clients.
     */
    private static WaspCallFactory callFactory = WaspCallFactory.newInstance();

    /**
     * The operation is qualified with the resolved service's namespace. For example, service
     * {urn:demo}Svc and operation "echo" give {urn:demo}echo.
     */
    public WaspCall createCall(String operationName) throws LookupException {
        lookup(true);
        return callFactory.createWaspCall(this, new QName(definitionServiceName.getNamespaceURI(), operationName));
    }

    public WaspCall createCall() throws LookupException {
        lookup(true);
        return callFactory.createWaspCall(this);
    }

    /**
     * listenerReaders counts threads currently iterating the list without the lock. Adding and
     * removing wait until the count is zero, so the list never changes during an iteration.
     */
    private List listeners = new ArrayList();
    private int listenerReaders = 0;

    public void addListener(ServiceClientListener listener) {
        synchronized (listeners) {
            // Interruptions are swallowed, and the loop checks the reader count again.
            while (listenerReaders > 0) {
                try {
                    listeners.wait();
                } catch (Exception e) {
                }
            }
            listeners.add(listener);
        }
    }

    public void removeListener(ServiceClientListener listener) {
        synchronized (listeners) {
            while (listenerReaders > 0) {
                try {
                    listeners.wait();
                } catch (Exception e) {
                }
            }
            listeners.remove(listener);
        }
    }

    /**
     * A LookupException from a listener stops the iteration and propagates. Any other exception is
     * logged and the next listener runs. The finally block always releases the reader count and
     * wakes waiting writers.
     */
    public void invokeListenersOnLookup() throws LookupException {
        try {
            synchronized (listeners) {
                listenerReaders++;
            }
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                ServiceClientListener listener = (ServiceClientListener) i.next();
                try {
                    listener.onLookup(this);
                } catch (LookupException e) {
                    throw e;
                } catch (Exception e) {
                    cat.error("Exception during invoking of listener", e);
                }
            }
        } finally {
            synchronized (listeners) {
                listenerReaders--;
                listeners.notifyAll();
            }
        }
    }

    /**
     * Null until lookup has run loadPersistentConfiguration.
     */
    public String getSerializationID() {
        return serializationID;
    }

    public String getFaultSerializationID() {
        return faultSerializationID;
    }

    /**
     * Synchronized so that only one thread resolves the client; later calls return at once.
     */
    public synchronized void lookup(boolean needWSDL) throws LookupException {
        // synchronized for use in multithreaded environment
        if (lookedup) {
            return;
        }
        if (lookingup) {
            // We're already in lookup method somewhere lower in a stack,
            // we should not get called
            return;
        }
        // Cleared in finally, so a failed lookup can be retried. lookedup is set only when every
        // step succeeds.
        lookingup = true;
        try {
            // WSDL branch: used when either a location or a parsed definition was supplied. A
            // supplied definition takes precedence over the URL.
            if (definitionURL != null || definition != null) {
                // first lookup service from WSDL definition
                SOAPServiceInfo[] soapServices;
                if (definition == null) {
                    try {
                        // Loads by URL through the shared cache, passing the current thread's
                        // call-context data. Any failure becomes a LookupException.
                        soapServices = SOAPServiceInfoCache.getServiceInfos(definitionURL, getCallContext().getContextData());
                    } catch (Exception e) {
                        throw new LookupException("Error obtaining WSDL definition from " + definitionURL, e);
                    }
                } else {
                    try {
                        soapServices = SOAPServiceInfoCache.getServices(definition);
                    } catch (SchemaException e) {
                        throw new LookupException("Error processing of specified WSDL definition", e);
                    }
                }
                if (soapServices == null || soapServices.length == 0) {
                    if (definitionURL != null)
                        throw new LookupException("No service found in WSDL definition " + definitionURL);
                    else
                        throw new LookupException("No service found in WSDL definition");
                }

                // for editation of definitions we always take the first
                definition = soapServices[0].getDefinition();

                // Collects candidate ports, where an unset service or port name matches
                // everything. For example, two services with SOAP 1.1 and 1.2 ports each and no
                // names set give four candidates.
                ArrayList soapPorts = new ArrayList();
                for (int serviceIndex = 0; serviceIndex < soapServices.length; ++serviceIndex) {
                    if (definitionServiceName == null || definitionServiceName.equals(soapServices[serviceIndex].getServiceQName())) {
                        SOAPPortInfo[] portInfos = soapServices[serviceIndex].getPortInfos();
                        for (int portIndex = 0; portIndex < portInfos.length; ++portIndex) {
                            if (definitionPortName == null || definitionPortName.equals(portInfos[portIndex].getPortName())) {
                                soapPorts.add(portInfos[portIndex]);
                            }
                        }
                    }
                }

                // A protocol requested in the thread's call-context data narrows the choice among
                // candidates.
                String protocol = (String) getCallContext().getContextData().get("wasp.xml.protocol");

                // Zero candidates is an error; a single candidate must have a known protocol that
                // agrees with any requested one.
                if (soapPorts.size() == 0) {
                    throw new LookupException("No suitable port found in WSDL definition " + definition.getDocumentBaseURI());
                } else if (soapPorts.size() == 1) {
                    // if only one port exists and there is set another protocol in CC -> error
                    String servicesProtocol = ((SOAPPortInfo) soapPorts.get(0)).getProtocol();
                    if (servicesProtocol == null)
                        throw new LookupException("WSDL definition " + definition.getDocumentBaseURI() + " contains only one port for unknown protocol");

                    if (protocol != null) {
                        if (!protocol.equals(servicesProtocol))
                            throw new LookupException("There is set " + protocol
                                    + " protocol in CallContext but WSDL definition " + definition.getDocumentBaseURI()
                                    + " contains only one port for " + servicesProtocol + " protocol");
                    }
                    definitionPort = (SOAPPortInfo) soapPorts.get(0);

                } else {
                    // two or more SOAPPortInfos. If PortInfo for desired protocol(s) exist take it, else report error
                    Map servicesProtocols2Port = new HashMap(soapPorts.size());
                    // Maps protocol to port, skipping ports with no protocol. A second port with
                    // the same protocol is an error even when another protocol is requested. For
                    // example, ports soap11, soap12 and soap11 fail at the third port.
                    for (Iterator portsIter = soapPorts.iterator(); portsIter.hasNext();) {
                        SOAPPortInfo sPort = (SOAPPortInfo) portsIter.next();
                        String servicesProtocol = sPort.getProtocol();
                        if (servicesProtocol != null) {
                            if (servicesProtocols2Port.get(servicesProtocol) != null) {
                                throw new LookupException("There are more suitable ports found in WSDL " +
                                        "definition " + definition.getDocumentBaseURI() + " - please, specify one port on the ServiceClient");
                            }
                            servicesProtocols2Port.put(servicesProtocol, sPort);
                        }
                    }
                    // A requested protocol must have a port of its own. Otherwise the platform's
                    // default protocols are tried in order, and the first one with a port wins.
                    if (protocol != null) {
                        // only one protocol desired
                        definitionPort = (SOAPPortInfo) servicesProtocols2Port.get(protocol);
                        if (definitionPort == null) {
                            throw new LookupException("There is set " + protocol
                                    + " protocol in CallContext but WSDL definition " + definition.getDocumentBaseURI()
                                    + " doesn't contain any port for this protocol");
                        }
                    } else {
                        // set of default protocols in order desired
                        IWasp wasp = (IWasp) Context.getInstance("org.ixretia.wasp.Wasp");
                        // For example, defaults [p1, p2] with ports only for p2 select the p2
                        // port.
                        String[] defaultProtocols = wasp.getDefaultXMLProtocols();
                        for (int i = 0; i < defaultProtocols.length; i++) {
                            definitionPort = (SOAPPortInfo) servicesProtocols2Port.get(defaultProtocols[i]);
                            if (definitionPort != null) break;
                        }
                        if (definitionPort == null) {
                            throw new LookupException("There is no port found in WSDL " +
                                    "definition " + definition.getDocumentBaseURI() + " for default protocols " + Arrays.asList(defaultProtocols));
                        }
                    }
                }

                // Overwrites any preset names with those of the chosen port, so later config
                // lookup and endpoint references use the real names.
                definitionServiceName = definitionPort.getServiceInfo().getServiceQName();
                definitionPortName = definitionPort.getPortName();
                // An explicit service URL is kept; otherwise the chosen port's endpoint address is
                // used and must not be null.
                if (serviceURL == null) {
                    setServiceURL(definitionPort.getEndpointURI());
                }
                if (serviceURL == null)
                    throw new LookupException("Service location wasn't found for port " + definitionPortName + " in WSDL definition " + definition.getDocumentBaseURI());
            } else {
                // Without any WSDL input, needWSDL demands one; otherwise a service URL alone is
                // enough.
                if (needWSDL) {
                    throw new LookupException("Either WSDL location or WSDL definition must be specified");
                } else if (serviceURL == null) {
                    throw new LookupException("Service location wasn't specified");
                }
            }

            // Must run before the following steps, because it assigns the chain IDs they publish
            // and register.
            loadPersistentConfiguration();

            // Publishes the chain IDs in the client context data, where call contexts built over
            // it can see them.
            context.getContextData().put("core.processing.interceptors_id", interceptorsID);
            context.getContextData().put("core.handler.processing.id", handlersID);
            ((HeaderProcessorsImpl) getHeaderProcessors()).postRegistrate(handlersID);

            // The interceptors share this client's envelope cache before registering under the
            // cloned ID.
            InterceptorsImpl interceptors = (InterceptorsImpl) getInterceptors();
            interceptors.setEnvelopeCache(envelopeCache);
            interceptors.postRegistrate(interceptorsID);

            ((HandlersImpl) getHandlers()).setProcessingID(handlersID);

            // Registry-wide listeners run before this client's own listeners, and both run before
            // lookedup is set.
            RegistryImpl registry = (RegistryImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
            registry.invokeServiceClientListenersOnLookup(this);

            invokeListenersOnLookup();
            // Set only after all listeners succeed, so a listener's LookupException leaves the
            // client not looked up.
            lookedup = true;

            // cleaning of handlers, interceptors & port infos
            FinalizationSupport.Finalizable[] fins = new FinalizationSupport.Finalizable[3];
            // The cleanup objects are registered against this client. The port-info cleaner holds
            // a null port after a URL-only lookup and then does nothing.
            fins[0] = (HandlersImpl) handlers;
            fins[1] = interceptors;
            fins[2] = new WSDLPortInfoCleaner(((WSDLPortInfo) getPortInfo()), getSerializationID());
            FinalizationSupport.addReference(this, fins);
            FinalizationSupport.doFinalization();
        } finally {
            // Runs on both success and failure.
            lookingup = false;
        }
    }

    /**
     * Resolved once by classForName and then reused.
     */
    private static Class serviceConfigClass;

    /**
     * Looks for ServiceTypeConfig under "namespace:port" first. For example, namespace "urn:demo"
     * and port "DemoPort" give "urn:demo:DemoPort". If nothing is found, it falls back to
     * ServiceConfig under the service URL.
     */
    private void loadPersistentConfiguration() throws LookupException {
        Configurable serviceTypeConf = null;
        if (definitionPortName != null)
            serviceTypeConf = Configurator.getConfigurable("ServiceTypeConfig", definitionServiceName.getNamespaceURI() + ":" + definitionPortName);
        if (serviceTypeConf == null && serviceURL != null)
            serviceTypeConf = Configurator.getConfigurable("ServiceConfig", serviceURL);

        PackageRepositoryImpl pckgRepo;
        pckgRepo = (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
        InterceptorRepositoryImpl iRepo = (InterceptorRepositoryImpl) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
        HandlerRepository hRepo = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
        SerializationRepositoryImpl sRepo = (SerializationRepositoryImpl) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        IListenerRepository lRepo = (IListenerRepository) Context.getInstance("org.ixretia.wasp.webservice.ListenerRepository");
        // Without configuration, each chain is cloned from the package defaults, so every client
        // gets IDs of its own. Encoding settings are left unchanged.
        if (serviceTypeConf == null) {
            String transpInterceptors = pckgRepo.getDefaultTransportInterceptorsID();
            interceptorsID = iRepo.cloneInterceptorsID(transpInterceptors, "clientTransportInterceptors");
            String dId = pckgRepo.getDefaultHandlersID();
            handlersID = hRepo.cloneHandlerChain(dId);
            String dSId = pckgRepo.getDefaultSerializationID();
            serializationID = sRepo.cloneSerializationID(dSId);
            String fDSId = pckgRepo.getDefaultFaultSerializationID();
            faultSerializationID = sRepo.cloneFaultSerializationID(fDSId);
            doMultirefs = true;
        } else {
            // The configuration is narrowed to the ServiceConfig view; the class is resolved once
            // and cached.
            ServiceConfig cfg = (ServiceConfig) serviceTypeConf.narrow(serviceConfigClass == null ? (serviceConfigClass = classForName("com.garnetor.wasp.client.config.ServiceConfig")) : serviceConfigClass);
            encoding = cfg.getEncoding();
            encodingID = cfg.getEncodingId();
            Boolean multirefs = cfg.isMultirefs();
            // A missing multirefs value counts as true.
            if (multirefs == null || multirefs.booleanValue()) {
                doMultirefs = true;
            } else {
                doMultirefs = false;
            }
            interceptorsID = iRepo.cloneInterceptorsID(cfg.getTransportInterceptors(), "clientTransportInterceptors");
            handlersID = hRepo.cloneHandlerChain(cfg.getHandlers());
            serializationID = sRepo.cloneSerializationID(cfg.getSerialization());
            faultSerializationID = sRepo.cloneFaultSerializationID(cfg.getFaultSerialization());

            // Configuration supplies the async protocol only if setAsyncTransport was never
            // called.
            if (!asyncTransportWasSet) {
                asyncTransport = cfg.getAsyncProtocol();
            }

            // The configured timeout applies only while the timeout is still unset (-1) and the
            // configuration has a value.
            if (asyncTimeout == -1 && cfg.getAsyncTimeout() != null) {
                asyncTimeout = cfg.getAsyncTimeout().intValue();
            }

            try {
                // Attributes are parsed into the lazily created attribute set; any failure becomes
                // a LookupException naming the configuration.
                AttributesHelper.parseAttributes(serviceTypeConf, getClass().getClassLoader(), getAttributes());
            } catch (Exception e) {
                throw new LookupException("Exception during parsing attributes of service client " + serviceTypeConf.getName(), e);
            }

            ServiceConfig.Listener[] listeners = cfg.getListeners();
            if (listeners != null) {
                // Each referenced listener must exist in the listener repository. An unknown name
                // aborts the lookup, and listeners added before it stay registered.
                for (int i = 0; i < listeners.length; i++) {
                    ServiceConfig.Listener listener = listeners[i];
                    String name = listener.getRef();
                    ServiceClientListener item = lRepo.getServiceClientListener(name);
                    if (item != null) {
                        addListener(item);
                    } else {
                        throw new LookupException("Cannot add listener: " + name + " for service client. Listener doesn't exist.");
                    }

                }
            }

            // The envelope prefix and namespace optimization are replaced only when the
            // configuration provides them.
            ServiceConfig.EnvelopePrefix envelopePrefix0 = cfg.getEnvelopePrefix();
            if (envelopePrefix0 != null) {
                this.envelopePrefix = envelopePrefix0.getValue();
            }
            Boolean nsOptimization = cfg.getNamespaceOptimization();
            if (nsOptimization != null) {
                namespaceOptimization = nsOptimization;
            }

            // The runtime configurable is replaced by one with defaults taken from the service
            // configuration.
            configurable = Configurator.setDefaultsOnConfigurable(getConfigurable(), serviceTypeConf);
        }
    }

    /**
     * Snapshot of a thread's current call context, client context and processing type, restored by
     * endProcessing.
     */
    public static class CurrentSaver {
        public CallContext callContext;
        public ServiceClientContext scContext;
        public int processingType;

        public CurrentSaver(CallContext cc, ServiceClientContext scc, int pt) {
            this.callContext = cc;
            this.scContext = scc;
            this.processingType = pt;
        }
    }

    /**
     * Builds a detached call context whose data is a clone of the calling thread's data. The cast
     * requires that data to be a HierarchicalMap. The processing type is 1, as in startProcessing.
     */
    public CurrentSaver cloneCurrentSaver() {
        CallContextImpl newCC = new CallContextImpl(context.getContextData());
        newCC.setContextData((Map) ((HierarchicalMap) getCallContext().getContextData()).clone());
        return new CurrentSaver(newCC, getContext(), 1);
    }

    /**
     * Returns the thread's previous state, which must be passed to endProcessing on the same
     * thread. Between the two calls, this client's call context is current.
     */
    public CurrentSaver startProcessing() {
        CurrentImpl current = (CurrentImpl) Context.getInstance("org.ixretia.wasp.webservice.ICurrent");
        CurrentImpl.ThreadLocals tl = current.getThreadLocals();
        CurrentSaver oldOne = new CurrentSaver(tl.callContext, tl.serviceClientContext, tl.processingType);

        CallContextImpl cc = (CallContextImpl) getCallContext();
        cc.beginCall();
        // After a URL-only lookup the port type is null, and the service and port names are
        // whatever was preset.
        QName servicePortType = definitionPort != null ? definitionPort.getPortTypeQName() : null;
        EndpointReference epr = new EndpointReference(serviceURL, servicePortType, definitionServiceName, definitionPortName);
        // The policy manager is fetched on first use and cached.
        if (policyManager == null) {
            policyManager = (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
        }
        cc.getContextData().put("policy.output", policyManager.getEffectivePolicy(epr));
        // Input policy is set only when no async transport was explicitly chosen.
        if (!asyncTransportWasSet) {
            cc.getContextData().put("policy.input", policyManager.getEffectivePolicy(epr));
        }
        // Without a selected port, no protocol entry is written, so any value already present
        // remains.
        if (definitionPort != null) {
            cc.getContextData().put("wasp.xml.protocol", definitionPort.getProtocol());
        }

        // Installs this client's state as the thread's current state.
        tl.callContext = cc;
        tl.serviceClientContext = getContext();
        tl.processingType = 1;

        return oldOne;
    }

    /**
     * Ends the call on this thread's call context, then reinstates the state saved by
     * startProcessing.
     */
    public void endProcessing(CurrentSaver restoreInfo) {
        CurrentImpl current = (CurrentImpl) Context.getInstance("org.ixretia.wasp.webservice.ICurrent");
        CurrentImpl.ThreadLocals tl = current.getThreadLocals();

        ((CallContextImpl) getCallContext()).endCall();

        tl.callContext = restoreInfo.callContext;
        tl.serviceClientContext = restoreInfo.scContext;
        tl.processingType = restoreInfo.processingType;
    }

    private Map encodingToXmapSchema = new HashMap();
    /**
     * Both are set only from ServiceConfig during lookup and are otherwise null.
     */
    private String encoding;
    private String encodingID;

    public String getEncoding() {
        return encoding;
    }

    public String getEncodingID() {
        return encodingID;
    }

    public EnvelopeCaching getEnvelopeCache() {
        return envelopeCache;
    }

    /**
     * Passed to the interceptors during lookup and exposed through getEnvelopeCache.
     */
    private EnvelopeCaching envelopeCache = new EnvelopeCaching();
    private String envelopePrefix;
    /**
     * Defaults to true; a ServiceConfig value overrides it during lookup.
     */
    private Boolean namespaceOptimization = Boolean.TRUE;

    public String getEnvelopePrefix() {
        return envelopePrefix;
    }

    public void setEnvelopePrefix(String envelopePrefix) {
        this.envelopePrefix = envelopePrefix;
    }

    public Boolean getNamespaceOptimization() {
        return namespaceOptimization;
    }

    public void setNamespaceOptimization(Boolean namespaceOptimization) {
        this.namespaceOptimization = namespaceOptimization;
    }

    public boolean isMultirefs() {
        return doMultirefs;
    }

    /**
     * Lazily resolved java.rmi.Remote, shared by all instances for proxy creation.
     */
    static Class remoteClass;
    private String asyncEndpointPath;
    /**
     * True when the caller chose the path. In that case unpublishing is refused and a generated
     * path is never recorded.
     */
    private boolean asyncEndpointPathWasSet = false;
    /**
     * Null means nothing is published, so the next publishAsyncEndpoint publishes again.
     */
    private ServiceEndpoint asyncServiceEndpoint;
    private IPolicyManager policyManager = null;


    /**
     * Does nothing while an endpoint is published. Otherwise it creates a new callback service and
     * publishes it at asyncEndpointPath, which may be null. If the caller did not choose a path,
     * the path the endpoint reports is recorded.
     */
    public final synchronized AsyncCallbackService publishAsyncEndpoint(boolean publishTransport)
            throws PublishException, LookupException, TransportStartException, MalformedURLException, WaspInternalException {
        if (asyncServiceEndpoint == null) {
            asyncCallbackService = new AsyncCallbackService(getAsyncService());
            AsyncRuntimeManager runtimeMgr = AsyncRuntimeManager.getInstance();
            asyncServiceEndpoint = runtimeMgr.publishAsyncService(asyncCallbackService, this, asyncEndpointPath, publishTransport);
            if (!asyncEndpointPathWasSet) {
                asyncEndpointPath = asyncServiceEndpoint.getPath();
            }
        }
        return asyncCallbackService;
    }

    /**
     * Unpublishes only when the path was generated, and clears the endpoint. The generated path
     * stays in asyncEndpointPath and is passed again on the next publish. Returns false and leaves
     * the endpoint in place when the caller chose the path.
     */
    public final synchronized boolean unpublishAsyncEndpoint() throws PublishException {
        if (!asyncEndpointPathWasSet) {
            AsyncRuntimeManager runtimeMgr = AsyncRuntimeManager.getInstance();
            runtimeMgr.unpublishService(asyncCallbackService, this);
            asyncServiceEndpoint = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unpublishes the async endpoint only when its path was generated, as unpublishAsyncEndpoint
     * does.
     */
    public final synchronized boolean unpublishAsyncEndpointDefaultPath() throws PublishException {
        return unpublishAsyncEndpoint();
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying the same
     * message.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Cleanup object that removes the port info entries stored under one serialization ID; a null
     * port info makes it do nothing.
     */
    private static class WSDLPortInfoCleaner implements FinalizationSupport.Finalizable {
        WSDLPortInfo portInfo;
        String serializationID;

        public WSDLPortInfoCleaner(WSDLPortInfo portInfo, String serializationID) {
            this.portInfo = portInfo;
            this.serializationID = serializationID;
        }

        public void onFinalize() {
            if (this.portInfo != null)
                this.portInfo.removeInfos(serializationID);
        }

    }

    /**
     * Gives each child thread its own call context instead of sharing the parent's.
     */
    private static class InheritableThreadLocalCallontext extends InheritableThreadLocal {

        private final ServiceClientImpl serviceClient;

        private InheritableThreadLocalCallontext(ServiceClientImpl serviceClient) {
            this.serviceClient = serviceClient;
        }

        /**
         * Builds the child's context over the client's context data, with a clone of the parent
         * thread's data, so changes in either thread stay separate.
         */
        protected Object childValue(Object obj) {
            CallContextImpl cc = new CallContextImpl(serviceClient.getContext().getContextData());
            cc.setContextData((Map) ((HierarchicalMap) ((CallContext) obj).getContextData()).clone());
            return cc;
        }
    }


}
