package org.ixretia.wasp.dd;

import java.util.List;

/**
 * Sequence of namesacce qualified paths.
 */
public interface Processing extends NamedPart, OrderedPart, DocumentablePart {
    /**
    * Adds owned <code>Interceptor</code>.
    * @param in Interceptor
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
     */
    void addInterceptor(Interceptor in);

    /**
     * Adds interceptor.
     *
     * @param name Interceptor name
     * @param className Interceptor class
     * @return Interceptor
     * @throws DuplicatedNameException If duplicated names is found.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    Interceptor addInterceptor(String name, String className) throws DuplicatedNameException;

    /**
     * Returns sequence of interceptors.
     *
     * @link aggregationByValue
     * @clientCardinality 0..*
     * @label interceptor pipe
     * @directed
     */
    List getInterceptors();

    /**
    * Adds owned <code>Serialization</code>.
     *
     * @param ser Serialization
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
     */
    void addSerialization(Serialization ser);

    /**
     * Adds serialization.
     *
     * @param name Serialization name
     * @param serClass Serialiation class name
     * @param deClass Deserializer class name.
     * @return Serialization sectioned
     * @throws DuplicatedNameException Thrown when duplication is found.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    Serialization addSerialization(String name, String serClass, String deClass) throws DuplicatedNameException;

    /**
     * Returns all stored serializations.
     *
     * @link aggregationByValue
     * @clientCardinality 0..*
     * @label serializations
     * @directed
     */
    List getSerializations();

    /**
    * Adds owned <code>FaultSerialiation</code>.
     *
     * @param fs Fault serialization
    * @link aggregationByValue
    * @clientCardinality 1
    * @directed
     */
    void addFaultSerialization(FaultSerialization fs);

    /**
     * Adds fault serialization.
     *
     * @param name name of fault serialization
     * @param serClass Serializer class
     * @param deClass Deserializer class
     * @return Fault Serialization
     * @throws DuplicatedNameException Thrown when fault is duplicated.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    FaultSerialization addFaultSerialization(String name, String serClass, String deClass) throws DuplicatedNameException;

    /**
     * Returns all
     *
     * @link aggregationByValue
     * @clientCardinality 0..*
     * @label defined fault serializations
     * @directed
     */
    List getFaultSerializations();

    /**
     * Adds owned <code>HeaderProcessor</code>.
     *
     * @param proc Header processor
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    void addHeaderProcessor(HeaderProcessor proc);


    /**
     * Adds header processor.
     *
     * @param name Header processor name.
     * @param clazz Header processor implementation class.
     * @return Header Processor
     * @throws DuplicatedNameException When duplication is found.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    HeaderProcessor addHeaderProcessor(String name, String clazz) throws DuplicatedNameException;

    /**
     * Returns all header processors in handler.
     *
     * @link aggregationByValue
     * @clientCardinality 0..*
     * @directed
     * @label understood header handler
     */
    List getHeaderProcessors();


    /**
     * Adds owned <code>Handler</code>.
     *
     * @param handler Handler
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    void addHandler(Handler handler);


    /**
     * Adds handler.
     *
     * @param name Handler name.
     * @param clazz Handler implementation class.
     * @return Handler
     * @throws DuplicatedNameException Thrown when field is duplicated.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    Handler addHandler(String name, String clazz) throws DuplicatedNameException;

    /**
     * Returns all header handlers.
     *
     * @link aggregationByValue
     * @clientCardinality 0..*
     * @label defined handler processors
     * @directed
     */
    List getHandlers();

    /**
     * Adds owned <code>Processings</code>.
     *
     * @param processing Processing
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    void addProcessing(Processing processing);

    /**
     * Adds processing.
     *
     * @param name Name
     * @return Processing
     * @throws DuplicatedNameException When duplication is found.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    Processing addProcessing(String name) throws DuplicatedNameException;

    /**
     * Returns all processings. Never returns <code>null</code>.
     *
     * @link aggregationByValue
     * @label processings
     * @clientCardinality 0..*
     * @directed
     */
    List getProcessings();


    /**
     * Adds type mapping.
     *
     * @param mapping TypeMapping
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    void addTypeMapping(TypeMapping mapping);

    /**
     * Adds type mapping.
     *
     * @param name name of type mapping
     * @return TypeMapping
     * @throws DuplicatedNameException when duplication is found.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    TypeMapping addTypeMapping(String name) throws DuplicatedNameException;

    /**
     * Returns all type mappings. Never returns <code>null</code>.
     *
     * @link aggregationByValue
     * @label type mappings
     * @clientCardinality 0..*
     * @directed
     */
    List getTypeMappings();


    /**
     * Adds any XSD schema needed by literal transport.
     *
     * @param namespace Namesapce URI
     * @param schemaLocation Schema location.
     * @link aggregationByValue
     * @clientCardinality 1
     * @directed
     */
    Schema addSchema(String namespace, String schemaLocation);

    /**
     * Returns all schemas recognized in the processing.
     *
     * @link aggregationByValue
     * @clientCardinality 0..*
     * @directed
     */
    List getSchemas();

    /**
     * Gets the behavior of the chain regarding the pushed messages. If false, then push
     * messages are processed, if set to <code>true></code> then ignored.
     * <br><br><b>Default is true - don't ignore.</b>
     *
     * @return True if the processing is ignoring the push.
     */
    boolean isIgnorePushed();


    /**
     * Sets the ignored pushed messages true or false. Default is true.  - don't ignore.
     *
     * @param ignore True if the push messages are ignored and not processed by the processing.
     */
    void setIgnorePushed(boolean ignore);
}
