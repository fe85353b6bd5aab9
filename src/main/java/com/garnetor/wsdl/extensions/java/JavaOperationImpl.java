/*
 * Holds the settings of a java-operation extension element, which ties a binding operation to a
 * Java method: names, signature, flags, parameter order and a list of fault entries. Setters store
 * values as given, and the Boolean flags stay null until set, so callers can tell an absent flag
 * from false.
 */
package com.garnetor.wsdl.extensions.java;

import com.garnetor.wsdl.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.ixretia.wsdl.extensions.java.JavaFault;
import org.ixretia.wsdl.extensions.java.JavaOperation;

/**
 * Java method a binding operation maps to.
 */
public class JavaOperationImpl implements JavaOperation {

    /**
     * Defaults to the java-operation QName until setElementType changes it.
     */
    private QName elementType = XmlUtil.JAVAOPERATION_QNAME;
    private Boolean required;
    private String javaName;
    private String javaSignature;
    private String realJavaName;
    private Boolean unwrapped;
    private List parameterOrder;
    private Boolean wsiAttachments;
    /**
     * Starts empty rather than null, so getJavaFaults can be iterated before any fault is added;
     * addJavaFault appends in call order and keeps duplicates.
     */
    private List javaFaults = new ArrayList();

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

    public void setJavaName(String javaName) {
        this.javaName = javaName;
    }

    public String getJavaName() {
        return javaName;
    }

    public void setJavaSignature(String signature) {
        this.javaSignature = signature;
    }

    public String getJavaSignature() {
        return javaSignature;
    }

    public void setRealJavaName(String realJavaName) {
        this.realJavaName = realJavaName;
    }

    /**
     * Package-private, unlike its setter, so only code in this package can read the real Java
     * name.
     */
    String getRealJavaName() {
        return realJavaName;
    }

    public void addJavaFault(JavaFault javaFault) {
        javaFaults.add(javaFault);
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public List getJavaFaults() {
        return javaFaults;
    }

    public void setUnwrapped(Boolean flag) {
        this.unwrapped = flag;
    }

    public Boolean isUnwrapped() {
        return unwrapped;
    }

    public void setParameterOrder(List parameterOrder) {
        this.parameterOrder = parameterOrder;
    }

    List getParameterOrder() {
        return parameterOrder;
    }

    public void setWsiAttachments(Boolean wsiAttachments) {
        this.wsiAttachments = wsiAttachments;
    }

    Boolean getWsiAttachments() {
        return wsiAttachments;
    }
}
