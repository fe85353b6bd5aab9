/*
 * Exposes JNDI lookups as a service and resolves names against the static context owned by
 * JNDIContextAccessorModule, so that module must be loaded before init runs. init reads the same
 * "jndi_connector" configuration once to fill exact-name and prefix include and exclude rules.
 * lookup consults an optional instance limiter and then nameCheck before it delegates to the
 * context. narrow converts a looked-up remote reference to the class given by name.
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
 * JNDI service
 */
public class JNDIServiceImpl implements JNDIService, Initializable{   

   private static final Category log = Category.getCategory("com.garnetor.wasp.jndi.service.JNDIServiceImpl");

   private boolean initialized = false;

   private InstanceNumberLimitor instanceLimitor;

   /**
    * Set only when configuration exists, and while false every name passes nameCheck.
    */
   private boolean doCheck = false;
   private Set includes = new HashSet();
   private Set excludes = new HashSet();
   /**
    * Holds prefixes taken from configured entries ending in "*", stored without the star.
    */
   private List includePatterns = new ArrayList();
   private List excludePatterns = new ArrayList();

   public Object narrow(Object o, String className) throws JNDIServiceException {
      Object retVal;
      
      Class clazz = null;
      try {
         // Class.forName resolves the name through this class's own loader, so the target class
         // must be visible to it.
         clazz = Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new JNDIServiceException("Class " + className + " not found" + e.toString());
      }
      
      retVal = PortableRemoteObject.narrow(o, clazz);

      return retVal;
   }

   /**
    * Returns true if object with given name is allowed to be looked up
    */
   private boolean nameCheck(String name) {
      // if service not configured all names are ok
      if (!doCheck) return true;
      
      // object is in includes
      if (includes.contains(name)) return true;
      // object is in excludes 
      if (excludes.contains(name)) return false;
      // not found one by one, maybe it is in includePatterns
      Iterator includePI = includePatterns.iterator();
      while (includePI.hasNext()) {
         String pattern = (String) includePI.next();
         if (name.startsWith(pattern)) return true;
      }
      // not found by includes
      Iterator excludePI = excludePatterns.iterator();
      while (excludePI.hasNext()) {
         String pattern = (String) excludePI.next();
         if (name.startsWith(pattern)) return false;
      }
      
      // A name that matches no rule is allowed, so excludes do the denying and includes only carve
      // exceptions out of them.
      return true;
   }
   
   public Object lookup(String name) throws JNDIServiceException {
      Object ret;
      
      try {
         // The limiter is checked first, so a refused call never reaches the name rules or the
         // context.
         if ((instanceLimitor != null) && (!instanceLimitor.canCreateInstance())) {
            throw new JNDIServiceException("Maximum instance count reached!");
         }         

         if (!nameCheck(name)) {
            throw new JNDIServiceException("Client is not allowed to lookup this JNDI object!");
         }
         
         ret = JNDIContextAccessorModule.ctx.lookup(name);
      } catch (NamingException e)  {
         // The NamingException is logged with its stack trace before it is wrapped for the caller.
         log.error("Lookup method has thrown following exception:\n", e);
         throw new JNDIServiceException(e);
      }      
      return ret;
   }

   public void init(ServiceInstance serviceInstance) {
      // The first check skips locking once set up, and the recheck inside the lock makes
      // initializeService run once per service object.
      if (!initialized) {
	 synchronized (this) {
	    if (!initialized) {
	       initializeService(serviceInstance);
               initialized = true;
	    }
	 }
      }
   }

   private void initializeService(ServiceInstance serviceInstance) {
      if (serviceInstance != null) {
         // The cast requires the runtime to pass a ServiceInstanceImpl, and with a null instance
         // no limiter applies.
         instanceLimitor = ((ServiceInstanceImpl)serviceInstance).getInstanceNumberLimitor();
      }
      
      // get configurator
      Configurator cfgr = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
      org.garnetor.config.Configurable configurable = cfgr.getConfigurable("JNDIServiceConfig", "jndi_connector");
      if (configurable != null) {
         // Any configuration entry turns checking on, even with empty lists, and in that case
         // every name still passes at the end of nameCheck.
         doCheck = true;
         JNDIServiceConfig jscfg = (JNDIServiceConfig) configurable.narrow(JNDIServiceConfig.class);
         
         String includeA[] = jscfg.getIncludes();
         if (includeA != null && includeA.length > 0) {
            for (int i=0; i<includeA.length; i++) {
               if (includeA[i].endsWith("*")) {
                  includePatterns.add(includeA[i].substring(0, includeA[i].length()-1));
               } else {
                  includes.add(includeA[i]);
               }
            }
         }

         String excludeA[] = jscfg.getExcludes();
         if (excludeA != null && excludeA.length > 0) {
            for (int i=0; i<excludeA.length; i++) {
               if (excludeA[i].endsWith("*")) {
                  excludePatterns.add(excludeA[i].substring(0, excludeA[i].length()-1));
               } else {
                  excludes.add(excludeA[i]);
               }
            }
         }        
      }
      if (JNDIContextAccessorModule.ctx == null) {
         // Throwing here skips setting initialized, so a later init call runs initializeService
         // again.
         throw new RuntimeException("Failed to create JNDI initial context!");
      }
   }

   public void destroy() {
   }

}
