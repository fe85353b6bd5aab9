package com.garnetor.wasp.config;

/**
 * A module names its loader and its class space as strings, not as objects.
 */
public interface ModuleConfig {

    /**
     * Name of this module.
     */
    public String getName();

    public void setName(String name);

    /**
     * Loader for module.
     */
    public String getLoader();

    public void setLoader(String loaderId);

    /**
     * Class space for this module.
     */
    public String getClassSpace();

    public void setClassSpace(String classSpaceName);

}
