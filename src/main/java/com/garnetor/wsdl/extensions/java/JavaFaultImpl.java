/*
 * Plain holder for one fault entry of a java-operation extension element: its element QName, a
 * required flag, the fault name and the Java type name, each stored and returned unchanged with no
 * checks.
 */
package com.garnetor.wsdl.extensions.java;

import com.garnetor.wsdl.util.XmlUtil;

import javax.xml.namespace.QName;

import org.ixretia.wsdl.extensions.java.JavaFault;

/**
 * Java type of a fault of a java-operation.
 */
public class JavaFaultImpl implements JavaFault {

    /**
     * Starts as the java-fault QName, so a new instance reports that element type until
     * setElementType replaces it.
     */
    private QName elementType = XmlUtil.JAVAFAULT_QNAME;
    private Boolean required;
    private String faultName;
    private String javaType;

    public void setElementType(QName elementType) {
        this.elementType = elementType;
    }

    public QName getElementType() {
        return elementType;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setFaultName(String faultName) {
        this.faultName = faultName;
    }

    public String getFaultName() {
        return faultName;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    public String getJavaType() {
        return javaType;
    }
}
