/*
 * Supplies the configuration entry point for Web services and client stubs by registering itself
 * in the initial-reference registry when loaded. Client stub configurations come from dynamic
 * proxy stubs whose invocation handler is a ClientProxy, or are built from default ids cloned out
 * of the global protocol, serialization, header and interceptor repositories that Context looks up
 * by name. Serializer and fault (de)serializer registration is passed straight to the inherited
 * sRepo repository. Each StubConfigurationImpl keeps its state in a PortMetaData record. When that
 * record has a receiverConfig endpoint, many setters also copy the change into that endpoint so
 * the two stay consistent.
 */
package com.garnetor.wasp;

import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.xmlrpc.CorrelatedMessagePool;
import com.garnetor.xmlrpc.header.HeaderProcessorRepositoryImpl;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.client.ClientProxy;
import com.ixretia.wasp.webservice.HeaderProcessorsImpl;
import com.ixretia.wasp.webservice.InterceptorsImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;
import javax.xml.rpc.encoding.Serializer;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.ProtocolHandler;
import org.garnetor.wasp.client.config.ClientStubConfiguration;
import org.garnetor.wasp.config.EndpointCreationListener;
import org.garnetor.wasp.config.WASPConfiguration;
import org.garnetor.wasp.server.WSContext;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Configuration of Web services and clients.
 */
