/*
 * Configures the security module: its own properties, an updateable policy, an access controller,
 * persistent-store init parameters and a list of security providers. Each security provider has a
 * name and a class. The initiating provider and the accepting providers are given as name strings,
 * which the XML example matches to provider-name entries. Property here is the package-level name
 * and string value pair.
 */
package com.garnetor.wasp.config;

public interface SecurityModuleConfig {

    public Property[] getProperties();

    public void setProperties(Property[] properties);

    public Property newProperty();


    public UpdateablePolicy getUpdateablePolicy();

    public AccessController getAccessController();

    public PStoreInitParams getPStoreInitParams();

    public void setUpdateablePolicy(UpdateablePolicy policy);

    public void setAccessController(AccessController controller);

    public void setPStoreInitParams(PStoreInitParams params);


    /**
     * <security-provider-config>
     * <initiating-security-provider>foo</initiating-security-provider>
     * <accepting-security-providers>
     * <accepting-security-provider>bar</accepting-security-provider>
     * </accepting-security-providers>
     * <security-providers>
     * <security-provider>
     * <provider-name>foo</provider-name>
     * <provider-class>wasp.core.container.runtime.HelperSecurityProvider</provider-class>
     * </security-provider>
     * <security-provider>
     * <provider-name>bar</provider-name>
     * <provider-class>wasp.core.container.runtime.HelperSecurityProvider</provider-class>
     * </security-provider>
     * </security-providers>
     */
    public String getInitiatingSecurityProvider();

    public void setInitiatingSecurityProvider(String init);

    /**
     * Several accepting providers are allowed, but only one initiating provider.
     */
    public String[] getAcceptingSecurityProviders();

    public void setAcceptingSecurityProviders(String[] acceptingSecurityProviders);

    public SecurityProvider[] getSecurityProviders();

    public void setSecurityProviders(SecurityProvider[] securityProviders);

    public SecurityProvider newSecurityProvider();


    /**
     * UpdateablePolicy and AccessController have the same shape: a provider class name plus a
     * property list with a newProperty factory.
     */
    static public interface UpdateablePolicy {

        public String getProviderClass();

        public void setProviderClass(String className);


        public Property[] getProperties();

        public void setProperties(Property[] properties);

        public Property newProperty();
    }

    static public interface AccessController {

        public String getProviderClass();

        public void setProviderClass(String className);


        public Property[] getProperties();

        public void setProperties(Property[] properties);

        public Property newProperty();
    }

    /**
     * A property serializer adds a serializer name to that provider-class-and-properties shape;
     * among these types it appears only as an entry in PStoreInitParams.
     */
    static public interface PropertySerializer {

        /**
         * class name of PropertySerializer implementation class
         */
        public String getProviderClass();

        public void setProviderClass(String className);


        public String getSerializerName();

        public void setSerializerName(String serializerName);


        public Property[] getProperties();

        public void setProperties(Property[] properties);

        public Property newProperty();
    }


    /**
     * Store init parameters combine plain properties with a list of property serializers, each
     * list with its own factory.
     */
    static public interface PStoreInitParams {

        public Property[] getProperties();

        public void setProperties(Property[] properties);

        public Property newProperty();


        public PropertySerializer[] getPropertySerializers();

        public void setPropertySerializers(PropertySerializer[] serializers);

        public PropertySerializer newPropertySerializer();
    }


    /**
     * Both provider fields are strings; the setter whose parameter is named id sets the provider
     * name.
     */
    static public interface SecurityProvider {

        public String getProviderName();

        public void setProviderName(String id);


        public String getProviderClass();

        public void setProviderClass(String className);


    }
}
