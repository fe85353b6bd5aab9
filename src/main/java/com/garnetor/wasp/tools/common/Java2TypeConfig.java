package com.garnetor.wasp.tools.common;

/**
 * Common interface for java2schema and java2wsdl configuration.
 */
public interface Java2TypeConfig {
  /**
   * List of excluded classes.
   *
   * @return Array of Class names.
   */
  public String[] getExcludedClasses();

  /**
   * List of included classes.
   *
   * @return Array of Class names.
   */
  public String[] getIncludedClasses();

  /**
   * List of excluded methods.
   *
   * @return Array of method signatures.
   */
  public String[] getExcludedMethods();

  /**
   * List of included methods.
   *
   * @return Array of method signatures.
   */
  public String[] getIncludedMethods();

  /**
   * A schema file supplied with the configuration, giving its target namespace, file location and
   * use.
   */
  public interface XmlSchemaFile {
    /**
     * Namespace under which the schema type is identified.
     */
    String getTargetNamespace();

    /**
     * File location of schema type.
     */
    String getFileName();

    /**
     * Definition of a schema type.
     */
    String getUse();
  }

  /**
   * List of internal schemas.
   *
   * @return Array of XmlSchemaFile objects.
   */
  public XmlSchemaFile[] getInternalSchemas();


}
