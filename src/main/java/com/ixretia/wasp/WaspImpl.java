/*
 * Boots and shuts down the web-service runtime, finds or starts server transports, and answers
 * default-preference queries. boot takes a map of initial arguments, puts an absolute
 * wasp.location into it and merges in the 'main' preferences, then registers initial references in
 * the Context, loads the configurator, class spaces and modules. The getDefault* accessors read
 * that same map, and the transport methods look up the repository in the Context, so both depend
 * on a completed boot. shutdown releases modules, class spaces, the configurator, the Context and
 * logging, then deletes any temporary location NoWaspLocation made during boot. The JVM shutdown
 * hook, its lock and the runtime-server counter are static, so every instance in the class loader
 * shares them.
 */
package com.ixretia.wasp;

import com.garnetor.debug.Category;
import com.garnetor.soap.EnvelopeCaching;
import com.garnetor.transport.util.URLDecoder;
import com.garnetor.util.ObjectPool;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceException;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.ModuleRepository;
import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.tools.common.DefaultValuesHelper;
import com.ixretia.wasp.dd.BuilderImpl;
import com.ixretia.wasp.dd.WriterImpl;
import com.ixretia.wasp.monitoring.FireEventLogListener;
import com.ixretia.wasp.monitoring.events.LogEventServerStop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.config.IConfigurator;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.Wasp;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.xmlrpc.Constants;
import org.ixretia.monitoring.EventManager;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.Version;
import org.ixretia.wasp.client.XMLInvocationHelper;
import org.ixretia.wasp.webservice.ICurrent;

/**
 * Only the root class space and the argument map are per instance; all other state lives in static
 * fields.
 */
public class WaspImpl implements IWasp
{
    /**
     * Reassigned in boot after Category.initialize, so later messages go through the logging that
     * boot configured.
     */
    private static Category log = Category.getCategory("com.ixretia.wasp.WaspImpl");

    /**
     * Set by boot; a non-null value tells shutdown that class spaces must be destroyed, after
     * which it is reset to null.
     */
    private ClassSpace rootClassSpace;

    /**
     * The caller's map from boot, kept by reference and modified in place; the getDefault* methods
     * read it directly, so they need boot to have run first.
     */
    private Map initialArguments;

    /** Names of threadlocals to be pre-created. */
    private static String[] threadlocals = {
        "threadlocal:CallContext",
        "org.ixretia.wasp.webservice.CallContext"

    };

    /** Server hook thread. */
    private static Thread hook = null;

    /** Counter used in names of runtime servers. */
    private static int serverCount = 0;

    /** Server hook lock. */
    private static Object lock = new Object();


