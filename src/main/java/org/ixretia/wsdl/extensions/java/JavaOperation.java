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

    /**
     * Name of the Java method when getJavaName gives the operation another name.
     */
    void setRealJavaName(String realJavaName);

    /**
     * Names of the parameters in the order of the Java method (unwrapped operations).
     */
    void setParameterOrder(List parameterOrder);

    /**
     * Marks attachments described the WS-I way.
     */
    void setWsiAttachments(Boolean flag);
}
