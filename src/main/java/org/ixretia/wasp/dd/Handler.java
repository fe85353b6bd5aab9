package org.ixretia.wasp.dd;

import java.util.List;

/**
 * Defines handler class. 
 */
public interface Handler extends NamedPart, ImplementablePart, ExtensiblePart,
                OrderedPart, DocumentablePart {
    /**
     * Returns whether the handler has chance to process incomming user data
     * after the reception. 
     *
     * @return Returns the processingInMessages.
     */
    boolean isProcessingInMessages();

    /**
     * Sets whether the handler has chance to process incomming user data
     * after the reception. This property is set to <code>true</code> by default.
     *
     * @param pin The processingInMessages flag. True - incomming messages are processed.
     */
    void setProcessingInMessages(boolean pin);

    /**
     * Returns whether the handler process outgoing replies before the are sent.
     *
     * @return Returns the processingOutMessages.
     */
    boolean isProcessingOutMessages();

    /**
     * Sets the processingOutMessages.
     *
     * @param pout Processing outgoing messages.
     */
    void setProcessingOutMessages(boolean pout);

    /**
     * Returns whether the handler processes fault messages.
     *
     * @return Returns whether to processingFaultMessages.
     */
    boolean isProcessingFaultMessages();

    /**
     * Sets the processingFaultMessages.
     *
     * @param fault Fault messages.
     */
    void setProcessingFaultMessages(boolean fault);

    /**
     * Adds the headers namespaces and names processed by the handler.
     *
     * @link aggregationByValue
     * @clientCardinality 1
     */
    Header addHeader();

    /**
     * Returns understood headers.
     *
     * @clientCardinality 0..*
     * @link aggregationByValue
     */
    List getHeaders();

    /**
     * Returns XSD declaration of any elements needed by
     * service. Might be usefull for <b>literal</b> transport for registering DOM handlers.
     *
     * @param namespaceURI Namespace of declarations
     * @param schemaLocation Schema location
     * @link aggregationByValue
     * @clientCardinality 1
     */
    Schema addSchema(String namespaceURI, String schemaLocation);

    /**
     * Returns all schemas
     *
     * @link aggregationByValue
     * @clientCardinality 0..*
     */
    List getSchemas();
}
