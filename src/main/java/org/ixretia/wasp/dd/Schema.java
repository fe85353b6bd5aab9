package org.ixretia.wasp.dd;

/**
 * Abstract scehma declaration for internalized
 * literal services. XML Schema semantics is used.
 */
public interface Schema extends DeploymentPart {


    /**
    * Returns namespace URI of declaration.
    * @return Namespace
    */
    String getNamespaceURI();

   /**
    * Sets namespace URI of additional schemas.
    * @param namespaceURI Namespace URI
    */
   void setNamespaceURI(String namespaceURI);

    /**
     * Returns Schema location.
     *
     * @return Relative or absolute URL of schema.
     */
    String getSchemaLocation();

    /**
     * Sets Schema location of schema;
     *
     * @param location Location.
     */
    void setSchemaLocation(String location);
}
