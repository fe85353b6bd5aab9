package com.ixretia.wasp.monitoring;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.debug.Category;
import com.ixretia.wasp.monitoring.config.DescriptorConfig;
import com.ixretia.wasp.monitoring.config.EventConfig;
import com.ixretia.wasp.monitoring.config.EventConfigImpl;
import com.ixretia.wasp.monitoring.config.EventListenerConfig;
import com.ixretia.wasp.monitoring.config.EventListenersConfig;
import com.ixretia.wasp.monitoring.config.MainConfig;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.config.IConfigurator;
import org.garnetor.wasp.Context;
import org.ixretia.monitoring.EventListener;
import org.ixretia.monitoring.EventManager;
import org.ixretia.monitoring.LogLog;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageListener;
import org.ixretia.wasp.admin.PackageRepository;

/**
 * Class that makes access to the configuration
 * and constructs instances of EventListener.
 *
 */
public class WaspEventConfigurator implements PackageListener {

    /**
     * Instance of WaspEventConfigurator.
     */
    private  static WaspEventConfigurator instance = null;
    IConfigurator configurator;

    /**
     * Configuration that contains configured EventListeners and EventConfigs
     */
    MainConfig mainConfig;

    /**
     * Loaded configurable object with configuration.
     */
    Configurable configurable;


     /**
      * the following properties are used for deployable module event listeners
      */
     // map<contextName/packageName, map<listenerName, listener>>  - it is needed when undeploying package
    
    protected Map dynamicallyLoadedListeners = new HashMap();

    /**
     * Map of construsted instances of EventListener.
     */
    Map listenerInstances = new HashMap();

    /**
     * Map of EventConfig.
     */
    Map eventConfigs = new HashMap();

    private static Category cat =
        Category.getCategory(WaspEventConfigurator.class.getName());     

    /**
     * Singleton. Call this.getInstance(String).
     */
    public synchronized static WaspEventConfigurator getInstance(String fileName){
        // The instance is created only on the first call; a later call with a different file name
        // returns the existing configurator unchanged.
        if (instance == null) {  // TODO could overwrite properties, when new
            // ServerControl instantiated out of the wasp module.
            // make a separate access to the configuration ?
            instance = new WaspEventConfigurator(fileName);
        }
        return instance;
    }

    /**
     * Singleton. Call this.getInstance().
     */
    public synchronized static WaspEventConfigurator getInstance(){
        if (instance == null) {  // TODO could overwrite properties, when new
            // ServerControl instantiated out of the wasp module.
            // make a separate access to the configuration ?
            instance = new WaspEventConfigurator();
        }
        return instance;
    }


    /**
     * Singleton. Call this.getInstance(Configurable).
     */
    public synchronized static WaspEventConfigurator getInstance(Configurable config){
        // Unlike the other factories, this one always builds a new instance and replaces any
        // existing singleton, so each call re-reads the configuration and registers its listeners
        // again.
        instance = new WaspEventConfigurator(config);
        return instance;
    }


    /**
     * Private constructor. Configuration is set when file/configurable is set.
     * Loads configuration from file.
     */
    private WaspEventConfigurator(String fileName){
	    // Registers for package deploy and undeploy callbacks before loading configuration, so
	    // listeners declared by packages are handled by this instance.
	    PackageRepository pr = (PackageRepository)Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
	    pr.addListener(this);
        LogLog.warn("WaspEventConfigurator is loaded from file: " + fileName);

        configurator = new XMLConfigurator();
        Map initParam = new HashMap();

        File file = new File(fileName);
        String confFilePath = null;
        try {
            confFilePath = file.getCanonicalPath();
        } catch(IOException ioex) {
            cat.error("Unable to read configuration!", ioex);
        }
        // Normalizes separators so the lastIndexOf('/') split works for Windows paths too; if
        // getCanonicalPath failed above, confFilePath is still null here.
        confFilePath = confFilePath.replace('\\','/');
        int index = confFilePath.lastIndexOf('/');
        // For a path such as "/opt/wasp/conf/logging.xml", wasp.location is "/opt/wasp/conf" and
        // wasp.config.location is "logging.xml".
        initParam.put("wasp.location", confFilePath.substring(0, index));
        initParam.put("wasp.config.location", confFilePath.substring(index+1));
        configurator.init(initParam);

        this.configurable = configurator.getConfigurable(
            "logging",
            "main");
        mainConfig = (MainConfig)this.configurable.narrow(MainConfig.class);

        registerHandlers();
    }


