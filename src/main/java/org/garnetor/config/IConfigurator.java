package org.garnetor.config;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * Source of the configuration; registered in Context as "org.garnetor.config.IConfigurator".
 */
public interface IConfigurator {

    /**
     * Lookup by id; Configurator exposes only the type-and-name and proxy lookups.
     */
    public Configurable getConfigurable(String id);

    public Configurable getConfigurable(String type, String name);

    /**
     * The configurable behind a proxy obtained by Configurable.narrow.
     */
    public Configurable getConfigurable(Object configProxy);

    public Configurable[] getTopEntries(String type);

    public String getWaspLocation();

    /**
     * Configurator.init always calls the two-argument form, so loadApplications is always given
     * there.
     */
    public void init(Map arguments);

    public void init(Map arguments, boolean loadApplications);

    public void destroy();

    /**
     * Writes the changed configuration files.
     */
    public void flush();

    public void update();

    public void update(File config);

    public void update(InputStream config, String configPath);

    public Configurable newRuntimeConfigurable();

    public Configurable setDefaultsOnConfigurable(Configurable configuration, Configurable defaultConfiguration);
}
