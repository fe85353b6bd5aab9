/*
 * Creates one JNDI InitialContext for the process and keeps it in the static ctx, which
 * JNDIServiceImpl reads for its lookups. load builds it once, under the class lock. Its
 * environment comes from the properties of the "jndi_connector" JNDIServiceConfig entry, or is the
 * default environment when there are none. destroy closes it.
 */
package com.garnetor.wasp.jndi.service;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

public final class JNDIContextAccessorModule implements Module {
    
    /**
     * Static, so repeated load calls or several module instances still create only one context.
     */
    private static boolean initialized = false;

    static InitialContext ctx;
    
    public void load(Configurable config) throws WaspInternalException {
        synchronized (JNDIContextAccessorModule.class) {
            if (!initialized) {
                initModule();
                initialized = true;
            }
        }
    }
    
    /**
     * Nothing to do here; the context already exists once load has returned.
     */
    public void init() throws WaspInternalException {
                    
    }
    
    private static void initModule() throws WaspInternalException {
        Configurator cfgr = 
            (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        
        Configurable configurable = Configurator.getConfigurable("JNDIServiceConfig",
                                                   "jndi_connector");

        Hashtable jndiProperties = null;
        
        if (configurable != null) {            
            JNDIServiceConfig jscfg = (JNDIServiceConfig)
                  configurable.narrow(JNDIServiceConfig.class);

            JNDIServiceConfig.PropertyConf[] propertyConfs = jscfg.getProperties();
            
            // With no config entry or no properties, jndiProperties stays null and the no-argument
            // InitialContext is used.
            if (propertyConfs != null) {
                jndiProperties = new Hashtable();
                for (int i=0;i<propertyConfs.length;i++) {
                    JNDIServiceConfig.PropertyConf propertyConf = propertyConfs[i];
                    // A repeated property name keeps the last value, and a null name or value
                    // makes Hashtable.put throw NullPointerException.
                    jndiProperties.put(propertyConf.getPropertyName(),propertyConf.getPropertyValue());
                }
            }
        }

        try {

            if (jndiProperties != null) {
            	ctx = new InitialContext(jndiProperties);
            }
            else {
            	ctx = new InitialContext();
            }
        } catch (NamingException ne) {
            // The exception leaves load before initialized is set, so a later load call tries
            // again.
            throw new WaspInternalException("Unable to create initial context:",ne);
        }
        
    }
    
    public void destroy() {
        // Nothing to close when load never created a context.
        if (ctx == null) return;

        try {
            ctx.close();
        } catch (NamingException ne) {}
    }

}
