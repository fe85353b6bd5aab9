/*
 * Settings of one transport entry: name, scheme, implementing class and its class space, whether
 * to preload it, and whether it is its scheme's default server.
 */
package org.garnetor.transport.config;

/**
 * Configuration of a &lt;transport&gt; entry.
 */
public interface TransportConfig {

   public String getName();

   public void setName(String name);

   public String getScheme();

   public void setScheme(String scheme);

   public String getClassName();

   public String getClassSpaceName();

   public boolean getPreload();

   public void setPreload(boolean preload);

   public boolean getDefaultServer();

   public void setDefaultServer(boolean defaultServer);
}
