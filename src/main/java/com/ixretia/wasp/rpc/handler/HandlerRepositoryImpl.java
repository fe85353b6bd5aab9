package com.ixretia.wasp.rpc.handler;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.xmlrpc.config.HeaderInstanceConfig;
import com.garnetor.xmlrpc.header.HPInstance;
import com.garnetor.xmlrpc.header.HeaderProcessorChain;
import com.garnetor.xmlrpc.header.HeaderProcessorRepositoryImpl;
import com.ixretia.wasp.rpc.handler.config.HandlerConfigHelper;
import com.ixretia.wasp.rpc.handler.config.HandlersConfig;

import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.xmlrpc.header.Header;
import org.garnetor.xmlrpc.header.Schema;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;

/**
 * Server side handler repository.
 */
public class HandlerRepositoryImpl implements Module, HandlerRepository {

    private static final Category cat = Category.getCategory("com.ixretia.wasp.rpc.handler.HandlerRepositoryImpl");

    // names of special configuration records. COnfigurator is necessary
    // for peeking handlers enclosed into this element.
    private static final String HANDLERS_ELEMENT = "Handlers";

    // name of def. clients handler chain
    private static final String DEF_HANDLERS = "DefaultHandlers";

    /**
     * a　HeaderInstanceConfig is used to define one handler instance
     */
    private static final String HEADER_INSTANCE_ELEMENT = "HeaderInstance";

    /**
     * new HandlerInstance config
     */
    private static final String HANDLER_INSTANCE_ELEMENT = "HandlerInstance";

    private Configurator configurator;

    // one repo is asociated with this one
    private static HeaderProcessorRepositoryImpl hrepo;

    /**
     * Key is processing ID, value is its HandlerChainRepresentation; access is guarded by locking
     * this map, except in load and toString.
     */
    private Map processingIDTohandlerChain = new HashMap(11, (float) 0.75);

    /**
     * Processing IDs whose chains are being parsed, used to spot import cycles.
     */
    private Set creationStack = new HashSet(11, (float) 0.75);

    /**
     * Returns the handler chain for processingID, creating it if missing.
     */
    public HandlerChainRepresentation getHandlerChain(String processingID) {
          HandlerChainRepresentation repre = null;
        synchronized(processingIDTohandlerChain) {
	          repre =
	                 (HandlerChainRepresentation) processingIDTohandlerChain.get(processingID);
		        if (repre == null) {
		            // 如果它还不存在，那么创建一个新的
		            repre = createNewHandlerChain(processingID);
		        }
        }
        return repre;
    }

    /**
     * register new handler chain into repo
     */
    private void registerNewHandlerChain(String processingID,
                                         HandlerChainRepresentation handlerChain) {
        synchronized(processingIDTohandlerChain) {
	        processingIDTohandlerChain.put(processingID, handlerChain);
        }
    }

    /**
     * Register new handler chain from configuration. Chain resolves real
     * configurable handlers into handler infos
     */
    public void registerHandlerChain(Configurable handlersConfig) {
        if (handlersConfig == null) {
            return;
        }
        String name = handlersConfig.getName();
        synchronized(processingIDTohandlerChain) {
	        // Names already in the map are skipped, so registering a second config with the same
	        // name has no effect.
	        if(!processingIDTohandlerChain.containsKey(name)) {
                //TODO: return entry as another existed entry
                //TODO: if parse error
                parseHandlerChain(handlersConfig, handlersConfig.getName());
	        }
        }
    }

    /**
     * unregister handlerConfig from repo
     */
    public void unregisterHandlerChain(Configurable handlersConfig) {
        unregisterHandlerChain(handlersConfig.getName());
    }

    /**
     * Unregisters handler with specified processingID from repository.
     */
    public void unregisterHandlerChain(String processingID) {
          // getHandlerChain creates a chain when none exists, so an unknown ID gets created and
          // then at once destroyed and removed.
          HandlerChainRepresentation entry = getHandlerChain(processingID);
        if (entry != null) {
            entry.destroy();
            synchronized (processingIDTohandlerChain) {
            processingIDTohandlerChain.remove(processingID);
            }
        }
    }