    // TRANSPORT
    public Transport startServer(String endpoint) throws TransportStartException, MalformedURLException
    {
        // With no transport repository registered in the Context the method returns null instead
        // of throwing.
        TransportRepository repository = getTransportRepository();
        if(repository == null)
            return null;

        int colon;
        // Text without a colon is treated as a bare scheme such as 'http'; otherwise everything
        // before the first colon is the scheme and the whole string is parsed as an endpoint URL.
        if ((colon = endpoint.indexOf(':')) == -1)
        {
            // startServer by scheme
            Transport[] transports = repository.getTransportForScheme(endpoint);
            // Both a null result and an empty array mean the scheme has no transport at all.
            if (transports == null || transports.length == 0)
                throw new TransportStartException("No '" + endpoint +
                    "' transport found in the repository");

            Transport transport = null;

            // Bit 1 of getType marks a server. The first server that is already started is
            // returned at once; otherwise the first unstarted server seen is remembered and
            // started below.
            for (int i = 0; i < transports.length; i++)
            {
                // search only servers
                if ((transports[i].getType() & 1) != 0)
                {
                    if (transports[i].isStarted())
                        //already started
                        return transports[i];
                    else if (transport == null)
                        transport = transports[i];
                }
            }

            // Transports exist for the scheme, but none is configured as a server.
            if (transport == null)
                throw new TransportStartException("No '" + endpoint +
                    "' SERVER found in the repository " +
                    "(or it's not configured as server)");

            //endpoint was started
            transport.start(null);
            // The started transport is returned so the caller can query its endpoints.
            return transport;
        }
        else
        {
            // startServer by endpoint
            String scheme = endpoint.substring(0, colon);
            Transport[] transports = repository.getTransportForScheme(scheme);

            if (transports == null || transports.length == 0)
                throw new TransportStartException("No '" + scheme +
                    "' transport found in the repository");

            Endpoint eEndpoint = new Endpoint(endpoint);
            // A host that resolves to the same address as 'localhost' is replaced by the name of
            // the machine's own address, so it can compare equal with the endpoints that running
            // servers report rather than with a loopback name.
            if (eEndpoint.getHost() != null) {
              try {
                if (InetAddress.getByName(eEndpoint.getHost()).equals(InetAddress.getByName("localhost"))) {
                  eEndpoint.setHost(InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName());
                }
              } catch (UnknownHostException e) {
                // A host name that cannot be resolved stops the start instead of being compared
                // unresolved.
                throw new TransportStartException(e);
              }
            }

            for (int i = 0; i < transports.length; i++)
            {
                // search only servers
                if ((transports[i].getType() & 1) != 0)
                {
                    // Each server is asked for its absolute endpoints of the root path '/'; the
                    // requested endpoint must equal one of them exactly.
                    Endpoint[] serverEndpoints = transports[i].getAbsolutePath("/");

                    if (serverEndpoints != null)
                    {
                        // compare requested endpoint with the endpoints of this server
                        for (int j = 0; j < serverEndpoints.length; j++)
                        {
                            // The first matching server wins: it is started if needed and
                            // returned, and later servers are not examined.
                            if (serverEndpoints[j].equals(eEndpoint))
                            {
                                // endpoint found
                                if (!transports[i].isStarted())
                                {
                                    // the server is not started at the moment
                                    transports[i].start(null);
                                }
                                return transports[i];
                            }
                        }
                    }
                }
            }

            //endpoint not found -> create new one dynamically
            Configurable config= Configurator.newRuntimeConfigurable();
            // No server listens on the endpoint, so a runtime configuration is built: the name
            // comes from the shared counter, e.g. the third runtime server for 'http' is
            // 'http_runtime3'; it is not the default server, it is preloaded, and it is then added
            // and started on the requested endpoint.
            TransportConfig transportConfig= (TransportConfig) config.narrow(TransportConfig.class);
            transportConfig.setName(scheme+"_runtime"+(++serverCount));
            transportConfig.setScheme(scheme);
            transportConfig.setDefaultServer(false);
            transportConfig.setPreload(true);

            return startServer(config, eEndpoint);
        }
    }

    /**
     * Starts an extra server from the caller's configuration. The scheme replaces the configured
     * one only when non-null, but it always appears in the generated name, so a null scheme yields
     * a name such as 'null_runtime2'.
     */
    public Transport startServer(String scheme, Configurable config) throws TransportStartException
    {
        TransportConfig transportConfig= (TransportConfig) config.narrow(TransportConfig.class);
        if(null != scheme) {
            transportConfig.setScheme(scheme);
        }
        transportConfig.setName(scheme+"_runtime"+(++serverCount));
        transportConfig.setDefaultServer(false);
        transportConfig.setPreload(true);
        return startServer(config, null);
    }

    /**
     * Adds the configuration to the repository as a server and starts it on the endpoint; when
     * start fails the transport is removed again by its configured name before the exception is
     * rethrown, so no half-started runtime server remains registered.
     */
    private Transport startServer(Configurable config, Endpoint endpoint) throws TransportStartException
    {
        TransportRepository repository = getTransportRepository();
        if(repository == null)
            return null;

        try {
            Transport transport = repository.addServer(config, false);
            transport.start(endpoint);
            return transport;
        } catch (TransportStartException e)
        {
            // cleanup
            TransportConfig transportConfig= (TransportConfig) config.narrow(TransportConfig.class);
            repository.removeTransport(transportConfig.getName());
            throw e;
        }
    }

    public String getLocalPath(String endpoint) throws MalformedURLException
    {
        // The endpoint string is parsed first, so malformed input fails with MalformedURLException
        // before the repository is consulted.
        return getTransportRepository().getLocalPath(new Endpoint(endpoint));
    }

