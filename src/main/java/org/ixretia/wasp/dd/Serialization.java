package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * Describes serializers and deserializers associated with XMLService. For every
 * java class, exactly one XML schema data object is recognized.
 */
public interface Serialization extends NamedPart, ConfigurablePart, ExtensiblePart,
                OrderedPart, DocumentablePart {
    /**
     * Returns serializer class.
     *
     * @return String serialiazer class
     */
    String getSerializerClass();

    /**
     * Sets serializer class.
     *
     * @param serializerClass Serialiazer class
     */
    void setSerializerClass(String serializerClass);

    /**
     * Returns deserializer class.
     *
     * @return String deserialiazer class
     */
    String getDeserializerClass();

    /**
     * Sets deserializer class.
     *
     * @param deserializerClass Deserialiazer class
     */
    void setDeserializerClass(String deserializerClass);

    /**
     * Returns serialized class.
     *
     * @return String class
     */
    String getSerializedClass();

    /**
     * Sets serialized class.
     *
     * @param serializedClass Serialized class
     */
    void setSerializedClass(String serializedClass);

    /**
     * Returns XSD type name of the java data representation used in XML.
     *
     * @return QName Qualified type name.
     */
    QName getSerializedType();

    /**
     * Sets the XSD type name.
     *
     * @param serializedType TypeName
     */
    void setSerializedType(QName serializedType);
   

}
