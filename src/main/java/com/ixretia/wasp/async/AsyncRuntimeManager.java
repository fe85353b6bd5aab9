/*
 * Keeps the process-wide state for asynchronous WS-Addressing calls: callback endpoints published
 * per reverse path, server transports shared between them with a use count, a persisted registry
 * of conversations and a count of outstanding jobs. A client conversation goes through setup,
 * which starts the conversation and writes addressing headers and policy into the call context,
 * while publishAsyncService creates and publishes the callback endpoint and starts or counts its
 * transport. submitMsg queues outgoing messages to a MessageQManager thread, which hands them to
 * the MsgSenders pool, and each finished job or non-active conversation lowers activeJobs. A
 * TimeoutingThread polls callback services for timed-out conversations and a CleaningThread
 * unpublishes them all after a quiet period. destroy stops these threads, waits a bounded time for
 * active jobs and unpublishes everything.
 */
package com.ixretia.wasp.async;

import com.garnetor.debug.Category;
import com.garnetor.util.ThreadPool;
import com.garnetor.util.UUIDgen;
import com.ixretia.wasp.addressing.AddressingHeadersHelper;
import com.ixretia.wasp.async.config.AsyncConfigHelper;
import com.ixretia.wasp.client.XMLInvocationHelperImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportStartException;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.client.XMLInvocationException;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * WS-Addressing Async messaging runtime manager is for managing of all
 * running async services and it's conversations.
 */
public class AsyncRuntimeManager {
    private final static Category log = Category.getCategory("com.ixretia.wasp.async.AsyncRuntimeManager");
    private static UUIDgen uuidGen = new UUIDgen();
    
    /**
     * Leading part of generated callback paths; generateUniquePath appends a UUID to it, so each
     * generated path is this prefix followed by the UUID text.
     */
    public static final String ASYNC_PREFIX = "/" + "AsyncCallback_";
    
    /**
     * Map with async transports as key and values are counter of services that use these transport 
     * as async transport for sending response to async request messages.  
     */
    private Map transportToServiceCount;
    
    /**
     * Map with async's transport schema as key and transport which is registered under this key.
     */
    private Map schemeToTransport;
    
    /**
     * Map with the path of an async callback endpoint as key and the endpoint as value.
     */
    private Map reversePathToAsyncEndpoint;
    
    /**
     * Map with async callback service as key and its published endpoint as value.
     */
    private Map asyncServiceToAsyncEndpoint;
    
    /**
     * Conversations grouped by ID; created and loaded through AsyncConfigHelper in init, and
     * written back on destroy or when a conversation finishes.
     */
    private AsyncConversationRegistry asyncRegistry;
    /**
     * Singleton set by getInstance and cleared by destroy, so a later getInstance builds a fresh
     * manager and reloads the registry.
     */
    private static AsyncRuntimeManager instance = null;
    /**
     * Count of outstanding async jobs, raised by submitMsg and incresseActiveJobs and lowered by
     * decreaseAsyncWaiters, always under the instance monitor. MessageQManager keeps running while
     * it is above zero, and destroy waits for it to drop.
     */
    private int activeJobs = 0; 
    /**
     * Created lazily by initCheckingAndCleaningThread and reset to null by the thread itself when
     * it exits, so the next submitted message starts a new one.
     */
    private MessageQManager messageQmgr;
    /**
     * One listener shared by every conversation passed to setup or load; it turns state changes
     * into job decrements or resumptions.
     */
    private AsyncConversationListener asyncListener = new AsyncConversationListener();
    /**
     * Set by destroy; once true, new jobs are neither counted nor queued.
     */
    private boolean closing;
    private CleaningThread cleaningThread;
    private TimeoutingThread timeoutingThread;
    
    //Policy manager used to operate on policies.
    private IPolicyManager policyManager;
    
