/*
 * Holds only the root ClassSpaceConfig, read and replaced through a single getter and setter.
 */
package com.garnetor.wasp.server.config;

import com.garnetor.wasp.config.ClassSpaceConfig;

public interface ServerConfig {

    public ClassSpaceConfig getRootClassSpace();

    public void setRootClassSpace(ClassSpaceConfig value);


}
