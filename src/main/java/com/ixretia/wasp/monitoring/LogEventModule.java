package com.ixretia.wasp.monitoring;

import com.garnetor.debug.Category;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

/**
 * Implements interface Module, that Wasp uses for loading and initialization
 * of its modules. This class is loaded by the Wasp when it starts and its
 * <code>init()</code> method is then called. It initializes the logging
 * fascilities of Wasp.
 */
public class LogEventModule implements Module {

    Category cat =
        Category.getCategory(LogEventModule.class.getName());

    private Configurable config=null;

    /**
     * Load method.
     *
     * @param config configuration of the Module
     */
    public void load(Configurable config) throws WaspInternalException
    {
        cat.debug("load()");
        // Keeps the configuration for init(), which passes it to WaspEventConfigurator; if init()
        // runs without a prior load(), null is passed on.
        this.config = config;
    }

    /**
     * Inits service.
     */
    public void init() throws WaspInternalException {
        cat.info("Starting event management");

        // init WASPEventConfigurator
        WaspEventConfigurator.getInstance(config);

    }


    public void destroy() {
        cat.info("Stopping event management");
		
        // Calls destroy() on every listener instance held by the current configurator singleton.
        WaspEventConfigurator.destroyListeners();
    }

}
