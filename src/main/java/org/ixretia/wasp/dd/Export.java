package org.ixretia.wasp.dd;

import java.util.List;

/**
 * Endpoint export section.
 */
public interface Export extends DocumentablePart {
    /**
     * Adds owned <code>Interceptor</code>.
     *
     * @param in Interceptor
     * @link aggregationByValue
     * @directed
     */
    void addInterceptor(Interceptor in);

    /**
     * Returns sequence of interceptors.
     *
     * @return <code>List</code> of interceptors
     * @clientCardinality 0..*
     * @link aggregationByValue
     * @label interceptor pipe
     * @directed
     */
    List getInterceptors();

    /**
     * Adds owned <code>Serialiation</code>.
     *
     * @param ser Serialiation
     * @link aggregationByValue
     * @directed
     */
    void addSerialization(Serialization ser);

    /**
     * Returns all stored serializations.
     *
     * @return <code>List</code> serializations
     * @link aggregationByValue
     * @clientCardinality 0..*
     * @label serializations
     * @directed
     */
    List getSerializations();

    /**
     * Adds owned <code>FaultSerialiation</code>.
     *
     * @param fs Fault serialiation
     * @link aggregationByValue
     * @directed
     */
    void addFaultSerialization(FaultSerialization fs);

    /**
     * Returns fault serialization section.
     *
     * @return <code>List</code> of fault serializers
     * @link aggregationByValue
     * @label fault serializations
     * @clientCardinality 0..*
     * @directed
     */
    List getFaultSerializations();

    /**
     * Adds owned <code>HeaderProcessor</code>.
     *
     * @param fs HeaderProcessor
     * @link aggregationByValue
     * @directed
     */
    void addHeaderProcessor(HeaderProcessor fs);


    /**
     * Returns all header processors.
     *
     * @return <code>List</code> of headerprocessors
     * @clientCardinality 0..*
     * @directed
     * @label header processor
     * @link aggregationByValue
     */
    List getHeaderProcessors();


    /**
     * Adds owned <code>Handler</code>.
     *
     * @param fs Handler
     * @link aggregationByValue
     * @directed
     */
    void addHandler(Handler fs);


    /**
     * Returns all handlers.
     *
     * @return <code>List</code> of handlers
     * @link aggregationByValue
     * @clientCardinality 0..*
     * @label handlers
     * @directed
     */
    List getHandlers();

    /**
     * Add owned <code>ServiceInstance</code>.
     *
     * @param fs Service instance
     * @link aggregationByValue
     * @directed
     */
    void addServiceInstance(ServiceInstance fs);


    /**
     * Returns all the java services. The services are
     * alist as sequence of java class names.
     *
     * @return <code>List</code> of the service instances
     * @clientCardinality 0..*
     * @directed
     * @label defined java services.
     * @link aggregationByValue
     */
    List getServiceInstances();


    /**
     * Add a processing sequence to export.
     *
     * @param fs Processing sequence
     * @link aggregationByValue
     * @directed
     */
    void addProcessing(Processing fs);


    /**
     * Returns all defined processings.
     *
     * @return <code>List</code> of processings
     * @clientCardinality 0..*
     * @directed
     * @label processings
     * @link aggregationByValue
     */
    List getProcessings();

    /**
     * Returns attribute that allows us to force running
     * the processing sequence in the specific direction.
     * Used for implementing push.
     *
     * @return <code>false</code> if the processing is not forced.
     */
    boolean isPush();

    /**
     * Marks this export as server push export. Reverses the direction
     * of processing.
     *
     * @param push true if export is mark as pushing
     */
    void setPush(boolean push);
}