    private WaspEventConfigurator(Configurable config){
	    PackageRepository pr = (PackageRepository)Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
	    pr.addListener(this);
        this.configurable = config;
        mainConfig = (MainConfig)this.configurable.narrow(MainConfig.class);
        registerHandlers();
    }

    /**
     * Leaves mainConfig null, so getEventListenerInstance and getEventConfig return null on a
     * cache miss, and registerHandlers is never called.
     */
    public WaspEventConfigurator(){
    }


    private void registerHandlers() {
        // Global listeners are registered for every configured event type; the event's own
        // listeners are added after them. A listener name that matches no configuration yields
        // null and is skipped.
        String eventListeners[] = mainConfig.getLogEvents().getEventListener();
        EventConfig eventConfigs[] = mainConfig.getLogEvents().getEvent();
        for (int i = 0; i<eventConfigs.length; i++) {
            EventConfig eventConfig = eventConfigs[i];
            String eventType = eventConfig.getType();
            for (int j = 0; j<eventListeners.length; j++) {
                String eventListenerName = eventListeners[j];
                EventListener eventListener = getEventListenerInstance(eventListenerName);
                if (eventListener != null) {
                    EventManager.addListener(eventType, eventListener);
                }
            }

            String localEventListeners[] = eventConfig.getEventListener();

            for (int j = 0; j<localEventListeners.length; j++) {
                String eventListenerName = localEventListeners[j];
                EventListener eventListener = getEventListenerInstance(eventListenerName);
                if (eventListener != null) {
                    EventManager.addListener(eventType, eventListener);
                }
            }
        }
    }

    /**
     * Returns EventListener instance. Creates the instance from configuration data
     * when it does not exist yet; method <code>init()</code> of EventListener is also called.
     * <br>
     * @param name name of EventListener.
     * @return EventListener
     */
    EventListener getEventListenerInstance(String name) {
        if (mainConfig == null) {
            return null;
        }
        // Instances are cached by name, so a listener named by several events is created and
        // initialized once and added to each event type.
        EventListener listener = (EventListener) listenerInstances.get(name);
        if (listener == null) {
            EventListenerConfig listenerConfigs[] = mainConfig.getEventListeners().getEventListener();
            for (int i = 0; i< listenerConfigs.length; i++) {
                EventListenerConfig listenerConfig = listenerConfigs[i];
                String localName = listenerConfig.getName();
                if (localName.equals(name)) {
                    try {
                        cat.debug("Registering "+listenerConfig.getClassName());

                        listener = (EventListener) Class.forName(listenerConfig.getClassName()).newInstance();

                        // With a file-based configurator the listener configuration is resolved
                        // through it; otherwise the static Configurator is used.
                        if (configurator != null) {
                            listener.init(configurator.getConfigurable(listenerConfig));
                        } else {
                            listener.init(Configurator.getConfigurable(listenerConfig));
                        }
                        // Cached only after init() succeeds, so a failed creation is retried on
                        // the next lookup for the same name.
                        listenerInstances.put(name, listener);
                        return listener;
                    } catch (Exception e) {
                        cat.error("Unable to create instance of EventListener. ", e);
                    }
                }
            }
        }
        return listener;
    }


    /**
     * Returns EventConfig from configuration according to type. If cannot find appropriate
     * EventConfig return null.
     * @param type type of event whose EventConfig we want to get
     * @return EventConfig.
     */
    public EventConfig getEventConfig(String type) {
        if (type == null) {
            throw new NullPointerException("LogEvent type can not be NULL.");
        }
        // Matching entries are wrapped in EventConfigImpl and cached by type; a type with no match
        // is not cached and is searched again on every call.
        EventConfig eventConfig = (EventConfig) eventConfigs.get(type);
        if (eventConfig != null) {
            return eventConfig;
        }
        if (mainConfig == null) {
            return null;
        }
        EventConfig configs[] = mainConfig.getLogEvents().getEvent();
        for (int i = 0; i<configs.length; i++) {
            eventConfig = configs[i];
            if (eventConfig.getType().equals(type)) {
                EventConfig finalEvent = new EventConfigImpl(eventConfig);
                eventConfigs.put(type, finalEvent);
                return finalEvent;
            }
        }
        return null;
    }


    /**
     * Returns all instantiated EventListeners by name.
     * @return listenerInstances
     */
    public Map getListenerInstances() {
        return listenerInstances;
    }




