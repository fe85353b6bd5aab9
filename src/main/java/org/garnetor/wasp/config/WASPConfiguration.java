package org.garnetor.wasp.config;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;
import javax.xml.rpc.encoding.Serializer;

import org.garnetor.wasp.client.config.ClientStubConfiguration;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.server.WSContext;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;
import org.garnetor.xmlrpc.header.HeaderProcessor;

/**
 * WASP Configuration.
 * <p>
 * The registration/deploy methods should be implemented in non-destructive
 * manner, which means that updating the classes can be done safely.
 * <p>
 * The method comment describes the argument contract.
 */
public interface WASPConfiguration {

    /**
     * Returns the ID under which the interceptor was registered; unregisterInterceptor takes that
     * same ID.
     */
    String registerInterceptor(Interceptor interceptor);

    /**
     * Takes the ID returned by registerInterceptor.
     */
    void unregisterInterceptor(String interceptorID);

    /**
     * Registers header processor.
     *
     * @param headerprocessor
     * @return header processor id
     */
    String registerHeaderProcessor(HeaderProcessor headerprocessor);

    /**
     * Unregisters header processors.
     *
     * @param headerProcessorID
     */
    void unregisterHeaderProcessor(String headerProcessorID);

    /**
     * Registers protocol implementation.
     *
     * @param protocolName the name of protocol
     * @param impl         protocol implementation class
     */
    String registerProtocol(String protocolName, Class impl);

    /**
     * Unregisters protocol implementations.
     *
     * @param protocolName the name of the protocol
     */
    void unregisterProtocol(String protocolName);

    /**
     * Sets the default protocol.
     * @param protocolName the name of the protocol
     */
    void setDefaultProtocol(String protocolName);

    /**
     * Registers basic serializer
     *
     * @param serializer  serializer implementation
     * @param type the represented type (used for matching the serializer)
     * @return the serializer registration ID (may be used for later unregistration)
     */
    String registerSerializer(Serializer serializer, QName type);

    /**
     * Unregisters basic serializer registration.
     *
     * @param registrationID registration ID
     */
    void unregisterSerializer(String registrationID);

    /**
     * Registers basic deserializer.
     *
     * @param deserializer  deserializer implementation
     * @param type source type
     * @return registration ID (for unregistration)
     */
    String registerDeserializer(Deserializer deserializer, QName type);

    /**
     * Unregisters basic deserializer registration.
     *
     * @param registrationID registration ID
     */
    void unregisterDeserializer(String registrationID);

    /**
     * Registers fault serializer.
     * @param serializer  serializer implementation
     * @param throwableClasses list of covered throwables
     * @return registration ID (to handle unregistration)
     */
    String registerFaultSerializer(Serializer serializer, Class[] throwableClasses);

    /**
     * Unregisters fault serializer.
     *
     * @param registrationID registration ID
     */
    void unregisterFaultSerializer(String registrationID);

    /**
     * Registers fault deserializer.
     * @param deserializer  deserializer implementation
     * @param type the type of the serialized fault object
     * @return registration ID (to handle unregistration)
     */
    String registerFaultDeserializer(Deserializer deserializer, QName type, String className,
        QName tagName);

    /**
     * Unregisters fault deserializer.
     * @param registrationID registration ID
     */
    void unregisterFaultDeserializer(String registrationID);

    /**
     * Looks-up service endpoint configuration for a given context.
     *
     * @param ctx the context to configure
     * @return an endpoint configuration for the provide context
     */
    ServiceEndpointConfiguration getEndpointConfiguration(WSContext ctx);

    /**
     * Looks-up client stub configuration for given stub and optional service class.
     *
     * @param clientStub instance
     * @param serviceClass optional service class
     */
    ClientStubConfiguration getStubConfiguration(Object clientStub, Class serviceClass);

    /**
     * Looks-up client stub configuration for given stub, let setting-up interface to be
     * discovered from registrations.
     *
     * @param clientStub instance
     */
    ClientStubConfiguration getStubConfiguration(Object clientStub);

    /**
     * Retrieves default client settings
     *
     * @return client configuration
     */
    ClientStubConfiguration getDefaultClientConfiguration();

    /**
     * Retrieves default client settings for a given context
     *
     * @return client configuration
     */
    ClientStubConfiguration getDefaultClientConfiguration(WSContext ctx);

    /**
     * Registers endpoint creation listener.
     *
     * @param listener instance
     */
    public void registerEndpointCreationListener(EndpointCreationListener listener);

}
