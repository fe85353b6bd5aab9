package org.ixretia.wasp.dd;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Defines handler class. The service needs to register
 * handlers for headers that it understands. For every processor,
 * it is possible to stop generating <code>Body</code>.
 */
public interface HeaderProcessor extends NamedPart, ImplementablePart, ConfigurablePart,
                ExtensiblePart, OrderedPart, DocumentablePart {

    /**
     * Adds the headers namespaces and names processed by the handler.
     *
     * @param namespaceName Headers namespace and name taken together.
     * @exception ClassCastException Thrown when <code>namespaceName</code> is not <code>QName</code>.
     */
    void addUnderstoodHeader(QName namespaceName);

    /**
     * Returns all understood headers sequence.
     *
     * @return <code>Set</code> of headers
     * @clientCardinality 1
     * @link aggregationByValue
     * @supplierRole processor
     * @label understood headers.
     * @directed
     */
    Set getUnderstoodHeaders();

    /**
     * Returns whether the handler needs body to be generated
     * from stub. For example, some processors decrypt the
     * body and does not need it at all. Other may mangle
     * or change the message body.
     *
     * <br><br>If <code>true</code> then <code>com.ixretia.wasp.Body</code>
     * is generated at the end of chain.
     *
     * <p> Default value is <code>true</code>
     */
    boolean isNeedsBody();

    /**
     * Sets if the handler is generating the body.
     *
     * @param needsBody True is the handler needs the body
     */
    void setNeedsBody(boolean needsBody);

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
     * @param pin The processingInMessages flag. True - in messages are processed.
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
     * Returns whether the handler has chance to process incomming user data in fault
     * after the reception.
     *
     * @return Returns the processingInFaultMessages.
     */
    boolean isProcessingInFaultMessages();

    /**
     * Sets whether the handler has chance to process incomming user data in fault.
     *
     * @param pin The <code>processingInFaultMessages</code> flag. True - Incomming fault messages are processed.
     */
    void setProcessingInFaultMessages(boolean pin);

    /**
     * Returns whether the handler has chance to process outgoing data in faults. Usefull
     * for adding response time, number of processed packets, etc.
     *
     * @return Returns the processingOutFaultMessages.
     */
    boolean isProcessingOutFaultMessages();

    /**
     * Sets whether the handler has chance to process outgoing data in fault.
     *
     * @param pout The processingOutFaultMessages.
     */
    void setProcessingOutFaultMessages(boolean pout);

    /**
     * Adds the headers namespaces and names processed by the handler.
     *
     * @link aggregationByValue
     * @clientCardinality 1
     */
    Header addHeader();

    /**
     * Returns new header sequence.
     *
     * @clientCardinality 0..*
     * @link aggregationByValue
     * @supplierRole processor
     * @label headers.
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
