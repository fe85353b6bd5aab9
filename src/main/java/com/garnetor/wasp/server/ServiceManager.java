/*
 * Puts the server's service management interfaces (connection dispatch, service lifecycle and
 * state, and endpoint management) in front of a registry object that is fetched from Context by
 * name on each call, so this class caches nothing except the server GUID. load publishes this
 * object as an initial reference under three names. init installs a connection handler that wraps
 * it with the transport repository, and connections then arrive at dispatch and go on to the
 * registry. The static getServerGUID builds one identifier lazily, under a lock on this class's
 * Class object.
 */
package com.garnetor.wasp.server;

import com.garnetor.debug.Category;
import com.garnetor.transport.TransportRepositoryImpl;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.ixretia.wasp.webservice.RegistryImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.TransportMethod;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.server.InvalidEndpointPathException;
import org.garnetor.wasp.server.InvalidStateTransitionException;
import org.garnetor.wasp.server.ServiceInstanceNotFoundException;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.ServiceState;
import org.garnetor.wasp.server.ServiceStateManager;
import org.garnetor.wasp.server.TimeoutExpiredException;
import org.garnetor.wasp.server.WSContext;
import org.garnetor.webservice.server.Startable;
import org.garnetor.webservice.server.WebServiceContext;

/**
 * Implements the public server ServiceManager and ServiceStateManager contracts, plus Dispatcher,
 * Module and Startable, by forwarding to the registry rather than keeping service tables of its
 * own.
 */
