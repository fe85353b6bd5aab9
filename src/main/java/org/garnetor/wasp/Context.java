package org.garnetor.wasp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.util.RuntimeWrappedException;

/**
 * Wasp Context repository.<br>
 * Allows to get global references (well-known entities) from the repository.<br>
 * Each registered simple object or a complex structure is assigned by unique String name.
 * Wasp is initialized lazily on the first lookup unless initialization is turned off.
 */
public class Context {
    /**
     * Keyed by entity name; getInstance(String) reads only this map, so a name with no entry here
     * always fails.
     */
    protected static Map references = new HashMap();
    
    /**
     * Cache of lookups by Class, filled by getInstance(Class) from the name map; cleared together
     * with references in destroy.
     */
    protected static Map classReferences = Collections.synchronizedMap(new HashMap());

    /**
     * True until the first successful lookup triggers initialize; destroy sets it back so the next
     * lookup boots Wasp again.
     */
    protected static boolean doInitialization = true;
   
    /** Singleton factory. */
    public final static String XMLTOKENIZER_FACTORY = "org.garnetor.xml.TokenizerFactory";
    /** Singleton factory. */
    public final static String XMLTOKENWRITER_FACTORY = "org.garnetor.xml.TokenWriterFactory";
    /** Pool holder. */
    public final static String CALL_CONTEXT_HOLDER = "threadlocal:CallContext";    
    /** Pool holder. */
    public final static String WS_CONTEXT_HOLDER = "threadlocal:WSContext";
    /** Pool holder. */
    public final static String SERVLET_DATA_HOLDER = "threadlocal:ServletData";
    /** Pool holder. */
    public final static String WEBSERVICE_CONTEXT_HOLDER = "threadlocal:WebServiceContext";
    /** Pool holder. */
    public final static String SESSION_CONTEXT_HOLDER = "threadlocal:SessionContext";

    /** Singleton. */
    public final static String CONFIGURATOR = "org.garnetor.config.Configurator";
    /** Singleton. */
    public final static String MODULE_REPOSITORY = "com.garnetor.wasp.ModuleRepository";
    /** Singleton. */
    public final static String ENCODING_REPOSITORY = "com.garnetor.xmlrpc.encoding.EncodingRepository";
    /** Singleton. */
    public final static String HEADER_PROCESSOR_REPOSITORY = "com.garnetor.xmlrpc.header.HeaderProcessorRepository";
    /** Singleton. */
    public final static String PROTOCOL_REPOSITORY = "org.garnetor.wasp.ProtocolRepository";
    /** Singleton. */
    public final static String SERIALIZATION_REPOSITORY = "org.garnetor.wasp.serialization.SerializationRepository";
    /** Singleton. */
    public final static String CONNECTION_FACTORY = "org.garnetor.wasp.client.ConnectionFactory";
    /** Singleton. */
    public final static String TRANSPORT_REPOSITORY = "org.garnetor.transport.TransportRepository";
    /** Singleton. */
    public final static String INTERCEPTOR_REPOSITORY = "com.garnetor.wasp.interceptor.InterceptorRepository";
    /** The service lookup. */
    public final static String WEBSERVICE_LOOKUP = "org.garnetor.webservice.client.WebServiceLookup";
    /** Singleton. */
    public final static String WASP = "org.garnetor.wasp.Wasp";
    /** Singleton. */
    public final static String WASP_NEW = "org.ixretia.wasp.Wasp";
    /** Singleton. */
    public final static String CONNECTOR = "com.garnetor.wasp.client.Connector";
    /** Singleton. */
    public final static String PACKAGE_REPOSITORY = "org.ixretia.wasp.admin.PackageRepository";
    /** Singleton. */
    public final static String SERVICE_STATE_MANAGER = "org.garnetor.wasp.server.ServiceStateManager";
    /** Singleton. */
    public final static String SERVICE_MANAGER = "org.garnetor.wasp.server.ServiceManager";
    /** The dispatcher. */
    public final static String DISPATCHER = "com.garnetor.wasp.server.Dispatcher";
    /** The header helper. */
    public final static String HEADER_HELPER = "org.garnetor.xmlrpc.header.HeaderHelper";
    /** The WSDL repository. */
    public final static String WSDL_REPOSITORY = "org.garnetor.wasp.wsdl.WSDLRepository";
    /** The port type repository. */
    public final static String PORT_TYPE_MAPPING_REGISTRY = "com.garnetor.wasp.PortTypeMappingRegistry";
    /** The Wasp Configuration. */
    public final static String WASP_CONFIGURATION = "org.garnetor.wasp.config.WASPConfiguration";

