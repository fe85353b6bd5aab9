package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * A WS-Policy assertion.
 */
public interface PolicyAssertion {
    /**
     * Gets QName of the assertion declaration.
     *
     * @return Name of the assertion in WSDL.
     */
    public QName getName();

    /**
     * Sets QName of the assertion.
     *
     * @param name Assertion name
     */
    public void setName(QName name);

    /**
     * Returns java class implementing the assertion..
     *
     * @return String class
     */
    public String getClazz();

    /**
     * Sets assertion java class - the first parameter of every assertion
     * is DD identification. The rest of parameters are containing
     * configuration for given assertion.
     *
     * @param clazz java class name
     */
    public void setClazz(String clazz);
}