    /**
     * Only started servers are searched. The first endpoint whose own scheme equals the requested
     * one is returned in external form; null when the scheme has no transports or nothing matches.
     */
    public String getAbsolutePath(String scheme, String path) throws MalformedURLException
    {
        Transport[] transports = getTransportRepository().getTransportForScheme(scheme);
        if(transports == null)
            return null;
        for(int i=0; i<transports.length; i++)
        {
            if((transports[i].getType() & 1) != 0
                && transports[i].isStarted())
            {
                Endpoint[] endpoints = transports[i].getAbsolutePath(path);
                if(endpoints != null && endpoints.length > 0) {
                    for (int j = 0; j < endpoints.length; j++) {
                        if(endpoints[j].getScheme().equals(scheme)) {
                            // The scheme check matters because a transport may report endpoints of
                            // other schemes for the same path.
                            return endpoints[j].toExternalForm();
                        }
                    }
                }
            }
        }
        return null;
    }

    public String[] getAbsolutePath(String path) throws MalformedURLException
    {
        // The repository answers across all its transports, so the result may list endpoints of
        // several schemes in the repository's order.
        Endpoint[] endpoints = getTransportRepository().getAbsolutePath(path);
        if(endpoints == null)
            return null;
        // Each endpoint becomes its external string form at the same index; null from the
        // repository gives null here.
        String[] ret = new String[endpoints.length];
        for (int i = 0; i < endpoints.length; i++) {
            ret[i] = endpoints[i].toExternalForm();
        }
        return ret;
    }

    public String getWaspLocation()
    {
        Configurator instance = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        return Configurator.getWaspLocation();
    }

    /**
     * Synchronized with boot, so a caller running during boot waits and then sees the map boot
     * stored.
     */
    public synchronized Map getInitialArguments()
    {
        return initialArguments;
    }

