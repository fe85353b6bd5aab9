/*
 * Names a listener and locates its implementing class by class space name and class name; both
 * setters name their parameter id.
 */
package com.garnetor.wasp.config;

public interface ListenerConfig {

    /**
     * Name of the listener.
     */
    public String getName();

    public void setName(String name);


    public String getClassSpaceName();

    public void setClassSpaceName(String id);


    /**
     * Class implementing listener.
     */
    public String getClassName();

    public void setClassName(String id);


}