    /**
     * Gets well-known reference, which is registered under specified key.
     *
     * @param name name of some well-known entity.
     *
     * @return some instance.
     */
    public synchronized static Object getInstance(String name) throws InstanceNotFoundException {
        // Initialization runs inside this synchronized method, so concurrent first lookups boot
        // Wasp once.
        if (doInitialization) {
            initialize();
        }

        // A key mapped to null is treated the same as a missing key.
        Object reference = references.get(name);

        if (reference == null) {
            throw new InstanceNotFoundException(name);
        }

        return reference;
    }

    /**
     * This test if object is registered under specified key.
     *
     * @param name name of some well-known entity.
     *
     * @return true if registered.
     */
    public synchronized static boolean isRegistered(String name) {
        if (doInitialization) {
            // Before initialization every name reports unregistered, even one already put into the
            // map, because checking must not boot Wasp.
            return false; // do not want to get initialized just for checking
        }

        return references.get(name) != null;
    }

    /**
     * Gets well-known reference, which is registered under specified java.lang.Class key.
     *
     * @param interfaceClass class representing some well-known entity.
     *
     * @return some instance.
     */
    public static Object getInstance(Class interfaceClass)
            throws InstanceNotFoundException {
        // Not synchronized on the class, as Wasp.destroy holds that lock while it waits for threads
        // that look up here; the map itself is synchronized.
        Object instance = classReferences.get(interfaceClass);

        if (instance == null) {
            // Falls back to the class's fully qualified name as the key; this call throws rather
            // than returning null when nothing is registered.
            instance = getInstance(interfaceClass.getName());

            if (instance != null) {
                // Caches the instance even if the type check below rejects it, so a wrong-type
                // entry keeps failing from the cache.
                classReferences.put(interfaceClass, instance);
            }
        }

        // Guards callers that cast the result: the entry under the class name may be of an
        // unrelated type.
        if (!interfaceClass.isInstance(instance)) {
            throw new ClassCastException("Can not cast to " + interfaceClass);
        }

        return instance;
    }

    /**
     * This test if object is registered under class
     *
     * @param interfaceClass name of some well-known entity.
     *
     * @return true if registered.
     */
    public static boolean isRegistered(Class interfaceClass) {
        // Same rule as the String form: false until Wasp has been initialized.
        return isRegistered(interfaceClass.getName());
    }

    /**
     * Sets doInitialization. True means, that WASP will be initialized
     * on the next instance lookup.
     * @param doIt new value
     */
    public synchronized static void doInitialization(boolean doIt) {
        doInitialization = doIt;
    }

    /*
     * Initializes all default modules.
     */
    private static void initialize() {
        if (!doInitialization) {
            return;
        }

        // Cleared before init runs, so a failing init is not retried on later lookups and a
        // re-entrant lookup during init does not recurse.
        doInitialization = false;

        try {
            org.ixretia.wasp.Wasp.init();
        } catch (WaspInternalException e) {
            // Wrapped because getInstance declares only the unchecked InstanceNotFoundException.
            throw new RuntimeWrappedException(e);
        }

        return;
    }

    /**
     * Destroys all registered instances.
     */
    public static void destroy() {
        // Not synchronized; the maps are emptied but Wasp itself is not shut down here.
        references.clear();
        classReferences.clear();
        doInitialization = true;
    }
}