    // DEPLOY
    public synchronized void boot(Map initialArguments, ClassLoader ifaceClassLoader, ClassLoader implClassLoader) throws WaspInternalException {
        // The map is kept by reference; the updates below are visible to the caller as well as to
        // the getters.
        this.initialArguments= initialArguments;

        String shook= (String) initialArguments.get("wasp.shutdownhook");
        // Only the text 'true', in any letter case, installs the hook. The static lock and the
        // null check make the hook one JVM-wide thread even if several instances boot.
        if("true".equalsIgnoreCase(shook)) {
            synchronized(lock) {
                if(hook==null) {
                    hook= new HookThread();
                    Runtime.getRuntime().addShutdownHook(hook);
                }
            }
        }

        try {
            // HACK: generate new Wasp location in system temp and use this as wasp.location for extended client
            String location = (String)initialArguments.get("wasp.location");
            // A null or empty location makes boot copy the client installation found on the class
            // path into a temporary directory; if that fails, boot stops with an exception.
            if((location == null) || (location.length() == 0)) {
                File tempDir = NoWaspLocation.workaround(this.getClass().getClassLoader());
                if((tempDir == null) || (! tempDir.exists())) {
                    throw new WaspInternalException("Server can't be started without 'wasp.location' argument");
                }
                location = tempDir.getAbsolutePath();
            }
            File f= new File(location);
            // Stored as a canonical path so every later reader gets an absolute, resolved
            // location; getCanonicalPath is what may throw IOException here.
            initialArguments.put("wasp.location", f.getCanonicalPath()); // use abs path
            // assume Wasp installation is in wasp.location (if wasp.config.location is not used)
            String configLocation = (String)initialArguments.get("wasp.config.location");
            // An empty config location is removed so later code treats it as absent; a null value
            // is left alone.
            if((configLocation != null) && (configLocation.length() == 0)) {
                 initialArguments.remove("wasp.config.location");
            }

            String envelopeCaching = (String)initialArguments.get("wasp.soap.caching");
            // Only an explicit 'false' changes envelope caching; any other value leaves the
            // current setting untouched.
            if("false".equalsIgnoreCase(envelopeCaching)) {
                EnvelopeCaching.setEnabled(false);
            }

            // Category must be destroyed in WaspImpl.shutdown()
            Category.initialize(initialArguments);
            Category.addLogListener(new FireEventLogListener(3));
            // Looked up again because Category.initialize has just configured logging from the
            // arguments.
            log = Category.getCategory("com.ixretia.wasp.WaspImpl");

            log.info("Starting "+ Version.getVersion());

            // Registered before configurator and modules start, so code run during the rest of
            // boot can find this instance.
            InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.Wasp", this);
            
            // Loads old Wasp in case we have core_bc.jar in the classpath
            try {
              // This is optional. A failure to load or create the class is only logged, and boot
              // goes on without the org.garnetor.wasp.Wasp reference.
              Class oldWaspClass = Class.forName("com.garnetor.wasp.WaspImpl");
              
              // Optional step: if the older class can be loaded and created it is also registered;
              // any failure is only logged and boot continues.
              if (oldWaspClass != null) {
                Wasp oldWaspImpl = (Wasp)oldWaspClass.newInstance();
              
                InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.Wasp", oldWaspImpl);
              }
            } catch (ClassNotFoundException e) {
              log.debug("Cannot load class com.garnetor.wasp.WaspImpl, core_bc.jar probably not installed.");
            } catch (InstantiationException e) {
              log.error("Cannot instantiate class com.garnetor.wasp.WaspImpl", e);
            } catch (Exception e) {
              log.error("Cannot load and instantiate class com.garnetor.wasp.WaspImpl, core_bc.jar probably not installed.", e);
            }

            String configuratorClass = (String)initialArguments.get("wasp.configurator.class");
            // A missing configurator class is a fatal boot error; the class is loaded and
            // initialized through implClassLoader.
            if (configuratorClass == null)
                throw new WaspInternalException("Configurator class is not specified");

            IConfigurator iconfigurator = (IConfigurator)Class.forName(configuratorClass, true, implClassLoader).newInstance();
            Configurator configurator = new Configurator();

            // Configurator init phase 1
            InitialReferencesRegistrar.addInitialReference("org.garnetor.config.IConfigurator", iconfigurator);
            // Both configurator references have to be in place before Configurator.init, and init
            // has to run before readPreferencesFromConfig reads the 'preferences' configurable.
            InitialReferencesRegistrar.addInitialReference("org.garnetor.config.Configurator", configurator);

            Configurator.init(initialArguments, false);

            readPreferencesFromConfig(initialArguments);

            InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.dd.BuilderFactory", new BuilderImpl.BuilderFactoryImpl());
            InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.dd.WriterFactory", new WriterImpl.WriterFactoryImpl());

            // create some well-known threadlocals
            for(int i= 0; i<threadlocals.length; i++){
              // Names already registered are left as they are. An inheritable thread-local lets
              // threads created later start with a copy of their parent's value.
              if(!Context.isRegistered(threadlocals[i])){
                ThreadLocal inst= new InheritableThreadLocal();
                InitialReferencesRegistrar.addInitialReference(threadlocals[i], inst);
              }
            }

            // Initialize ClassSpaces
            rootClassSpace= ClassSpaceHelper.initializeClassSpaces(configurator, ifaceClassLoader, implClassLoader);
            
            // Load modules
            ModuleRepository modules = new ModuleRepository();

            // Configurator init phase 2
            modules.loadModules();

            log.info("Server is started");
        }
        catch(IOException e) {
            // Each checked failure of a boot step is rethrown as WaspInternalException; for
            // RuntimeWrappedException the inner exception is passed on instead of the wrapper.
            throw new WaspInternalException(e);
        } catch (ClassNotFoundException e) {
            throw new WaspInternalException(e);
        } catch (InstantiationException e) {
            throw new WaspInternalException(e);
        } catch (IllegalAccessException e) {
            throw new WaspInternalException(e);
        } catch (ClassSpaceException e) {
            throw new WaspInternalException(e);
        } catch (RuntimeWrappedException e) {
            throw new WaspInternalException(e.getException());
        }
    }

    /**
     * Synchronized with boot, so a shutdown cannot overlap a boot on the same instance.
     */
    public synchronized void shutdown() {

        // The stop event goes out first, while monitoring and logging still work.
        EventManager.fireEvent(new LogEventServerStop());

        log.info("Stopping "+ Version.getVersion());

        XMLInvocationHelper.close();

        ModuleRepository modules = (ModuleRepository) Context.getInstance("com.garnetor.wasp.ModuleRepository");
        // The repository is null-checked, so shutdown still proceeds when no module repository was
        // registered.
        if (modules != null)
            modules.destroyModules();

        // Class spaces are destroyed only if this instance created them during boot.
        if(rootClassSpace!=null)
        {
            ClassSpaceHelper.destroy();
            rootClassSpace=null;
        }

        Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        // The configurator is destroyed only if boot registered it in the Context.
        if (configurator!=null)
            Configurator.destroy();

        // The Context is destroyed, then the ICurrent module is looked up and destroyed, then the
        // Context is destroyed again; any exception from that lookup or destroy, including a null
        // result, is ignored.
        Context.destroy();
        SOAPServiceInfoCache.destroy();
        DefaultValuesHelper.destroy();
        try {
            Module module= (Module) Context.getInstance(ICurrent.class);
            module.destroy();
        }
        catch(Exception ignore) {}
        Context.destroy();

        // Logging is torn down after the other services; boot notes that Category must be
        // destroyed here.
        Category.destroy();

        // free pooled objects
        ObjectPool.destroyPools();

        // WORKAROUND: Destroy Wasp location created for old client
        NoWaspLocation.workaroundDestroy();

        log.info("Server is stopped");
    }