    /**
     * Load data from configuration files.
     */
    public void load(Configurable moduleConfig) throws WaspInternalException {
        InitialReferencesRegistrar.addInitialReference(
            "wasp.core.jaxrpc_handler_repository", this);

        configurator = (Configurator) Context.getInstance(
            "org.garnetor.config.Configurator");

        // now get header processors repository
        hrepo = (HeaderProcessorRepositoryImpl) 
			Context.getInstance(HeaderProcessorRepositoryClass == null
                ? (HeaderProcessorRepositoryClass = classLiteral("com.garnetor.xmlrpc.header.HeaderProcessorRepository"))
                : HeaderProcessorRepositoryClass
        );

        // applies similar function as Configurator.getTopEntry() but returns
        // Configurable directly
        Configurable[] configs = configurator.getTopEntries(HANDLERS_ELEMENT);
        for (int i = 0; i < configs.length; i++) {
            String name = configs[i].getName();

            // ignore already registred elements (if any)
            if(!processingIDTohandlerChain.containsKey(name)) {
	              HandlerChainRepresentation entry = parseHandlerChain(
                    configs[i], configs[i].getName());
	            // something went wrong
	            if (entry == null) {
	                // report error
	                cat.info("Cannot load handler processors configuration " + name);
	            }
            }
        }
    }

    /**
     * for handling cyclic dependencies during configuration process
     */
    private HandlerChainRepresentation parseHandlerChain(Configurable c,
            String processingID) {
        // Bookkeeping follows: processingID goes into creationStack while imports resolve and
        // comes out before any return.
        HandlersConfig config = (HandlersConfig)c.narrow(HandlersConfigClass == null
                ? (HandlersConfigClass = classLiteral("com.ixretia.wasp.rpc.handler.config.HandlersConfig"))
                : HandlersConfigClass);
        // push name into stack - used for cyclic detection
        creationStack.add(processingID);
        // FIXME: what about using Stack ?
        // create imports
        HandlersConfig.Import[] imports = config.getImports();
        HandlerChainRepresentation[] im = new HandlerChainRepresentationImpl[imports.length];
        int i;
        for (i = 0; i < imports.length; i++) {
            String ref = imports[i].getRef();
            // The lookup uses ref and does not create a missing chain, so an unregistered import
            // is parsed below.
            synchronized(processingIDTohandlerChain) {
                im[i] = (HandlerChainRepresentation) processingIDTohandlerChain.get(ref);
            }
            // has to create new instance
            if (im[i] == null) {
                // cycle detected
                if (creationStack.contains(ref)) {
                    cat.info("Cyclic dependency detected during initialization of "
                             + processingID);
                    break; // will return null outside of the loop
                }
                // find configurator
                Configurable importConfigurable = configurator.getConfigurable(HANDLERS_ELEMENT,
                        ref);
                if (importConfigurable == null) {
                    cat.info(
                            "Cannot create handlers "
                            + ref
                            + " - configuration does not exist");
                    break; // will return null outside of the loop
                } 
                // create handler configuration
                im[i] = parseHandlerChain(importConfigurable, ref);
                if (im[i] == null) {
                    // error during configuration
                    break;
                }

            }
        }
        // pop name from stack - used for cyclic detection
        creationStack.remove(processingID);
        // something was wrong
        if (i < imports.length) {
            return null;
        }
        // create and register new chain
          HandlerChainRepresentation entry = new HandlerChainRepresentationImpl();
        // Registered before the In, Out and Fault chains are filled, so a fillChain failure
        // returns null but leaves a partly built chain under this processingID.
        registerNewHandlerChain(processingID, entry);
        // registers imported handlers
        for (i = 0; i < im.length; i++) {
            // Imported handlers go in first, so they come before the chain's own In, Out and Fault
            // handlers.
            entry.registerHandlers(im[i].getHandlers());
        }
        // create In chain
        HandlersConfig.In inChain = config.getIn();
        String[] inHandlers = null;
        if (inChain != null) {
            inHandlers = inChain.getHandlers();
        }
        if (inHandlers != null) {
            // DIRECTION_IN is incoming, DIRECTION_OUT outgoing; the same codes pick the header processor chains
            // in registerHeaderProcessorBC.
            if (!fillChain(processingID, entry, inHandlers, WaspHandlerInfo.DIRECTION_IN)) {
                return null;
            }
        }
        // create Out chain
        HandlersConfig.Out outChain = config.getOut();
        String[] outHandlers = null;
        if (outChain != null) {
            outHandlers = outChain.getHandlers();
        }
        if (outHandlers != null) {
            if (!fillChain(processingID, entry, outHandlers, WaspHandlerInfo.DIRECTION_OUT)) {
                return null;
            }
        }
        // create Fault chain
        HandlersConfig.Fault faultChain = config.getFault();
        String[] faultHandlers = null;
        if (faultChain != null) {
            faultHandlers = faultChain.getHandlers();
        }
        if (faultHandlers != null) {
            // DIRECTION_FAULT marks the fault chain; registerHeaderProcessorBC maps it to both the
            // input and output fault header processor chains.
            if (!fillChain(processingID, entry, faultHandlers, WaspHandlerInfo.DIRECTION_FAULT)) {
                return null;
            }
        }

        return entry;
    }


