package org.ixretia.wsdl.extensions.java;

import java.util.List;

import javax.wsdl.extensions.ExtensibilityElement;

public interface JavaOperation extends ExtensibilityElement {

    void setJavaName(String javaName);

    String getJavaName();

    void setJavaSignature(String signature);

    String getJavaSignature();

    void addJavaFault(JavaFault javaFault);

    List getJavaFaults();

    /**
     * A Boolean rather than a boolean, so the flag may be left null.
     */
    void setUnwrapped(Boolean flag);

    Boolean isUnwrapped();
}