public class WASPConfigurationImpl extends com.ixretia.wasp.webservice.WASPConfigurationImpl
    implements WASPConfiguration, Module {

    /**
     * Publishes this instance under the WASPConfiguration interface name, so lookups by that name
     * return this object. The Configurable argument is not read.
     */
    public void load(Configurable config) {
        InitialReferencesRegistrar.addInitialReference(
            WASPConfiguration.class.getName(), this);
    }

    /**
     * Passes straight through to the service context, so a null service gives a
     * NullPointerException here.
     */
    public ServiceEndpointConfiguration getEndpointConfiguration(WSContext service) {
        return service.getEndpointConfiguration();
    }

    /**
     * A null stub gives null rather than an exception. Otherwise the stub must be a
     * java.lang.reflect.Proxy instance whose handler is a ClientProxy, and the configuration is
     * built from that handler's service client.
     */
    public ClientStubConfiguration getStubConfiguration(Object stub, Class iface) {
        if (stub == null) return null;
        // Proxy.getInvocationHandler throws IllegalArgumentException for non-proxy objects, so the
        // proxy class is checked first.
        if (Proxy.isProxyClass(stub.getClass())) {
            InvocationHandler invocationHandler = Proxy.getInvocationHandler(stub);
            if (invocationHandler instanceof ClientProxy) {
                return createServiceConfigurationImpl(((ClientProxy)invocationHandler).getServiceClient());
            }
        }
        // Reached both for ordinary objects and for proxies whose handler is not a ClientProxy.
        throw new IllegalArgumentException("Object not a WASP client stub: " + stub);
    }

    /**
     * Same resolution as the two-argument form, with one more rule: the proxy class must implement
     * exactly one interface. For example, a stub proxying one service interface passes, while a
     * proxy built over two interfaces gets IllegalStateException, because it is unclear which
     * configuration is meant.
     */
    public ClientStubConfiguration getStubConfiguration(Object stub) {
        if (stub == null) return null;
        if (Proxy.isProxyClass(stub.getClass())) {
            InvocationHandler invocationHandler = Proxy.getInvocationHandler(stub);
            if (invocationHandler instanceof ClientProxy) {
                Class[] ifaces = stub.getClass().getInterfaces();
                if (ifaces != null && ifaces.length == 1)
                    return createServiceConfigurationImpl(((ClientProxy)invocationHandler).getServiceClient());
                else
                    throw new IllegalStateException("Stub has multiple interfaces (configurations)");
            }
        }
        throw new IllegalArgumentException("Object not a WASP client stub: " + stub);
    }

    public void registerEndpointCreationListener(EndpointCreationListener listener) {
        // The registry is found in Context by name and cast to ServiceManagerImpl, so a different
        // registered type causes a ClassCastException. The listener is then handed to the
        // registry's service-creation listener registration.
        ServiceManagerImpl registry = (ServiceManagerImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
        registry.registerServiceCreationListener(listener);
    }

    public ClientStubConfiguration getDefaultClientConfiguration() {
        // Builds a new configuration from the global repository defaults on every call, so callers
        // do not share one instance.
        return (ClientStubConfiguration) createServiceConfigurationImpl();
    }

    /**
     * A null service falls back to the global default configuration instead of failing.
     */
    public ClientStubConfiguration getDefaultClientConfiguration(WSContext service) {
        if (service == null)
            return getDefaultClientConfiguration();
        return service.getDefaultClientConfiguration();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////    Serialization registration
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public String registerSerializer(Serializer serInstance, QName xmlType) {
        // Returns an id that identifies this registration later, as the argument to
        // unregisterSerializer.
        return sRepo.registerSerializer(serInstance, xmlType);
    }

    public String registerSerializer(Serializer ser, Class javaType) {
        return sRepo.registerSerializer(ser, javaType);
    }

    /**
     * Takes an id returned by one of the registerSerializer calls.
     */
    public void unregisterSerializer(String serializerId) {
        sRepo.unregisterSerializer(serializerId);
    }

    public String registerDeserializer(Deserializer ds, QName xmlType) {
        return sRepo.registerDeserializer(ds, xmlType);
    }

    public void unregisterDeserializer(String deserializerId) {
        sRepo.unregisterDeserializer(deserializerId);
    }

    /**
     * A single fault serializer is registered for several Java types at once, and one id is
     * returned for the whole group.
     */
    public String registerFaultSerializer(Serializer faultSer, Class[] javaTypes) {
        return sRepo.registerFaultSerializer(faultSer, javaTypes);
    }

    public void unregisterFaultSerializer(String serializerId) {
        sRepo.unregisterFaultSerializer(serializerId);
    }

    /**
     * The fault deserializer is selected by the combination of fault code, actor and detail-entry
     * QName.
     */
    public String registerFaultDeserializer(Deserializer faultDs, QName code, String actor, QName detailEntry) {
        return sRepo.registerFaultDeserializer(faultDs, code, actor, detailEntry);
    }

    public void unregisterFaultDeserializer(String deserializerId) {
        sRepo.unregisterFaultDeserializer(deserializerId);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////    Helper for creation of the StubConfigurationImplementation
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static StubConfigurationImpl createServiceConfigurationImpl() {
        // Fills a new metadata record from the global repositories rather than from any particular
        // service.
        PortMetaData pmd = new PortMetaData();
        // All four repositories are looked up by name in Context on every call and cast to their
        // implementation classes.
        ProtocolRepositoryImpl pRepo = (ProtocolRepositoryImpl) Context.getInstance("org.garnetor.wasp.ProtocolRepository");
        SerializationRepositoryImpl srepo = (SerializationRepositoryImpl)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        HeaderProcessorRepositoryImpl hpRepository = (HeaderProcessorRepositoryImpl) Context.getInstance("com.garnetor.xmlrpc.header.HeaderProcessorRepository");
        InterceptorRepositoryImpl iRepository = (InterceptorRepositoryImpl) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
        // A null name asks the protocol repository for its default handler.
        pmd.handler = pRepo.getProtocolHandler(null);
        // Defaults: multirefs are on, and instance ids and port-type mapping passing are on too,
        // because their "no" flags are false. Polymorphism is already true from the PortMetaData
        // field initializer.
        pmd.doMultirefs = true;
        pmd.noInstanceIDs = false;
        pmd.noPTMappingPassing = false;
        // The ids returned by these clone calls on null are what getHeadersID, getInterceptorsID,
        // getSerializationID and getFaultID report later.
        pmd.headers = hpRepository.cloneHeadersID(null);
        // "clientTransportInterceptors" names the interceptor set whose id is cloned for
        // client-side transport use.
        pmd.transportInterceptors = iRepository.cloneInterceptorsID(null, "clientTransportInterceptors");
        pmd.serviceSerializationID = srepo.cloneSerializationID(null);
        pmd.serviceFaultID = srepo.cloneFaultSerializationID(null);
        return new StubConfigurationImpl(pmd, pRepo);
    }

    /**
     * Builds a configuration tied to an existing service client; only its service URL is carried
     * over.
     */
    public static StubConfigurationImpl createServiceConfigurationImpl(ServiceClient serviceClient) {
        ProtocolRepositoryImpl pRepo = (ProtocolRepositoryImpl) Context.getInstance("org.garnetor.wasp.ProtocolRepository");
        // The client is cast to ServiceClientImpl, so any other ServiceClient implementation gives
        // a ClassCastException.
        return new StubConfigurationImpl((ServiceClientImpl)serviceClient, pRepo);
    }

    /**
     * Configuration of a stub for WASP.
     */
    private static class StubConfigurationImpl extends ProcessingConfigurationImpl implements ClientStubConfiguration {
        // port meta data
        private PortMetaData pmd;

        // repositories
        private ProtocolRepositoryImpl pRepo;

        /**
         * Keeps the given record by reference, so every setter below changes that shared
         * PortMetaData.
         */
        public StubConfigurationImpl(PortMetaData pmd, ProtocolRepositoryImpl pRepo) {
            this.pmd = pmd;
            this.pRepo = pRepo;
        }

        public StubConfigurationImpl(ServiceClientImpl serviceClient,
                                     ProtocolRepositoryImpl pRepo) {
            this.pRepo = pRepo;
            // Only url is filled. The other fields keep their defaults: ids and handler null,
            // multirefs off, polymorphism on, and receiverConfig null, so no change is mirrored
            // anywhere.
            pmd = new PortMetaData();
            // If building the Endpoint throws, url stays null and the constructor still completes.
            try {
                pmd.url = new Endpoint(serviceClient.getServiceURL());
            } catch (Exception ee) {
            }
        }

        /**
         * Returns the same stored id whether runtime is true or false, as do the three getters
         * below.
         */
        public String getSerializationID(boolean runtime) {
            return pmd.serviceSerializationID;
        }

        public String getFaultID(boolean runtime) {
            return pmd.serviceFaultID;
        }

        public String getHeadersID(boolean runtime) {
            return pmd.headers;
        }

        public String getInterceptorsID(boolean runtime) {
            return pmd.transportInterceptors;
        }

        /**
         * True only when a schema taken from a mapping file has been set on the metadata.
         */
        public boolean isInitConfigUsed() {
            return pmd.schemaFromMappingFile != null;
        }

        // Protocols ///////////////////////////////////
        public void setDefaultProtocol(String xmlProtocol) {
            // The name is resolved before any state changes, so an unknown protocol throws and
            // leaves the current handler and receiver protocol untouched.
            ProtocolHandler pHandler = pRepo.getProtocolHandler(xmlProtocol);
            if (pHandler == null)
                throw new IllegalArgumentException("No such protocol: " + xmlProtocol);
            pmd.handler = pHandler;
            // Keeps the receiving endpoint's XML protocol in step with the stub's handler.
            if (pmd.receiverConfig != null)
                pmd.receiverConfig.setXMLProtocol(xmlProtocol);
        }

        /**
         * Any failure while resolving the handler's name, for example a null handler in a
         * client-built configuration, gives null instead of an exception.
         */
        public String getDefaultProtocol() {
            try {
                return pRepo.getProtocolHandlerName(pmd.handler);
            } catch (Exception ee) {
            }
            return null;
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        ///////////                 Headers processors                               //////////
        ///////////////////////////////////////////////////////////////////////////////////////

        public void addInHeaderProcessor(String id, QName[] understoodHeaders) {
            // Every header-processor change first updates the inherited lists, then mirrors to
            // receiverConfig's HeaderProcessorsImpl when one is attached. Here false is passed as
            // the last argument.
            super.addInHeaderProcessor(id, understoodHeaders);
            if (pmd.receiverConfig != null) {
                ((HeaderProcessorsImpl) pmd.receiverConfig
                        .getHeaderProcessors())
                        .addInHeaderProcessor(id, understoodHeaders, false);
            }
        }

        /**
         * The position is passed unchanged to both the inherited list and the receiver's
         * processors.
         */
        public void addInHeaderProcessor(String id, QName[] understoodHeaders, int position) {
            super.addInHeaderProcessor(id, understoodHeaders, position);
            if (pmd.receiverConfig != null) {
                ((HeaderProcessorsImpl) pmd.receiverConfig
                        .getHeaderProcessors())
                        .addInHeaderProcessor(id, understoodHeaders, position, false);
            }
        }

        /**
         * Removal is mirrored the same way; a missing id is handled by the callee.
         */
        public void removeInHeaderProcessor(String id) {
            super.removeInHeaderProcessor(id);
            if (pmd.receiverConfig != null) {
                ((HeaderProcessorsImpl) pmd.receiverConfig
                        .getHeaderProcessors())
                        .removeInHeaderProcessor(id);
            }
        }

        /**
         * Fault header processors follow the same update-then-mirror order as the ordinary
         * in-header processors.
         */
        public void addInFaultHeaderProcessor(String id, QName[] understoodHeaders) {
            super.addInFaultHeaderProcessor(id, understoodHeaders);
            if (pmd.receiverConfig != null) {
                ((HeaderProcessorsImpl) pmd.receiverConfig
                        .getHeaderProcessors())
                        .addInFaultHeaderProcessor(id, understoodHeaders, false);
            }
        }

        public void addInFaultHeaderProcessor(String id, QName[] understoodHeaders, int position) {
            super.addInFaultHeaderProcessor(id, understoodHeaders, position);
            if (pmd.receiverConfig != null) {
                ((HeaderProcessorsImpl) pmd.receiverConfig
                        .getHeaderProcessors())
                        .addInFaultHeaderProcessor(id, understoodHeaders, position, false);
            }
        }

        public void removeInFaultHeaderProcessor(String id) {
            super.removeInFaultHeaderProcessor(id);
            if (pmd.receiverConfig != null) {
                ((HeaderProcessorsImpl) pmd.receiverConfig
                        .getHeaderProcessors())
                        .removeInFaultHeaderProcessor(id);
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        ///////////                 Transport interceptors                           //////////
        ///////////////////////////////////////////////////////////////////////////////////////

        public void addInterceptor(String id, int type) {
            // Interceptor changes are applied to the inherited configuration, then copied to the
            // receiver's InterceptorsImpl when a receiver is attached.
            super.addInterceptor(id, type);
            if (pmd.receiverConfig != null) {
                ((InterceptorsImpl) pmd.receiverConfig
                        .getInterceptors())
                        .addInterceptor(id, type);
            }
        }

        /**
         * Same as the two-argument form, with the position forwarded to both targets.
         */
        public void addInterceptor(String id, int type, int position) {
            super.addInterceptor(id, type, position);
            if (pmd.receiverConfig != null) {
                ((InterceptorsImpl) pmd.receiverConfig
                        .getInterceptors())
                        .addInterceptor(id, type, position);
            }
        }

        /**
         * Removal is mirrored to the receiver under the same condition.
         */
        public void removeInterceptor(String id) {
            super.removeInterceptor(id);
            if (pmd.receiverConfig != null) {
                ((InterceptorsImpl) pmd.receiverConfig
                        .getInterceptors())
                        .removeInterceptor(id);
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        ///////////                 Multirefs                                        //////////
        ///////////////////////////////////////////////////////////////////////////////////////

        public boolean isMultirefsEnabled() {
            // Multirefs live only on the metadata and are never copied to receiverConfig.
            return pmd.doMultirefs;
        }

        public void setMultirefsEnabled(boolean yes) {
            pmd.doMultirefs = yes;
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        ///////////                 Polymorphism flag                                //////////
        ///////////////////////////////////////////////////////////////////////////////////////

        public boolean isPolymorphismEnabled() {
            // Defaults to true because of the field initializer in PortMetaData.
            return pmd.doPolymorphism;
        }

        public void setPolymorphismEnabled(boolean yes) {
            pmd.doPolymorphism = yes;
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        ///////////                 Instance ID                                      //////////
        ///////////////////////////////////////////////////////////////////////////////////////

        public boolean isInstanceIDEnabled() {
            // Stored inverted as noInstanceIDs, so the default false value reads as enabled.
            return !pmd.noInstanceIDs;
        }

        /**
         * Unlike the multirefs and polymorphism flags, this one is also pushed into the receiver,
         * which is cast to ServiceEndpointImpl.
         */
        public void setInstanceIDEnabled(boolean enabled) {
            pmd.noInstanceIDs = !enabled;
            if (pmd.receiverConfig != null)
                ((ServiceEndpointImpl) pmd.receiverConfig)
                        .setInstanceIDEnabled(enabled);
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        ///////////                 PortType mapping passing                         //////////
        ///////////////////////////////////////////////////////////////////////////////////////

        public boolean isPortTypeMappingPassingEnabled() {
            // Also stored inverted, so it is enabled by default; the setter below does not mirror
            // it to receiverConfig.
            return !pmd.noPTMappingPassing;
        }

        public void setPortTypeMappingPassingEnabled(boolean enabled) {
            pmd.noPTMappingPassing = !enabled;
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        ///////////                 Asynchronous calls                               //////////
        ///////////////////////////////////////////////////////////////////////////////////////

        public String getAsyncProtocol() {
            // The async protocol is only stored on the metadata. It is null unless set.
            return pmd.asyncProtocol;
        }

        public void setAsyncProtocol(String protocol) {
            pmd.asyncProtocol = protocol;
        }

        public int getAsyncTimeout() {
            // Milliseconds, per the setter's parameter name; 0 unless set.
            return pmd.asyncTimeout;
        }

        public void setAsyncTimeout(int millis) {
            pmd.asyncTimeout = millis;
        }

    }

    ///////////////////////////////////////////////////////////////////////
    ///////////          HELPING CLASSES               ////////////////////
    ///////////////////////////////////////////////////////////////////////

    public static class PortMetaData {
        /**
         * The fields are package-private unless marked public, so only same-package code reads
         * them directly. Configuration objects hold one shared instance and change it in place.
         */
        Endpoint url;
        org.garnetor.xml.schema.Schema schemaFromMappingFile;
        Properties lookupProps;
        Configurable usedConfigurable;
        ProtocolHandler handler;
        String encodingId;
        String encoding;

        /**
         * Headers and interceptor-set ids are public, unlike the serialization and fault ids
         * below.
         */
        public String headers;
        public String transportInterceptors;
        String serviceSerializationID;
        String serviceFaultID;

        String securityProvider;
        boolean doMultirefs;
        /**
         * The only field with a non-default initial value, which keeps polymorphism enabled even
         * for records built by the service-client constructor.
         */
        boolean doPolymorphism = true;
        boolean noInstanceIDs;
        boolean noPTMappingPassing;
        String asyncProtocol;
        CorrelatedMessagePool pool;
        String reverseAddress;
        int asyncTimeout;
        /**
         * When this is non-null, the stub configuration's protocol, header, interceptor and
         * instance-id setters copy their changes into this endpoint.
         */
        public ServiceEndpoint receiverConfig;
    }

}
