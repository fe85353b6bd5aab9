package org.ixretia.wasp.dd;

/**
 * Definition of generic interceptor. Container for the implementation class
 * name, configuration and multilanguage documentation.
 */
public interface Interceptor extends NamedPart, ImplementablePart,
    ConfigurablePart, ExtensiblePart, OrderedPart, DocumentablePart {

    /**
     * Returns whether the interceptor has chance to process incomming user data
     * after the reception.
     *
     * @return Returns the processingInMessages.
     */
    boolean isProcessingInMessages();

    /**
     * Sets whether the interceptor has chance to process incomming user data
     * after the reception. This property is set to <code>true</code> by default.
     *
     * @param pin The processingInMessages flag. True - in messages are processed.
     */
    void setProcessingInMessages(boolean pin);

    /**
     * Returns whether the interceptor process outgoing replies before the are sent.
     *
     * @return Returns the processingOutMessages.
     */
    boolean isProcessingOutMessages();


    /**
     * Sets the processingOutMessages. Outgoing messages are not processed by default.
     *
     * @param pout Processing outgoing messages.
     */
    void setProcessingOutMessages(boolean pout);

}
