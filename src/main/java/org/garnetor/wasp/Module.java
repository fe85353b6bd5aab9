package org.garnetor.wasp;

import org.garnetor.config.Configurable;

/**
 * An interface for all modules.
 */
public interface Module {
    /**
     * Loads configuration data and sets up internal structures of
     * the module.
     *
     * @param config configuration of the module.
     *
     * @exception WaspInternalException if loading fails.
     */
    public void load(Configurable config) throws WaspInternalException;

    /**
     * Initializes the module.
     *
     * @exception WaspInternalException if initialization fails.
     */
    public void init() throws WaspInternalException;

    /**
     * Destroys the module.
     */
    public void destroy();
}