    /**
     * Returns null when no repository is registered; both startServer methods check for that, the
     * path methods do not.
     */
    private static TransportRepository getTransportRepository()
    {
        return (TransportRepository)Context.getInstance("org.garnetor.transport.TransportRepository");
    }

    public String[] getDefaultXMLProtocols() {
        // Holds the array from readPreferencesFromConfig when the configured list named a known
        // protocol; otherwise whatever boot received under this key, which may be null.
        return (String[]) initialArguments.get(KEY_DEFAULT_XML_PROTOCOL);
    }


    public String getDefaultEncodingStyle() {
        return (String) initialArguments.get(KEY_DEFAULT_ENCODING_STYLE);
    }

    public String getDefaultBindingStyle() {
        return (String) initialArguments.get(KEY_DEFAULT_BINDING_STYLE);
    }


    public String getDefaultAttachmentType() {
        return (String) initialArguments.get(KEY_DEFAULT_ATTACHMENT_TYPE);
    }


    public String getDefaultAttachmentContentIdDomain() {
        return (String) initialArguments.get(KEY_DEFAULT_ATTACHMENT_CONTENT_ID_DOMAIN);
    }

    public UseHrefInBodyValue getDefaultUseHrefInBody() {
        String val = (String) initialArguments.get(KEY_DEFAULT_USE_HREF_IN_BODY);
        // The stored text is matched against each enum value's toString; null or any other text
        // gives AUTO.
        if (UseHrefInBodyValue.ALWAYS.toString().equals(val)) {
            return UseHrefInBodyValue.ALWAYS;
        }
        if (UseHrefInBodyValue.NEVER.toString().equals(val)) {
            return UseHrefInBodyValue.NEVER;
        }
        return UseHrefInBodyValue.AUTO;
    }

    public String getDefaultUseMtomXop() {
        String val = (String) initialArguments.get(KEY_DEFAULT_USE_MTOM_XOP);
        // Falls back to 'auto' when nothing was configured or passed to boot.
        return val == null ? "auto" : val;
    }

    public String getDefaultInstanceName() {
        return (String) initialArguments.get(INSTANCE_NAME_PROPERTY_NAME);
    }

    public boolean isWsiCompliant() {
        // True only when a Boolean TRUE object was stored; the string 'true' gives false.
        return Boolean.TRUE.equals(initialArguments.get(KEY_WSI_COMPLIANT));
    }


    /**
     * Keys written into the initial-argument map by readPreferencesFromConfig and read back by the
     * getters above.
     */
    private static final String KEY_DEFAULT_ENCODING_STYLE = "wasp.default.encoding.style";
    private static final String KEY_DEFAULT_ATTACHMENT_CONTENT_ID_DOMAIN = "wasp.default.attachment.contentid.domain";
    private static final String KEY_DEFAULT_USE_HREF_IN_BODY = "wasp.default.use.href.in.body";
    private static final String KEY_DEFAULT_USE_MTOM_XOP = "wasp.default.use.mtom.xop";
    private static final String KEY_WSI_COMPLIANT = "wasp.wsi.compliant";
    private static final String KEY_DEFAULT_BINDING_STYLE = "wasp.default.binding.style";
    private static final String KEY_DEFAULT_ATTACHMENT_TYPE = "wasp.default.attachment.type";
    private static final String KEY_DEFAULT_XML_PROTOCOL = "wasp.default.xml.protocol";



