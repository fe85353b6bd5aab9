package org.ixretia.wasp;

import com.ixretia.wasp.monitoring.events.LogEventServerStart;
import com.ixretia.wasp.monitoring.events.LogEventServerStop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportStartException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.monitoring.EventManager;

/**
 * Static facade over a single IWasp implementation instance that is loaded reflectively.
 */
public class Wasp {

  /**
   * Don't use the constructor.
   */
  private Wasp() {
  }

  /**
   * Inicialization of static instance.
   * @throws WaspInternalException Wasp cannot be initialized
   */
  static public final void init() throws WaspInternalException {
    // Uses a fresh mutable map, because DefaultSettings writes the defaults into it.
    Map arguments = new HashMap(13);
    init(arguments);
  }

  /**
   * Inicialization of static instance.
   * @param waspLocation the user defined location of Wasp server
   * @throws WaspInternalException Wasp cannot be initialized
   */
    public final static void init(String waspLocation) throws WaspInternalException {
      Map arguments = new HashMap(13);
      arguments.put("wasp.location", waspLocation);
      init(arguments);
    }
    
    /**
     * Inicialization of static instance.
     * You may pass various parameters in arguments map.
     * Key is parameter name, value is parameter value.
     * <br/>
     * Some parameter names:<br/>
     * wasp.location
     * @param arguments user parameters
     * @throws WaspInternalException Wasp cannot be initialized
     */
    public final static void init(Map arguments) throws WaspInternalException {
        // Locks on the Context class object, the same lock destroy uses, so init and shutdown
        // cannot overlap. A second init returns immediately and its arguments are ignored.
        synchronized (contextClassCache == null ? contextClassCache = classForName("org.garnetor.wasp.Context") : contextClassCache) {
            if (isInited) {
                return;
            }
            Context.doInitialization(false);
            
            // Fills in the defaults before the implementation class and classpath are read below.
            // The caller's map is modified in place.
            DefaultSettings.init(arguments);

            String implClass = (String) arguments.get("wasp.impl.class");
            String implClassPath = (String) arguments.get("wasp.impl.classpath");
            try {
                ClassLoader ifaceCls = (waspClassCache == null ? waspClassCache = classForName("org.ixretia.wasp.Wasp") : waspClassCache).getClassLoader();
                ClassLoader implCls = ifaceCls;
                if (implClassPath != null) {
                    // Entries are split on the platform path separator, for example "a.jar:b.jar"
                    // on Unix gives two URLs. Empty entries are skipped by the tokenizer.
                    StringTokenizer tok = new StringTokenizer(implClassPath, File.pathSeparator);

                    int count = tok.countTokens();

                    URL[] urls = new URL[count];
                    for (int i = 0; i < count; i++) {
                        String cp = tok.nextToken();
                        File f = new File(cp);
                        urls[i] = f.toURL();
                    }
                    // The implementation loader delegates to the interface loader first, so IWasp
                    // is one shared type for both.
                    implCls = new URLClassLoader(urls, ifaceCls);
                }
                // DefaultSettings always supplies an implementation class name, unless a caller
                // explicitly passes null for it.
                instance = (IWasp) Class.forName(implClass, true, implCls).newInstance();
                instance.boot(arguments, ifaceCls, implCls);
                // The flag is set only after boot succeeds, so a failed boot leaves init
                // retryable.
                isInited = true;

                // the start event is skipped when the caller asks to delay it
                if (!arguments.containsKey("start.event.delayed")) {
                    EventManager.fireEvent(new LogEventServerStart());
                }

            } catch (IOException e) {
                throw new WaspInternalException(e);
            } catch (ClassNotFoundException e) {
                throw new WaspInternalException(e);
            } catch (InstantiationException e) {
                throw new WaspInternalException(e);
            } catch (IllegalAccessException e) {
                throw new WaspInternalException(e);
            }
        }
    }
    
    public final static void destroy() {
        // The stop event fires on every call, even when Wasp was never initialized or was already
        // destroyed.
        synchronized (IWasp.destroyMutex) {
            EventManager.fireEvent(new LogEventServerStop());            
    		synchronized(contextClassCache == null ? contextClassCache = classForName("org.garnetor.wasp.Context") : contextClassCache) {
                if (isInited){
                   instance.shutdown();            
                   isInited = false;            	            
                }
            }
        }
    }
    
    /**
     * Fills in the init arguments. Explicit arguments win over system properties, which win over
     * META-INF/wasp.properties, which win over the built-in constants.
     */
    static private class DefaultSettings
    {
        static
        private final String WASP_CONFIGURATOR_CLASS = "com.garnetor.config.xml.XMLConfigurator";
        static
        private final String GARNETOR_DEBUG_LEVEL = "2";
        static
        private final String WASP_IMPL_CLASS = "com.ixretia.wasp.WaspImpl";
        static
        private final String WASP_CONFIG_LOCATION = "conf/clientconf.xml";
        static
        private final String WASP_SHUTDOWNHOOK = "true";
        
