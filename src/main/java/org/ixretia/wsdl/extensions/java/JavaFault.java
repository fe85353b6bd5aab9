/*
 * WSDL extensibility element that pairs a fault name with a Java type name.
 */
package org.ixretia.wsdl.extensions.java;

import javax.wsdl.extensions.ExtensibilityElement;

public interface JavaFault extends ExtensibilityElement {

    void setFaultName(String faultName);

    String getFaultName();

    void setJavaType(String javaType);

    String getJavaType();
}