    /**
     * Merges the 'main' preferences into the argument map. Protocol, encoding, binding and
     * attachment values go through the parse methods, and a null result keeps whatever value boot
     * received; the other preferences are copied when non-null. Missing preferences make boot
     * fail.
     */
    private void readPreferencesFromConfig(Map arguments) throws WaspInternalException {

        Configurable configurable= Configurator.getConfigurable("preferences", "main");
        if(configurable==null) throw new WaspInternalException
            ("Cannot read preferences from configuration! See element <preferences name='main'>.");

        final PreferencesConfig defaultConfig= (PreferencesConfig) configurable
            .narrow(PreferencesConfig.class);

        // default protocols
        String defaultXMLProtocolString= defaultConfig.getDefaultXMLProtocol();

        // Protocols are stored first because the encoding parse looks at the first stored
        // protocol.
        String[] constantsXMLP = parseDefaultXMLProtocol(defaultXMLProtocolString);
        if (constantsXMLP != null) {
            arguments.put(KEY_DEFAULT_XML_PROTOCOL, constantsXMLP);
        }


        // encoding style. if empty or null, leave it unreplaced
        String defaultEncodingStyle = defaultConfig.getDefaultEncodingStyle();
        // parse type of protocols
        String constantEnc = parseDefaultEncodingStyle(defaultEncodingStyle,
                (String[]) arguments.get(KEY_DEFAULT_XML_PROTOCOL));
        if (constantEnc != null) {
            arguments.put(KEY_DEFAULT_ENCODING_STYLE, constantEnc);
        }

        // binding style. if empty or null, leave it unreplaced
        String defaultBindingStyle = defaultConfig.getDefaultBindingStyle();
        String constantBs = parseDefaultBindingStyle(defaultBindingStyle);
        if (constantBs != null) {
            arguments.put(KEY_DEFAULT_BINDING_STYLE, constantBs);
        }

        // attachment type. if empty or null, leave it unreplaced
        String defaultAttachmentType = defaultConfig.getDefaultAttachmentType();
        String constantAtt = parseDefaultAttachmentType(defaultAttachmentType);
        if (constantAtt != null) {
            arguments.put(KEY_DEFAULT_ATTACHMENT_TYPE, constantAtt);
        }

        // the other preferences are kept as given; an instance name given at boot wins
        if (defaultConfig.getDefaultAttachmentContentIdDomain() != null) {
            arguments.put(KEY_DEFAULT_ATTACHMENT_CONTENT_ID_DOMAIN, defaultConfig.getDefaultAttachmentContentIdDomain());
        }
        if (defaultConfig.getDefaultUseHrefInBody() != null) {
            arguments.put(KEY_DEFAULT_USE_HREF_IN_BODY, defaultConfig.getDefaultUseHrefInBody());
        }
        if (defaultConfig.getDefaultUseMtomXop() != null) {
            arguments.put(KEY_DEFAULT_USE_MTOM_XOP, defaultConfig.getDefaultUseMtomXop());
        }
        if (defaultConfig.getDefaultInstanceName() != null && !arguments.containsKey(INSTANCE_NAME_PROPERTY_NAME)) {
            arguments.put(INSTANCE_NAME_PROPERTY_NAME, defaultConfig.getDefaultInstanceName());
        }
        if (defaultConfig.isWsiCompliant() != null) {
            arguments.put(KEY_WSI_COMPLIANT, defaultConfig.isWsiCompliant());
        }
    }



    /**
     * Splits on spaces and keeps known tokens in their given order, including repeats; e.g.
     * 'soap12 foo soap11' gives ['soap12', 'soap11']. Null input, or input with no known token,
     * gives null.
     */
    private String[] parseDefaultXMLProtocol(String defaultXMLProtocol) {
        if (defaultXMLProtocol == null) {
            return null;
        }

        String token;
        ArrayList al = new ArrayList(3);
        StringTokenizer st = new StringTokenizer(defaultXMLProtocol, " ");

        while (st.hasMoreTokens()) {
            token = st.nextToken();

            if ("soap11".equals(token)) {
                al.add("soap11");
            } else if ("soap12".equals(token)) {
                al.add("soap12");
            } else if ("httpget".equals(token)) {
                al.add("httpget");
            }
        }

        if (al.size() == 0) {
            return null;
        }

        return (String[]) al.toArray(new String[0]);
    }


    /**
     * 'literal', empty or null mean no encoding and return null; an explicit SOAP 1.1 or 1.2
     * encoding namespace is returned as given; 'encoded' picks the SOAP 1.2 namespace when the
     * first default protocol is 'soap12' and SOAP 1.1 otherwise, so 'encoded' needs a non-empty
     * protocol array. E.g. protocols ['soap12', 'soap11'] give SOAP12_ENC_NS.
     */
    private String parseDefaultEncodingStyle(String s, String[] defaultProtocols) {
        if (s == null || "literal".equals(s) || "".equals(s)) {
            return null;
        }

        if ("http://schemas.xmlsoap.org/soap/encoding/".equals(s)) {
            return "http://schemas.xmlsoap.org/soap/encoding/";
        }

        if (Constants.SOAP12_ENC_NS.equals(s)) {
            return Constants.SOAP12_ENC_NS;
        }

        if ("encoded".equals(s)) {
            if (defaultProtocols[0].equals("soap12")) {
                return Constants.SOAP12_ENC_NS;
            } else {
                return "http://schemas.xmlsoap.org/soap/encoding/";
            }
        }

        return null;
    }


