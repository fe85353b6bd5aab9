package org.ixretia.wasp.dd;

/**
 * Part of a deployment descriptor that carries a Java implementation class.
 * Implementation class is the class that implements the XML service (defined in one
 * of the immediate packages), or Java service (defined in the same package).
 */
public interface ImplementablePart extends DeploymentPart {

    /**
     * Returns implementation class name (fully qualified name).
     *
     * @return String class name
     */
    String getImplementationClass();

    /**
     * Sets implementation class.
     *
     * @param implClass Class name implementing this service, or null, if <code>NULL</code>
     *      should be returned.
     */
    void setImplementationClass(String implClass);
}