public class ServiceManager
        implements Startable, Dispatcher, Module, ServiceStateManager, org.garnetor.wasp.server.ServiceManager {

	
	// privates ===========================================================

    private static final Category cat = Category.getCategory("com.garnetor.wasp.server.ServiceManager");

	/**
	 * Built lazily by getServerGUID and then shared by the whole class. It is read once without
	 * the lock and again inside it, so a value set by one thread stops later threads from
	 * rebuilding it.
	 */
	private static String serverGUID; 


	// instance scope methods ===========================================================


    public RegistryImpl getRegistry() {
        // The registry is looked up again on every call rather than cached, so whichever object
        // Context holds under this key at call time receives the request; the cast fails with
        // ClassCastException if that object is not a RegistryImpl.
        return (RegistryImpl)Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
    }

    public synchronized void destroy() {
        // do nothing
    }

    /**
     * Each connection passed in by the handler that init installs is handed to the registry
     * unchanged.
     */
    public void dispatch(Connection conn) {
        getRegistry().dispatch(conn);
    }

    public void start() {
        getRegistry().start();
    }

    public void stop() {
        getRegistry().stop();
    }

    ServiceConnector getConnector(String location) throws DisabledServiceException, ClassNotFoundException {
        return getRegistry().getConnector(location);
    }
        
    ServiceConnector getGetConnector(String location) throws DisabledServiceException {
        return getRegistry().getGetConnector(location);
    }

   public ServiceInstanceImpl getServiceInstanceObject(String name) throws DisabledServiceException, ClassNotFoundException {
        return getRegistry().getServiceInstanceObject(name);
    }        

    ServiceMediator getServiceMediator(String id) {
        return getRegistry().getServiceMediator(id);
    }

    public void load(Configurable config) {
        // All three names point to this same object, so a lookup under any of them reaches the same
        // registry.
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.server.ServiceManager", this);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.server.ServiceStateManager", this);
        InitialReferencesRegistrar.addInitialReference("com.garnetor.wasp.server.Dispatcher", this);
    }

    public void init() {
        // the server transports hand their requests to this dispatcher
        ((TransportRepositoryImpl) Context.getInstance("org.garnetor.transport.TransportRepository"))
                .setHandler(new DispatcherConnectionHandler(this));
    }

	// ServiceStateManager implementation

    public Set getManagedServices() {
        return getRegistry().getManagedServices();
    }

    public ServiceState getServiceState(String name) throws ServiceInstanceNotFoundException {
        // The registry's own state value is converted to the public ServiceState here, while
        // waitForState converts in the other direction, so both conversions are in use.
        return ServiceState.convert(getRegistry().getServiceState(name));
    }

    public void disable(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException {
        getRegistry().disable(name);
    }

    public void enable(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException {
        getRegistry().enable(name);
    }

    /**
     * Per-name stop and start have no registry operations of their own: stop disables and start
     * enables, so the registry receives the same request as for disable or enable.
     */
    public void stop(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException {
        getRegistry().disable(name);
    }

    public void start(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException {
        getRegistry().enable(name);
    }

    public void kill(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException {
        // Unlike stop, kill does not go through disable; it calls kill on the instance that the
        // registry finds by name.
        getRegistry().getServiceInstanceByName(name).kill();
    }

    public void waitForState(String name, ServiceState state, long timeout) throws ServiceInstanceNotFoundException, TimeoutExpiredException, InterruptedException {
        getRegistry().waitForState(name, ServiceState.convert(state), timeout);
    }

	// service bindings and instances from configuration

    public void addServiceBinding(Configurable element) {
        getRegistry().addServiceBinding(element);
    }

    public void removeServiceBinding(String serviceName) {
        getRegistry().removeServiceBinding(serviceName);
    }

    public void addServiceInstance(Configurable element) {
        getRegistry().addServiceInstance(element);
    }

    public void removeServiceInstance(String serviceName) {
        getRegistry().removeServiceInstance(serviceName);
    }

    public CallMediator [] getCallMediators() {
        return getRegistry().getCallMediators();
    }

	// class scope methods  ===========================================================


	public static String getServerGUID() {

		// Double-checked creation: the unlocked test keeps later calls lock-free once the GUID
		// exists, and the second test inside the lock stops a thread that waited for the lock from
		// overwriting a value that another thread has just built.
		if( serverGUID == null) {
			// The lock object is this class's Class, resolved by name on first use and cached in
			// serviceManagerClass; that assignment runs inside the synchronized expression, before
			// the lock is taken.
			synchronized(serviceManagerClass == null ? serviceManagerClass = classForName("com.garnetor.wasp.server.ServiceManager") : serviceManagerClass) {
				if( serverGUID == null) {
					
					try {
						InetAddress iA;
						iA = InetAddress.getLocalHost();

			            // The timestamp is formatted in GMT, so the same moment gives the same
			            // text whatever the host's default time zone; the literal " GMT" label
			            // appended below records this.
			            DateFormat dF = new SimpleDateFormat("yyyy.MM.dd hh:mm:ss");
			            dF.setTimeZone(TimeZone.getTimeZone("GMT"));

						// The result is the host name, a colon, the timestamp, " GMT:", and then
						// 64 random bits as upper-case hex without leading zeros; for example, a
						// random value of 255 ends the GUID in "FF". The random part makes a clash
						// unlikely between two servers on one host that start in the same second.
						serverGUID = iA.getHostName() + ":" + dF.format(new Date()) + " GMT:" +	Long.toHexString(new SecureRandom().nextLong()).toUpperCase();
						
					} catch( Exception e) {
						// Any failure, such as an unresolvable local host, becomes an unchecked
						// exception, and a null message is replaced by an empty string. serverGUID
						// stays null, so the next call tries again.
						throw new RuntimeException("Cannot create server GUID: " + (e.getMessage() != null ? e.getMessage() : ""));
					}
				}
			}
		}

		return serverGUID;
	}



	public Object createDirectSmartStub(Class targetInterface, String serviceName, String serviceInstanceId) throws MalformedURLException {
		  return getRegistry().createDirectSmartStub( targetInterface, serviceName, serviceInstanceId);
	}

	public String [] getServiceInstanceNames() {
		return getRegistry().getServiceInstanceNames();
	}


    public WebServiceContext addServiceInstance(Class implClass) {
        return getRegistry().addServiceInstance(implClass);
    }

    public WebServiceContext addServiceInstance(Object implObject) {
        return getRegistry().addServiceInstance(implObject);
    }

    public void removeServiceInstance(WebServiceContext webServiceInstance) {
        getRegistry().removeServiceInstance(webServiceInstance);
    }

    public WSContext addServiceEndpoint(WebServiceContext wsSmartInstance, String servicePath) throws InvalidEndpointPathException {
		try {
	        return getRegistry().addServiceEndpoint(wsSmartInstance, servicePath);			
		} catch( InvalidEndpointPathException e) {
			// The registry's exception is replaced by a new one that carries only its message, so
			// callers get an exception raised in this class, without the registry's exception
			// attached as its cause.
			throw new InvalidEndpointPathException( e.getMessage());
		}
    }

    public WSContext addServiceEndpoint(WebServiceContext wsSmartInstance, String servicePath, String wsdlURI, QName serviceName) throws InvalidEndpointPathException, WSDLException {
		try {
	        return getRegistry().addServiceEndpoint(wsSmartInstance, servicePath, wsdlURI, serviceName);			
		} catch( InvalidEndpointPathException e) {
			throw new InvalidEndpointPathException( e.getMessage());
		}
    }

    public WSContext addServiceEndpoint(WebServiceContext wsSmartInstance, String servicePath, Definition definition, QName serviceName) throws InvalidEndpointPathException {
		try {
	        return getRegistry().addServiceEndpoint(wsSmartInstance, servicePath, definition, serviceName);			
		} catch( InvalidEndpointPathException e) {
			throw new InvalidEndpointPathException( e.getMessage());
		}
    }

    public void removeServiceEndpoint(WSContext wsSmartEndpoint) {
        getRegistry().removeServiceEndpoint(wsSmartEndpoint);
    }

    public void removeServiceEndpoint(java.lang.String servicePath) throws org.garnetor.wasp.server.InvalidEndpointPathException {
        // Resolves the path through getServiceEndpoint, so the POST endpoint is removed if one
        // exists and the GET endpoint otherwise; when neither exists, the registry receives null.
        getRegistry().removeServiceEndpoint(getServiceEndpoint(servicePath));
    }

    public WSContext addService(String servicePath, Class implClass) throws InvalidEndpointPathException {
		try {
	        return getRegistry().addService(servicePath, implClass);
		} catch( InvalidEndpointPathException e) {
			throw new InvalidEndpointPathException( e.getMessage());
		}
    }

    public WSContext addService(String servicePath, Object implObject) throws InvalidEndpointPathException {
		try {
	        return getRegistry().addService(servicePath, implObject);
		} catch( InvalidEndpointPathException e) {
			throw new InvalidEndpointPathException( e.getMessage());
		}
    }

    public WebServiceContext getServiceInstance(String name) throws ServiceInstanceNotFoundException {
        return getRegistry().getServiceInstance(name);
    }

    public WSContext getServiceEndpoint(String servicePath) throws InvalidEndpointPathException {
        // POST takes precedence: GET is consulted only when no POST endpoint is registered for the
        // path, and null comes back when neither is.
        WSContext ret = getRegistry().getServiceEndpoint(servicePath, TransportMethod.POST);
		if( ret == null) {	
			ret = getRegistry().getServiceEndpoint(servicePath, TransportMethod.GET);
		}
		return ret;
    }

    public WSContext getServiceEndpoint(String servicePath, org.garnetor.transport.TransportMethod transportMethod) throws InvalidEndpointPathException {
		try {
	        return getRegistry().getServiceEndpoint( servicePath, transportMethod);
		} catch( InvalidEndpointPathException e) {
			throw new InvalidEndpointPathException( e.getMessage());
		}
    }

    public String [] getServiceEndpointsPaths(WebServiceContext wsSmartInstance) {
        return getRegistry().getServiceEndpointsPaths(wsSmartInstance);
    }
    
    public WSContext [] getServiceEndpoints(WebServiceContext wsSmartInstance) {
        return getRegistry().getServiceEndpoints(wsSmartInstance);
    }

    public WSContext [] getServiceEndpoints(String name) throws ServiceInstanceNotFoundException {
        // The name is first resolved to an instance, so an unknown name fails with
        // ServiceInstanceNotFoundException from getServiceInstance; the paths variant below passes
        // the name straight to the registry instead.
        return getRegistry().getServiceEndpoints( getServiceInstance(name));
    }
    
    public String [] getServiceEndpointsPaths(String name) throws ServiceInstanceNotFoundException {
        return getRegistry().getServiceEndpointsPaths(name);
    }

		//
		// static helpers
		//

		static Class serviceManagerClass;

		/**
		 * Turns the checked ClassNotFoundException into NoClassDefFoundError, which lets the call
		 * sit inside the synchronized expression without a try block.
		 */
		static Class classForName( String className) {
			try {
				return Class.forName( className);
			} catch( ClassNotFoundException e) {
				throw new NoClassDefFoundError( e.getMessage());
			}
		}  
	   
}
