/*
 * Configures a named chain of interceptor entries, with a class space name and class name for the
 * chain itself. Each entry gives an interceptor instance name and two boolean flags, in and out.
 */
package com.garnetor.wasp.config;

public interface InterceptorChainConfig {

    public String getName();

    public void setName(String name);

    public InterceptorConfig[] getInterceptors();

    public void setInterceptors(InterceptorConfig[] interceptors);

    public InterceptorConfig newInterceptor();

    public void setClassSpaceName(String name);

    public String getClassSpaceName();

    public void setClassName(String name);

    public String getClassName();

    public static interface InterceptorConfig {
        public String getInstanceName();

        public void setInstanceName(String name);

        public boolean getIn();

        public void setIn(boolean state);

        public boolean getOut();

        public void setOut(boolean state);
    }

}
