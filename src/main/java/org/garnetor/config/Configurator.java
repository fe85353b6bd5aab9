/*
 * Static front for the IConfigurator registered in Context. Every static method looks that object
 * up anew and forwards its arguments unchanged, so nothing is cached here. An instance registered
 * later takes effect on the next call. flush alone is an instance method and needs a Configurator
 * object.
 */
package org.garnetor.config;

import java.util.Map;

import org.garnetor.wasp.Context;

/**
 * Static access to the IConfigurator registered in Context as
 * "org.garnetor.config.IConfigurator"; an instance is registered as
 * "org.garnetor.config.Configurator".
 */
public class Configurator {

    public Configurator() {
    }

    /**
     * The lookup is not cached, so each forwarder uses whatever Context holds at that moment. A
     * different type under the key fails the cast with ClassCastException.
     */
    private static IConfigurator getIConfigurator() {
        return (IConfigurator) Context.getInstance("org.garnetor.config.IConfigurator");
    }

    public static Configurable getConfigurable(String type, String name) {
        return getIConfigurator().getConfigurable(type, name);
    }

    public static Configurable getConfigurable(Object configProxy) {
        return getIConfigurator().getConfigurable(configProxy);
    }

    public static Configurable[] getTopEntries(String type) {
        return getIConfigurator().getTopEntries(type);
    }

    public static String getWaspLocation() {
        return getIConfigurator().getWaspLocation();
    }

    public static void init(Map arguments, boolean loadApplications) {
        getIConfigurator().init(arguments, loadApplications);
    }

    public static void destroy() {
        getIConfigurator().destroy();
    }

    public static Configurable newRuntimeConfigurable() {
        return getIConfigurator().newRuntimeConfigurable();
    }

    public static Configurable setDefaultsOnConfigurable(Configurable configuration, Configurable defaultConfiguration) {
        return getIConfigurator().setDefaultsOnConfigurable(configuration, defaultConfiguration);
    }

    /**
     * Writes the changed configuration files.
     */
    public void flush() {
        // Forwards to the current IConfigurator exactly like the static methods; only the way it
        // is called differs.
        getIConfigurator().flush();
    }
}
