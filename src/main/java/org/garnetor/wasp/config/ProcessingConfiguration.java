package org.garnetor.wasp.config;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Configuration information related to inbound/outbound messages processing.
 */
public interface ProcessingConfiguration {

    /**
     * Registers a serializer by its type identifier for both directions; the overload below
     * restricts it to one direction.
     */
    void addSerializer(String type);

    /**
     * Registers a serializer limited to a direction, given as an int flag like the Header and
     * interceptor direction constants.
     */
    void addSerializer(String type, int direction);

    /**
     * Removes the serializer registered under this type identifier.
     */
    void removeSerializer(String type);

    /**
     * Returns the type identifiers of the configured serializers.
     */
    String[] getSerializers();

    /**
     * Registers a deserializer by its type identifier; the overload below takes a direction.
     */
    void addDeserializer(String type);

    /**
     * Registers a deserializer limited to the given direction flag.
     */
    void addDeserializer(String type, int direction);

    void removeDeserializer(String type);

    /**
     * Returns the type identifiers of the configured deserializers.
     */
    String[] getDeserializers();

    /**
     * Fault serializers are kept apart from ordinary serializers and handle thrown faults only.
     */
    void addFaultSerializer(String type);

    void addFaultSerializer(String type, int direction);

    void removeFaultSerializer(String type);

    String[] getFaultSerializers();

    /**
     * Fault deserializers are kept apart from ordinary deserializers and turn received faults back
     * into exceptions.
     */
    void addFaultDeserializer(String type);

    void addFaultDeserializer(String type, int direction);

    void removeFaultDeserializer(String type);

    String[] getFaultDeserializers();

    /**
     * List-based variant: headers and directions are parallel lists, so the entry at one index in
     * directions applies to the header at that index.
     */
    void addInHeaderProcessor(String type, List headers, List directions);

    void addOutHeaderProcessor(String type, List headers, List directions);

    /**
     * Same as the appending variant, but inserts at the given position, since processors run in
     * chain order.
     */
    void addInHeaderProcessor(String type, List headers, List directions, int position);

    void addOutHeaderProcessor(String type, List headers, List directions, int position);

    /**
     * Appends an inbound header processor at the end of the header processors chain. A
     * header processor can indicate the types of processed headers (qualified
     * names).
     *
     * @param type the identifier of the inbound header processor class
     * @param processedHeaders the qualified names of the processed header elements
     */
    void addInHeaderProcessor(String type, QName[] processedHeaders);

    /**
     * Appends an inbound header processor a specified position in the header processors chain.
     * A header processor can indicate the types of processed headers (qualified
     * names).
     *
     * @param type the identifier of the inbound header processor class
     * @param processedHeaders the qualified names of the processed header elements
     */
    void addInHeaderProcessor(String type, QName[] processedHeaders, int position);

    /**
     * Removes an inbound header processor from the chain.
     *
     * @param id fully qualified class name that identifies the processor to remove
     */
    void removeInHeaderProcessor(String id);

    /**
     * Obtains the inbound header processors configuration.
     *
     * @return the inbound header processors configuration
     */
    HeaderProcessorEntry[] getInHeaderProcessors();

    /**
     * Appends an outbound header processor at the end of the header processors chain. A
     * header processor can indicate the types of processed headers (qualified
     * names).
     *
     * @param type the identifier of the outbound header processor class
     * @param processedHeaders the qualified names of the processed header elements
     */
    void addOutHeaderProcessor(String type, QName[] processedHeaders);

    /**
     * Appends an outbound header processor at a speficied position in the header processors chain.
     * A header processor can indicate the types of processed headers (qualified
     * names).
     *
     * @param type the identifier of the outbound header processor class
     * @param processedHeaders the qualified names of the processed header elements
     */
    void addOutHeaderProcessor(String type, QName[] processedHeaders, int position);

    /**
     * Removes an outbound header processor from the chain.
     *
     * @param id fully qualified class name that identifies the processor to remove
     */
    void removeOutHeaderProcessor(String id);

    /**
     * Obtains the outbound header processors configuration.
     *
     * @return the outbound header processors configuration
     */
    HeaderProcessorEntry[] getOutHeaderProcessors();

    /**
     * Appends an inbound header processor at the end of the fault header processors chain. A
     * header processor can indicate the types of processed headers (qualified
     * names).
     *
     * @param type the identifier of the inbound fault header processor class
     * @param processedHeaders the qualified names of the processed header elements
     */
    void addInFaultHeaderProcessor(String type, QName[] processedHeaders);

    /**
     * Appends an inbound fault header processor at a specified position in the header processors
     * chain. A header processor can indicate the types of processed headers (qualified
     * names).
     *
     * @param type the identifier of the inbound fault header processor class
     * @param processedHeaders the qualified names of the processed header elements
     */
    void addInFaultHeaderProcessor(String type, QName[] processedHeaders, int position);

    /**
     * Removes an inbound header processor from the chain.
     *
     * @param id fully qualified class name that identifies the processor to remove
     */
    void removeInFaultHeaderProcessor(String id);

    /**
     * Obtains the inbound fault header processors configuration.
     *
     * @return the inbound fault header processors configuration
     */
    HeaderProcessorEntry[] getInFaultHeaderProcessors();

    /**
     * Appends an outbound fault header processor at the end of the header processors chain.
     *
     * @param type the identifier of the outbound fault header processor class
     * @param processedHeaders the qualified names of the processed header elements
     */
    void addOutFaultHeaderProcessor(String type, QName[] processedHeaders);

