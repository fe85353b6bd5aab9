package com.ixretia.wasp.webservice;

import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.ProtocolRepositoryImpl;
import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.xmlrpc.header.HeaderProcessorRepositoryImpl;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.xmlrpc.header.HeaderProcessor;

/**
 * Default configuration of WASP. 
 *
 */

public class WASPConfigurationImpl implements Module {

    /**
     * Name under which this object is published as an initial reference in load.
     */
    public static final String CORE_CONFIGURATION = "com.ixretia.wasp.WASPConfigurationImpl";

    protected InterceptorRepository iRepo;
    protected HeaderProcessorRepositoryImpl hpRepo;
    protected ProtocolRepositoryImpl pRepo;
    protected SerializationRepositoryImpl sRepo;

    /**
     * Register the interceptor in the interceptor repository.  This
     * method will call the InterceptorRepository's addInterceptor
     * method with a system-generated name as argument.
     *
     * @param interceptor An interceptor implementation.  The
     *		  supplied argument must be an instance, not a class.
     * @return the generated name of the interceptor
     */

    public String registerInterceptor(Interceptor interceptor) {
        // The generated name is both the repository key and the value the caller must keep to
        // unregister.
        String name = InstanceNameGenerator.generateName(interceptor);
        iRepo.addInterceptor(name, interceptor);
        return name;
    }

    /**
     * Unregister an Interceptor from the interceptor repository.
     *
     * @param name The name returned on registration.
     */

    public void unregisterInterceptor(String name) {
        iRepo.removeInterceptor(name);
    }

    /**
     * Register the header processor in the header processor repository.
     *
     * @param hProcessor A header processor implementation.  The
     *		  supplied argument must be an instance, not a class.
     * @return the name given by the repository
     */

    public String registerHeaderProcessor(HeaderProcessor hProcessor) {
        return hpRepo.addHPInstance(hProcessor);
    }

    /**
     * Unregister the specified header processor from the header processor
     * repository.
     *
     * @param name The name returned on registration.
     */

    public void unregisterHeaderProcessor(String name) {
        hpRepo.removeHPInstance(name);
    }

    /**
     * Register the protocol handler class for the specified protocol.
     */

    public String registerProtocol(String name, Class protocolHandlerClass) {
        return pRepo.registerProtocol(name, protocolHandlerClass);
    }

    /**
     * Unregister the specified protocol.
     */

    public void unregisterProtocol(String name) {
        pRepo.unregisterProtocol(name);
    }

    /**
     * Select the protocol to use as a default when creating remote Proxies.
     */

    public void setDefaultProtocol(String name) {
        pRepo.setDefaultProtocol(name);
    }

    // --------------------------------------------------------------------

    /**
     * Registers this object as an initial reference.
     *
     * @param mapping The configuration; not used.
     */

    public void load(Configurable mapping) {
        // Called before init, so the repositories may still be null when this object is first
        // published.
        InitialReferencesRegistrar.addInitialReference(CORE_CONFIGURATION, this);
    }

    // --------------------------------------------------------------------

    /**
     *  Loads the proper configuration subsystems
     */

    public void init() {
        // The three repositories are cast to concrete implementation classes; a different
        // implementation surfaces as a RuntimeException instead of a ClassCastException.
        try {
            hpRepo = (HeaderProcessorRepositoryImpl) Context.getInstance("com.garnetor.xmlrpc.header.HeaderProcessorRepository");
            pRepo = (ProtocolRepositoryImpl) Context.getInstance("org.garnetor.wasp.ProtocolRepository");
            sRepo = (SerializationRepositoryImpl) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        } catch (ClassCastException ce) {
            throw new RuntimeException("Unsupported implementation of a repository! (" + ce.getMessage() + ")");
        }

        // Cast outside the try, so an unexpected interceptor repository type throws
        // ClassCastException directly.
        iRepo = (InterceptorRepository) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
    }

    public void destroy() {
    }
}