    private String parseDefaultBindingStyle(String s) {
        // Only the exact lower-case names are accepted; anything else, null included, gives null.
        if ("rpc".equals(s)) {
            return "rpc";
        }

        if ("document".equals(s)) {
            return "document";
        }

        if ("wrapped".equals(s)) {
            return "wrapped";
        }

        return null;
    }


    private String parseDefaultAttachmentType(String s) {
        // A short name and its MIME type give the same result, e.g. both 'mime' and
        // 'multipart/related' give 'multipart/related'.
        if ("dime".equals(s) || "application/dime".equals(s)) {
            return "application/dime";
        }

        if ("mime".equals(s) || "multipart/related".equals(s)) {
            return "multipart/related";
        }

        return null;
    }


    /**
     * Keeps one temporary copy of the client installation in tempDirectory, guarded by LOCK, so
     * repeated boots reuse it until workaroundDestroy deletes it.
     */
    private static class NoWaspLocation {
      private static final Object LOCK = new Object();

      private static File tempDirectory = null;

      public static final File workaround(ClassLoader classLoader) {
        // A null loader is rejected; otherwise the cached directory is returned, or a new copy is
        // attempted, which gives null if it fails.
        if(classLoader == null) throw new IllegalArgumentException("Method parameter can't be null!");

        synchronized(LOCK) {
          if(tempDirectory != null) return tempDirectory;

          return generateNewWaspLocation(classLoader);
        }
      }

      public static final void workaroundDestroy() {
        synchronized(LOCK) {
          // Deletes the tree and clears the cache so a later boot makes a fresh copy.
          deleteDirectory(tempDirectory);
          tempDirectory = null;
        }
      }

      private static final void deleteDirectory(File dir) {
        try {
          // Recurses into subdirectories before deleting them, because File.delete removes only
          // empty directories; any error is swallowed.
          if (dir != null && dir.exists()) {
            File[] entries = dir.listFiles();
            for (int i = 0; i < entries.length; i++) {
              if (entries[i].isDirectory()) {
                deleteDirectory(entries[i]);
                entries[i].delete();
              } else {
                entries[i].delete();
              }
            }
          }
          dir.delete();
        } catch (java.lang.Throwable throwable) {}
      }

      private static final File generateNewWaspLocation(ClassLoader classLoader) {
        try {
          // Only the first class-path match for the client configuration file is used, and its URL
          // is decoded before its path is taken.
          Enumeration resource = classLoader.getResources("conf/clientconf.xml");
          if((resource != null) && resource.hasMoreElements()) {
            return (copyResourceToSystemTemp(URLDecoder.decodeUrlWorkaround((URL)resource.nextElement())));
          }
          return null;
        } catch(java.lang.Throwable t) {return null;}
      }

      /**
       * Creates 'wasp_client_' plus the current time in milliseconds under java.io.tmpdir and
       * fills it from wherever conf/clientconf.xml was found. Any failure returns null and leaves
       * the cache unset.
       */
      private static final File copyResourceToSystemTemp(URL resource) {
        File systemTempDir = null;
        boolean isDirectory = false; // resource can be directory or jar

        try {
          String dirOrJar = resource.getPath();

          // get and and check system temporary directory
          systemTempDir = new File(System.getProperty("java.io.tmpdir", ""));
          if (! systemTempDir.exists()) {
            return null;
          }
          if(! systemTempDir.canWrite()) {
            return null;
          }

          // create specified temporary directory and check if it has been created
          systemTempDir = new File(systemTempDir, "wasp_client_" + System.currentTimeMillis());
          // mkdir fails when the name already exists, so an existing directory is never reused.
          if(!systemTempDir.mkdir()) {
            return null;
          }
          isDirectory = true;

          // get information about Wasp client
          if(dirOrJar.startsWith("file:")) {
            // Wasp client is in the jar
            dirOrJar = dirOrJar.substring("file:".length());

            int index =  dirOrJar.lastIndexOf(".jar");
            if(index == -1) {
              return null; // unsupported resource location
            }

            dirOrJar = dirOrJar.substring(0, index + ".jar".length());

            isDirectory = false;
          } else {
            // remove trailing 'conf/clientconf.xml'
             dirOrJar = dirOrJar.substring(0, dirOrJar.length() - "conf/clientconf.xml".length());
          }

          // copy Wasp client to temporary directory
          File source = new File(dirOrJar);
          if (! source.exists()) {
            return null;
          }

          if(isDirectory) {
            DirectoryCopier.INSTANCE.copyDirectory(source, systemTempDir);
          } else {
            ZipFileExtractor.INSTANCE.extractZipFile(source, systemTempDir);
          }

          // Cached only after the copy has succeeded.
          tempDirectory = systemTempDir;

          return systemTempDir;

        } catch(java.lang.Throwable t) {return null;}
      }