    private boolean fillChain(final String processingID,
                              HandlerChainRepresentation entry,
                              String[] handlerInstances,
                              int direction) {
        WaspHandlerInfoImpl handlerInfo;
        for (int i = 0; i < handlerInstances.length; i++) {
            handlerInfo = handlerConfigToHandlerInfo(handlerInstances[i],
                    processingID, direction);
            if (handlerInfo == null) {
                return false;
            }

            // handler can be instance of HeaderProcessor
            if ((HeaderProcessorClass == null
                    ? (HeaderProcessorClass = classLiteral("org.garnetor.xmlrpc.header.HeaderProcessor"))
                    : HeaderProcessorClass).isAssignableFrom(
                        handlerInfo.getHandlerClass())) {
                // Header processors go to the header processor repository and are not added to the
                // JAX-RPC chain itself.
                registerHeaderProcessorBC(handlerInfo, processingID, direction);
            } else {
                entry.registerHandler(handlerInfo);
            }

        }
        return true;
    }


    /**
     * Convert input HeaderInstanceConfig to CompiledHandlerInfo.
     */
    private WaspHandlerInfoImpl handlerConfigToHandlerInfo(String instanceName,
            String processingID, int direction) {
        // HandlerInstance is tried first, so with both kinds under one name the HandlerInstance
        // record wins.
        Configurable c = configurator.getConfigurable(HANDLER_INSTANCE_ELEMENT,
                instanceName);
        if (c == null) {
            c = configurator.getConfigurable(HEADER_INSTANCE_ELEMENT, instanceName);
        }

        if (c == null) {
            cat.error("Unable to find handler instance in configuration:" + instanceName);
            return null;
        }

        HeaderInstanceConfig hiConfig = (HeaderInstanceConfig) c.narrow(
                HeaderInstanceConfigClass == null
                ? (HeaderInstanceConfigClass = classLiteral("com.garnetor.xmlrpc.config.HeaderInstanceConfig"))
                : HeaderInstanceConfigClass);

        // instantiate classes from classspaces
        Class handlerClazz;
        ClassSpace classSpace;
        String classSpaceName = hiConfig.getClassSpaceName();
        try {
            classSpace = ClassSpaceHelper.getClassSpace(classSpaceName,
                    c.getReferenceLocation());
            // Loaded and initialized through the class space's loader, not this class's loader, so
            // handler classes may live outside this module's classpath.
            handlerClazz = Class.forName(hiConfig.getClassName(), true,
                    classSpace.getClassLoader());
        } catch (MalformedURLException e) {
            cat.error("Cannot create class space for the HP instance " + processingID);
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            cat.error("Cannot find implementation class " + hiConfig.getClassName() +
                      " for the HP instance " + processingID);
            e.printStackTrace();
            return null;
        }

        WaspHandlerInfoImpl hi = new WaspHandlerInfoImpl(handlerClazz);
        Boolean needsBody = hiConfig.getNeedsBody();
        // Without a needsBody value the default of WaspHandlerInfoImpl stays.
        if (needsBody != null) {
            hi.setNeedsBody(needsBody.booleanValue());
        }
        hi.setDirection(direction);
        hi.setConfiguration(c);
        hi.setInstanceName(hiConfig.getName());
        Header[] headers = HandlerConfigHelper.getHPHeaders(hiConfig, classSpace);
        hi.setHeaders(HandlerConfigHelper.toQNames(headers));
        Schema[] schemas = HandlerConfigHelper.getHPSchemas(hiConfig, classSpace);
        hi.setWASPHeaders(headers, schemas);

        // insert handler init params into config.
        hi.getHandlerConfig().putAll(createHandlerConfiguration(hiConfig));
        return hi;
    }

