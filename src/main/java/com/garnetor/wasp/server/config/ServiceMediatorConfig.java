/*
 * Pairs a service mediator name with a class name and a class-space name, all plain strings.
 */
package com.garnetor.wasp.server.config;

public interface ServiceMediatorConfig {

    public String getName();

    public void setName(String value);

    public String getClassName();

    public void setClassName(String value);

    public String getClassSpaceName();

    public void setClassSpaceName(String value);

}