      /**
       * Copies a tree recursively; mkdir and createNewFile return false for an existing target, so
       * any entry already present in the target causes IOException.
       */
      private interface DirectoryCopier {
        void copyDirectory(File sourceDir, File targetDir) throws IOException;

        DirectoryCopier INSTANCE = new DirectoryCopier() {
          public void copyDirectory(File sourceDir, File targetDir) throws IOException {
            File[] entries = sourceDir.listFiles();

            for (int i = 0; i < entries.length; i++) {
              if (entries[i].isDirectory()) {
                if (new File(targetDir, entries[i].getName()).mkdir()) {
                  copyDirectory(entries[i], new File(targetDir, entries[i].getName()));
                } else {
                  throw new IOException();
                }
              } else {
                if (new File(targetDir, entries[i].getName()).createNewFile()) {
                  FileInputStream is = new FileInputStream(entries[i]);
                  FileOutputStream os = new FileOutputStream(new File(targetDir, entries[i].getName()));

                  copyStreamContent(os, is);
                } else {
                  throw new IOException();
                }
              }
            }
          }
        };
      };

      /**
       * Extracts every entry below the target directory. Existing files are overwritten, and a
       * file entry needs its parent directory to exist, either from an earlier directory entry or
       * from before.
       */
      private interface ZipFileExtractor {
        void extractZipFile(File zipFile, File targetDirectory) throws IOException;

        ZipFileExtractor INSTANCE = new ZipFileExtractor() {
          public final void extractZipFile(File zipFile, File targetDirectory) throws IOException {
            ZipFile file = new ZipFile(zipFile);
            Enumeration enums = file.entries();

            while (enums.hasMoreElements()) {
              ZipEntry entry = (ZipEntry) enums.nextElement();
              if (entry.isDirectory()) {
                File dirToCreate = new File(targetDirectory, entry.getName());
                if (!dirToCreate.exists() &&
                    ! dirToCreate.mkdir()) {
                  throw new IOException();
                }
              } else {
                InputStream in = file.getInputStream(entry);
                File fileToExtractTo = new File(targetDirectory, entry.getName());
                if (!fileToExtractTo.exists() &&
                    ! fileToExtractTo.createNewFile()) {
                  throw new IOException();
                }
                FileOutputStream out = new FileOutputStream(fileToExtractTo);
                copyStreamContent(out, in);
              }
            }
          }
        };
      }

      /**
       * Copies in 2048-byte chunks while available() reports bytes and read has not returned -1;
       * both streams are closed even when a write fails.
       */
      private static final void copyStreamContent(OutputStream out, InputStream in) throws IOException {
        try {
          final int BUFFER_SIZE = 2048;
          byte[] buffer = new byte[BUFFER_SIZE];
          int countOfReadBytes = 0;

          while(in.available() != 0 && (countOfReadBytes != -1)) {
            countOfReadBytes = in.read(buffer, 0, BUFFER_SIZE);

            if(countOfReadBytes != -1) {
              out.write(buffer, 0, countOfReadBytes);
            }
          }
          out.flush();
        } finally {
          out.close();
          in.close();
        }
      }
    }

    /**
      * This is hook thread.
      */
    private static class HookThread extends Thread {

        /**
         * Holds the same lock that guards installing the hook, names the thread, destroys the
         * runtime through the static Wasp entry point, then pauses one second before returning.
         */
        public void run() {
            synchronized(lock) {
                this.setName("Shutdown");
                org.ixretia.wasp.Wasp.destroy();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