    /**
     * Register header processor into current set of header
     * processors. FIXME: If more headers is defined in hiConfig
     * configuration, all are registered for all header processor (for
     * backward compatibility).
     */
    private void registerHeaderProcessorBC(WaspHandlerInfoImpl info,
                                           String processingID,
                                           int direction) {
        HeaderProcessorRepositoryImpl hrepo = getHPRepository();
        HeaderProcessorChain hpChain = null;
        HeaderProcessorChain hpChain2 = null; // can be input/output fault chain
        // Any direction other than DIRECTION_IN, DIRECTION_OUT or DIRECTION_FAULT leaves hpChain null.
        switch(direction) {
        case WaspHandlerInfo.DIRECTION_IN:
            hpChain = hrepo.getIncomingHeaderProcessors(processingID);
            break;
        case WaspHandlerInfo.DIRECTION_OUT:
            hpChain = hrepo.getOutgoingHeaderProcessors(processingID);
            break;
        case WaspHandlerInfo.DIRECTION_FAULT:
            hpChain = hrepo.getInputFaultHeaderProcessors(processingID);
            hpChain2 = hrepo.getOutputFaultHeaderProcessors(processingID);
            break;
        }
        // When WASP headers exist they are converted to the older header and schema forms;
        // otherwise only the header QNames are passed.
        if (info.getWASPHeaders().length > 0) {
            HPInstance.Header[] oldHeaders = HandlerConfigHelper.toBCheaders(info.getWASPHeaders());
            HPInstance.Schema[] oldSchemas = HandlerConfigHelper.toBCschemas(info.getSchemas());
            hrepo.addHeaderProcessor(hpChain, info.getInstanceName(),
                                     oldHeaders, oldSchemas, info.isNeedsBody());
            if (hpChain2 != null) {
                hrepo.addHeaderProcessor(hpChain2, info.getInstanceName(),
                                         oldHeaders, oldSchemas,
                                         info.isNeedsBody());

            }

        } else {
            hrepo.addHeaderProcessor(hpChain, info.getInstanceName(), info.getHeaders(),
                                     info.isNeedsBody());
            if (hpChain2 != null) {
                hrepo.addHeaderProcessor(hpChain2, info.getInstanceName(),
                                         info.getHeaders(), info.isNeedsBody());
            }
        }
    }

    /**
     * Nothing to initialize.
     */
    public void init() throws WaspInternalException {
    }

    /**
     * destroy all handlers
     */
    public void destroy() {
        synchronized(processingIDTohandlerChain) {
	        Iterator it = processingIDTohandlerChain.keySet().iterator();
	        while (it.hasNext()) {
	              // Reentrant lock; each key already exists, so getHandlerChain only looks up and
	              // never inserts while the iterator is live.
	              HandlerChainRepresentation entry = getHandlerChain((String) it.next());
	            entry.destroy();
	        }
	        // Every chain has been destroyed by now, so clearing cannot drop one that still holds
	        // handlers.
	        processingIDTohandlerChain.clear();
        }
    }