    /**
     * Only builds the empty maps and looks up the policy manager; the conversation registry is
     * created and loaded in init, which getInstance calls right after construction.
     */
    private AsyncRuntimeManager() {
        this.transportToServiceCount = new HashMap(5, 0.75f);
        this.schemeToTransport = new HashMap(3, 0.75f);
        this.reversePathToAsyncEndpoint = new HashMap(5, 0.75f);
        this.asyncServiceToAsyncEndpoint = new HashMap(5, 0.75f);
        policyManager =  (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
    }
    
    private void init() {
        closing = false;
        this.asyncRegistry = new AsyncConversationRegistry();
        this.asyncRegistry.load();
    }

    /**
     * Lazily creates the singleton; synchronized on the class so two callers cannot each build and
     * load a manager.
     */
    public static synchronized AsyncRuntimeManager getInstance() {
        if (instance == null) {
            instance = new AsyncRuntimeManager();
            instance.init();
        }
        return instance;
    }
    
    /**
     * With create false this returns the current manager or null, letting a caller check for a
     * running manager without starting one.
     */
    public static synchronized AsyncRuntimeManager getInstance(boolean create) {
	    if (instance == null && create)
	    	instance = getInstance();
	    return instance;
    }
    
    /**
     * Reuses an endpoint already recorded under the path; otherwise creates one and marks it as
     * async. A null path gets a fresh unique path. Nothing is recorded here; postPublish does that
     * after publishing.
     */
    private ServiceEndpoint createAsyncEndpoint(String asyncPath, AsyncCallbackService asyncService) {            
        String path = (asyncPath == null) ? generateUniquePath() : asyncPath;
        
        ServiceEndpoint asyncEndpoint;
        synchronized (reversePathToAsyncEndpoint) {
            asyncEndpoint = (ServiceEndpoint) reversePathToAsyncEndpoint.get(path);
        }        
        
        if (asyncEndpoint == null) {
             asyncEndpoint = ServiceEndpoint.create(path, asyncService);
            // mark the endpoint as an async callback service
            ((ServiceEndpointImpl)asyncEndpoint).setType(ServiceEndpointImpl.TYPE_ASYNC);
        } 
                
        return asyncEndpoint;
    }
    
    public ServiceEndpoint publishAsyncService(AsyncCallbackService asyncService, 
    											ServiceClient serviceClient, 
    											String path,
    											boolean registerTransport) 
    		throws PublishException, LookupException, TransportStartException, MalformedURLException, WaspInternalException {
        
        ServiceEndpoint asyncEndpoint = createAsyncEndpoint(path, asyncService);
        
        //add serverbookmark.async.callback.service key and Boolean.TRUE value
        //to the context data in order to recognize publishing of async callback service. 
        Map contextData = asyncEndpoint.getContext().getContextData();
        // The client's context data is merged after these two puts, so a client entry under either
        // key would replace the value set here.
        contextData.put("serverbookmark.async.callback.service", Boolean.TRUE);
        
        //Put service client into the context of endpoint in order we have a reference to the proxy
        //used to publish the endpoint.
        contextData.put("async.client", serviceClient);
        
        //Put context data from service client into context data of async callback endpoint
        //to maintain settings passed from user e.g. HandlerData, WSDLLocation, PolicyRef ...
        contextData.putAll(serviceClient.getContext().getContextData());
        
        // Publishing comes before postPublish, so the path maps only hold endpoints the Registry
        // accepted; if publish throws, nothing is recorded and no transport is counted.
        Registry.publish(asyncEndpoint);
       
        postPublish(asyncEndpoint, asyncService);
                
        // Transport bookkeeping and thread start-up run under the manager monitor, the same lock
        // that startTransport, unpublishService and unregisterTransport use for the transport
        // maps.
        synchronized (this) {
            if (registerTransport) {
                String schema = getAsyncTransport(serviceClient);

                // The scheme comes from the client's async transport or, failing that, from its
                // service URL. An unknown scheme starts a server; a known one has its use count
                // raised.
                Transport transport = getTransportForScheme(schema);
                if (transport == null) {
                    startTransport(schema);
                } else {
                    increaseTransportCounter(transport);
                }
                
		        // The cleaning thread starts only when a transport is registered, while the
		        // timeouting thread below starts on the first publish of any kind; each starts at
		        // most once per manager.
		        if (cleaningThread == null) {
		            cleaningThread = new CleaningThread(this);		            
		            cleaningThread.setName("CleaningThread");
		            cleaningThread.setDaemon(true);        
		            cleaningThread.start();		            
		        }    
            }
	        if (timeoutingThread == null) {
	            timeoutingThread = new TimeoutingThread(this);	            
	            timeoutingThread.setName("TimeoutingThread");
	            timeoutingThread.setDaemon(true);        
	            timeoutingThread.start();	            
	        }    
        }        
        return asyncEndpoint;
    }
    
    /**
     * Shutdown order: set closing, ask the queue, cleaning and timeouting threads to stop, wait
     * for outstanding jobs, unpublish all callback services, drop the singleton and persist the
     * conversation registry.
     */
    public void destroy() {
    	if (instance == null) {
			return;    		
    	}
    	synchronized(instance) {
    		closing = true;
    		if (messageQmgr != null) {
    			messageQmgr.close();
    		}
			if (cleaningThread != null) {
				cleaningThread.close();
			}
			if (timeoutingThread != null) {
				timeoutingThread.close();
			}
            long currentTime;
	    	// The Context.class monitor must be held to call wait on it below.
	    	synchronized(Context.class) {
	    		try {
	    			long startTime = System.currentTimeMillis();
	    			// The wait is bounded. i starts at 1 and becomes 2 once 20000 ms have passed
	    			// since startTime, which ends the loop, so it lasts about 20 seconds at most.
	    			// Each pass waits 50 ms on Context.class and 50 ms on the manager; the second
	    			// wait releases the manager monitor so decreaseAsyncWaiters can lower
	    			// activeJobs.
	    			int i = 1;
	    			while (activeJobs > 0 && i < 2) {
						currentTime = System.currentTimeMillis();
						Context.class.wait(50);
						instance.wait(50);
						if ((currentTime - startTime) >= (i * 20000)) {
							i++;
						}
	    			}
					if (activeJobs > 0) {
						log.warn("Not all async conversations were finished.");
					}
	    		} catch (InterruptedException e) {
	    			log.warn("Destroy has been interrupted", e);
	    		}
	    	}
			try {
				// Each callback service unpublishes itself through its frontend, which also
				// releases its transport count.
				instance.unpublishAllServices();
			} catch (PublishException e) {
				e.printStackTrace();
			}
    	}
		// The singleton is cleared before the registry is stored, so a getInstance call after this
		// point creates a new manager while the registry is still written from this object.
		instance = null;
    	this.asyncRegistry.store();
    }
    
    /**
     * Prepares a conversation before its request is sent, adding the listener first so its state
     * changes are counted. With an async transport configured, it starts the conversation with
     * transport setup, reusing a correlation ID from existing addressing output headers if any. It
     * then puts WS-Addressing headers and the callback endpoint's effective policy into the call
     * context and defaults the connection timeout to 0. Otherwise the conversation's own timeout
     * becomes the default.
     */
    public void setup(AsyncConversationImpl async) throws LookupException {
		async.addPropertyChangeListener(this.asyncListener);
		ServiceClientImpl serviceClient = (ServiceClientImpl) async.getServiceClient();
		AsyncRuntimeManager instance = AsyncRuntimeManager.getInstance();
		boolean shouldStart = instance.shouldPublishAsyncEndpoint(serviceClient);
		if (shouldStart) {
			String conversationID = instance.getSettedCorrId(serviceClient);
			conversationID = instance.startAsyncConversation(async, true, conversationID);
            instance.createAddressingHeaders(conversationID, serviceClient);
            instance.setupPolicy(serviceClient);
            instance.setConnectionTimeout(serviceClient, 0);
		} else {
            instance.setConnectionTimeout(serviceClient, async.getTimeout());
		}
    }

    /**
     * Counts a job without queuing anything and is ignored once destroy has begun. The counter is
     * guarded by the instance monitor, which decreaseAsyncWaiters and destroy also use.
     */
    public void incresseActiveJobs() {
    	if (!closing) {
    		AsyncRuntimeManager instance = AsyncRuntimeManager.getInstance();
    		synchronized(instance) {
    			activeJobs ++;
    		}
    	}
    }

    /**
     * The count is raised before the message is queued, so activeJobs already covers the message
     * by the time MessageQManager can pop it; the queue thread is created on demand.
     */
    public void submitMsg(MessageQueue.MessageHolder holder) {
    	if (!closing) {
    		AsyncRuntimeManager instance = AsyncRuntimeManager.getInstance();
    		synchronized(instance) {
    			activeJobs ++;
    		}
	        MessageQManager waiter = instance.initCheckingAndCleaningThread();
	        waiter.addMessage(holder);
    	}    	
    }

    /**
     * Routes a received response to the callback service published at the endpoint's path. That
     * path must have a published service, since the lookup result is used without a null check.
     */
    public static void putResponseToQueue(String relatesTo, ServiceEndpoint se, InputMessage is) {
        AsyncRuntimeManager instance = AsyncRuntimeManager.getInstance();
        AsyncCallbackService service = instance.getAsyncCallbackService(se.getPath());
        service.onMessage(relatesTo, is);
    }
    
    /**
     * Ends one job and wakes MessageQManager, which may be waiting for work or for the count to
     * reach zero before it exits. The queue monitor is taken inside the manager monitor, and
     * MessageQManager.run releases its own monitor before locking the owner, so the two never lock
     * in opposite order.
     */
    private void decreaseAsyncWaiters() {
        AsyncRuntimeManager instance = AsyncRuntimeManager.getInstance();
        synchronized (instance) {
        	activeJobs--;
            if (messageQmgr != null) {
	            synchronized (messageQmgr) {
	            	messageQmgr.notify();		            
	            }
            }
        }
    }
    
    /**
     * Fills in the transport connection timeout only when the caller has not set one, so a user
     * value in the call context wins. The long is narrowed to int, so values beyond int range
     * wrap.
     */
    private void setConnectionTimeout(ServiceClient serviceClient, long timeout) {
        Map callCtxData = serviceClient.getCallContext().getContextData();
        Integer settimeout = (Integer) callCtxData.get("wasp.transport.connection.timeout");
        if (settimeout == null) {
            callCtxData.put("wasp.transport.connection.timeout", new Integer( (int) timeout));
        }
    }
    
    /**
     * An async endpoint is needed exactly when the client names an async transport.
     */
    private boolean shouldPublishAsyncEndpoint(ServiceClient sc) {
        if (sc.getAsyncTransport() != null) {
            return true;
        } else {
            return false;
        }        
    }
    
    /**
     * Builds To from the target service URL and From from the callback service URL, then passes
     * them, the conversation ID and the call context data to AddressingHeadersHelper. A
     * SOAPException is rethrown as LookupException.
     */
    private void createAddressingHeaders(String convID, ServiceClient serviceClient) throws LookupException {
        EndpointReference to = new EndpointReference(serviceClient.getServiceURL());
        
        String serviceURL = ((ServiceClientImpl) serviceClient).getAsyncService().getAsyncServiceURL();
        EndpointReference from = new EndpointReference(serviceURL);
        
        try {
            AddressingHeadersHelper.createAndSetupOMIH(to, from, convID, serviceClient.getCallContext().getContextData());
        } catch (SOAPException e) {
            throw new LookupException(e);
        } 
    }
    
    /**
     * A message ID already present in the caller's output addressing headers is reused as the
     * correlation ID; null means none was set and is passed on to addReceiver.
     */
    private final String getSettedCorrId(ServiceClient serviceClient) {                
        AddressingHeaders outHeaders = (AddressingHeaders)serviceClient.getCallContext().getContextData().get("addressing.output");
        if (outHeaders != null) {
        	return outHeaders.messageID;
        }
        return null;
    }
    
    /**
     * The call's input policy is the effective policy of the callback endpoint, looked up by its
     * URL.
     */
    private void setupPolicy(ServiceClient serviceClient) {
        String serviceURL = ((ServiceClientImpl) serviceClient).getAsyncService().getAsyncServiceURL();

        serviceClient.getCallContext().getContextData().put("policy.input", 
                        policyManager.getEffectivePolicy(new EndpointReference(serviceURL)));
    }
    
    /**
     * Registers the conversation as a receiver with the client's async service frontend, which
     * returns the correlation ID to use. With startTransport true it also looks up the callback
     * service at the conversation's reverse path, attaches the cleaning thread, sets the absolute
     * callback URL and records that URL's scheme on the conversation. Any failure, including a
     * missing callback service, is wrapped in RuntimeWrappedException.
     */
    private String startAsyncConversation(AsyncConversationImpl async, boolean startTransport, String corrid) throws XMLInvocationException {
        try {        
        	ServiceClientImpl sc = (ServiceClientImpl) async.getServiceClient();
            AsyncCallbackService.Frontend asyncConfig = sc.getAsyncService();                                            
            corrid = asyncConfig.addReceiver(async, corrid);
            
            if (startTransport) {
	            String reversePath = async.getReversePath();
	            String serviceURL = getServiceURL(sc, reversePath);
	            
	            AsyncCallbackService asyncService = getAsyncCallbackService(reversePath);
	            asyncService.setCleaningThread(cleaningThread);
	            asyncService.setServiceURL(serviceURL);
	            
	            String scheme = getSchemeFromURL(serviceURL);
	            async.setAsyncTransport(scheme);
            }
        } catch (Exception e) {
        	throw new RuntimeWrappedException("Unable to start async conversation.", e);
        }
        return corrid;
    }    
    
    /**
     * Creates the queue thread on first use or after the previous one has exited, under the
     * manager monitor so two callers do not both create one.
     */
    private MessageQManager initCheckingAndCleaningThread() {
        synchronized (this) {
	        if (messageQmgr == null) {	            
                messageQmgr = new MessageQManager(this);	            
                messageQmgr.setName("MessageQManager");
                messageQmgr.start();
	        }
	        return messageQmgr;        
        }        
    }
    
    /**
     * Records the published endpoint by path, for routing incoming messages, and by service, for
     * unpublishing and the background threads.
     */
    private void postPublish(ServiceEndpoint asyncEndpoint, AsyncCallbackService asyncService) {
        synchronized (reversePathToAsyncEndpoint) {
            reversePathToAsyncEndpoint.put(asyncEndpoint.getPath(), asyncEndpoint);
        }
        
        synchronized (asyncServiceToAsyncEndpoint) {
            asyncServiceToAsyncEndpoint.put(asyncService, asyncEndpoint);
        }
    }
    
    /**
     * Restarts a conversation that became active again, with transport setup and no preset
     * correlation ID.
     */
    private void resumeAsyncConversation(AsyncConversationImpl async) {
    	startAsyncConversation(async, true, null);
    }
    
    /**
     * Undoes publishAsyncService: removes the service mapping, unpublishes the endpoint and
     * removes the path mapping, then lowers the use count of the transport for the callback URL's
     * scheme. For example, a count of 2 becomes 1 and the transport stays; a count of 1 reaches 0
     * and the transport is stopped and forgotten. A service with no URL or no registered transport
     * leaves the counts alone. The service must currently be published, since the removed endpoint
     * is used without a null check.
     */
    public void unpublishService(AsyncCallbackService service, ServiceClient serviceClient) throws PublishException {
        ServiceEndpoint asyncEndpoint;
        synchronized (asyncServiceToAsyncEndpoint) {
            asyncEndpoint = (ServiceEndpoint) asyncServiceToAsyncEndpoint.remove(service);
        }

        Registry.unpublish(asyncEndpoint);
        
        synchronized (reversePathToAsyncEndpoint) {
            reversePathToAsyncEndpoint.remove(asyncEndpoint.getPath());
        }
       
        synchronized (this) {
            String serviceURL = service.getServiceURL();
            if (serviceURL == null) {
                return;
            }
            
            String scheme = getSchemeFromURL(serviceURL);
            
            Transport transport = getTransportForScheme(scheme);
            if (transport == null) {
                return;
            }

            Integer counter = (Integer) transportToServiceCount.get(transport);
            if (counter != null) {
                int newValue = counter.intValue() - 1;

                if (newValue > 0) {
                    transportToServiceCount.put(transport, new Integer(newValue));
                } else {
                    unregisterTransport(scheme, transport);
                }
            }
        }
    }
    
    public void unpublishAllServices() throws PublishException {
    	synchronized (asyncServiceToAsyncEndpoint) {
    		// Iterates over a copied array of the services, so the loop is unaffected if
    		// unpublishing changes the map.
    		AsyncCallbackService [] array = (AsyncCallbackService[]) this.asyncServiceToAsyncEndpoint.keySet().toArray(new AsyncCallbackService[0]);
        	for (int i = 0; i < array.length; i++) {
				AsyncCallbackService cs = array[i];
				cs.getFrontend().unpublishAsyncService();
			}
        }
    }
    
    /**
     * Adds one to a counter that is already registered; for example, the 0 set by
     * registerTransportCounter becomes 1.
     */
    private void increaseTransportCounter(Transport transport) {
        Integer counter = (Integer) transportToServiceCount.get(transport);
        int newValue = 1; 
        if (counter != null) {
            newValue += counter.intValue(); 
            transportToServiceCount.put(transport, new Integer(newValue));
        }
    }
    
    /**
     * Stops the transport and drops it from both maps, so the next publish for this scheme starts
     * a new server.
     */
    private void unregisterTransport(String scheme, Transport transport) {
        synchronized (this) {
            transport.stop();
            transportToServiceCount.remove(transport);
            schemeToTransport.remove(scheme);
        }
    }
    
    /**
     * A new transport starts with a counter of 0; startTransport then increments it for the first
     * user.
     */
    private void registerTransport(String scheme, Transport transport) {
        synchronized (this) {
            schemeToTransport.put(scheme, transport);
            registerTransportCounter(transport);
        }
    }
    
    private void registerTransportCounter(Transport transport) {        
        transportToServiceCount.put(transport, new Integer(0));
    }
    
    /**
     * Falls back to the scheme of the service URL, such as "http" for an http URL, when no async
     * transport is set.
     */
    private String getAsyncTransport(ServiceClient serviceClient) throws LookupException {
        String transportScheme = serviceClient.getAsyncTransport();
        if (transportScheme == null) {
            transportScheme = getSchemeFromURL(serviceClient.getServiceURL());
        } 
        return transportScheme;
    }
    
    /**
     * Starts the server transport for the given scheme and counts its use.
     * @param scheme
     * @throws TransportStartException
     * @throws MalformedURLException
     * @throws WaspInternalException 
     */
    public void startTransport(String scheme) throws TransportStartException, MalformedURLException, WaspInternalException {
        // When Wasp reports no absolute path for the scheme, the newly started server is
        // registered under it. In both branches its counter is then raised.
        synchronized (this) {
            Transport transport;
            String serviceURL = Wasp.getAbsolutePath(scheme, "/");
            if (serviceURL == null) {                
                transport = Wasp.startServer(scheme);
                registerTransport(scheme, transport);
            } else {
                transport = Wasp.startServer(scheme);
            }
            increaseTransportCounter(transport);
        }
    }
    
    private String getServiceURL(ServiceClient serviceClient, String servicePath) throws
			LookupException, MalformedURLException {
        // Chooses the scheme the same way as getAsyncTransport, then resolves it with the reverse
        // path into the absolute callback URL.
        String transportScheme = serviceClient.getAsyncTransport();
        if (transportScheme == null) {
            transportScheme = getSchemeFromURL(serviceClient.getServiceURL());
        }
        return Wasp.getAbsolutePath(transportScheme, servicePath);
    }

    private Transport getTransportForScheme(String scheme) {
        synchronized (this) {
            return (Transport) schemeToTransport.get(scheme);
        }
    }
    
    public static String getSchemeFromURL(String url) {
        return url.substring(0, url.indexOf(":")); //$NON-NLS-1$
    }
    
    private String generateUniquePath() {
        String path = null;
        // Draws UUID-based paths until one is not already in use, holding the path map lock so the
        // check sees a consistent map.
        synchronized (reversePathToAsyncEndpoint) {
	        while (path == null || reversePathToAsyncEndpoint.containsKey(path)) {
	            path = new StringBuffer().append(ASYNC_PREFIX).append(uuidGen.uuidgen()).toString();
	        }
	        return path;
        }
    }
    

    /**
     * Restores the persisted conversations for an ID onto one new client copied from sc, all
     * sharing its call context. Each conversation gets the listener and has its original async
     * transport set on the client before its receiver is re-registered without transport setup, so
     * with several conversations the client ends up with the last one's transport. An unknown ID
     * yields an empty array.
     */
    public AsyncConversation [] load(String id, ServiceClient sc) {
        AsyncConversation [] conversations = this.asyncRegistry.getAsyncConversations(id);
        ServiceClient newServiceClient = ServiceClient.create(sc);		
        newServiceClient.setWSDLLocation(sc.getWSDLLocation());
        for (int i = 0; i < conversations.length; i++) {
            AsyncConversationImpl tempAsync = (AsyncConversationImpl) conversations[i]; 
            tempAsync.setServiceClient(newServiceClient);
            tempAsync.setCallContext(newServiceClient.getCallContext());
            tempAsync.addPropertyChangeListener(this.asyncListener);
            // reuse the async transport the conversation was started with
            newServiceClient.setAsyncTransport(tempAsync.getAsyncTransport());
            startAsyncConversation(tempAsync, false, null);
        } 
        return conversations;
    }
    
    public void registerAsyncConversation(AsyncConversationImpl async) {
        this.asyncRegistry.addAsyncConversation(async);
    }

    /**
     * Returns the callback service published under the given path, or null if there is none.
     */
    public AsyncCallbackService getAsyncCallbackService(String reversePath) {
        AsyncCallbackService ret = null;
        ServiceEndpoint asyncEndpoint = getAsyncServiceEndpoint(reversePath);
        if (asyncEndpoint != null) {
            try {
                // The implementation object is cast to AsyncCallbackService because recorded
                // endpoints are built from such services; any failure here is wrapped in
                // RuntimeWrappedException.
                ret = (AsyncCallbackService) asyncEndpoint.getServiceInstance().getImplementationObject();
            } catch (Exception e) {
                throw new RuntimeWrappedException("Exception while retrieving instance of an async endpoint", e);
            }
        }
        return ret;
    }

    public ServiceEndpoint getAsyncServiceEndpoint(String reversePath) {
        synchronized (reversePathToAsyncEndpoint) {
            return (ServiceEndpoint) reversePathToAsyncEndpoint.get(reversePath);
        }
    }
        
    /**
     * A single thread that drains the message queue into the MsgSenders pool and lives while there
     * is queued work or active jobs. It exits, destroying the pool and clearing owner.messageQmgr,
     * when the queue is empty and activeJobs is zero, or when it is stopping and all jobs have
     * finished.
     */
    static class MessageQManager extends Thread {
        private MsgSenders messageSenders;
        private MessageQueue messageQueue;
        private boolean stopping;
        private final AsyncRuntimeManager owner;
        
        public MessageQManager(AsyncRuntimeManager owner) {
        	this.owner = owner;
            this.messageQueue = new MessageQueue();
            this.messageSenders = new MsgSenders(owner); 
        }

        /**
         * Wakes the thread so it notices stopping even while waiting for work.
         */
        public void close() {
            synchronized (this) {
            	stopping = true;
            	notifyAll();
            }
        }
        
        public void addMessage(MessageQueue.MessageHolder message) {
			//add message holder to the queue and notify waiting thread to
        	//check the queue for new messages if needed 
            synchronized (this) {
                this.messageQueue.push(message);
                notifyAll();
            }
        } 
        
        public void run() {
			MessageQueue.MessageHolder holder;
			while (true) {
				// Sleeps only while there is nothing to send but jobs remain outstanding;
				// addMessage, close and decreaseAsyncWaiters wake it.
				synchronized (this) {
					if (messageQueue.isEmpty() && owner.activeJobs > 0
							&& !stopping) {
						try {
							wait();
						} catch (InterruptedException ignore) {}
					}
				}
				// Each popped message goes to the pool, and the loop checks the queue again before
				// considering exit.
				if (!messageQueue.isEmpty()) {
					holder = messageQueue.pop();
					messageSenders.job(holder);
					continue;
				}
				// The exit decision is made under the owner monitor, so activeJobs cannot change
				// between the check and the clearing of messageQmgr, which
				// initCheckingAndCleaningThread reads under the same monitor.
				synchronized (owner) {
					if (owner.activeJobs != 0 && !stopping) {
						continue;
					}
					//wait till all async conversation is finished.
					while (stopping && owner.activeJobs > 0) {
						try {
							owner.wait(50);
						} catch (InterruptedException e) {
							continue;
						}
					}

					// The pool is destroyed and the reference cleared before exit, so a later
					// submitMsg builds a new thread and pool.
					messageSenders.destroy();
					owner.messageQmgr = null;
					break;
                }
			}
		}
    }
    
    /**
     * Pool whose handle sends one queued message and delivers the outcome to its conversation,
     * which is found in the message property "runtime.invocation.async.asyncresult".
     */
    static class MsgSenders extends ThreadPool {
    	private final AsyncRuntimeManager owner;
    	
	    public MsgSenders(AsyncRuntimeManager owner) {
	    	super("MsgSenders", 0, 10, false);
	    	this.owner = owner;
	    }
	
		/**
		 * A transport timeout, seen as an InterruptedIOException inside XMLInvocationException,
		 * becomes onTimeout, and any other failure becomes onException. A response goes to
		 * onMessage, or is released when there is no conversation. Only jobs without a
		 * conversation are ended here.
		 */
		protected void handle(Object messageHolder) {
			SOAPMessage response = null;
        	MessageQueue.MessageHolder message = (MessageQueue.MessageHolder) messageHolder;
        	AsyncConversationImpl async = (AsyncConversationImpl) message.msg.getProperty("runtime.invocation.async.asyncresult");
			if (async != null) {
				// The conversation gets the call context saved with the message before the send,
				// so its callbacks see the caller's context.
				async.setCallContext(message.currentSaver.callContext);
			}
			try {
				response = XMLInvocationHelperImpl.sendReceiveMsg(message);
			} catch (XMLInvocationException e) {
            	if (e.getException() instanceof InterruptedIOException) {
            		if (async != null) {
            			async.onTimeout();
            		}
            	} else {
            		if (async != null) {
            			async.onException(e);
            		}
            	}
			} catch (Throwable ex) {
				if (async != null) {
					async.onException(ex);
				}
			}
			
			if (response != null) {
				if (async != null) {
					async.onMessage(response);
				} else {
					((WaspSOAPMessage)response).release(); 
				}
			}
			if (async == null) {
				owner.decreaseAsyncWaiters();
			}
		}
	}

	/**
	 * Persistent index of conversations by ID, with one HashSet per ID. It listens to each added
	 * conversation and saves the whole map when one reaches FINISHED.
	 */
	private class AsyncConversationRegistry implements PropertyChangeListener {
        private Map asyncIDToAsyncConversations;
        
        private AsyncConversationRegistry() {
            this.asyncIDToAsyncConversations = new HashMap(5, 0.75f);
        }
        
        public void store() {
            AsyncConfigHelper.serialize(this.asyncIDToAsyncConversations);
        }

        public void load() {
            // Replaces the map with what AsyncConfigHelper reads back, discarding anything added
            // before.
            this.asyncIDToAsyncConversations = AsyncConfigHelper.deserialize();
        }
        
        public AsyncConversation [] getAsyncConversations(String id) {
           synchronized(asyncIDToAsyncConversations) {
               if (this.asyncIDToAsyncConversations.containsKey(id))
                    return (AsyncConversation [])((Set)this.asyncIDToAsyncConversations.get(id)).toArray(new AsyncConversation[0]);
               else
                   return new AsyncConversation[0];
           }
        }
        
        public void addAsyncConversation(AsyncConversationImpl async) {
            synchronized (asyncIDToAsyncConversations) {
                // Conversations with the same ID share one set; adding an equal conversation again
                // leaves the set unchanged.
                HashSet asyncs = (HashSet) this.asyncIDToAsyncConversations.get(async.getID());
                if (asyncs == null) {
                    asyncs = new HashSet();
                    this.asyncIDToAsyncConversations.put(async.getID(), asyncs);
                }    
                    
                asyncs.add(async);
            }
            async.addPropertyChangeListener(AsyncRuntimeManager.AsyncConversationRegistry.this);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if ("asyncconversation.state.prop".equals(evt.getPropertyName())) {
                // Only a change to FINISHED triggers a save; other states are not written until
                // destroy.
                if (evt.getNewValue().equals(ConversationState.FINISHED)) { 
                    this.store();
                }    
            }    
        }
    }
    
    /**
     * Drives the job count from conversation state: any new state other than ACTIVE ends one job,
     * while ACTIVE resumes the conversation through startAsyncConversation with transport setup.
     */
    private static class AsyncConversationListener implements PropertyChangeListener {
        public AsyncConversationListener() {
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if ("asyncconversation.state.prop".equals(evt.getPropertyName())) {
				Object newState = evt.getNewValue();
				if (newState != ConversationState.ACTIVE) {
					AsyncRuntimeManager.getInstance().decreaseAsyncWaiters();
				} else {
					AsyncRuntimeManager.getInstance().resumeAsyncConversation(
						(AsyncConversationImpl) evt.getSource());                    
				}
            }
        }
    }
    
    /**
     * Every WAITTIME (500 ms) asks each published callback service to handle its timed-out
     * conversations. The service list is copied under the map lock, so the callbacks run without
     * holding it.
     */
    static class TimeoutingThread extends Thread {
    	private final AsyncRuntimeManager owner;
    	int WAITTIME;
    	private boolean stopping;
    	Object mutex;
    	
    	TimeoutingThread(AsyncRuntimeManager owner) {
    		this.owner = owner;
    		WAITTIME = 500;
    		stopping = false;
    		mutex = new Object();
    	}
    	
        public void close() {
            // Only sets the flag; the loop sees it at the top of its next pass, after the current
            // round of callbacks and wait.
            synchronized (this) {
            	stopping = true;
            }
        }
    	
    	public void run() {
    		while (true) {
    			synchronized (this) {
    				if (stopping) {
    					break;
    				}
    			}
    			
    			ArrayList sevices = null;
    			synchronized (owner.asyncServiceToAsyncEndpoint) {
    				sevices = new ArrayList(owner.asyncServiceToAsyncEndpoint.keySet());
    			}
    			if (sevices != null) {
    				Iterator iterator = sevices.iterator();
    				while (iterator.hasNext()) {
						AsyncCallbackService callbackService = (AsyncCallbackService) iterator.next();
						callbackService.manageTimeoutedAsyncConverstaions();
					}
    			}
    			
    			synchronized (mutex) {
					try {
						// A timed wait used as a sleep of WAITTIME ms.
						mutex.wait(WAITTIME);
					} catch (InterruptedException e) {
						//ignore
					}
    			}    			
    		}      		
    	}
    }

    
    /**
     * Unpublishes every callback service once WAITTIME (5000 ms) has passed without a refresh
     * call.
     */
    static class CleaningThread extends Thread {
    	private final AsyncRuntimeManager owner;
    	int WAITTIME;
    	boolean stopping;
    	Object mutex;
    	boolean received;
		
    	CleaningThread(AsyncRuntimeManager owner) {
    		this.owner = owner;
    		WAITTIME = 5000;
    		stopping = false;
    		mutex = new Object();
    		received = true;
    	}
    	
        public void close() {
            // Only sets the flag; the loop sees it at the top of its next pass, which can follow a
            // full quiet period and a cleanup.
            synchronized (this) {
            	stopping = true;
            }
        }
    	
    	public void run() {
    		while (true) {
    			synchronized (this) {
    				if (stopping) {
    					break;
    				}
    			}
    			
				try {
					synchronized (mutex) {
						// received starts true, so the loop waits at least once. refresh sets it
						// to true and wakes the wait, which restarts the 5000 ms period, and the
						// loop ends only after a full wait with no refresh. For example, refreshes
						// every 2 seconds keep it waiting indefinitely.
						while (received) {
							received = false;
							mutex.wait(WAITTIME);
						}
						// Reset so the next round again waits at least one full period.
						received = true;
					}
				} catch (InterruptedException e) {
					// ignore
				}
    			
    			ArrayList sevices = null;
    			// Unpublishing runs on a copy of the service keys, so the map can change while
    			// services unpublish.
    			synchronized (owner.asyncServiceToAsyncEndpoint) {
    				sevices = new ArrayList(owner.asyncServiceToAsyncEndpoint.keySet());
    			}
    			if (sevices != null) {
    				Iterator iterator = sevices.iterator();
    				while (iterator.hasNext()) {
						AsyncCallbackService callbackService = (AsyncCallbackService) iterator.next();
						callbackService.unpublishAsyncService();
					}
    			}
    		}
    		
    	}
    	
    	/**
    	 * Signals activity and postpones the cleanup by restarting the quiet period.
    	 */
    	public synchronized void refresh() {    		
			synchronized (mutex) {
				received = true;
				mutex.notifyAll();
			}
    	}
    }
}