        static
        public void init(Map arguments) throws WaspInternalException {
            // Get defaults from system properties
            try {
                String param;
                param = System.getProperty("wasp.location");
                if (param != null && !arguments.containsKey("wasp.location")) {
                    arguments.put("wasp.location", param);
                }
                param = System.getProperty("wasp.config.location");
                if (param != null && !arguments.containsKey("wasp.config.location")) {
                    arguments.put("wasp.config.location", param);
                }
                param = System.getProperty("wasp.soap.caching");
                if (param != null && !arguments.containsKey("wasp.soap.caching")) {
                    arguments.put("wasp.soap.caching", param);
                }
                param = System.getProperty("wasp.configurator.class");
                if (param != null && !arguments.containsKey("wasp.configurator.class")) {
                    arguments.put("wasp.configurator.class", param);
                }
                param = System.getProperty("wasp.config.include");
                if (param != null && !arguments.containsKey("wasp.config.include")) {
                    arguments.put("wasp.config.include", param);
                }
                param = System.getProperty("garnetor.debug.level");
                if (param != null && !arguments.containsKey("garnetor.debug.level")) {
                    arguments.put("garnetor.debug.level", param);
                }
                param = System.getProperty("garnetor.debug.logger");
                if (param != null && !arguments.containsKey("garnetor.debug.logger")) {
                    arguments.put("garnetor.debug.logger", param);
                }
                param = System.getProperty("wasp.impl.class");
                if (param != null && !arguments.containsKey("wasp.impl.class")) {
                    arguments.put("wasp.impl.class", param);
                }
                param = System.getProperty("wasp.impl.classpath");
                if (param != null && !arguments.containsKey("wasp.impl.classpath")) {
                    arguments.put("wasp.impl.classpath", param);
                }
                param = System.getProperty("wasp.shutdownhook");
                if (param != null && !arguments.containsKey("wasp.shutdownhook")) {
                    arguments.put("wasp.shutdownhook", param);
                }
                param = System.getProperty("log4j.configuration");
                if (param != null && !arguments.containsKey("log4j.configuration")) {
                    arguments.put("log4j.configuration", param);
                }
                param = System.getProperty(IWasp.INSTANCE_NAME_PROPERTY_NAME);
                if (param != null && !arguments.containsKey(IWasp.INSTANCE_NAME_PROPERTY_NAME)) {
                    arguments.put(IWasp.INSTANCE_NAME_PROPERTY_NAME, param);
                }
                // These four keys are always overwritten, whatever the caller passed.
                arguments.put("wasp.default.xml.protocol", new String[] {"soap11"});
                arguments.put("wasp.default.binding.style", "document");
                arguments.put("wasp.default.attachment.type", "multipart/related");
                // The encoding style is put in with a null value. A later containsKey check on
                // this key is still true.
                arguments.put("wasp.default.encoding.style", null);

            } catch (Exception e) {
            // failures while reading system properties are ignored
            }

            // Unlike the block above, an I/O failure while loading the properties aborts init.
            try {

                //add attributes from wasp.properties and set default values
                Properties prop = new Properties();
                InputStream resource =
        		(contextClassCache == null ? contextClassCache = classForName("org.garnetor.wasp.Context") : contextClassCache)
        		    .getClassLoader().getResourceAsStream("META-INF/wasp.properties");
                // If the resource is not found, only the constants below apply.
                if (resource != null) {
                    prop.load(resource);
                    Set entries = prop.entrySet();
                    for (Iterator it = entries.iterator(); it.hasNext();) {
                        Map.Entry property = (Map.Entry) it.next();
                        if (!arguments.containsKey(property.getKey())) {
                            arguments.put(property.getKey(), property.getValue());
                        }
                    }
                }
                if (!arguments.containsKey("wasp.configurator.class")) {
                    arguments.put("wasp.configurator.class", WASP_CONFIGURATOR_CLASS);
                }
                if (!arguments.containsKey("wasp.impl.class")) {
                    arguments.put("wasp.impl.class", WASP_IMPL_CLASS);
                }
                if (!arguments.containsKey("wasp.config.location")) {
                    arguments.put("wasp.config.location", WASP_CONFIG_LOCATION);
                }
                // Default value for shutting down hook
                if (!arguments.containsKey("wasp.shutdownhook")) {
                    arguments.put("wasp.shutdownhook", WASP_SHUTDOWNHOOK);
                }
                //normalize list of configuration files
                String files = (String) arguments.get("wasp.config.include");
                if (files != null) {
                    // Rejoins the entries with single commas. Empty entries disappear, so "a,,b,"
                    // becomes "a,b".
                    StringTokenizer st = new StringTokenizer(files, ",");
                    StringBuffer sb = new StringBuffer(files.length() * 2);
                    boolean firstItem = true;
                    while (st.hasMoreTokens()) {
                        String fileName = st.nextToken();
                        if (firstItem) {
                            firstItem = false;
                        } else {
                            sb.append(",");
                        }
                        sb.append(fileName);
                    }
                    arguments.put("wasp.config.include", sb.toString());
                }

            } catch (IOException ioe) {
                throw new WaspInternalException(ioe);
            }
        }
    }
    