    /**
     * Appends an outbound fault header processor at a given position in the fault header processors
     * chain.
     *
     * @param type the identifier of the outbound fault header processor class
     * @param processedHeaders the qualified names of the processed header elements
     */
    public void addOutFaultHeaderProcessor(String type, QName[] processedHeaders, int position);

    /**
     * Removes an outbound header processor from the chain.
     *
     * @param id fully qualified class name that identifies the processor to remove
     */
    public void removeOutFaultHeaderProcessor(String id);

    /**
     * Obtains the outbound fault header processors configuration.
     *
     * @return the outbound fault header processors configuration
     */
    public HeaderProcessorEntry[] getOutFaultHeaderProcessors();

    /**
     * Appends an interceptor by ID; the direction is a bit flag where 1 is in, 2 is out and 3 is
     * both.
     */
    void addInterceptor(String interceptorID, int interceptorDirection);

    /**
     * Inserts at a position because the order of interceptors in the chain is significant.
     */
    void addInterceptor(String interceptorID, int interceptorDirection, int position);

    void removeInterceptor(String interceptorID);

    /**
     * Provides a list of interceptors. Ordering of interceptors is
     * important. The method returns an array of InterceptorEntry values
     * that provides access to interceptor ID, and direction.
     * @return array of InterceptorEntry values
     */
    InterceptorEntry[] getInterceptors();

    /**
     * Names the protocol used when a call does not choose one; the name is expected to match a
     * protocol registered with WASPConfiguration.
     */
    void setDefaultProtocol(String protocolName);

    String getDefaultProtocol();

    /**
     * Tells whether the generation of multirefs is enabled.
     * @return true if multirefs are enabled, false otherwise
     */
    public boolean isMultirefsEnabled();

    /**
     * Configures the generation of multirefs for this outgoing object graph.
     * @param enable if true, multiref objects will be serialized as such, otherwise
     *                 they will be serialized only once in-line, further occurrence will be skipped
     */
    public void setMultirefsEnabled(boolean enable);

    /**
     * Tells whether polymorphism is enabled on deserialization - if xsi:type is missing and
     * it is not in schema.
     * @return will be polymorphic
     */
    boolean isPolymorphismEnabled();

    /**
     * Disables/enables deserialization polymorphism.
     * @param enabled true to enable polymorphism, false to disable
     */
    void setPolymorphismEnabled(boolean enabled);

    /**
     * Tells whether ids and instanceIds are generated in-line.
     * @return true if ids should be generated
     *                 false otherwise
     * @see #setInstanceIDEnabled
     */
    boolean isInstanceIDEnabled();

    /**
     * Enables/disables generating of the serialization ID for objects.
     * @param enabled true if enabled, false otherwise
     */
    void setInstanceIDEnabled(boolean enabled);

    /**
     * Indicates whether port type mappings should be included in generated messages
     * @return true if port type mapping info will be included to invocation message
     */
    boolean isPortTypeMappingPassingEnabled();

    /**
     * Enables/disabled generating of port type mapping information to invocation message.
     */
    void setPortTypeMappingPassingEnabled(boolean enabled);

    /**
     * Associates a schema location with a schema namespace. The
     * schema at specified location will be retrieved during
     * service description discovery. This association can
     * change the basic mapping in order to map, e.g. from
     * location-specific namespace to more adequate (version-aware, etc)
     * targeted namespace.
     * @param namespace the targeted namespace
     * @param location the location from which the corresponding schema can be accessed
     */
    void setSchemaLocation(String namespace, String location);

    /**
     * The type mapping declares type mapping between an XML type on the wire
     * and the target serialization 'runtime'
     * type which is usually the Java class.
     * @param runtimeType Qualified name mapped type
     * @param implementingClassName the 'runtime' target class implementing this type
     */
    public void setTypeMapping(QName runtimeType, String implementingClassName);

    /**
     * Processors list entry.
     */
    public static class HeaderProcessorEntry {

        /** Deployment and configuration name. */
        public String name;
        /** The names of header which the processor understands. */
        public QName[] understoodHeaders;

    }

    /**
     * Interceptors list entry.
     */
    public static class InterceptorEntry {

        /** Deployment and configuration name. */
        public String name;
        /** The interception direction. */
        public int direction;

    }

    /**
     * Describes a header by element name, schema type, Java class and direction.
     */
    public static class Header {

        /**
         * Direction values form a bit mask: INOUT (3) equals IN (1) | OUT (2), so testing with &
         * works for both.
         */
        public static final int DIRECTION_IN = 1;
        public static final int DIRECTION_OUT = 2;
        public static final int DIRECTION_INOUT = 3;

        QName name;
        QName type;
        Class clzz;
        /**
         * Holds one of the DIRECTION_ constants; the setter accepts any int and does not check it.
         */
        int direction; // see the constants above

        public QName getName() {
            return name;
        }

        public void setName(QName name) {
            this.name = name;
        }

        public QName getType() {
            return type;
        }

        public void setType(QName type) {
            this.type = type;
        }

        public Class getClzz() {
            return clzz;
        }

        public void setClzz(Class clzz) {
            this.clzz = clzz;
        }

        public int getDirection() {
            return direction;
        }

        public void setDirection(int direction) {
            this.direction = direction;
        }

    }

    /**
     * Pairs a schema namespace with the location its schema is loaded from, as setSchemaLocation
     * does.
     */
    public static class Schema {

        String location;
        String namespace;

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getNamespace() {
            return namespace;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

    }

}
