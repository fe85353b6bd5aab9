package com.ixretia.wasp.mgmt.preferences;

import com.garnetor.config.xml.ConfiguratorProxyHandler;
import com.garnetor.config.xml.XMLConfigurable;
import com.garnetor.config.xml.XMLConfigurator;

import java.lang.reflect.Proxy;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Element;

/**
 * Turns a preferences section sent by the Administration service into a config bean and back.
 * The bean is a config proxy working directly on the section's element, so its changes are in
 * the element that getBeanDOM returns.
 */
public class PreferencesHelper {

    /**
     * Wraps the section element as a bean of the configuration interface that prefs names.
     */
    public static Object DOM2Bean(Element element, PrefsMetadata prefs) {
        Class iface;
        try {
            // The interface is resolved by this class's class loader. An unknown name is rethrown
            // unchecked.
            iface = Class.forName(prefs.configurationIface);
        } catch (ClassNotFoundException e) {
            throw new RuntimeWrappedException("Unknown configuration interface " + prefs.configurationIface, e);
        }
        // The configurable is named "type:typeSpecific" from the metadata.
        XMLConfigurable configurable = new XMLConfigurable(element, prefs.type + ":" + prefs.typeSpecific,
                                                           new XMLConfigurator(), true, null);
        return configurable.narrow(iface);
    }

    /**
     * Describes the section of a bean made by DOM2Bean: its interface, its element name as type
     * and its name attribute as type-specific key; the section name is the type, capitalized.
     */
    public static PrefsMetadata getBeanMetadata(Object bean) {
        // The bean must be a proxy whose handler is a ConfiguratorProxyHandler. Otherwise this
        // throws IllegalArgumentException or ClassCastException.
        ConfiguratorProxyHandler handler = (ConfiguratorProxyHandler) Proxy.getInvocationHandler(bean);
        XMLConfigurable configurable = handler.getXMLConfigurable();
        PrefsMetadata prefs = new PrefsMetadata();
        prefs.type = configurable.getType();
        prefs.typeSpecific = configurable.getName();
        prefs.configurationIface = handler.getInterfaceClass().getName();
        // Only the first character changes, so type "logging" gives "Logging". An empty type
        // throws StringIndexOutOfBoundsException.
        prefs.name = Character.toUpperCase(prefs.type.charAt(0)) + prefs.type.substring(1);
        return prefs;
    }

    /**
     * The section element behind a bean, with the bean's changes.
     */
    public static Element getBeanDOM(Object bean) {
        // The bean must be a proxy with a ConfiguratorProxyHandler, as in getBeanMetadata.
        return ((ConfiguratorProxyHandler) Proxy.getInvocationHandler(bean)).getXMLConfigurable().getConfigElement();
    }
}
