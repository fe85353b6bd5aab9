/*
 * Declares accessors for engine preferences: application and work directories, system context,
 * serialization defaults for encoding, binding, attachments, protocol and nillable use, parser
 * settings and schemas. Nested interfaces describe one schema entry by namespace and location, and
 * one named parser setting with validating and location-aware flags. Flags are typed Boolean
 * rather than boolean, so null is a possible value.
 */
package com.ixretia.wasp;

public interface PreferencesConfig {

    /**
     * Fixed type and name strings for this configuration.
     */
    public static final String CONFIGURABLE_TYPE = "preferences";
    public static final String CONFIGURABLE_NAME = "main";

    public interface Schema {

        String getNamespaceURI();

        String getSchemaLocation();

    }

    /**
     * Named parser setting; getDefaultParserSettings returns an array of these.
     */
    public interface DefaultParserSetting {

        String getName();

        void setName(String value);

        Boolean isValidating();

        void setValidating(Boolean value);

        Boolean isLocationAware();

        void setLocationAware(Boolean value);

    }

    // WASP

    String DESCRIPTOR_PARSER_SETTING = "deploymentDescriptor";

    // admin

	public String getApplicationDirectory();

	public void setApplicationDirectory(String value);

    // engine

	public String getWorkDirectory();

	public void setWorkDirectory(String value);

    // schemas

    public String getSystemContext();

    public void setSystemContext(String value);
    
    // serialization

	public String getDefaultEncodingStyle();

	public void setDefaultEncodingStyle(String value);

    public String getDefaultBindingStyle();
    
    public void setDefaultBindingStyle(String value);

    public String getDefaultAttachmentType();

    public void setDefaultAttachmentType(String value);

	public String getDefaultXMLProtocol();

	public void setDefaultXMLProtocol(String value);
	
    public DefaultParserSetting[] getDefaultParserSettings();
    
    public Schema[] getSchemas();

    public Boolean isDefaultUseNillable();

    public void setDefaultUseNillable(Boolean value);

    public String getDefaultAttachmentContentIdDomain();

    public String getDefaultUseHrefInBody();

    public String getDefaultUseMtomXop();

    public String getDefaultInstanceName();

    public Boolean isWsiCompliant();
}