    /**
    * Makes the server to listen on specified endpoint. The scheme part of endpoint  
    * (e.g. "http", etc.) specifies the protocol.
    * @param endpoint the endpoint in url representation 
    * e.g. http://localhost:6060
    * @return Transport object for stopping Transport and getting its port.
    * @throws TransportStartException Transport cannot be started on specified endpoint
    * @throws MalformedURLException Malformed URL (bad URL syntax)
    * @throws WaspInternalException Wasp cannot be initialized
    */
    static public final Transport startServer(String endpoint) throws TransportStartException, MalformedURLException, WaspInternalException { 
    	// Lazy init with empty arguments. If init was already called, its original arguments stay
    	// in force.
    	if (!isInited) {
    		init();
    	}
    	return instance.startServer(endpoint);
    }
    
    /**
     * Makes the server to listen on specified endpoint. The scheme part of endpoint  
     * (e.g. "http", etc.) specifies the protocol.
     * @param scheme Transport scheme.
     * @param configuration Configuration for starting transport.
     * @return Transport object for stopping Transport and getting its port.
     * @throws TransportStartException Transport cannot be started on specified endpoint.
     * @throws WaspInternalException Wasp cannot be initialized.
     */
     static public final Transport startServer (String scheme, Configurable configuration) throws TransportStartException, WaspInternalException {
     	if (!isInited) {
     		init();
     	}
     	return instance.startServer (scheme, configuration);
     }
     
     /**
      * Returns a local path of the endpoint. Performs only path mapping, does not 
      * and never make sense for remote invocations.
      * @param endpoint the endpoint in url representation 
      * e.g. http://localhost:6060
      * @throws MalformedURLException Malformed URL (bad URL syntax)
      */
      static public final String getLocalPath(String endpoint) throws MalformedURLException {
    			// Returns null before init, and never triggers init.
    			if (instance == null) {
    				return null;
    			}
      			return instance.getLocalPath(endpoint);    		
      }
    
    /**
     * Returns absolute path (AXIS endpoint) of endpoint type and relative path.  
     * If relative path on same server exists it will be used in the result; 
     * otherwise default protocol setting for the server is used. This permits to use
     * the actual protocol and port for the same server.
     * @param scheme the endpoint type (e.g. http, email,...)
     * @param path a relative endpoint path (e.g.: /zoo)
     * @return absolute path or null if endpoint type was not started
     * @throws MalformedURLException Malformed URL (bad URL syntax)
     */
     static public final String getAbsolutePath(String scheme, String path) throws MalformedURLException {
    			if (instance == null) {
    				return null;	
    			}    			
      			return instance.getAbsolutePath(scheme, path);    		
      }
     
     /**
      * Returns absolute path (AXIS endpoint) for the relative path. 
      * The resulting array can contain more than one endpoint using the same path and 
      * different protocol (e.g. http, local). Protocols, that defined for the same port, are
      * ommited to avoid multiple results for the single protocol and port.
      * @param path a relative endpoint path (e.g.: /zoo)
      * @return list of absolute path or null if the relative path does not exists
      * @throws MalformedURLException Malformed URL (bad URL syntax)
      */
      static public final String[] getAbsolutePath(String path) throws MalformedURLException {
     			if (instance == null) {
     				return null;	
     			}    			
       			return instance.getAbsolutePath(path);    		
       }
    
    /**
     * Returns WASP location (the system property "wasp.location"
     * or the attribute "wasp.location" in the init() method  
     * @return the location of WASP
     */
	static public final String getWaspLocation() {
		if (instance == null) {
			return null;
		}
		return instance.getWaspLocation();
	}
    
    /**
     * Gets the static init arguments of wasp server started in init() method
     * @return init arguments
     */
    static public final Map getInitialArguments() {
		if (instance == null) {
			return null;
		}
		return instance.getInitialArguments();
	}    
	
	static private boolean isInited = false;
	static private IWasp instance = null;
    static Class contextClassCache;
    static Class waspClassCache;

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } 
        catch (ClassNotFoundException ex) {  
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
 }
