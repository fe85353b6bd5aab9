/*
 * Names one interceptor and locates its class by class space name and class name.
 */
package com.garnetor.wasp.config;

public interface InterceptorConfig {

    public String getName();

    public void setName(String name);

    public String getClassSpaceName();

    public void setClassSpaceName(String name);

    public String getClassName();

    public void setClassName(String name);

}
