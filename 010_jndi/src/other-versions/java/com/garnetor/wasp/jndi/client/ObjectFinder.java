/*
 * Builds, on first use, a static list of Instantiator objects from every "JNDIFinderConfig" top
 * entry, and uses it to create an object for a JNDI name. The list and its count instSize are
 * static state shared by all callers. init runs from find under the class lock, and only while
 * instList is still null. Without any config entries instList stays null, so init runs again on
 * each later find.
 */
package com.garnetor.wasp.jndi.client;

import com.garnetor.debug.Category;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.ixretia.jndi.Instantiator;

public class ObjectFinder {

    static Instantiator[] instList = null;
    static int instSize =0;

    private static final Category log = Category.getCategory("com.garnetor.wasp.jndi.client.ObjectFinder");

    /**
     * init instatiator list.
     */
    protected static void init(){
        Configurator cfg = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        Configurable[] cfgs = Configurator.getTopEntries("JNDIFinderConfig");

        if(cfgs == null){
            return;
        }

        for(int j=0; j< cfgs.length; ++j){
            JNDIFinderConfig ofConfig = (JNDIFinderConfig) cfgs[j].narrow(JNDIFinderConfig.class);

            JNDIFinderConfig.ObjectInstantiator[] instantiators = ofConfig.getInstantiator();
            // The array grows by the whole entry size, but instSize counts only loaded objects.
            // Example: an entry with 3 classes of which 2 load gives length 3 and instSize 2; a
            // next entry with 2 classes gives length 4 with the first 2 copied over.
            Instantiator[] grown = new Instantiator[instSize + instantiators.length];
            if(instList != null){
                System.arraycopy(instList, 0, grown, 0, instSize);
            }
            instList = grown;
            String className = null;

            for(int i=0;i < instantiators.length; ++i){
                className = instantiators[i].getInstantiatorClass();
                if(className != null){
                    try{
                        Class clazz = Class.forName(className);
                        Object o = clazz.newInstance();
                        // A loaded class whose instance is not an Instantiator is dropped without
                        // a log entry.
                        if( o != null && o instanceof Instantiator){
                            // instSize counts only loaded instantiators across all config entries,
                            // and instList grows per entry, keeping those already loaded.
                            instList[instSize++] = (Instantiator)o;
                        }
                     }catch(Exception e){
                        // A class that fails to load or construct is logged and skipped, and the
                        // rest of the list still loads.
                        log.error(e);
                     }
                }
            }
        }
    }



    /**
     * Choose instatiator to create o.
     */

    public static Object find(String jndiName, String connectorURI) {
        Instantiator inst = null;
        Object o = null;

        synchronized (ObjectFinder.class) {
            if(instList == null){
                init();
            }
        }

        // Instantiators are asked in config order; the first one that can resolve the name and
        // returns a non-null object wins. A failure or null result moves on to the next one.
        for(int i=0; i<instSize; ++i){
            inst = instList[i];
            if(inst.canResolve(jndiName)){
                try{
                    o = inst.newInstance(jndiName, connectorURI);
                }catch(InstantiationException e){
                    o = null;
                    log.error(e);
                }
                if(o != null){
                    return o;
                }
            }
       }
       // Null when no instantiator resolved the name or all of them failed.
       return null;
    }
}
