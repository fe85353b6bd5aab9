/*
 * Boots a client connector. It registers itself, a configurator named by the initial arguments, a
 * Configurator and a loaded Connector as initial references. shutdown fetches the registered
 * objects and destroys them.
 */
package com.garnetor.wasp;

import com.garnetor.wasp.client.Connector;

import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.config.IConfigurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;

public class ConnectorBoot extends com.ixretia.wasp.WaspImpl {

    /**
     * Every failure, including the missing-setting RuntimeExceptions thrown here, is wrapped in
     * RuntimeWrappedException; references registered before the failure stay registered.
     */
    public void boot(Map initialArguments, ClassLoader ifaceClassLoader, ClassLoader implClassLoader) {
        try {
            InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.Wasp", this);
            String configuratorClass = (String) initialArguments.get("wasp.configurator.class");
            if (configuratorClass == null) {
                throw new RuntimeException("Configurator class is not specified");
            }
            // The configurator class is loaded and initialised through the implementation loader,
            // built with its no-argument constructor and given the whole argument map.
            IConfigurator configurator = (IConfigurator) Class.forName(configuratorClass, true, implClassLoader).newInstance();
            configurator.init(initialArguments);
            InitialReferencesRegistrar.addInitialReference("org.garnetor.config.IConfigurator", configurator);
            InitialReferencesRegistrar.addInitialReference("org.garnetor.config.Configurator", new Configurator());
            Configurable config = configurator.getConfigurable("module", "Connector");
            if (config == null) {
                throw new RuntimeException("Can't get config for module Connector");
            }
            Connector connector = new Connector();
            // Configuration is loaded before init, and the connector is registered only after both
            // succeed.
            connector.load(config);
            connector.init();
            InitialReferencesRegistrar.addInitialReference("com.garnetor.wasp.client.Connector", connector);

        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void shutdown() {
        Configurator configurator = (Configurator)Context.getInstance("org.garnetor.config.Configurator");
        Configurator.destroy();
        Connector connector = (Connector)Context.getInstance("com.garnetor.wasp.client.Connector");
        connector.destroy();
    }

}
