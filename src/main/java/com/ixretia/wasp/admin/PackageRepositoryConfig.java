/*
 * Declares boolean getter and setter pairs for three repository options: classpath use, caching
 * and serializing the default client DD.
 */
package com.ixretia.wasp.admin;

public interface PackageRepositoryConfig {
	
	public boolean isUseClasspath();

	public void setUseClasspath(boolean value);

	public boolean isUseCache();

	public void setUseCache(boolean value);

	public boolean isSerializeDefaultClientDD();

	public void setSerializeDefaultClientDD(boolean value);

}
