package org.ixretia.wasp;

import java.net.MalformedURLException;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportStartException;
import org.garnetor.wasp.WaspInternalException;

public interface IWasp {
    /**
     * Shared lock used by Wasp.destroy to serialize shutdowns.
     */
    final static Object destroyMutex = new Object();
    /**
     * Key under which an instance name may be passed in the init arguments or as a system
     * property.
     */
    public final static String INSTANCE_NAME_PROPERTY_NAME = "wasp.instance.name";
    
    /**
     * Makes the server to listen on specified endpoint. The scheme part of endpoint  
     * (e.g. "http", etc.) specifies the protocol.
     * @param endpoint the endpoint in url representation e.g. http://localhost:6060
     * @throws TransportStartException Transport cannot be started on specified endpoint
     * @throws MalformedURLException Malformed URL (bad URL syntax)
     */
    public Transport startServer(String endpoint) throws TransportStartException,MalformedURLException;    
    
    /**
     * Makes the server to listen on specified endpoint. The scheme part of endpoint  
     * (e.g. "http", etc.) specifies the protocol.
     * @param scheme the endpoint type (e.g. http, email,...)
     * @param configuration protocol specific configuration
     * @throws TransportStartException Transport cannot be started on specified endpoint
     */
    public Transport startServer(String scheme, Configurable configuration) throws TransportStartException;
    
    /**
     * Returns a local path of the endpoint. Performs only path mapping, does not 
     * and never make sense for remote invocations.
     * @param endpoint the endpoint in url representation e.g. http://localhost:6060
     * @return local path
     * @throws MalformedURLException Malformed URL (bad URL syntax)
     */
    public String getLocalPath(String endpoint) throws MalformedURLException;
    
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
    public String getAbsolutePath(String scheme, String path) throws MalformedURLException;   
    
    /**
     * Returns absolute path (AXIS endpoint) for the relative path. 
     * The resulting array can contain more than one endpoint using the same path and 
     * different protocol (e.g. http, local). Protocols, that defined for the same port, are
     * ommited to avoid multiple results for the single protocol and port.
     * @param path a relative endpoint path (e.g.: /zoo)
     * @return list of absolute path or null if the relative path does not exists
     * @throws MalformedURLException Malformed URL (bad URL syntax)
     */
    public String[] getAbsolutePath(String path) throws MalformedURLException;
    
    /**
     * Returns WASP location (the system property "wasp.location"
     * or the attribute "wasp.location" in the init() method  
     * @return the location of WASP
     */
    public String getWaspLocation();

    /**
     * Gets the static init arguments of wasp server started in init() method
     * @return init arguments
     */
    public Map getInitialArguments();
    
    /**
     * Called once by Wasp.init right after instantiation, with the merged init arguments, the
     * class loader of the Wasp class and the loader for the implementation. The two loaders are
     * the same when no implementation classpath is given.
     */
    public void boot(Map initParams, ClassLoader ifaceCls, ClassLoader implCls) throws WaspInternalException;
    
      /**
       * Gets XML protocols
       * @return XML protocol
       */
      public String[]	getDefaultXMLProtocols();
    
      /**
       * Gets encoding style
       * @return encoding style
       */
      public String getDefaultEncodingStyle();
    
      /**
       * Gets binding style
       * @return binding style
       */
      public String getDefaultBindingStyle();
    
      /**
       * Gets attachment type
       * @return attachment type
       */
      public String getDefaultAttachmentType();
    
      /**
       * Gets domain for default Content-ID generating algorithm
       * @return domain
       */
      public String getDefaultAttachmentContentIdDomain();
      
      /**
       * Returns one of the three constants of UseHrefInBodyValue.
       */
      public UseHrefInBodyValue getDefaultUseHrefInBody();

      /**
       * Gets default use MTOM/XOP value
       * @return use value
       */
      public String getDefaultUseMtomXop();

      /**
       * Returns default instance name.
       * @return default instance name.
       */
      public String getDefaultInstanceName();
      
      /**
       * Tells whether the instance runs in WS-I compliant mode.
       */
      public boolean isWsiCompliant();
      
    
    /**
     * Type-safe enumeration. The constructor is private, so AUTO, ALWAYS and NEVER are the only
     * instances and can be compared by identity.
     */
    final public static class UseHrefInBodyValue 
    {
        public static final UseHrefInBodyValue AUTO   = new UseHrefInBodyValue ("auto");
        public static final UseHrefInBodyValue ALWAYS = new UseHrefInBodyValue ("always");
        public static final UseHrefInBodyValue NEVER  = new UseHrefInBodyValue ("never");
        
        private UseHrefInBodyValue (String value)
        {
            this.value = value;
        }
        
        public String toString() 
        {
            return value;
        }
        
        private String value;
    }
    
    /**
     * Called by Wasp.destroy while it holds the init lock, and only when the instance was
     * initialized.
     */
    void shutdown();
}
