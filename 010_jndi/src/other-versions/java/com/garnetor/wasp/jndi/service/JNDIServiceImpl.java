/*
 * Web service that looks up objects in the shared JNDI context and narrows them to a named class.
 * Each lookup passes two gates: an optional instance count limit, and allow and deny lists of
 * names. init fills the lists once per instance from the "jndi_connector" config entry. Entries
 * ending in "*" become prefix patterns, and the other entries must match the whole name.
 */
package com.garnetor.wasp.jndi.service;

import com.garnetor.debug.Category;
import com.garnetor.wasp.jndi.JNDIService;
import com.garnetor.wasp.jndi.JNDIServiceException;
import com.garnetor.wasp.server.adaptor.InstanceNumberLimitor;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.ServiceInstance;

/**
 * JNDI service implementation.
 * It checks for maximum number of allowed instances and
 * name agains exclude/include lists.
 */
public class JNDIServiceImpl implements JNDIService, Initializable {

    private static final Category log = Category.getCategory("com.garnetor.wasp.jndi.service.JNDIServiceImpl");

    private boolean initialized = false;

    private InstanceNumberLimitor instanceLimitor;

    /**
     * Set only when the config entry exists; while false, nameCheck allows every name.
     */
    private boolean doCheck = false;

    //all names read from excludes, and includes tag;
    private Set includes = new HashSet();
    private Set excludes = new HashSet();

    //patterns read from exclude matches tag, such as JNDIService.*;
    private List includePatterns = new ArrayList();
    private List excludePatterns = new ArrayList();

    /**
     * JNDIService interface method.
     * Narrows object to a class.
     * @param o object
     * @param className name of target class
     * @return narrowed object
     * @throws JNDIServiceException
     */
    public Object narrow(Object o, String className) throws JNDIServiceException {

        Class clazz = null;
        try {
            // The class is found by name, and a missing class is reported as a
            // JNDIServiceException.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new JNDIServiceException("Class " + className + " not found" + e.toString());
        }

        // Narrowing the passed in object to the specified class type.
        Object retVal = PortableRemoteObject.narrow(o, clazz);

        // Pass the narrowed object back to method caller
        return retVal;
    }

    private boolean nameCheck(String name){

        if(doCheck){
            if(includes.contains(name)){
                return true;
            }

            if(excludes.contains(name)){
                return false;
            }

            Iterator includePI = includePatterns.iterator();

            while(includePI.hasNext()){
                String pattern = (String)includePI.next();
                if(name.startsWith(pattern)){
                    return true;
                }
            }

            Iterator excludePI = excludePatterns.iterator();

            while(excludePI.hasNext()){
                String pattern = (String)excludePI.next();
                if(name.startsWith(pattern)){
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * JNDIService interface method.
     * Performs the lookup of a JNDI object.
     * @param name object name.
     * @return JNDI object.
     */
    public Object lookup(String name) throws JNDIServiceException {
        try {

            // The instance limit is checked before the name. The limitor is null when init got no
            // service instance, and then there is no limit.
            if(instanceLimitor != null && !instanceLimitor.canCreateInstance()){
                throw new JNDIServiceException("Maximum instance count reached!");
            }

            if(!nameCheck(name)){
                throw new JNDIServiceException("Client is not allowed to lookup this JNDI object!");
            }

            // Uses the static context created by JNDIContextAccessorModule.
            Object ret = JNDIContextAccessorModule.ctx.lookup(name);

            return ret;
        } catch (NamingException e) {
            log.error("Lookup method has thrown following exception:\n", e);
            // Only NamingException is logged and wrapped; the JNDIServiceExceptions thrown above
            // pass through without a log entry.
            throw new JNDIServiceException(e);
        }
    }

    /**
     * Initializable interface method invocation.
     * Initializes the service.
     */
    public void init(ServiceInstance serviceInstance) {
        // Checked twice, outside and inside the lock, so initializeService runs once per service
        // object.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    initializeService(serviceInstance);
                    initialized = true;                     
                }
            }
        }
    }

    private void initializeService(ServiceInstance serviceInstance){
        if (serviceInstance != null) {
            // The instance must be a ServiceInstanceImpl, or the cast throws ClassCastException.
            instanceLimitor =
                ((ServiceInstanceImpl)serviceInstance).getInstanceNumberLimitor();
        }

        Configurator cfgr =
            (Configurator) Context.getInstance("org.garnetor.config.Configurator");

        Configurable configurable = Configurator.getConfigurable("JNDIServiceConfig",
                "jndi_connector");

        if (configurable != null) {
            doCheck = true;
            JNDIServiceConfig jscfg = (JNDIServiceConfig)
                    configurable.narrow(JNDIServiceConfig.class);

            String[] includeA = jscfg.getIncludes();
            if(includeA != null && includeA.length > 0){
                for(int i=0;i< includeA.length;++i){
                    if(includeA[i].endsWith("*")){
                        includePatterns.add(includeA[i].substring(0, includeA[i].length()-1));
                    }else{
                        includes.add(includeA[i]);
                    }
                }
            }

            String[] excludeA = jscfg.getExcludes();
            if(excludeA != null && excludeA.length > 0){
                for(int i=0;i< excludeA.length;++i){
                    if(excludeA[i].endsWith("*")){
                        excludePatterns.add(excludeA[i].substring(0, excludeA[i].length()-1));
                    }else{
                        excludes.add(excludeA[i]);
                    }
                }
            }

        }

        // The exception leaves init before initialized is set, so a later init call runs
        // initializeService again.
        if (JNDIContextAccessorModule.ctx == null) {
            throw new RuntimeException("Failed to create JNDI initial context!");
        }
    }
    /**
     * Initializable interface method.
     * Called when the service is destroyed.
     */
    public void destroy() {
    }
}
