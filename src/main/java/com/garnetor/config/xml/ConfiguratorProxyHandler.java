package com.garnetor.config.xml;

import com.ixretia.wasp.config.ConfigurableProxyHandler;

import java.lang.reflect.Method;

import org.garnetor.config.Configurable;

/**
 * Invocation handler of the dynamic proxies returned by XMLConfigurable.narrow: the calls of the
 * config interface are mapped onto the XML element of the configurable.
 */
public class ConfiguratorProxyHandler implements ConfigurableProxyHandler {
    private XMLConfigurable configurable;
    private Class interfaceClass;

    public ConfiguratorProxyHandler(XMLConfigurable configurable, Class interfaceClass) {
        this.configurable = configurable;
        this.interfaceClass = interfaceClass;
    }

    public XMLConfigurable getXMLConfigurable() {
        return configurable;
    }

    public Configurable getConfigurable() {
        return configurable;
    }

    public Class getInterfaceClass() {
        return interfaceClass;
    }

    /**
     * Only hashCode is answered here, from the backing element's hash, so proxies that compare
     * equal through the element check also hash alike. Every other call, including equals and
     * toString, goes to the configurable.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // hashCode follows equals, which compares the backing elements.
        if (method.getName().equals("hashCode") && method.getParameterTypes().length == 0) {
            return new Integer(configurable.getConfigElement().hashCode());
        }
        return configurable.invoke(proxy, method, args);
    }
}
