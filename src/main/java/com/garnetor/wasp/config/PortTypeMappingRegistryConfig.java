/*
 * Holds two lists of mappings to Java class names. Interface mappings are keyed by port type
 * QName, and implementation mappings are keyed by service QName. Each list has a new... factory
 * for its entries.
 */
package com.garnetor.wasp.config;

import javax.xml.namespace.QName;

public interface PortTypeMappingRegistryConfig {

    public InterfaceMapping[] getInterfaceMappings();

    public void setInterfaceMappings(InterfaceMapping[] mappings);


    public ImplementationMapping[] getImplementationMappings();

    public void setImplementationMappings(ImplementationMapping[] mappings);


    public InterfaceMapping newInterfaceMapping();

    public ImplementationMapping newImplementationMapping();


    public static interface ImplementationMapping {

        public QName getServiceQName();

        public void setServiceQName(QName qname);


        public String getClassName();

        public void setClassName(String className);

    }


    /**
     * Both mapping kinds store the class as a name string, not as a Class object.
     */
    public static interface InterfaceMapping {

        public QName getPortTypeQName();

        public void setPortTypeQName(QName qname);


        public String getClassName();

        public void setClassName(String className);

    }

}