    /**
     * print all handlers
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Iterates without the map lock, so a concurrent registration can make this throw
        // ConcurrentModificationException.
        Iterator it = processingIDTohandlerChain.keySet().iterator();
        while (it.hasNext()) {
            String processingID = (String) it.next();
              HandlerChainRepresentation entry =
                    (HandlerChainRepresentation) processingIDTohandlerChain.get(processingID);
            sb.append("Processing ID:" + processingID + "\n");
            sb.append(entry);
            sb.append("--------------------------------------------\n");
        }
        return sb.toString();
    }

    /**
     * Returns new newly allocated handler chain. All registered
     * global handlers are also initializated.
     */
    public HandlerChainRepresentation newHandlerChain() {
          // Not registered; callers that need lookup by ID go through createNewHandlerChain.
          HandlerChainRepresentation entry = new HandlerChainRepresentationImpl();
        HandlerChainRepresentation defClientEntry = null;
        synchronized(processingIDTohandlerChain) {
	          defClientEntry = (HandlerChainRepresentation)
	            processingIDTohandlerChain.get(DEF_HANDLERS);
        }
        // With no DefaultHandlers chain registered, the new chain starts empty.
        if (defClientEntry != null) {
            // 给每一个handlerChain注册默认的handler
            entry.registerHandlers(defClientEntry.getHandlers());
        }
        return entry;
    }

    /**
     * Create new handler chain and registers it.
     */
    private HandlerChainRepresentation createNewHandlerChain(String processingID) {
          HandlerChainRepresentation entry = newHandlerChain();
        registerNewHandlerChain(processingID, entry);
        return entry;
    }

    private HeaderProcessorRepositoryImpl
    getHPRepository() {
        return hrepo;
    }

    /**
     * Clone and registers a handler chain.
     *
     * @param srcProcessingID Processing id of handler chain which should be
     *  cloned.
     * @return processing id under which the clone is now registered.
     */
    public String cloneHandlerChain(String srcProcessingID) {
          // A missing source ID gets a fresh chain from getHandlerChain, which is then cloned.
          HandlerChainRepresentationImpl handlerChain =(HandlerChainRepresentationImpl)
                 getHandlerChain(srcProcessingID);
          HandlerChainRepresentation targetHandlerChain =
          (HandlerChainRepresentation) handlerChain.clone();
        // The header repository chooses the new ID; the cloned chain is then registered under it.
        String newProcessingID = getHPRepository().cloneHeadersID(srcProcessingID);
        registerNewHandlerChain(newProcessingID, targetHandlerChain);
        return newProcessingID;

    }

    /**
     * Creates Map of all &lt;init-param&gt; instances of config.
     */
    private Map createHandlerConfiguration(HeaderInstanceConfig config) {
        Map ret = new HashMap();
        HeaderInstanceConfig.InitParam[] initParams = config.getInitParams();
        if (initParams != null) {
            for (int i = 0; i < initParams.length; i++) {
                HeaderInstanceConfig.InitParam initParam = initParams[i];
                try {
                    Object instance = createInstance(initParam.getType(),
                            initParam.getValue());

                    if (initParam.getName() != null) {
                        ret.put(initParam.getName(), instance);
                    } else {
                        cat.warn(
                                "Init param without name!");
                    }
                } catch (Throwable e) {
                    cat.warn("Can't instantiate " + ((initParam.getName() != null)
                                                     ? initParam.getName() : "null")
                             + " <init-param>: ", e);
                }
            }
        }
        return ret;
    }

    /**
     * Returns instance of given java type (java.lang.String if no type is
     * given) created through its constructor taking the String value.
     */
    private Object createInstance(String type, String value)
    throws Exception {
        Class clazz = StringClass == null
                ? (StringClass = classLiteral("java.lang.String")) : StringClass;
        // A null or empty type means the value stays a String, built with new String(value).
        if (type != null && !type.equals("")) {
            clazz = Class.forName(type);
        }
        // The type must declare a one-String constructor; if it does not, NoSuchMethodException
        // reaches the caller.
        Constructor cons = clazz.getDeclaredConstructor(new Class[] {StringClass == null
                ? (StringClass = classLiteral("java.lang.String")) : StringClass});
        return cons.newInstance(new Object[] {value});
    }


    /**
     * Turns a missing class into NoClassDefFoundError, since these names are expected to be
     * present.
     */
    static Class classLiteral(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    // lazily resolved classes
    static Class HeaderProcessorRepositoryClass;
    static Class HandlersConfigClass;
    static Class HeaderProcessorClass;
    static Class HeaderInstanceConfigClass;
    static Class StringClass;
}
