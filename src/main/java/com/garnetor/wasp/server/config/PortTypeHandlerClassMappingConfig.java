/*
 * Wraps a port-type-to-class mapping in two levels. The outer config holds one
 * PortTypeHandlerClassMapping, and that holds an array of Mapping entries, each pairing a port
 * type QName with a class name string. The new* methods create the holder and its entries.
 */
package com.garnetor.wasp.server.config;

import javax.xml.namespace.QName;

public interface PortTypeHandlerClassMappingConfig {

    public PortTypeHandlerClassMapping getPortTypeHandlerClassMapping();

    public void setPortTypeHandlerClassMapping(PortTypeHandlerClassMapping value);

    public PortTypeHandlerClassMapping newPortTypeHandlerClassMapping();

    public interface PortTypeHandlerClassMapping {

        public Mapping newMapping();

        public Mapping[] getMappings();

        public void setMappings(Mapping[] value);

        public interface Mapping {

            public String getClassName();

            public void setClassName(String value);

            public QName getPortTypeQName();

            public void setPortTypeQName(QName value);

        }

    }

}
