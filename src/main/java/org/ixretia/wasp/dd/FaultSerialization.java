package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * Contains definition of serializer translating exceptions to XML
 * and back. The default implementation exists.
 */
public interface FaultSerialization extends NamedPart, ConfigurablePart, ExtensiblePart,
                OrderedPart, DocumentablePart {
    /**
     * Returns the serializer java class fully qualifeid name.
     *
     * @return String class name
     */
    String getSerializerClass();

    /**
     * Sets the serializer java class fully qualified name.
     *
     * @param serializerClass Serializer class
     */
    void setSerializerClass(String serializerClass);

    /**
     * Returns the deserializer java class fully qualifeid name.
     *
     * @return String class name
     */
    String getDeserializerClass();

    /**
     * Sets the deserializer java class fully qualifeid name.
     *
     * @param deserializerClass Deserializer class
     */
    void setDeserializerClass(String deserializerClass);

    /**
     * Returns base class of the exception that this serializer is capable to handle.
     * If set to "java.lang.Exception" it accepts any exception. Else the exception
     * must belong to the java class presented by the value.
     *
     * @return String class name
     */
    String getSerializedExceptionClass();

    /**
     * Sets base class of the exception that this serializer is capable to handle.
     * If set to "java.lang.Exception" it accepts any exception. Else the exception
     * must belong to the java class presented by the value.
     *
     * @param exceptionClass Exception class
     */
    void setSerializedExceptionClass(String exceptionClass);

    /**
     * Returns fault code used for the exception serialized.
     *
     * @return QName
     */
    QName getFaultCode();

    /**
     * Sets fault code used for the exception serialized.
     *
     * @param qname Fault code for exception published in WSDL
     */
    void setFaultCode(QName qname);

    /**
     * Returns fault actor for the exception serialized. Defaults to empty string
     * "".
     *
     * @return String Fault actor.
     */
    String getFaultActor();

    /**
     * Sets fault actor for the exception serialized. Defaults to empty string
     * "". The fault actot may be specified in more details if exception must be
     * processed by the intermediate node. The
     * important concept of WASP SOAP processing is that processing happens
     * for multiple recipients.
     *
     * @param actor Actor string.
     */
    void setFaultActor(String actor);

    /**
     * Returns name for exception <code>xsd:type</code>. 
     *
     * @return Exception details name.
     */
    QName getFaultDetail();

    /**
     * Sets fault detail qname. Used instead of exception class when programmers "knows and prescribes"
     * what shall be the exception content. If set, content is not generated automatically from exception object. In addition, serialization
     * nuber 64 is used over the top of 32 used by exception definition itself.
     * <br><br>
     *   If set, allows programmer to precisely
     * prescribe the exception content 
     *
     * @param detailName Fault declaration
     */
    void setFaultDetail(QName detailName);

}
