package com.garnetor.wasp.config;

/**
 * Configuration for the ClassSpace Factories.
 */
public interface ClassSpaceHelperConfig {
    /**
     * Class Space that includes Wasp classes.
     */
    public String getWaspClassSpace();

    /**
     * Only the Wasp class space has a setter. The default parent for service class spaces is
     * read-only here.
     */
    public void setWaspClassSpace(String name);

    /**
     * Service Class Spaces will have this parent by default.
     */
    public String getServiceDefaultParentClassSpace();
}
