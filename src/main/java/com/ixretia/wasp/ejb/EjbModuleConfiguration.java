/*
 * Describes the ejb_webservice configuration that EjbModule.initModule narrows to: include and
 * exclude JNDI names, where a trailing '*' marks a prefix, name/value properties forming the JNDI
 * environment, and the java mapping extension flag.
 */
package com.ixretia.wasp.ejb;

public interface EjbModuleConfiguration {

	public String getName();

	public void setName(String name);
	
	public String[] getIncludes();

	public void setIncludes( String[] includes );
	
	public String[] getExcludes();

	public void setExcludes( String[] excludes );
	
	public String getPortableRemoteObjectDelegate();

  public PropertyConf[] getProperties();
  
  public void setProperties(PropertyConf[] properties);

  public EjbModuleConfiguration.PropertyConf newProperty();

  boolean getJavaMappingExtension();

  void setJavaMappingExtension( boolean generateExtension );

  interface PropertyConf {
  	public String getPropertyName();
  	public void setPropertyName( String propertyName );

  	public String getPropertyValue();
  	public void setPropertyValue(String propertyValue);
  }
 
}