    /**
     * Calls destroy methods of all event listeners.
     */
    public static void destroyListeners() {
        // Iterates the singleton's listener map, so this fails with a NullPointerException if no
        // instance was ever created.
        Collection listeners = instance.listenerInstances.values();
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            EventListener l = (EventListener) it.next();
            try {
                l.destroy();
            } catch (Exception e) {
                LogLog.error("Exception while destroying event listener."+l, e);
            }
        }
    }


    /**
     * called directly from WASPS package repository
     * loads descriptior configurables and instantiates event listeners defined in
     * that descriptor
     *
     * @param pi package info
     * @param cl class loader of package
     * @param conf descriptor configurable of package
     */
    public void onDeploy(PackageInfo pi, ClassLoader cl, Configurable conf) {

        // Each step checks for null, so a descriptor without a module or listener section
        // registers nothing and records no entry for the package.
        DescriptorConfig descConf = (DescriptorConfig)conf.narrow(DescriptorConfig.class);
        DescriptorConfig.Module module = descConf.getModule();
        EventListenersConfig evListeners = null;
        if (module != null)
            evListeners = module.getEventListeners();
        EventListenerConfig[] listenerConfigs = null;
        if (evListeners != null)
            listenerConfigs = evListeners.getEventListener();
        if (listenerConfigs != null) {
            Map eventListenersInstances = new HashMap();
            for (int i = 0; i<listenerConfigs.length; i++) {
                EventListenerConfig listenerConfig = listenerConfigs[i];
                if (listenerConfig != null) {
                    // Entries without a class name are skipped rather than failing the whole
                    // package.
                    if (listenerConfig.getClassName() == null) continue;
                    String listenerName = listenerConfig.getName();
                    try {
                        // The package's class loader is used so listener classes shipped inside
                        // the deployed package resolve.
                        EventListener listener = (EventListener) Class.forName(listenerConfig.getClassName(), true, cl).newInstance();
                        listener.init(Configurator.getConfigurable(listenerConfig));
                        // Goes into the shared instance map under its name, so a package listener
                        // can replace a same-named listener created from the main configuration.
                        listenerInstances.put(listenerName, listener);
                        // register listener
                        EventConfig configs[] = mainConfig.getLogEvents().getEvent();
                        // Package listeners receive every event type from the main configuration,
                        // not just selected ones.
                        for (int j = 0; j<configs.length; j++) {
                            EventConfig eventConfig = configs[j];
                            String eventType = eventConfig.getType();
                            cat.debug("Registering event="+eventType+" listener="+listener.getClass().getName());
                            // FIXME - inspect requirement : probably needs to be WeakReference-referenced
                            EventManager.addListener(eventType, listener);
                        }
                        cat.debug("Registering dynamically loaded listener "+listener.getClass().getName());
                        eventListenersInstances.put(listenerName, listener);
                    } catch(Exception e) {
                        cat.error("Unable to create instance of EventListener!", e);
                    }
                }
            }
            // The key "context/name" must match the one built in onUndeploy; an empty map is still
            // stored when every listener failed to load.
            dynamicallyLoadedListeners.put(pi.pckg.context+"/"+pi.pckg.name, eventListenersInstances);
        }
		
    }

    /**
     * called directly from WASPS package repository
     * just removes event listeners instances created previously
     *
     * @param pi package info
     */
    public void onUndeploy(PackageInfo pi) {
        // Same key format as onDeploy, so only the listeners of this package are removed.
        String name = pi.pckg.context+"/"+pi.pckg.name;
        cat.debug("Removing listeners of package " + name);
        Map event2listener = (Map) dynamicallyLoadedListeners.get(name);
        if (event2listener != null) { // we need to delete only the event listeners
            // that were registered from particular package

            Iterator it = event2listener.keySet().iterator();
            while (it.hasNext()) {
                String listenerName = (String) it.next();
                EventListener l = (EventListener)event2listener.get(listenerName);
                // un register listener
                if (l != null) {
                    EventConfig configs[] = mainConfig.getLogEvents().getEvent();
                    for (int i = 0; i<configs.length; i++) {
                        EventConfig eventConfig = configs[i];
                        String eventType = eventConfig.getType();
                        cat.debug("Unregistering event="+eventType+" listener="+l.getClass().getName());

                        // Unregisters from every configured event type, mirroring the registration
                        // done on deploy.
                        EventManager.removeListener(eventType, l);
                    }
                    try {
                        l.destroy();
                    } catch (Exception e) {
                        LogLog.error("Exception while destroying event listener."+l, e);
                    }
                }
                // Removal is by name, so if another listener now holds that name in the shared map
                // it is removed as well.
                listenerInstances.remove(listenerName);
            }
           dynamicallyLoadedListeners.remove(name);
        }

    }

}
