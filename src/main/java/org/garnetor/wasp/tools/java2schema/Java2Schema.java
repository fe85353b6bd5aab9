package org.garnetor.wasp.tools.java2schema;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.TypeMappingContext;
import org.ixretia.wasp.dd.Processing;
import org.w3c.dom.Document;

/**
 * Generates XML schema definitions from Java classes
 */
public interface Java2Schema {
    /**
     * Accepted by setInterfaceMappingMode. The values equal Java2WSDL's constants of the same
     * names, so an int read from one tool means the same to the other.
     */
    public static final int MODE_INTERFACE_TO_STRUCTURE = 0x10;
    public static final int MODE_INTERFACE_TO_REMOTE_REF = 0x11;

    /**
     * Values for setSOAPEncoding, numerically equal to Java2WSDL.SOAP_USE_ENCODED and
     * SOAP_USE_LITERAL.
     */
    public static final int SOAP_USE_ENCODED = 0;
    public static final int SOAP_USE_LITERAL = 1;

    public void resetCompiler();

    /**
     * Returns the schema type name the Java class is mapped to.
     */
    public QName mapJavaType(Class javaType);

    /**
     * Same mapping, with an extra set of classes passed in as excludedClasses.
     */
    public QName mapJavaType(Class javaType,Set excludedClasses);

    public QName mapSchemaType(Class javaClass, QName type, QName elem);

    /**
     * Same as the three-argument form, with an extra set of classes passed in as excludedClasses.
     */
    public QName mapSchemaType(Class javaClass, QName type, QName elem, Set excludedClasses);

    public void setSchemaBuilder(Document builder);

    public Document getSchemaBuilder();

    /**
     * returns a Map with keys the namespace from the processed schemas and
     * values are Elements, representing the schema elements
     * @return
     */
    public Map getAllSchemas();

    /**
     * returns a Set of namespaces to be imported from the schema defined by the namespace uri
     * @param uri
     * @return
     */
    public Set getImportReferences(String uri);

    /**
     * Gets package to namespace mapping.
     * @return
     */
    public Map getPackageMapping();

    /**
     * Sets package to namespace mapping.
     * @param packageMapping
     */
    public void setPackageMapping(Map packageMapping);

    /**
     * Gets interface mapping mode.
     * @return
     */
    public int getInterfaceMappingMode();

    /**
     * Sets interface mapping mode.
     * @see #MODE_INTERFACE_TO_STRUCTURE
     * @see #MODE_INTERFACE_TO_REMOTE_REF
     * @param interfaceMappingMode
     */
    public void setInterfaceMappingMode(int interfaceMappingMode);

    /**
     * Gets Type Mapping Context being used
     * @return
     */
    public TypeMappingContext getTypeMappingContext();

    /**
     * Sets Type Mapping Context
     */
    public void setTypeMappingContext(TypeMappingContext c);

    /**
     * Gets inheritance mapping.
     * @return
     */
    public Map getInheritanceMapping();

    /**
     * Sets inheritance mapping. Maps from classname to superclassname.
     */
    public void setInheritanceMapping(Map imap);

    /**
     * Check if using java mapping extension.
     * @see #setJavaMappingExtension
     * @return
     */
    public boolean isJavaMappingExtension();

    /**
     * Enables/Disables encoding of full java class name (with package) to schema element names
     * @see #isJavaMappingExtension
     * @param javaMappingExtensions
     */
    public void setJavaMappingExtension(boolean javaMappingExtensions);

    /**
     * Gets black-list of classes.
     * @return
     */
    public Set getExcludedClasses();

    /**
     * Gets white-list of classes
     * @return
     */
    public Set getIncludedClasses();

    /**
     * Sets list of classes to include & exclude.
     * @param includedClasses
     * @param excludedClasses black-list has precedence over white-list. If a class is not in
     * black-list or it is in white-list when white-list is not empty then it is considered
     * as included.
     */
    public void setMappingSchemas(Set includedClasses
                                 ,Set excludedClasses);

    /**
     * Test if class should be included in compilation of schemas. At first it is tested
     * presence of classname in black-list, if it is present false is returned. Otherwise
     * is tested presence of classname in white-list, if it is present true is returned. 
     * Otherwise true is returned.
     * @param classname class to test
     * @return boolean
     */
    public boolean testClassInclusion(String classname);

    /**
     * Test if complex types fields must be sorted.
     *
     * @return boolean
     */
    public boolean isSortingFields();

    /**
     * Set if complex types fields must be sorted.
     *
     * @param sortingFields boolean
     */
    public void setSortingFields(boolean sortingFields);

    /**
     * Gets desired SOAP encoding.
     * @return
     */
    public int getSOAPEncoding();

    /**
     * Sets desired SOAP encoding.
     * @param encoding
     */
    public void setSOAPEncoding(int encoding);

    /**
     * Check whenever multi-dimensional arrays are allowed
     * @return
     */
    public boolean isMultidimArrays();

    /**
     * Sets if multi-dimensional arrays should be used
     * @param b
     */
    public void setMultidimArrays(boolean b);

    /**
     * Sets deployment descriptor processing object
     * @param processing
     */
    public void setDDProcessing(Processing processing);

    /**
     * Gets deployment descriptor processing object
     */
    public Processing getDDProcessing();

    /**
     * Sets Verbose level.
     * @var false/true
     */
    public void setVerbose(boolean v);
    /**
     * Integer form of setVerbose; the boolean form is documented above.
     */
    public void setVerbose(int v);

    /**
     * Returns true if Verbose is enabled
     * @return true/false
     */
    public boolean isVerbose();

    /**
     * Gets Serialization ID
     * @return
     */
    public String getSerializationID();


    /**
     * Sets Serialization ID
     * @param serializationID
     */
    public void setSerializationID(String serializationID);

    /**
     * Sets attachment type
     * @param attachmentType
     */
    public void setAttachmentType(String attachmentType);


    /**
     * Gets attachment type property
     * @return String
     */

    public String getAttachmentType();

    /**
     * Sets if the nillable attribute should be generated
     * @param useNillable
     */
    public void setUseNillable(boolean useNillable);

    /**
     * Sets if attachments are mapped to the WS-I swaRef type.
     */
    public void setMapAttachmentToWsiSwaRef(boolean mapAttachmentToWsiSwaRef);

    /**
     * Returns if nillable attribute should be generated
     * @return
     */
    public boolean isUseNillable();
}
