/*
 * Maintains the server's registry of deployed packages. A package is a directory or jar that holds
 * WASP-INF/package.xml, and packages are grouped into named contexts that mirror subdirectories of
 * an application directory and a matching work directory. load reads the configuration flags. init
 * then either scans the classpath for descriptors (client mode) or walks the application
 * directory, copying or unpacking each package into work and registering it, before loading the
 * packages in the order qNameDAG sorts them. Loading a package converts its descriptor to a
 * configuration, feeds that to the configurator, and has notifyRepositories push the resulting
 * entries into the runtime repositories and package listeners. Uninstalling runs the same path
 * with install=false, and the contexts, packages and packageIDs maps are updated together by
 * registration and removal.
 */
package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;
import com.garnetor.transport.util.URLDecoder;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.ModuleRepository;
import com.garnetor.wasp.PortTypeMappingRegistry;
import com.garnetor.wasp.classloader.WaspClassLoader;
import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.server.Dispatcher;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.garnetor.xmlrpc.header.HeaderProcessorRepository;
import com.ixretia.util.StringHelper;
import com.ixretia.wasp.PreferencesConfig;
import com.ixretia.wasp.dd.BuilderImpl;
import com.ixretia.wasp.dd.DeploymentDescriptorImpl;
import com.ixretia.wasp.dd.DescriptorConverter;
import com.ixretia.wasp.dd.DescriptorHelper;
import com.ixretia.wasp.dd.DocumentationImpl;
import com.ixretia.wasp.dd.ServiceEndpointImpl;
import com.ixretia.wasp.dd.VersionImpl;
import com.ixretia.wasp.dd.bc.DescriptorMigrator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.InstanceNotFoundException;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageListener;
import org.ixretia.wasp.admin.PackageRepository;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Documentation;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Version;
import org.ixretia.wasp.dd.Writer;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.webservice.IListenerRepository;
import org.ixretia.wasp.webservice.PublishException;

/**
 * Implementation of PackageRepository
 */

public class PackageRepositoryImpl implements PackageRepository, Module{
    private static final Category log = Category.getCategory("com.ixretia.wasp.admin.PackageRepositoryImpl");

    private Map contexts; //Map of registered contexts <context name, context>
    /**
     * Keys are built in registerPackage: the bare directory name in the root context "", otherwise
     * context + "/" + name, for example "system/components/el". uninstallPackage, cleanDir,
     * getPackageRelativePath and updateDependencies all rebuild or compare keys in this same
     * slash-separated form.
     */
    private Map packages; //Map of registered packages <context/[library_path/]package_path, packageInfo>
    /**
     * Keys are Package values (context, targetNamespace, name). The same map instance is handed to
     * every DDLoader in createBuilder, so builders see packages as soon as registerPackage puts
     * them here.
     */
    private Map packageIDs; //Map of registered packages <package, packageInfo>
    /**
     * Created only by searchClassPath, so it stays null in directory mode. Values are the
     * descriptor URLs as found on the classpath, keyed by Package in the root context.
     */
    private Map classPathPackages; //Map of URL-s of packages on classpath
    private boolean useClasspath; //true if we want search deployment descriptors on classpath
    private boolean useCache; //true if client packages are cached in the application directory
    private boolean serializeDefaultClientDD; //true if we want to serialize default package
    private IConfigurator configurator; //configurator
    private File appDir; //application directory
    private File workDir; //work directory : [WASP.Home]/work
    private File systemAppDir; //system application directory : [WASP.Home]/app/system
    private File systemWorkDir; //system work directory [WASP.Home]/work/system
    private String systemContext = "system"; //name of system context;
    /**
     * Filled with ordering information by registerPackage and registerClassPathPackage. It is read
     * through getSortedObjects and emptied after resolveDependencies and after each single load in
     * reinstallPackageInternal.
     */
    private QNameDAG qNameDAG; //Object for checking if all depending deployment descriptors are loaded or not
    /**
     * Built only when the classpath scan finds at least one descriptor. Every classpath package is
     * then added to it as a dependency, so resolving it pulls in all client packages.
     */
    private DeploymentDescriptor defaultClientDD = null; //default client package dd
    /**
     * Set for the whole of init. While it is true, notifyRepositories skips ServiceBinding and
     * GetServiceBinding entries.
     */
    private boolean initializing = false;
    
    /**
     * Guards packageListenerRepository alone, so adding or removing a listener never waits for the
     * synchronized install and uninstall methods on this object.
     */
    private final Object packageListenerRepositoryLock = new Object();
    private final List packageListenerRepository = new LinkedList();

    /**
     * These four constants define the in-memory default client descriptor. Its directory name
     * under appDir is name + version, that is "DefaultClientPackage4.7".
     */
    private static final String DEFAULT_CLIENT_PACKAGE_NAME = "DefaultClientPackage";
    private static final String DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE = "http://ixretia.com/wasp/app/defaultclientpackage";
    private static final String DEFAULT_CLIENT_PACKAGE_VERSION = "4.7";
    private static final String DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME = "DefaultClientPackageProcessing";
    
    /**
     * Prefix for temporary jars made from uploaded streams. reinstallPackageInternal recognises a
     * source with this prefix and names the package after its descriptor instead of after the
     * file.
     */
    private static final String TEMPORARY_PACKAGE_FILE_NAME = "wasp_install_";    

    /**
     * Registers this object as an initial reference and creates the three maps and the DAG. init
     * clears and uses these maps, so load must run first. Each flag falls back to a default when
     * reading it throws: useClasspath false, useCache true, serializeDefaultClientDD false.
     */
    public synchronized void load(Configurable c) throws WaspInternalException {
        //add reference
        InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.admin.PackageRepository", this);

        contexts = new HashMap(13);
        packages = new HashMap(13);
        packageIDs = new HashMap(13);
        qNameDAG = new QNameDAG();        

        PackageRepositoryConfig config = (PackageRepositoryConfig)c.narrow(PackageRepositoryConfig.class);
        try{
            useClasspath = config.isUseClasspath();
        }catch(Exception e){
            useClasspath = false;
        }

        try{
            useCache = config.isUseCache();
        }catch(Exception e){
            useCache = true;
        }

        try{
            serializeDefaultClientDD = config.isSerializeDefaultClientDD();
        }catch(Exception e){
            serializeDefaultClientDD = false;
        }        

    }

    /**
     * Rebuilds all registry state from scratch. The configurator must be fetched before
     * setupApplicationAndWorkDir because that method reads wasp.location through it.
     */
    public synchronized void init() throws WaspInternalException {
        initializing = true;

        contexts.clear();
        packages.clear();
        packageIDs.clear();

        configurator = (IConfigurator)org.garnetor.wasp.Context.getInstance("org.garnetor.config.IConfigurator");

        setupApplicationAndWorkDir();

        // In classpath mode the descriptors come from the class loader and all of them land in the
        // root context. Otherwise update registers every package found on disk and
        // resolveDependencies then loads them in dependency order.
        if(useClasspath){
            searchClassPath();
            loadClientPackages();
            resolveDefaultClientDD();
        }else{
            this.update();
            this.resolveDependencies();
        }

        // Cleared only when both branches complete normally. If a WaspInternalException escapes,
        // the flag stays true and later notifications keep skipping service bindings.
        initializing = false;
    }

    /**
     * Clears only the three maps. Listeners, the DAG and the directory fields are kept until the
     * next init.
     */
    public synchronized void destroy() {
        contexts.clear();
        packages.clear();
        packageIDs.clear();
    }
    
    /**
     * Listeners are compared by identity, so registering the same instance twice is ignored. A
     * null listener is rejected before the lock is taken.
     */
    public final void addListener(PackageListener packageListener) {
        if (packageListener == null)
            throw new IllegalArgumentException("Argument can't be null!");
        synchronized (packageListenerRepositoryLock) {
            for (int i = 0; i < packageListenerRepository.size(); i++)
                if (packageListenerRepository.get(i) == packageListener)
                    return;
            packageListenerRepository.add(packageListener);
        }
    }

    /**
     * List.remove uses equals, so removal matches whatever equality the listener class defines,
     * which may differ from the identity check in addListener.
     */
    public final void removeListener(PackageListener packageListener) {
        if (packageListener == null)
            throw new IllegalArgumentException("Argument can't be null!");
        synchronized (packageListenerRepositoryLock) {
            packageListenerRepository.remove(packageListener);
        }
    }    

    /* ********************************** Methods for initialization ************************************/
    private void setupApplicationAndWorkDir() throws WaspInternalException{
        // Derives appDir and workDir from wasp.location and the preferences, and in directory mode
        // also systemAppDir and systemWorkDir. It then registers the root context "" and, in
        // directory mode, the system context. wasp.location must be a file URL, otherwise a
        // WaspInternalException stops init.
        Endpoint waspEndpoint;
        try {
            waspEndpoint = new Endpoint(configurator.getWaspLocation());
        } catch (MalformedURLException e) {
            throw new WaspInternalException(e);
        }

        if (!waspEndpoint.getScheme().equalsIgnoreCase("file")) {
            throw new WaspInternalException("Ixretia Server location (wasp.location) is different than file path: " +waspEndpoint.toExternalForm());
        }

        PreferencesConfig preferencesConfig = (PreferencesConfig)configurator.getConfigurable("preferences","main").narrow(PreferencesConfig.class);

        // Adds a trailing slash so relative names can be appended. For example a path /opt/wasp
        // becomes /opt/wasp/, and the default "app" then gives /opt/wasp/app.
        String waspLocation = waspEndpoint.getPath();
        if(waspLocation.length() > 0 && waspLocation.charAt(waspLocation.length() -1) != '/'){
            waspLocation +='/';
        }

        //setup application directory
        String appLocation = preferencesConfig.getApplicationDirectory();
        if(appLocation == null)
            appLocation = "app";
        File app = new File(appLocation);
        // An absolute application directory is used unchanged. A relative one is resolved against
        // the wasp location.
        if(app.isAbsolute()){
            appDir = app; //should be absolute file
        }else{
            appLocation = waspLocation + appLocation;
            appLocation.replace('/',File.separatorChar);
            appDir = new File(appLocation);
        }

        //this directory can be created just for sure
        if((!useClasspath) || (useClasspath && useCache)){

            // The test above reduces to !useClasspath || useCache. A classpath client that runs
            // without a cache writes nothing to disk, so it does not need the directories to
            // exist. mkdir creates only the last path level, and the check below turns a failure
            // into an exception.
            if (!appDir.exists()) {
                appDir.mkdir();       //try to create if it doesn't exist: maybe test purpose 
            }
            
            if (!appDir.exists() || !appDir.isDirectory())
                throw new WaspInternalException("Ixretia Server application directory " + appDir + " doesn't exist or it isn't directory");
        }

        //setup working directory
        String workLocation = preferencesConfig.getWorkDirectory();
        if(workLocation == null)
            workLocation = "work";
        // Unlike the application directory, the work location is always prefixed with the wasp
        // location, even when the preference holds an absolute path.
        workLocation = waspLocation + workLocation;
        workLocation.replace('/',File.separatorChar);
        workDir = new File(workLocation);

        //this directory can be created just for sure
        if((!useClasspath) || (useClasspath && useCache)){

            if (!workDir.exists()) {
                workDir.mkdir();    //try to create if it doesn't exist: maybe test purpose
            }

            if (!workDir.exists() || !workDir.isDirectory()) {                
                throw new WaspInternalException("Ixretia Server working directory " + workDir + " doesn't exist or it isn't directory");
            }
        }

        //create default builder
        if(!contexts.containsKey("")){        //"" for app directory ; "system" for system directory
            // The root context gets a builder with no parent. The system context and its
            // subcontexts reuse this same builder instance instead of creating their own.
            try{
                contexts.put("", new Context(new ArrayList(),appDir, workDir,createBuilder("",null)));
            }catch(DeploymentException e){
                throw new WaspInternalException("Can't create builder for appliaction directory " + appDir, e);
            }
        }

        // The system context name comes from the preferences and defaults to the field's initial
        // value "system". It is stored back so later prefix checks and encodeName calls use the
        // configured name.
        String systemAppLocation = preferencesConfig.getSystemContext();
        if(systemAppLocation == null)
            systemAppLocation = systemContext;
        this.systemContext = systemAppLocation;


        // System directories exist only in directory mode. With useClasspath set, systemAppDir and
        // systemWorkDir stay null and no system context is registered here.
        if(!useClasspath){
            //setup system application directory
            //We suppose that system directory is under app directory
            systemAppLocation = appLocation + '/' +systemAppLocation;
            systemAppLocation.replace('/',File.separatorChar);
            // Built from the appLocation string, which is the full path when the application
            // directory was absolute and wasp location + relative name otherwise. For example
            // /opt/wasp/app becomes /opt/wasp/app/system.
            systemAppDir = new File(systemAppLocation);
            if (!systemAppDir.exists()) {
                systemAppDir.mkdir();    //try to create if it doesn't exist: maybe test purpose
            }
            
            if (!systemAppDir.exists() || !systemAppDir.isDirectory()) {
                throw new WaspInternalException("Ixretia Server system application directory " + systemAppDir + " doesn't exist or it isn't directory");
            }
            
            //setup system working directory
            String systemWorkLocation =  systemContext;
            // We suppose that system directory is under work directory
            systemWorkLocation = workLocation + '/' + systemWorkLocation;
            // The system work directory is always placed under the work location with the same
            // context name, for example /opt/wasp/work/system.
            systemWorkLocation.replace('/',File.separatorChar);
            systemWorkDir = new File(systemWorkLocation);
            if (!systemWorkDir.exists()) {
                systemWorkDir.mkdir();    //try to create if it doesn't exist: maybe test purpose
            }
            
            if (!systemWorkDir.exists() || !systemWorkDir.isDirectory()) {
                throw new WaspInternalException("Ixretia Server system working directory " + systemWorkDir + " doesn't exist or it isn't directory");
            }            
            
            // The system context shares the root builder object, so descriptors in "system" and in
            // "" are read and cached by the same builder.
            if(!contexts.containsKey(systemContext)){
                contexts.put(
                        systemContext,
                        new Context(
                                new ArrayList(),
                                systemAppDir,
                                systemWorkDir,
                                ((Context)contexts.get("")).ddBuilder
                                ));
            }
            
        }        
    }

    /**
     * Collects every WASP-INF/package.xml that this class's loader can see and registers each one
     * in the root context. A failure for one URL is logged and the scan continues with the next.
     */
    private void searchClassPath(){
        classPathPackages = new HashMap();

        try {
            ClassLoader classLoader = this.getClass().getClassLoader();

            //all deployment descriptors visible on the classpath
            Enumeration en = classLoader.getResources("WASP-INF/package.xml");
            if(en != null){
                // The default client descriptor is created once, before any registration, so that
                // registerClassPathPackage can add each package to it as a dependency. When no
                // descriptor exists, defaultClientDD stays null.
                if (en.hasMoreElements()) {
                    createDefaultClientDD();
                }
                while(en.hasMoreElements()){                    
                    // Each URL is first mapped to a local URL when it comes from an OSGi bundle,
                    // then decoded. URLs that decode to null are skipped.
                    URL nextElement = eclipseWorkaround((URL) en.nextElement());

                    URL url = URLDecoder.decodeUrlWorkaround(nextElement);
                    if(url != null){
                        try{
                            registerClassPathPackage(url);
                        }catch(DeploymentException e){
                            log.error("Error when registering package from "+url, e);
                        }
                    }
                }                
            }
        } catch (IOException e) {
            log.error("Can't get resources WASP-INF/package.xml from current classloader", e);
        }
    }
    
    /**
     * Uses reflection to read URL's private handler field. When the handler's class name equals
     * MATCH, it returns the bundle entry's local URL from getLocalURL. Any other handler, and any
     * reflective failure such as a refused setAccessible, yields the input URL unchanged.
     */
    private static final URL eclipseWorkaround( URL spy){
        try {
            //resolves Eclipse OSGi bundleresource URLs to their local URLs
            String MATCH = "org.eclipse.osgi.framework.internal.protocol.bundleresource.Handler";
            Field handlerField = URL.class.getDeclaredField( "handler");
            handlerField.setAccessible( true);
            Object handlerValue = handlerField.get( spy);
            if ( !handlerValue.getClass().getName().trim().equals( MATCH))
                return spy;
            // bundleEntry is declared on the handler's superclass, so the field is looked up there
            // rather than on the handler class itself.
            Field bundleEntryField = handlerValue.getClass().getSuperclass().getDeclaredField( "bundleEntry");
            bundleEntryField.setAccessible( true);
            Object bundleEntryValue = bundleEntryField.get( handlerValue);
            Method getFileURLMethod = bundleEntryValue.getClass().getMethod( "getLocalURL");
            getFileURLMethod.setAccessible( true);
            return (URL) getFileURLMethod.invoke( bundleEntryValue);
        } catch ( Throwable ignore) { return spy; }
	}    

    /**
     * Parses one classpath descriptor into the root context's builder with resolving mode 0,
     * records its URL, feeds qNameDAG and adds a dependency to the default client descriptor. A
     * missing version becomes "1.0" here, and that value is used only for the dependency on the
     * default descriptor.
     */
    private void registerClassPathPackage(URL url) throws DeploymentException{
        String context = "";
        Context cxt = (Context)contexts.get(context);
        if(cxt == null)
            throw new DeploymentException("Context ["+context+"] doesn't exist");

        Builder builder = cxt.ddBuilder;
        if(builder == null)
            throw new DeploymentException("Builder for context ["+context+"] doesn't exist");

        builder.setResolvingMode(0);

        DeploymentDescriptor dd;
        try{
            dd = builder.read(url.toExternalForm(),url.openStream());
        }catch(IOException e){
            throw new DeploymentException("Cannot read from url: " + url.toExternalForm(), e);
        }

        Version version = dd.getVersion();
        if(version == null)
            version = new VersionImpl("1.0");

        Package newPckg = new Package(context,dd.getTargetNamespace(),dd.getName());

        //Register package
        log.info("Registering package from classpath "
                +"["+context+"]"
                +"["+dd.getTargetNamespace()+"]"
                +"["+dd.getName()+"]");


        // Duplicate handling: the same (context, namespace, name) from the same URL string returns
        // quietly. The same package from a different URL throws, so the first URL found keeps the
        // entry. For example, the same package.xml appearing in two different jars fails on the
        // second jar.
        if(classPathPackages.containsKey(newPckg)){
            URL registeredUrl = (URL)classPathPackages.get(newPckg);
            if(registeredUrl != null){
                if(!registeredUrl.toExternalForm().equals(url.toExternalForm())){
                    throw new DeploymentException(
                            "Duplicated package on classpath "
                            + newPckg
                            +" the first source "+((URL)classPathPackages.get(newPckg)).toExternalForm()
                            +" the second source "+url.toExternalForm()
                            );
                }
                else{
                    // that package is already registered
                    return;
                }
            }
        }

        classPathPackages.put(newPckg,url);

        // update qNameDAG.
        qNameDAG.insertOrderInfo(newPckg, null);

        // The package is added to the DAG once on its own and then once per dependency with the
        // referred QName. getSortedObjects later relies on these entries to give the load order.
        Iterator dependencies = dd.getDependencies().iterator();
        while (dependencies.hasNext()) {
            Dependency dependency = (Dependency) dependencies.next();
            qNameDAG.insertOrderInfo(newPckg, dependency.getReferredName());
        }

        // The dependency version is the package's own version, or "1.0" when it declares none.
        // DuplicatedNameException is wrapped, so the package stays in classPathPackages and the
        // DAG even though adding the dependency failed.
        if(defaultClientDD != null){
            try{
                defaultClientDD.addDependency(new QName(dd.getTargetNamespace(),dd.getName()),version.getVersionString());
            }catch(DuplicatedNameException e){
                throw new DeploymentException("Cannot add dependency "
                        +"on package "+dd.getTargetNamespace()+"]"
                        +"["+dd.getName()+"]" 
                        +" for default client deployment descriptor",
                        e
                        );
            }
        }
    }

    /**
     * Needs the root context that setupApplicationAndWorkDir created. The system directory is
     * scanned first with the prefix "system/" on Unix. The later pass over appDir reaches the
     * system subdirectory again, but skips it because a context with that key already exists.
     * cleanDir runs last so it can compare against the complete packages map.
     */
    public synchronized void update() throws WaspInternalException {
        //update default context
        Context context = (Context)contexts.get("");
        if(context == null) throw new WaspInternalException("Does't exist context for application directory " + appDir);

        updateDir(systemAppDir,systemContext.replace('/',File.separatorChar)+File.separator, context.ddBuilder);
        updateDir(appDir,"",context.ddBuilder);
        cleanDir(workDir,"");
    }


    /**
     * Walks one directory level. A subdirectory that holds a descriptor is a package, a
     * subdirectory without one is a subcontext and is recursed into, and a jar that holds a
     * descriptor is a jar package. context is the prefix with a trailing platform separator, or ""
     * for the application root.
     */
    private void updateDir(File dir, String context, Builder parent){
        
        // For example, a prefix "system\" on Windows gives "system/" here and "system" below. The
        // form with the slash builds keys and paths, and the form without it names the context.
        String contextWithSlashes = context.replace(File.separatorChar,'/');
        
        String contextWithoutSlash = contextWithSlashes;
        if(contextWithoutSlash.length() > 0 && contextWithoutSlash.charAt(contextWithoutSlash.length() -1 ) == '/'){
            contextWithoutSlash = contextWithoutSlash.substring(0,contextWithoutSlash.length() -1);
        }

        File[] entries = dir.listFiles();
        for(int i=0; i < entries.length; i++){
            String lowerName = entries[i].getName();

            if(entries[i].isDirectory()){

                //context which have DD under app directory
                File ddFile = new File(entries[i],PackageHelper.DD_FILE_PATH);
                if(ddFile.exists()){
                    // packages can't be in subdirectories of other packages
                    String packageName = contextWithSlashes + lowerName;
                    try{
                        // The work copy mirrors the application path, so app/system/foo is copied
                        // to work/system/foo.
                        File packageDir = new File(workDir,contextWithSlashes + lowerName);
                        
                        if(!packageDir.exists()){
                            //work directory for package doesn't exist
                            PackageHelper.copyDir(entries[i], packageDir,false, null);
                        }else{
                            //work directory for package exists
                            File ddWorkFile = new File(packageDir,PackageHelper.DD_FILE_PATH);
                            // The app copy is copied again only when its package.xml is newer than
                            // the work copy's. Otherwise the work directory is reused as it is,
                            // together with any WASP-INF/wasp.xml that loadPackage generated there
                            // earlier.
                            if(ddWorkFile.exists()){
                                // test if package is modified or not
                                if(ddFile.lastModified() > ddWorkFile.lastModified()){
                                    //remove all files in work
                                    PackageHelper.deleteDir(packageDir);
                                    PackageHelper.copyDir(entries[i], packageDir,false, null);
                                }

                                // package has deployment descriptor in work and app directory
                                // no other subdirectories can't exist under that package
                            }else{
                                // A work directory without a descriptor is not a valid copy, so it
                                // is replaced completely.
                                PackageHelper.deleteDir(packageDir);
                                PackageHelper.copyDir(entries[i], packageDir, false,null);
                            }
                        }
                        // canInstall is requested, so a package with the same namespace and name
                        // already registered in a related context is rejected. The failure is
                        // logged and the scan goes on.
                        registerPackage(contextWithoutSlash,lowerName,packageDir, entries[i], true);
                    }catch(DeploymentException e){
                        log.error("Error when registering package " + entries[i], e);
                    }catch(IOException e){
                        log.error("Error when copying package to work directory" + entries[i], e);
                    }
                }
                //we must update deeper folders
                else{
                    // Only unknown directories become new contexts. A context that is already
                    // registered, such as the system context on the second pass, is neither
                    // registered again nor descended into.
                    String newContext = contextWithSlashes + lowerName;
                    //no package inside this directory
                    if(!contexts.containsKey(newContext)){

                        // create builder for this package
                        try{
                            
                            Builder builder = null;
                            // Ordinary subcontexts get a builder chained to their parent's
                            // builder. The system context and every context under "system/" use
                            // the root builder.
                            if ((!newContext.equals(systemContext)) && (!newContext.startsWith(systemContext + "/"))) {
                                builder = createBuilder(newContext,parent);
                            } else {
                                //system context, use default builder
                                builder = ((Context) contexts.get("")).ddBuilder;
                            }
                            
                            //create direcory(contexts) in work directory
                            File cxtWorkDir = new File(workDir, newContext);
                            // A failed mkdirs is only logged. The context is still registered,
                            // pointing at the missing work directory.
                            if(!cxtWorkDir.exists()){
                                if(!cxtWorkDir.mkdirs()){
                                    log.error("Can't create context direcory in work directory " + newContext );
                                }
                            }

                            contexts.put(newContext, new Context(new ArrayList(),entries[i], cxtWorkDir ,builder));
                            // The recursive call passes the prefix with the platform separator, so
                            // the nested level again converts it to slashes itself.
                            updateDir(entries[i],context + lowerName + File.separator,builder);
                        }catch(DeploymentException e){
                            log.error("Can't create builder for context " + newContext,e);
                        }
                    }
                }
            }
            else if (lowerName.endsWith(".jar")) {
                JarFile jar;
                try{
                    jar = new JarFile(entries[i]);
                    // A jar is treated as a package only when it contains the descriptor entry,
                    // and other jars are ignored. It is closed before reinstallPackageInternal
                    // reopens the file.
                    if(jar.getJarEntry("WASP-INF/package.xml") != null){
                        //jar file is package
                        jar.close(); 
                        
                        String pckg = entries[i].getName();
                        // The work directory keeps the .jar suffix, so app/ctx/foo.jar unpacks to
                        // work/ctx/foo.jar/. This matches the directory name that
                        // reinstallPackageInternal creates.
                        File packageDir = new File(workDir, contextWithSlashes + pckg);
                        if(!packageDir.exists()){
                            //work directory for package doesn't exist
                            pckg = contextWithSlashes + pckg;
                            try{
                                // Installs with reinstall, force, load and deleteSource all false.
                                // The jar is unpacked and registered, loading is left to
                                // resolveDependencies, and the jar is never deleted if the install
                                // is rolled back.
                                reinstallPackageInternal(contextWithoutSlash,false,entries[i], false, false, false, false);
                            }catch (PackageException e){
                                log.error("Error while installing package " + entries[i],e);
                            }
                        }else{                           
                            // A plain file in work with the package's directory name blocks
                            // unpacking. The jar is skipped and the conflict logged.
                            if(!packageDir.isDirectory()){
                                //a file with the name of the package jar file already exists in work directory
                                log.error("Can't install " + entries[i] + " to " + packageDir + " directory because the same file already exists");
                            }else{                        
                                //work directory for package exists
                                File ddWorkFile = new File(packageDir,PackageHelper.DD_FILE_PATH);
                                // unpackPackage stamps the work descriptor with the jar's
                                // modification time. An unchanged jar therefore compares equal and
                                // is only registered, under its file name such as "foo.jar". A jar
                                // with a newer time is unpacked and registered again.
                                if(ddWorkFile.exists()){
                                    // test if package is modified or not
                                    if(entries[i].lastModified() > ddWorkFile.lastModified()){
                                        //remove all files in work
                                        //package is modified jar, we must unpackage it and register package
                                        PackageHelper.deleteDir(packageDir);                                        
                                        try{
                                            //unpacking and registration
                                            reinstallPackageInternal(contextWithoutSlash,false,entries[i], false, false, false, false);
                                        }catch (PackageException e){
                                            log.error("Error while installing package " + entries[i],e);
                                        }
                                    }else{                        
                                        //package is jar and is not modified since last installation
                                        try{
                                            // we only register that package
                                            registerPackage(contextWithoutSlash,lowerName,packageDir, entries[i], true);
                                        }catch(DeploymentException e){
                                            log.error("Error when registering package " + entries[i], e);
                                        }
                                    }
                                }else{
                                    // A work directory without a descriptor is discarded, and the
                                    // jar is installed again from scratch.
                                    PackageHelper.deleteDir(packageDir);                                        
                                    try{
                                        //unpacking and registration
                                        reinstallPackageInternal(contextWithoutSlash,false,entries[i], false, false,false, false);
                                    }catch (PackageException e){
                                        log.error("Error while installing package " + entries[i],e);
                                    }
                                }
                            }
                        }
                    }
                }catch (IOException e){
                    log.error("Error when accessing JAR file " + entries[i],e);
                }
            }
        }
    }
    

    /**
     * Cleans work directory from packages which aren't in packages Maps. 
     * @param dir
     * @param context
     */
    private void cleanDir(File dir, String context){        
        // Deletes every work directory that holds a descriptor but whose path relative to work is
        // not a key in packages. It recurses into other directories and removes any that end up
        // empty. For example, work/system/old with a descriptor but no "system/old" key is
        // deleted. Plain files in work are never touched.
        String contextWithSlashes = context.replace(File.separatorChar,'/');
        String contextWithoutSlash = contextWithSlashes;
        if(contextWithoutSlash.length() > 0 && contextWithoutSlash.charAt(contextWithoutSlash.length() -1 ) == '/'){
            contextWithoutSlash = contextWithoutSlash.substring(0,contextWithoutSlash.length() -1);
        }

        File[] entries = dir.listFiles();
        // A path that cannot be listed, or is not a directory, yields null and is skipped.
        if(entries == null){
            return;
        }
        for(int i=0; i < entries.length; i++){
            String name = entries[i].getName();

            if(entries[i].isDirectory()){

                File ddFile = new File(entries[i],PackageHelper.DD_FILE_PATH);
                if(ddFile.exists()){
                    String pckg = contextWithSlashes + name;
                    if(!packages.containsKey(pckg)){
                        PackageHelper.deleteDir(entries[i]);
                    }
                }else{
                    //go deeper in subdirectories
                    cleanDir(entries[i],contextWithSlashes + name + File.separator);
                    
                    //delete direcory if it is empty
                    if(entries[i].listFiles() != null && entries[i].listFiles().length == 0){
                        // Checked after the recursive call, so a context directory emptied by the
                        // deletions below it is removed as well.
                        entries[i].delete();
                    }
                }
            }
        }
    }


    /**
     * Registers package
     * @param context
     * @param name
     * @param pckgDir work directory of package
     * @param source source jar file or source directory of package
     * @param canInstall true if it has to be tested that the package can be installed
     * @return
     * @throws DeploymentException
     */
    private Package registerPackage(String context, String name, File pckgDir, File source, boolean canInstall) throws DeploymentException {
        // The key follows the packages-map form: context "system/components" and name "el" give
        // "system/components/el", and the root context gives just "el".
        String pckg = (context.equals("") ? name : context + "/" + name);

        Package newPckg = null;
        File ddFile = new File(pckgDir,PackageHelper.DD_FILE_PATH);
        try{

            Context cxt = null;
            cxt = (Context)contexts.get(context);
            if(cxt == null) throw new Exception("Error when getting context for DD " + ddFile);
            
            Builder builder = cxt.ddBuilder;
            if(builder == null) throw new Exception("Error when getting builder for DD " + ddFile);

            // load package to builder
            builder.setResolvingMode(0);
            // The descriptor is read from the work copy's file URL, not from the application
            // source, so the builder caches it under that location.
            DeploymentDescriptor dd = builder.read(PackageHelper.toURL(ddFile).toExternalForm());
            
            // Every service endpoint that names both a WSDL URI and a WSDL service must resolve.
            // Otherwise registration fails before any map is changed.
            validateServicesNamespaceAndName(dd, pckgDir);

            if(dd == null)
                throw new DeploymentException("DD is null");

            Version pckgVersion = dd.getVersion();
            if(pckgVersion == null){
                // A descriptor without a version is recorded as "0", whereas classpath
                // registration uses "1.0".
                pckgVersion = new VersionImpl("0");
            }

            log.info("Registering package "
                    +"["+context+"]"
                    +"["+dd.getTargetNamespace()+"]"
                    +"["+dd.getName()+"]"
                    +"["+pckgVersion.getVersionString()+"]");


            newPckg = new Package(context,dd.getTargetNamespace(),dd.getName());

            // reinstallPackageInternal passes false because it has already run canInstall before
            // copying any files. updateDir passes true.
            if(canInstall){
                //test if we can install that package (if that name is not used)
                canInstall(context, dd.getTargetNamespace(), dd.getName());
            }
            
            // The DAG entries are added before the maps below are filled. If a later step throws,
            // these DAG entries remain while the maps do not receive the package.
            qNameDAG.insertOrderInfo(newPckg, null);

            Iterator dependencies = dd.getDependencies().iterator();
            while (dependencies.hasNext()) {
                Dependency dependency = (Dependency) dependencies.next();
                qNameDAG.insertOrderInfo(newPckg, dependency.getReferredName());
            }
            
            Documentation pckgDoc = dd.getDocumentation();            
            if(pckgDoc == null)
                pckgDoc = new DocumentationImpl();

            String pckgDocURL = null;
            if(pckgDoc.getURL() != null){
                pckgDocURL = pckgDoc.getURL().toExternalForm();
            }

            // The class space name comes from DescriptorConverter. notifyRepositories later uses
            // it to pick the class loader handed to package listeners.
            String classLoader =  DescriptorConverter.resolveClassSpaceName(context, dd);

            PackageInfoEx newInfo = new PackageInfoEx(
                    name,
                    newPckg,
                    classLoader,
                    pckgVersion.getVersionString(),
                    pckgDoc.getDisplayName(),
                    pckgDoc.getDescription(),
                    pckgDocURL,
                    pckgDir,
                    source,
                    ddFile.lastModified(),
                    dd.isLibrary()
            );

            // The context list and both maps are updated as the last steps, so a failure above
            // leaves all three unchanged. uninstallPackage removes the package from all three.
            cxt.packages.add(newInfo);
            packages.put(pckg,newInfo);
            packageIDs.put(newPckg,newInfo);

        } catch (Exception e) {
            // Every failure, including a missing context or builder, surfaces as a
            // DeploymentException that wraps the cause.
            throw new DeploymentException(e);
        }

        return newPckg;
    }
    
    /**
     * Silently accepts a null descriptor, a null directory or a descriptor without endpoints. Each
     * endpoint is checked only when both its WSDL URI and its WSDL service QName are set.
     */
    private static final void validateServicesNamespaceAndName(DeploymentDescriptor dd, File packageWorkDir) throws Exception{
        if ((dd == null) || (packageWorkDir == null)) {
            return;
        }
        
        Map serviceEndpoints = dd.getServiceEndpoints();
        if (serviceEndpoints == null) {
            return;
        }
        Iterator i = serviceEndpoints.keySet().iterator();
        while (i.hasNext()) {
            String serviceEndpointKey = (String) i.next();
            ServiceEndpointImpl endpoint = (ServiceEndpointImpl)serviceEndpoints.get(serviceEndpointKey);
            String wsdlURI = endpoint.getWsdlURI();
            QName wsdlService = endpoint.getWsdlServiceQName();                                            
            if ((wsdlURI == null) || (wsdlService == null) || (wsdlURI.trim().equals("")))
                continue; //WSDL is optional - the service is tested only if both WSDL URI and WSDL service are set
            Definition wsdl = null;
            String constructedURI = null;                           
            // A value that java.net.URL accepts, meaning one with a known protocol, is used
            // unchanged. Anything else is resolved under the package's WSDL folder in the work
            // copy. For example "svc.wsdl" becomes
            // <work>/<package>/<WASP_WSDL_FILE_PATH>/svc.wsdl.
            try {
                //absolute URI
                URL tempURL = new URL(wsdlURI);
                constructedURI = wsdlURI;
            } catch (Exception e) {
                //relative URI
                constructedURI = packageWorkDir.getAbsolutePath() + File.separator + PackageHelper.WASP_WSDL_FILE_PATH + File.separator + wsdlURI;
            }            
            wsdl = WSDLUtil.readWSDL((String)null,constructedURI);
            if (wsdl == null)
                throw new WaspInternalException("Can't find wsdl on URI '"  + constructedURI + "'!");
            // Both a missing document and a missing service abort registration with a
            // WaspInternalException, which registerPackage wraps.
            if (wsdl.getService(wsdlService) == null)
                throw new WaspInternalException("Can't find wsdl service '" + wsdlService + "' in wsdl '" + constructedURI + "'!");
        }
    }    
    
    /**
     * Loads a package. All depending packages must be already loaded.
     * @param newPckg
     * @param disabled
     * @return
     * @throws DeploymentException
     * @throws IOException
     * @throws Exception
     */
    private Package loadPackage(Package newPckg,boolean disabled) throws DeploymentException, IOException, Exception{

        // The package must already be registered in packageIDs and its context must exist. Callers
        // load packages in the order given by qNameDAG, so each package's dependencies have been
        // loaded before it.
        if(newPckg == null) throw new DeploymentException("Internal error: newPckg parameter is null");

        QName packageQname = new QName(newPckg.targetNamespace,newPckg.name);

        String context = newPckg.context;
        PackageInfoEx pckgInfoEx = (PackageInfoEx)packageIDs.get(newPckg);
        if(pckgInfoEx == null)
            throw new DeploymentException("Can't resolve: package IDs doesn't contain package " + newPckg);

        Context cxt = (Context)contexts.get(context);
        if(cxt == null)
            throw new DeploymentException("Context " + context + " doesn't exist");

        Builder builder = cxt.ddBuilder;
        if(builder == null)
            throw new DeploymentException("Builder for context " + context + " doesn't exist");

        // load package to builder
        builder.setResolvingMode(0);

        DeploymentDescriptor dd = builder.read(packageQname);
        // When migration changes the descriptor, it is written back over the work copy. The file
        // time is reset to the timestamp recorded at registration, the cached QName entry is
        // dropped, and the file is read again, so the builder holds the migrated form.
        if (DescriptorMigrator.migrate(dd)) {            
            //serialize migrated deployment descriptor and reread it
            File ddFile = new File(pckgInfoEx.directory,PackageHelper.DD_FILE_PATH);            
            FileOutputStream toStream = new FileOutputStream(new File(pckgInfoEx.directory,PackageHelper.DD_FILE_PATH));
            Writer writer = Writer.createWriter();
            writer.write(dd, toStream);
            toStream.close();
            ddFile.setLastModified(pckgInfoEx.timestamp);
            //now remove deployment descriptor from cache
            ((BuilderImpl) builder).remove(packageQname);
            //now we need to reread it
            dd = builder.read(PackageHelper.toURL(ddFile).toExternalForm());
        }
        // The builder switches to resolving mode 1 and the descriptor is read again by QName.
        // rememberDependencies then relies on each dependency's referred descriptor and skips any
        // that are null.
        builder.setResolvingMode(1);

        dd = builder.read(packageQname);
        if(dd == null) throw new DeploymentException("Internal error: DD is null");

        rememberDependencies(dd, pckgInfoEx);

        Version pckgVersion = dd.getVersion();
        if(pckgVersion == null){
            pckgVersion = new VersionImpl("0");
        }

        log.info("Loading package "
                +"["+newPckg.context+"]"
                +"["+dd.getTargetNamespace()+"]"
                +"["+dd.getName()+"]"
                +"["+pckgVersion.getVersionString()+"]");


        //Create configuration if don't exists. If configuration exists, it isn't changed.
        //In directory structure WASP-INF/wasp.xml file can't exist after installation
        File configFile = new File(pckgInfoEx.directory,PackageHelper.WASP_CONFIG_FILE_PATH);
        // A configuration that already exists is kept as it is. Only a missing one is generated,
        // with a temporary class loader built from the package's lib and classes directories and
        // released in the finally block. On failure the partial file is deleted and the error is
        // rethrown.
        if(!configFile.exists()){
            FileOutputStream output = new FileOutputStream(configFile);
            ClassLoader classLoader = null;
            try{
                classLoader = initializeClassLoader(pckgInfoEx);
                DescriptorConverter.ddToConfig(dd, output,newPckg.context, this.systemContext, classLoader, disabled);
            }catch(Exception e){
                log.error("Can't convert DD to config " + dd.getLocation());
                if(output != null)
                    output.close();
                //delete file;
                configFile.delete();
                throw e;
            }finally{
                if(classLoader != null)
                    ((WaspClassLoader)classLoader).releaseAllResources();
                classLoader = null;
                if(output != null)
                    output.close();
            }
        }

        // After the configurator reads the file, the package's configurable is looked up under the
        // encoded (context, namespace, name) ID. Repositories are notified only when that entry
        // exists.
        configurator.update(configFile);        
        
        String pckgID = DescriptorConverter.encodeName(newPckg.context, newPckg.targetNamespace, newPckg.name);
        Configurable configurable = configurator.getConfigurable("config", pckgID);
        if (configurable != null) {
            // The policy URL string acts as the policy's key in the policy manager.
            // uninstallPackage builds it in exactly the same way so that removePolicy matches.
            String policyUrl = new StringBuffer().append(pckgInfoEx.directory.toURL().toExternalForm()).append("/").append("WASP-INF/policy.xml").toString();
            notifyRepositories(configurable, policyUrl, getPolicyAsInputStream(pckgInfoEx.directory), true, pckgInfoEx);
        }

        return newPckg;
    }
    
    /**
     * Records each link in both directions as packages-map keys. This package's path goes into
     * each dependency's dependents, and each dependency's path goes into this package's
     * dependencies. Links whose referred descriptor is unresolved or whose path is not registered
     * are skipped. updateDependencies and initializeClassLoader read these lists.
     */
    private void rememberDependencies(DeploymentDescriptor dd, PackageInfoEx pckgInfoEx) {
        String location = dd.getLocation();
        String path = getPackageRelativePath(location);
        Iterator dependencies = dd.getDependencies().iterator();
        while (dependencies.hasNext()) {
            Dependency dependency = (Dependency) dependencies.next();
            if (dependency == null)
                continue;
            DeploymentDescriptor refdd = dependency.getReferredDeploymentDescriptor();
            if (refdd == null)
                continue;
            String refLocation = refdd.getLocation();
            String refPath = getPackageRelativePath(refLocation);
            PackageInfoEx refPckgInfoEx = null;
            if (refPath != null)
                refPckgInfoEx = (PackageInfoEx)packages.get(refPath);
            if ((refPckgInfoEx == null) || (pckgInfoEx == null) || (path == null))
                continue;
            refPckgInfoEx.dependents.add(path);
            pckgInfoEx.dependencies.add(refPath);
        }
    }

    /**
     * Turns a descriptor location under workDir into a packages-map key. For example, with workDir
     * /opt/wasp/work the location file:/opt/wasp/work/system/foo/WASP-INF/package.xml gives
     * appPath "file:/opt/wasp/work" (19 characters), a start index of 20 that skips the slash, and
     * the result "system/foo". The location must lie under workDir and contain
     * WASP-INF/package.xml.
     */
    private String getPackageRelativePath(String ddLocation) {
        String relativePath = null;
        String absoluteWorkDir = workDir.getAbsolutePath().replace(File.separatorChar,'/');
        // A path that does not start with "/", such as a Windows drive path, gets "file:/" so that
        // the prefix matches the form of a file URL.
        String appPath = (absoluteWorkDir.charAt(0)=='/'? "file:" : "file:/") + absoluteWorkDir;
        relativePath = ddLocation.substring(appPath.length() + 1, ddLocation.indexOf("WASP-INF/package.xml") - 1);
        return relativePath;
    }    
    

    /**
     * Loads classpath packages in DAG order and logs each failure without stopping. Unlike
     * resolveDependencies, it neither uninstalls failed packages nor clears the DAG.
     */
    private void loadClientPackages(){
        Package[] packages = (Package[])qNameDAG.getSortedObjects().toArray(new Package[0]);
        if(packages != null){
            for(int i=0; i< packages.length; i++){
                Package pckg = packages[i];
                try{
                    loadClientPackage(pckg);
                }catch(Exception e){
                    log.error("Can't load DD ["+pckg.context+"]"
                                        +"["+pckg.targetNamespace+"]"
                                        +"["+pckg.name+"]",
                            e
                            );
                }
            }
        }
    }

    /**
     * Loads every registered package in DAG order. Sorted entries without a PackageInfoEx, such as
     * dependencies that are not installed, are skipped. A package that fails to load is
     * uninstalled with force=true and deleteSource=false, so its application source stays on disk.
     * The DAG is cleared at the end.
     */
    public void resolveDependencies(){
        Package[] packages = (Package[])qNameDAG.getSortedObjects().toArray(new Package[0]);
        if(packages != null){
            for(int i=0; i< packages.length; i++){
                Package pckg = packages[i];
                if(pckg != null){
                    PackageInfoEx pckgInfEx = (PackageInfoEx)packageIDs.get(pckg);
                    if(pckgInfEx != null){
                        try{
                            loadPackage(pckg,false);
                        }catch(Exception e){
                            log.error("Can't load package ["+pckg.context+"]"
                                                +"["+pckg.targetNamespace+"]"
                                                +"["+pckg.name+"]",
                                    e
                                    );
                            try{
                                uninstallPackage(pckg, true, false);
                            }catch(Exception ee){
                                log.error("Error when unistalling wrong DD ["+pckg.context+"]"
                                                    +"["+pckg.targetNamespace+"]"
                                                    +"["+pckg.name+"]",
                                        ee);
                            }
                        }
                    }
                }
            }
        }
        qNameDAG.clear();
    }
    
    public synchronized Package installPackage(String context, boolean disabled, InputStream fromStream) throws PackageException, IOException {
        // The stream is spooled to a temporary jar whose name carries the upload prefix. That
        // prefix makes reinstallPackageInternal name the package after its descriptor.
        File jar = File.createTempFile(TEMPORARY_PACKAGE_FILE_NAME, ".jar");
        jar.deleteOnExit();
        FileOutputStream toStream = new FileOutputStream(jar);

        byte[] buffer = new byte[1000];
        int length = 0;
        // Copies until read returns -1 at end of stream. The stream is neither closed here nor by
        // this method.
        while ((length = fromStream.read(buffer)) > 0) {
            toStream.write(buffer,0,length);
        }
        toStream.close();        
        
        Package newPckg = null;
        JarFile pckg = null;
        try{
            pckg = new JarFile(jar);
            
            // A stream that is not a package is rejected before anything is moved or unpacked. The
            // finally block then deletes the temporary file.
            if (pckg.getJarEntry("WASP-INF/package.xml") == null)
                throw new PackageException("Package doesn't contain deployment descriptor file WASP-INF/package.xml");
            
            pckg.close();
            // Install only: reinstall and force are false, load and deleteSource are true, so an
            // existing package with the same name makes canInstall fail.
            newPckg = reinstallPackageInternal(context, disabled, jar, false, false, true, true);
        } finally {
            if (pckg != null) 
                pckg.close();
            jar.delete();
        }
        return newPckg;
    }
    
    /**
     * Every client package belongs to the root context. The timestamp taken from the source URL
     * also becomes part of the cache directory name, so a rebuilt jar maps to a new directory.
     */
    private void loadClientPackage(Package newPckg) throws DeploymentException, IOException, Exception{
        // All client packages are registered in the default context
        String context = "";

        if(newPckg == null) {
            throw new DeploymentException("Internal error: newPckg parameter is null");
        }
        URL pckgUrl = (URL)classPathPackages.get(newPckg);
        // create timestamp for cache
        long pckgTimestamp = getClientPackageTimestamp(pckgUrl);
        if(pckgUrl == null){
            throw new DeploymentException("Internal error: classPathPackages doesn't contain package " + newPckg);
        }
        Context cxt = (Context)contexts.get(context);
        if(cxt == null){
            throw new DeploymentException("Internal error: context " + context + " doesn't exist");
        }
        Builder builder = cxt.ddBuilder;
        if(builder == null){
            throw new DeploymentException("Internal error: builder for context " + context + " doesn't exist");
        }

        QName packageQname = new QName(newPckg.targetNamespace,newPckg.name);

        // load package to builder
        builder.setResolvingMode(0);

        // The first read uses mode 0. If migration changes the descriptor, it is serialised to
        // memory and read back from those bytes under the cache directory's file URL, so no file
        // needs to exist yet.
        DeploymentDescriptor dd = builder.read(packageQname);
        boolean migrated = DescriptorMigrator.migrate(dd);

        if (migrated) {
            //serialize migrated deployment descriptor and reread it
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Writer writer = Writer.createWriter();
            writer.write(dd, outputStream);
            outputStream.close();
            ((BuilderImpl) builder).remove(packageQname);
            // Get pre-created client package directory
            String pckgDirName = dd.getName() + (dd.getVersion() == null ? "0" : dd.getVersion().getVersionString()) + "_" + pckgTimestamp;
            // The same name rule as loadWithCache. For example, name "Foo", version "1.0" and
            // timestamp 12345 give appDir/Foo1.0_12345. A missing version gives "0", and a
            // timestamp of -1 gives "Foo1.0_-1".
            File pckgDir = new File(appDir, pckgDirName);
            //now we need to reread it
            File ddFile = new File(pckgDir,PackageHelper.DD_FILE_PATH);
            dd = builder.read(PackageHelper.toURL(ddFile).toExternalForm(), new ByteArrayInputStream(outputStream.toByteArray()));
        }
        // The final read by QName uses resolving mode 1, so the descriptor passed on has its
        // dependencies resolved.
        builder.setResolvingMode(1);

        dd = builder.read(packageQname);
        if(dd == null) {
            throw new DeploymentException("Internal error: DD is null");
        }

        // Chooses between writing the descriptor, configuration and policy under appDir, and
        // registering a configuration built only in memory.
        if(useCache){
            loadWithCache(newPckg, dd, pckgUrl, migrated, pckgTimestamp);
        }else{
            loadWithoutCache(newPckg, dd, pckgUrl);
        }
    }

    private void loadWithCache(Package newPckg, DeploymentDescriptor dd, URL pckgUrl, boolean migrated, long pckgTimestamp) throws DeploymentException, IOException, Exception {
        // Get pre-created client package directory
        String pckgDirName = dd.getName() + (dd.getVersion() == null ? "0" : dd.getVersion().getVersionString()) + "_" + pckgTimestamp;
        // Materialises a client package under appDir so that its configuration can be loaded from
        // a file. The descriptor's location is pointed at this directory before anything is
        // written.
        File pckgDir = new File(appDir, pckgDirName);
        File ddFile = new File(pckgDir,PackageHelper.DD_FILE_PATH);

        File configFile = new File(pckgDir,PackageHelper.WASP_CONFIG_FILE_PATH);
        // activate so the DD location can be set - setting of DD location is necessary for proper update of dependencies
        ((DeploymentDescriptorImpl)dd).setCanSetLocation(true);
        dd.setLocation(PackageHelper.toURL(ddFile).toExternalForm());

        // lock file
        File lock = new File(pckgDir.getAbsolutePath()+"lock");
        // A sibling file named after the directory path plus "lock", for example
        // appDir/Foo1.0_12345lock, coordinates writers. An existing directory means waiting for
        // the lock to be released. Winning createLock means writing the files and deleting the
        // lock in finally. Losing means waiting for the current holder.
        if (pckgDir.exists()) {
            // Wait until the directory is unlocked
            PackageHelper.waitingForUnlock(lock);
            configurator.update(configFile);
        } else if (PackageHelper.createLock(lock)) {
            // Create necessary files: deployment descriptor, configuration and policy.
            try{
                // An unchanged descriptor is copied byte for byte from its URL. A migrated one is
                // written from the object, so the cached file matches what the builder holds.
                if(!migrated){
                    writeDDfromUrl(pckgUrl, pckgDir);
                } else {
                    writeDDfromDD(pckgUrl, dd ,pckgDir);
                }
                generateConfig(dd, configFile);
                writePolicyFromUrl(pckgUrl, pckgDir);
            }finally{
                //delete lock file
                lock.delete();
            }
            configurator.update(configFile);
        } else {
            PackageHelper.waitingForUnlock(lock);
            configurator.update(configFile);            
        } 
        
        // Encoded with the system context because generateConfig wrote the configuration with
        // systemContext as the package context.
        String pckgID = DescriptorConverter.encodeName(this.systemContext, newPckg.targetNamespace, newPckg.name);
        Configurable configurable = configurator.getConfigurable("config", pckgID);
        if (configurable != null) {
            String policyUrl = new StringBuffer().append(pckgDir.toURL().toExternalForm()).append("/").append("WASP-INF/policy.xml").toString();
            //Fake PackageInfo to send on listener
            Version pckgVersion = dd.getVersion();
            if(pckgVersion == null){
                pckgVersion = new VersionImpl("0");
            }
            Documentation pckgDoc = dd.getDocumentation();            
            if(pckgDoc == null)
                pckgDoc = new DocumentationImpl();
            String pckgDocURL = null;
            if(pckgDoc.getURL() != null){
                pckgDocURL = pckgDoc.getURL().toExternalForm();
            }
            // The package info is built only for the notification and is never stored in the maps.
            // Its dirName is "" and its class space name null, so listeners receive this class's
            // loader. source is a File built from the URL string.
            PackageInfoEx newInfo = new PackageInfoEx(
                    "",
                    newPckg,
                    null,
                    pckgVersion.getVersionString(),
                    pckgDoc.getDisplayName(),
                    pckgDoc.getDescription(),
                    pckgDocURL,
                    pckgDir,
                    new File(((URL)classPathPackages.get(newPckg)).toExternalForm()),
                    ddFile.lastModified(),
                    dd.isLibrary()
            );
            notifyRepositories(configurable, policyUrl, getPolicyAsInputStream(pckgDir), true, newInfo);
        }
    }

    private void loadWithoutCache(Package newPckg, DeploymentDescriptor dd, URL pckgUrl) throws DeploymentException, IOException, Exception {
        // The configuration exists only in memory and is registered under the package URL as its
        // location, so nothing touches the disk.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try{
            ClassLoader classLoader = this.getClass().getClassLoader();
            DescriptorConverter.ddToConfig(dd, output, this.systemContext, this.systemContext, classLoader, false);
        }catch(Exception e){
            log.error("Can't convert DD to config " + dd.getLocation());
            if(output != null)
                output.close();
            throw e;
        }finally{
            if(output != null)
                output.close();
        }

        configurator.update(new ByteArrayInputStream(output.toByteArray()),pckgUrl.toExternalForm());
        
        String pckgID = DescriptorConverter.encodeName(this.systemContext, newPckg.targetNamespace, newPckg.name);
        Configurable configurable = configurator.getConfigurable("config", pckgID);
        if (configurable != null) {
            // lets try to read a policy from jar
            InputStream inputStream = null;
            URL policyURL = null;

            // find policy URL
            String pckg = pckgUrl.toExternalForm();
            // The policy is expected next to the descriptor. For example
            // jar:file:/lib/a.jar!/WASP-INF/package.xml gives the base jar:file:/lib/a.jar!/ and
            // then jar:file:/lib/a.jar!/WASP-INF/policy.xml. If opening it fails, the stream stays
            // null and no policy is registered.
            int index = pckg.indexOf("WASP-INF/package.xml");
            if (index != -1) {
                String base = pckg.substring(0,index);
                policyURL = new URL(new StringBuffer().append(base).append("WASP-INF/policy.xml").toString());
                pckgUrl = policyURL;
                try {
                    inputStream = policyURL.openStream();
                } catch (Exception e){
                    // ignore
                }
            }

            String policyUrl = policyURL != null ? policyURL.toExternalForm() : null;

            //Fake PackageInfo to send on listener
            Version pckgVersion = dd.getVersion();
            if(pckgVersion == null){
                pckgVersion = new VersionImpl("0");
            }
            Documentation pckgDoc = dd.getDocumentation();            
            if(pckgDoc == null)
                pckgDoc = new DocumentationImpl();
            String pckgDocURL = null;
            if(pckgDoc.getURL() != null){
                pckgDocURL = pckgDoc.getURL().toExternalForm();
            }
            // directory is the parent of a File built from the URL string, and the timestamp is 0,
            // because this package has no work copy.
            PackageInfoEx newInfo = new PackageInfoEx(
                    "",
                    newPckg,
                    null,
                    pckgVersion.getVersionString(),
                    pckgDoc.getDisplayName(),
                    pckgDoc.getDescription(),
                    pckgDocURL,
                    new File(((URL)classPathPackages.get(newPckg)).toExternalForm()).getParentFile(),
                    new File(((URL)classPathPackages.get(newPckg)).toExternalForm()),
                    0,
                    dd.isLibrary()
            );
            notifyRepositories(configurable, policyUrl, inputStream, true, newInfo);
        }
    }

    /**
     * Like the generation in loadPackage, but it uses this class's loader instead of a package
     * class loader and always passes the system context. A partial file is deleted before the
     * error is rethrown.
     */
    private void generateConfig(DeploymentDescriptor dd, File configFile) throws Exception {
        FileOutputStream output = new FileOutputStream(configFile);
        try{
            ClassLoader classLoader = this.getClass().getClassLoader();
            DescriptorConverter.ddToConfig(dd, output, this.systemContext, this.systemContext, classLoader, false);
        }catch(Exception e){
            log.error("Can't convert DD to config " + dd.getLocation());
            if(output != null)
                output.close();
            //delete file;
            configFile.delete();
            throw e;
        }finally{
            if(output != null)
                output.close();
        }
    }

    private void writeDDfromUrl(URL packageUrl, File pckgDir) throws DeploymentException{
        try{
            if(!pckgDir.exists())
                pckgDir.mkdirs();
            if(!pckgDir.isDirectory())
                throw new FileNotFoundException(pckgDir + " isn't directory or can't be created");
            // Creates the descriptor file and its WASP-INF parent inside the package directory,
            // then streams the descriptor's bytes into it.
            File ddFile = PackageHelper.createFileWithDirectories(PackageHelper.DD_FILE_PATH,pckgDir);
            FileOutputStream outputStream = new FileOutputStream(ddFile);
            byte[] buffer = new byte[1024];
            InputStream inputStream = packageUrl.openStream();
            int length = 0;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer,0,length);
            }
            outputStream.close();
            // The directory time is set to the descriptor file's time after the copy.
            pckgDir.setLastModified(ddFile.lastModified());
        }catch(Exception e){
            throw new DeploymentException("Error during unpacking package.xml from " + packageUrl.toExternalForm(), e);
        }
    }

    private void writeDDfromDD(URL packageUrl, DeploymentDescriptor dd, File pckgDir) throws DeploymentException {
        try{
            if(!pckgDir.exists())
                pckgDir.mkdirs();
            if(!pckgDir.isDirectory())
                throw new FileNotFoundException(pckgDir + " isn't directory or can't be created");
            File ddFile = PackageHelper.createFileWithDirectories(PackageHelper.DD_FILE_PATH,pckgDir);
            FileOutputStream outputStream = new FileOutputStream(ddFile);
            // Serialises the migrated descriptor object, so the cached file reflects the migration
            // rather than the original bytes at the URL.
            Writer writer = Writer.createWriter();
            writer.write(dd, outputStream);
            outputStream.close();
            pckgDir.setLastModified(ddFile.lastModified());
        }catch(Exception e){
            throw new DeploymentException("Error during unpacking package.xml from " + packageUrl.toExternalForm(), e);
        }
    }

    private void writePolicyFromUrl(URL pckgUrl, File policyDir) throws DeploymentException {
        try{
            InputStream inputStream = null;

            String pckg = pckgUrl.toExternalForm();

            //add jar structure to url for client packages
            if(pckg.startsWith("jndi:")){
                // A jndi: location of a jar is rewritten into jar-URL form, with the prefix and
                // the last ".jar/" or ".jar\" changed, so the policy can be opened as a jar entry.
                pckg = StringHelper.replaceFirst(pckg, "jndi:","jar:file:");
                pckg = StringHelper.replaceLast(pckg, ".jar/", ".jar!/");
                pckg = StringHelper.replaceLast(pckg, ".jar\\", ".jar!\\");
            }

            // A policy is looked for only when the URL contains the descriptor path. When the
            // policy cannot be opened, the method returns without creating the directory or any
            // file.
            int index = pckg.indexOf("WASP-INF/package.xml");
            if (index != -1) {
                String base = pckg.substring(0,index);
                URL policyURL = new URL(new StringBuffer().append(base).append("WASP-INF/policy.xml").toString());
                pckgUrl = policyURL;
                try {
                    inputStream = policyURL.openStream();
                } catch (Exception e){
                    return;
                }
            }

            if(!policyDir.exists())
                policyDir.mkdirs();
            if(!policyDir.isDirectory())
                throw new FileNotFoundException(policyDir + " isn't directory or can't be created");
            // With no stream, for example when the URL lacked the descriptor path, the directory
            // is still ensured but no policy file is written.
            if (inputStream != null) {
                File policyFile = PackageHelper.createFileWithDirectories(PackageHelper.POLICY_FILE_PATH,policyDir);
                FileOutputStream outputStream = new FileOutputStream(policyFile);
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer,0,length);
                }
                outputStream.close();
                inputStream.close();
                policyDir.setLastModified(policyFile.lastModified());
            }
        }catch(Exception e){
            throw new DeploymentException("Error during unpacking policy.xml from " + pckgUrl.toExternalForm(), e);
        }
    }
    
    /**
     * Returns the modification time of the file behind the package URL, or -1 when it is missing,
     * unknown or an I/O error occurs. For a plain file URL it uses that file. For a jar: URL it
     * uses the enclosing jar, for example jar:file:/lib/a.jar!/WASP-INF/package.xml uses
     * /lib/a.jar. Other URLs are first tried wrapped as a jar URL, then by the connection's
     * last-modified value.
     */
    private long getClientPackageTimestamp(URL packageUrl) {
        try{
            if ("file".equals(packageUrl.getProtocol())) {
                File file = new File(packageUrl.getFile());
                if (file.exists())
                    return file.lastModified();
                return -1;
            }
            URLConnection urlConnection = packageUrl.openConnection();
            if (urlConnection instanceof JarURLConnection) {
                JarURLConnection jarURLConnection = (JarURLConnection) urlConnection; 
                File jarFile = new File(jarURLConnection.getJarFile().getName());
                if (jarFile.exists())
                    return jarFile.lastModified();
                return -1;
            }
            URL url = new URL("jar", packageUrl.getHost(), new File(packageUrl.getFile()).toURL().toExternalForm());
            urlConnection = url.openConnection();
            if (urlConnection instanceof JarURLConnection) {
                JarURLConnection jarURLConnection = (JarURLConnection) urlConnection; 
                File jarFile = new File(jarURLConnection.getJarFile().getName());
                if (jarFile.exists())
                    return jarFile.lastModified();
                return -1;
            }
            // A last-modified value of zero or less means the time is unknown, and it is mapped to
            // -1 like the other failures.
            if (packageUrl.openConnection().getLastModified() <= 0)
                return -1;
            return packageUrl.openConnection().getLastModified();
        }catch(IOException e){
            return -1;
        }
    }

    
    /**
     * Rejects a namespace and name that are already registered in a related context. Installing to
     * the root compares against every context. Otherwise the target context and every context
     * below it are checked, and then every ancestor up to the root.
     */
    private void canInstall(String context, String targetNamespace, String name) throws DeploymentException{

        // For example "system/components" becomes "system/components/". The root "" becomes "/",
        // which the loop below treats as installation into the application directory.
        String tmpContext = context.replace(File.separatorChar,'/') + "/";
        //test if we can register package, it there is no other package registered with same name.
        //As part of package path it can appear only on end.
        Iterator contexts = this.contexts.keySet().iterator();
        while(contexts.hasNext()){
            String c = (String)contexts.next();
            if(tmpContext.equals("/")){
                //we want to install package to application directory, so we must test only same name
                Package newPckg = new Package(c,targetNamespace,name);
                if(packageIDs.containsKey(newPckg)){
                    throw new DeploymentException(
                            "Package ["+targetNamespace+"]"
                            +"["+name+"] is already installed in ["+
                            c+"] context"
                            );
                }
                continue;
            }
            // tested context can have tmp context as prefix and one / more.
            // system/context can't be installed if system/context/test exists also system/context/test is can be installed

            String tmpc = c + "/";
            // Appending "/" prevents false prefix matches. Target "a/b/" matches contexts "a/b"
            // and "a/b/c" but not "a/bc".
            if(tmpc.startsWith(tmpContext)){
                //there is tested sub context or same
                Package newPckg = new Package(c,targetNamespace,name);
                if(packageIDs.containsKey(newPckg)){
                    throw new DeploymentException(
                            "Package ["+targetNamespace+"]"
                            +"["+name+"] is already installed in ["+
                            c+"] context"
                            );
                }
            }
        }

        // tested package can have parent package
        // we must go from parent contexts to the package

        while(tmpContext.length() > 0){
            // Strips one level per pass. For "system/components/" the checked contexts are
            // "system/components", then "system", then "", and then the loop ends.
            int index = tmpContext.lastIndexOf("/");
            if(index != -1){
                tmpContext = tmpContext.substring(0,index);
            }else{
                tmpContext = "";
            }
            Package newPckg = new Package(tmpContext,targetNamespace,name);
            if(packageIDs.containsKey(newPckg)){
                throw new DeploymentException(
                        "Package ["+targetNamespace+"]"
                        +"["+name+"] is already installed in ["+
                        tmpContext+"] context"
                        );
            }
        }
    }

    /**
     * Fills the work directory from a package jar. Both the descriptor and the directory are
     * stamped with the jar's time, which updateDir later compares to detect a newer jar.
     */
    private void unpackPackage(DeploymentDescriptor dd, File workDir, File source) throws IOException{        
        JarInputStream fromStream = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try{
            fromStream = new JarInputStream(new FileInputStream(source));
            //if TRUE then package is client package
            if(dd.isClientPackage()){
                //exclude class files
                String[] excludeSuffix = {new String(".class")};
                // For a client package, class files are not extracted. Instead the whole jar is
                // copied into the lib directory, where initializeClassLoader picks it up.
                PackageHelper.unpack(fromStream, workDir,false, excludeSuffix);
                
                //create lib directory
                File lib = new File(workDir,PackageHelper.WASP_LIB_FILE_PATH);
                if(!lib.exists())
                    lib.mkdirs();
                if(!lib.isDirectory())
                    throw new FileNotFoundException(lib + " isn't directory or can't be created");

                //copy source file to lib directory
                inputStream = new FileInputStream(source);
                File jar = new File(lib,source.getName());
                outputStream = new FileOutputStream(jar);
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer,0,length);
                }
                outputStream.close();
                jar.setLastModified(source.lastModified());
                lib.setLastModified(source.lastModified());
            }else{
                //copy all files from jar
                PackageHelper.unpack(fromStream, workDir);
            }
            File ddFile = new File(workDir, PackageHelper.DD_FILE_PATH);
            ddFile.setLastModified(source.lastModified());
            workDir.setLastModified(source.lastModified());            
            
            //may exist if user creates package jar manually without configuration
            File configFile = new File(workDir, PackageHelper.WASP_CONFIG_FILE_PATH);
            // A wasp.xml inside the jar is removed, so loadPackage always generates the
            // configuration from the descriptor.
            if(configFile.exists()){
                configFile.delete();
            }
        }finally{
            if(fromStream != null)
                fromStream.close();
            if(outputStream != null)
                outputStream.close();
            if(inputStream != null)
                inputStream.close();
        }
    }
    
    /**
     * deploys package to context
     * @param context context where the package is deployed
     * @param disabled true if package should be disabled after deployment
     * @param jar
     */
    public synchronized Package installPackage(String context, boolean disabled, File jar) throws PackageException, IOException {
        // Install only: an existing package with the same name fails canInstall. The package is
        // loaded immediately, and its source may be deleted if the package is later uninstalled or
        // the install is rolled back.
        return reinstallPackageInternal(context, disabled, jar, false, false, true, true);
    }
    
    /**
     * Applies or removes every configuration entry whose reference location equals that of the
     * package's configurable. It then registers or removes the policy and calls the package
     * listeners. A repository that cannot be found is simply left null, and that is an error only
     * when a matching entry actually needs it.
     */
    private void notifyRepositories(Configurable config, String policyUrl, InputStream policy, boolean install, PackageInfo packageInfo) throws DeploymentException {
        WaspSerializationHelper.clearProperties();
        String referenceLocation = config.getReferenceLocation();
        ModuleRepository moduleRepository = null;
        TransportRepository transportRepository = null;
        InterceptorRepository interceptorRepository = null;
        HeaderProcessorRepository headerProcessorRepository = null;
        EncodingRepository encodingRepository = null;
        SerializationRepositoryImpl serializationRepository = null;
        PortTypeMappingRegistry portTypeMappingRegistry = null;
        Dispatcher dispatcher = null;
        HandlerRepository handlerRepository = null;
        IListenerRepository listenerRepository = null;        
        IPolicyManager policyManager = null;

        // InstanceNotFoundException is swallowed on purpose for each lookup, so a package with no
        // entries of a given kind can still be deployed without that repository.
        try { moduleRepository = (ModuleRepository)org.garnetor.wasp.Context.getInstance(ModuleRepository.class.getName()); } catch (InstanceNotFoundException e) {}
        try { transportRepository = (TransportRepository)org.garnetor.wasp.Context.getInstance(TransportRepository.class.getName()); } catch (InstanceNotFoundException e) {}
        try { interceptorRepository = (InterceptorRepository)org.garnetor.wasp.Context.getInstance(InterceptorRepository.class.getName()); } catch (InstanceNotFoundException e) {}
        try { 
            listenerRepository = (IListenerRepository)org.garnetor.wasp.Context.getInstance("org.ixretia.wasp.webservice.ListenerRepository");
        } catch (InstanceNotFoundException e) {}
        try { headerProcessorRepository = (HeaderProcessorRepository)org.garnetor.wasp.Context.getInstance("com.garnetor.xmlrpc.header.HeaderProcessorRepository"); } catch (InstanceNotFoundException e) {}
        try { encodingRepository = (EncodingRepository)org.garnetor.wasp.Context.getInstance("com.garnetor.xmlrpc.encoding.EncodingRepository"); } catch (InstanceNotFoundException e) {}
        try { serializationRepository = (SerializationRepositoryImpl)org.garnetor.wasp.Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository"); } catch (InstanceNotFoundException e) {}
        try { portTypeMappingRegistry = (PortTypeMappingRegistry)org.garnetor.wasp.Context.getInstance(PortTypeMappingRegistry.class.getName()); } catch (InstanceNotFoundException e) {}
        try { dispatcher = (Dispatcher)org.garnetor.wasp.Context.getInstance("com.garnetor.wasp.server.Dispatcher"); } catch (InstanceNotFoundException e) {}
        try { handlerRepository = (HandlerRepository)org.garnetor.wasp.Context.getInstance("wasp.core.jaxrpc_handler_repository");} catch (InstanceNotFoundException e) {}
        try { policyManager = (IPolicyManager)org.garnetor.wasp.Context.getInstance("org.ixretia.wasp.policy.PolicyManager"); } catch (InstanceNotFoundException e) {}

        // On install, class spaces are added before any other entry kind. On uninstall they are
        // removed only after every other entry and after the listeners, so those entries always
        // find their class spaces.
        if (install) {
            Configurable[] entries = configurator.getTopEntries("classSpace");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    // Each entry kind uses the same filter: only entries whose reference location
                    // equals the package's are touched, so other packages' entries with the same
                    // names stay in place.
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            ClassSpaceHelper.addClassSpace(entries[i]);
                        } catch (Exception e) {
                            throw new DeploymentException("Error during updating ClassSpaces", e);
                        }
                    }
                }
            }
        }

        Configurable[] entries = configurator.getTopEntries("module");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (moduleRepository == null) {
                        throw new DeploymentException("ModuleRepository is null.");
                    }
                    try {
                        if (install)
                            moduleRepository.addModule(entries[i]);
                        else
                            moduleRepository.removeModule(entries[i].getName());
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating ModuleRepository", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("transport");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (transportRepository == null) {
                        throw new DeploymentException("TransportRepository is null.");
                    }
                    try {
                        if (install)
                            transportRepository.addTransport(entries[i], true);
                        else
                            transportRepository.removeTransport(entries[i].getName());
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating TransportRepository", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("interceptor");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (interceptorRepository == null) {
                        throw new DeploymentException("InterceptorRepository is null.");
                    }
                    try {
                        if (install) {
                            interceptorRepository.addInterceptor(entries[i]);
                        } else {
                            interceptorRepository.removeInterceptor(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating InterceptorRepository", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("InterceptorChain");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (interceptorRepository == null) {
                        throw new DeploymentException("InterceptorRepository is null.");
                    }
                    try {
                        if (install) {
                            interceptorRepository.addChain(entries[i]);
                        } else {
                            interceptorRepository.removeChain(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating InterceptorRepository", e);
                    }
                }
            }
        }
        
        entries = configurator.getTopEntries("listener");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (listenerRepository == null) {
                        throw new DeploymentException("ListenerRepository is null.");
                    }
                    try {
                        if (install) {
                            listenerRepository.addListener(entries[i]);
                        } else {
                            listenerRepository.removeServiceEndpointListener(entries[i].getName());
                            listenerRepository.removeServiceClientListener(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating ListenerRepository", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("HeaderInstance");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (headerProcessorRepository == null)
                        throw new DeploymentException("HeaderProcessorRepository is null.");
                    try {
                        if (install)
                            headerProcessorRepository.addHeaderProcessor(entries[i]);
                        else
                            headerProcessorRepository.removeHeaderProcessor(entries[i].getName());
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating HeaderProcessorRepository", e);
                    }
                }
            }
        }

        // Headers and Handlers entries are handled together, and each matching entry goes to both
        // the header processor repository and the handler repository. Both repositories must be
        // present.
        List allEntries = new ArrayList();
        allEntries.addAll(Arrays.asList(configurator.getTopEntries("Headers")));
        allEntries.addAll(Arrays.asList(configurator.getTopEntries("Handlers")));
        for(Iterator it = allEntries.iterator(); it.hasNext(); ) {
            Configurable entry = (Configurable)it.next();
            if ((entry.getReferenceLocation() != null) && entry.getReferenceLocation().equals(referenceLocation)) {
                if (headerProcessorRepository == null)
                    throw new DeploymentException("HeaderProcessorRepository is null.");
                if (handlerRepository == null)
                    throw new DeploymentException("HandlerRepository is null.");
                try {
                    if (install) {
                        headerProcessorRepository.addHeaderProcessorDeclaration(entry);
                        handlerRepository.registerHandlerChain(entry);
                    }
                    else {
                        headerProcessorRepository.removeHeaderProcessorDeclaration(entry.getName());
                        handlerRepository.unregisterHandlerChain(entry);
                    }
                } catch (Exception e) {
                    throw new DeploymentException("Error during updating HeaderProcessor(Handler)Repository", e);
                }
            }
        }

        entries = configurator.getTopEntries("encoding");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (encodingRepository == null)
                        throw new DeploymentException("EncodingRepository is null.");
                    try {
                        if (install)
                            encodingRepository.addEncoding(entries[i]);
                        else
                            encodingRepository.removeEncoding(entries[i].getName());
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating EncodingRepository", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("serialization");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (serializationRepository == null)
                        throw new DeploymentException("SerializationRepository is null.");
                    try {
                        if (install)
                            serializationRepository.addSerialization(entries[i]);
                        else
                            serializationRepository.removeSerialization(entries[i].getName());
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating SerializationRepositoryImpl", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("faultSerialization");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (serializationRepository == null)
                        throw new DeploymentException("SerializationRepository is null.");
                    try {
                        if (install)
                            serializationRepository.addFaultSerialization(entries[i]);
                        else
                            serializationRepository.removeFaultSerialization(entries[i].getName());
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating SerializationRepositoryImpl", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("portTypeMappingRegistryConfig");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (portTypeMappingRegistry == null)
                        throw new DeploymentException("PortTypeMappingRegistry is null.");
                    try {
                        if (install)
                            portTypeMappingRegistry.addPortTypeMappingRegistryConfig(entries[i]);
                        else
                            portTypeMappingRegistry.removePortTypeMappingRegistryConfig(entries[i].getName());
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating PortTypeMappingRegistry", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("ServiceInstance");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (dispatcher == null)
                        throw new DeploymentException("ServiceManager is null.");
                    try {
                        if (install)
                            dispatcher.addServiceInstance(entries[i]);
                        else
                            dispatcher.removeServiceInstance(entries[i].getName());
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating ServiceManager", e);
                    }
                }
            }
        }

        // Service bindings are not added or removed while init runs. Outside init, bindings are
        // added as each package deploys.
        if (!initializing) {
            entries = configurator.getTopEntries("ServiceBinding");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        if (dispatcher == null)
                            throw new DeploymentException("ServiceManager is null.");
                        try {
                            if (install)
                                dispatcher.addServiceBinding(entries[i]);
                            else
                                dispatcher.removeServiceBinding(entries[i].getName());
                        } catch (Exception e) {
                            throw new DeploymentException("Error during updating ServiceManager", e);
                        }
                    }
                }
            }
        }

        if (!initializing) {
            entries = configurator.getTopEntries("GetServiceBinding");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        if (dispatcher == null)
                            throw new DeploymentException("ServiceManager is null.");
                        try {
                            if (install)
                                dispatcher.addServiceBinding(entries[i]);
                            else
                                dispatcher.removeServiceBinding(entries[i].getName());
                        } catch (Exception e) {
                            throw new DeploymentException("Error during updating ServiceManager", e);
                        }
                    }
                }
            }
        }

        entries = configurator.getTopEntries("policyAssertion");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (policyManager == null)
                        throw new DeploymentException("PolicyManager is null.");
                    try {
                        if (install)
                            policyManager.addPolicyElement(entries[i]);
                        else
                            policyManager.removePolicyElement(entries[i]);
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating PolicyManager", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("domainExpression");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (policyManager == null)
                        throw new DeploymentException("PolicyManager is null.");
                    try {
                        if (install)
                            policyManager.addPolicyElement(entries[i]);
                        else
                            policyManager.removePolicyElement(entries[i]);
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating PolicyManager", e);
                    }
                }
            }
        }
        
        // The policy is registered under policyUrl and removed by that URL alone. The stream is
        // closed in every case once this block runs.
        if (policy != null) {
            if (policyManager == null)
                throw new DeploymentException("PolicyManager is null.");
            try {
                if (install)
                    policyManager.addPolicy(policyUrl, policy);
                else
                    policyManager.removePolicy(policyUrl);
            } catch (Exception e) {
                throw new DeploymentException("Error during updating PolicyManager", e);
            } finally {
                if (policy != null) try {policy.close();} catch (IOException e) {;}
            }
        }
        
        // A null package info, as passed when the default client descriptor is resolved, means no
        // listener is called.
        if (packageInfo != null) {
            synchronized(packageListenerRepositoryLock) {
                if (packageListenerRepository.size() != 0) {
                    ClassLoader classLoader = null;
                    // Listeners get the class loader of the package's class space. A lookup
                    // failure, or a package without a class space name, falls back to this class's
                    // loader.
                    if ((packageInfo != null) && (packageInfo.classLoader != null)) {
                        try {
                            classLoader = ClassSpaceHelper.getClassSpace(packageInfo.classLoader).getClassLoader();
                        } catch (Exception e) {
                            classLoader = this.getClass().getClassLoader();
                        }
                    }
                    if (classLoader == null)
                        classLoader = this.getClass().getClassLoader();
                    for (int i = 0; i < packageListenerRepository.size(); i++) {
                        if (install)
                            ((PackageListener)packageListenerRepository.get(i)).onDeploy(packageInfo, classLoader, config);
                        else 
                            ((PackageListener)packageListenerRepository.get(i)).onUndeploy(packageInfo);
                    }                        
                }                    
            }    
        }        
            
        if (!install) {
            entries = configurator.getTopEntries("classSpace");
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].getReferenceLocation() != null) && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            ClassSpaceHelper.removeClassSpace(entries[i].getName());
                        } catch (Exception e) {
                            throw new DeploymentException("Error during updating ClassSpaces", e);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Undeploys package from context
     * @param pckg package to undeploy
     * @param force if is true, package is undeployed, although other packages depends on that
     * @throws PackageException
     */
    public synchronized void uninstallPackage(Package pckg, boolean force) throws PackageException {
        // Synchronized form that also deletes the package source from the application directory.
        uninstallPackage(pckg, force, true);
    }
    
    /**
     * The dependents check in updateDependencies runs before anything else changes, so a refused
     * uninstall leaves the package fully installed. After that, repositories are notified, then
     * the package is removed from the context list, the builder cache and both maps, and finally
     * the work directory, optionally the source, and the configurator are updated.
     */
    public void uninstallPackage(Package pckg, boolean force, boolean deleteSource) throws PackageException {
        try{
            if(pckg == null)
                throw new DeploymentException("Please, specify a package to undeploy");
            
            if(pckg.context == null)
                throw new DeploymentException("Please, specify a package context");
            
            if(pckg.targetNamespace == null)
                throw new DeploymentException("Please, specify a package targetNamespace");
            
            if(pckg.name == null)
                throw new DeploymentException("Please, specify a package name");

            log.info("Uninstalling package "
                    +"["+ pckg.context+"]"
                    +"["+pckg.targetNamespace+"]"
                    +"["+pckg.name+"]");

            String lowerContext = pckg.context;

            // Unknown packages are rejected here. This lookup also supplies the directory and
            // dirName used for removing the files below.
            PackageInfoEx infoEx = (PackageInfoEx)packageIDs.get(pckg);
            if(infoEx == null){
                throw new DeploymentException(
                        "Package "
                        +"["+lowerContext+"]"
                        +"["+pckg.targetNamespace+"]"
                        +"["+pckg.name+"]"
                        +" isn't installed"
                        );
            }
            
            updateDependencies(pckg, force);
            
            // Repositories are notified only when the configurator still holds the package's
            // configurable, which is looked up under the same encoded ID used at load time.
            String pckgID = DescriptorConverter.encodeName(lowerContext, pckg.targetNamespace, pckg.name);
            Configurable configurable = configurator.getConfigurable("config", pckgID);
            if (configurable != null) {
                String policyUrl = null;
                try {
                    policyUrl = new StringBuffer().append(infoEx.directory.toURL().toExternalForm()).append("/").append("WASP-INF/policy.xml").toString();
                } catch (MalformedURLException e) {}
                notifyRepositories(configurable, policyUrl, getPolicyAsInputStream(infoEx.directory), false, infoEx);
            }            
            
            Context cxt = (Context)contexts.get(lowerContext);
            if(cxt == null)
                throw new DeploymentException("Can't find context: " + lowerContext);

            // Matched by Package equality, and only the first match is removed.
            for(int i=0; i< cxt.packages.size(); i++){
                if (((PackageInfoEx)cxt.packages.get(i)).pckg.equals(pckg)){
                    cxt.packages.remove(i);
                    break;
                }
            }


            PackageInfoEx pckgInfoEx = (PackageInfoEx) packageIDs.get(pckg);
            if (pckgInfoEx != null) {
                try {
                    File ddFile = new File(pckgInfoEx.directory,PackageHelper.DD_FILE_PATH);
                    ((BuilderImpl)cxt.ddBuilder).remove(PackageHelper.toURL(ddFile).toExternalForm());
                } catch (MalformedURLException e) {
                    log.error("Internal error: can't remove package from builder " + pckg);
                }
            }
            
            // Rebuilds the key exactly as registerPackage formed it: the dirName alone in the root
            // context, otherwise context + "/" + dirName.
            if(packages.remove("".equals(lowerContext) ? infoEx.dirName : lowerContext +'/'+infoEx.dirName) == null)
                log.error("Internal error: packages doesn't contain package " + lowerContext +'/'+infoEx.dirName);
            if(packageIDs.remove(pckg) == null)
                log.error("Internal error: package IDs doesn't contain package " + pckg);

            PackageHelper.deleteDir(infoEx.directory);
            // Directory sources are deleted recursively and jar sources as a single file.
            // resolveDependencies and the scan in updateDir pass false so the application copy
            // survives.
            if (deleteSource) {
                if(infoEx.source.isDirectory())
                    PackageHelper.deleteDir(infoEx.source);
                else
                    infoEx.source.delete();
            }

            // A configurator failure arrives as RuntimeWrappedException and is mapped to a
            // PackageException like the deployment failures.
            this.configurator.update();

        }catch (DeploymentException e){
            throw new PackageException(e);
        }catch(RuntimeWrappedException e){
            throw new PackageException("Can't update configurator", e);
        }
    }

    /**
     * Reinstall package specified by jar parameter.
     * Find package in all contexts and in all subcontexts of context
     * if there is no such package reinstall is same as install
     * @param context context of package e.g. system/components
     * @param disabled should package be disabled after deployment
     * @param source source File, source jar file or source directory of package can be specified.
     *               If jar file is specified then it is moved into [WASP HOME]/app/[context]/[package-name][.jar]
     *               otherwise it is copied to the work directory and moved into [WASP HOME]/app/[context].
     *               Source directory or file must exist
     * @param reinstall if true, old version of package with same name in same context is uninstalled
     * @param force if true, then package is undeployed, although other packages depends on that
     * @param load true if package has to be loaded
     * @param deleteSource true if the package source may be deleted when a package is uninstalled
     * @return
     * @throws PackageException is thrown when unregistration of old package failed
     * @throws IOException if there are problems with IO
     */
    public Package reinstallPackageInternal(String context, boolean disabled, File source, boolean reinstall, boolean force, boolean load, boolean deleteSource) throws PackageException, IOException {
        // Runs in two phases. The first validates the context, builds the context chain, reads the
        // new descriptor, optionally uninstalls the old package with the same name, and runs
        // canInstall. A failure there throws before any file is touched. The second phase moves
        // and unpacks the source, registers it, optionally loads it, and rolls back on failure.
        Context cxt = null;
        DeploymentDescriptor dd = null;
        Package pckg = null;
        Package newPckg = null;
        PackageInfoEx infoEx = null;
        File pckgDir = null;
        File newSource = null;

        try{
            //check and read some context information, test if we can unregister old package
            checkContext(context);

            cxt = createContextWithParentContext(context);

            // check new package dd
            cxt.ddBuilder.setResolvingMode(0);
            if(source.isFile()){
                // The descriptor is read straight from the jar, for example
                // jar:file:/tmp/x.jar!/WASP-INF/package.xml. It is then evicted from the builder
                // cache so that registration reads the work copy instead.
                dd = cxt.ddBuilder.read("jar:" + PackageHelper.toURL(source) + "!/" + "WASP-INF/package.xml");
                ((BuilderImpl)cxt.ddBuilder).remove("jar:" + PackageHelper.toURL(source) + "!/" + "WASP-INF/package.xml");
            }else{
                File ddFile = new File(source,PackageHelper.DD_FILE_PATH);
                dd = cxt.ddBuilder.read(PackageHelper.toURL(ddFile).toExternalForm());
                ((BuilderImpl)cxt.ddBuilder).remove(PackageHelper.toURL(ddFile).toExternalForm());
            }
            
            pckg = new Package(context,dd.getTargetNamespace(),dd.getName());

            // The old package is looked up by the same context, namespace and name. Its package
            // info is kept in infoEx so its dependents can be carried over to the new package.
            if(reinstall){
                infoEx = (PackageInfoEx)packageIDs.get(pckg);
                if(infoEx != null){
                    uninstallPackage(pckg, force, deleteSource);
                }
            }
            canInstall(context, dd.getTargetNamespace(), dd.getName());

        }catch(Exception e){
            // when exception is thrown that means that unregistration failed
            throw new PackageException(e);            
        }

        try{
            log.info("Installing package " + source);

            String pckgName = source.getName();

            if(source.isFile()){
                // An uploaded temporary jar takes its name from the descriptor, adjusted by
                // PackageHelper.newName against both the application and work directories.
                if(pckgName.startsWith(TEMPORARY_PACKAGE_FILE_NAME)){
                    pckgName = dd.getName();
                    // try to check name in context, if exists then set different name using new name method
                    pckgName = PackageHelper.newName(cxt.appDirectory, cxt.workDirectory, pckgName);
                }else{
                    // A named jar keeps its base name unless newName reports a clash in work. In
                    // that case, if a jar with the proposed name already exists in the application
                    // directory, a name free in both directories is chosen.
                    if(pckgName.endsWith(".jar"))
                        pckgName = pckgName.substring(0, pckgName.length()-4);
                    //test if that file is not installed (contain old package)
                    String newName = PackageHelper.newName(cxt.workDirectory, pckgName);
                    if(!pckgName.equals(newName)){
                        File newJar = new File(cxt.appDirectory, newName + ".jar");
                        if(newJar.exists()){
                            newName = PackageHelper.newName(cxt.appDirectory, cxt.workDirectory, pckgName);
                        }
                    }
                    pckgName = newName;
                }

                // For example, base name "foo" gives app/<ctx>/foo.jar as the moved source and
                // work/<ctx>/foo.jar/ as the work directory. pckgName then becomes "foo.jar",
                // which is also the key updateDir uses on the next scan.
                newSource = new File(cxt.appDirectory, pckgName + ".jar");
                pckgDir = new File(cxt.workDirectory, pckgName + ".jar");

                PackageHelper.moveTo(source, newSource);
                pckgName = newSource.getName();                                

                //copy work directory from appDirectory
                unpackPackage(dd, pckgDir, newSource);
            }else{
                // A directory source is copied to work first and then moved into the application
                // directory. A name already used in work is replaced by one from newName.
                pckgDir = new File(cxt.workDirectory, pckgName);
                if(pckgDir.exists()){
                    if(pckgName.endsWith(".jar"))
                        pckgName = pckgName.substring(0, pckgName.length()-4);
                    // try to check name in context, if exists then set different name using new name method
                    pckgName = PackageHelper.newName(cxt.appDirectory, cxt.workDirectory, pckgName);
                    pckgDir = new File(cxt.workDirectory, pckgName);
                }
                
                PackageHelper.copyDir(source, pckgDir, false, null);                
                newSource = new File(cxt.appDirectory,pckgName);
                PackageHelper.moveTo(source, newSource);
                pckgName = newSource.getName();
            }

            try{
                // canInstall is skipped because the first phase has already run it.
                newPckg = registerPackage(context,pckgName,pckgDir,newSource, false);
            }catch(DeploymentException e){
                log.error("Can't register package " + newSource);                
                throw e;
            }

            //load package if package can be loaded
            if(load){
                try{
                    newPckg = loadPackage(newPckg,disabled);
                }catch(Exception e){
                    log.error("Can't load package " + newPckg);
                    throw e;
                } finally {
                    // The DAG is cleared after every single load, successful or not, so later
                    // installs do not inherit stale ordering information.
                    qNameDAG.clear();
                }
            }

            // The old package's dependents are carried over, so packages that depended on the
            // replaced version still block a non-forced uninstall of the new one.
            PackageInfoEx newInfoEx = (PackageInfoEx)packageIDs.get(pckg);
            if(infoEx != null)
                newInfoEx.dependents = infoEx.dependents;

        }catch(Exception e){
            // Rollback: a package that got registered is uninstalled with force=true. Otherwise
            // only the work directory and, when deleteSource allows it, the moved source are
            // deleted.
            if(newPckg != null){
                try{                    
                    uninstallPackage(newPckg,true,deleteSource); //true - we prefer to try to uninstall wrong package
                }catch (PackageException ee){
                    throw new PackageException(
                            "Can't install package: "
                            + e.getMessage()
                            + " "
                            + "this wrong package can't be uninstalled: "
                            + ee.getMessage(), e);
                }
            }else if(pckgDir != null){
                PackageHelper.deleteDir(pckgDir);
                if (deleteSource && newSource != null) {
                    if(source.isDirectory())
                        PackageHelper.deleteDir(newSource);
                    else
                        newSource.delete();
                }
            }
            throw new PackageException(e);
        }

        return pckg;
    }
    
    /**
     * Reinstall package specified by jar parameter.
     * Find package in all contexts and in all subcontexts of context
     * if there is no such package reinstall is same as install
     * @param context context of package e.g. system/components
     * @param disabled should package be disabled after deployment
     * @param jar source jar file. This file is moved into [WASP HOME]/app/[context]/[package-name][.jar]
     * @param force if is true, then package is undeployed, although other packages depends on that
     * @return
     * @throws PackageException is thrown when unregistration of old package failed
     * @throws IOException if there are problems with IO
     */    
    public synchronized Package reinstallPackage(String context, boolean disabled, File jar, boolean force) throws PackageException, IOException {
        // Replaces any package with the same namespace and name in this context, then loads the
        // new one. force decides whether dependents may block removing the old one.
        return reinstallPackageInternal(context, disabled, jar, true, force, true, true);
    }

    /**
     * Reinstall package specified by jar parameter.
     * Find package in all contexts and in all subcontexts of context
     * if there is no such package reinstall is same as install
     * @param context context of package e.g. system/components
     * @param disabled should package be disabled after deployment
     * @param fromStream source jar stream.
     * @param force if is true, then package is undeployed, although other packages depends on that
     * @return
     * @throws PackageException is thrown when unregistration of old package failed
     * @throws IOException if there are problems with IO
     */    
    public synchronized Package reinstallPackage(String context, boolean disabled, InputStream fromStream, boolean force) throws PackageException, IOException{
        // Same spooling and check as the stream form of installPackage, but with reinstall set, so
        // an existing package of the same name is uninstalled first.
        File jar = File.createTempFile(TEMPORARY_PACKAGE_FILE_NAME, ".jar");
        jar.deleteOnExit();
        FileOutputStream toStream = new FileOutputStream(jar);

        byte[] buffer = new byte[1000];
        int length = 0;
        while ((length = fromStream.read(buffer)) > 0) {
            toStream.write(buffer,0,length);
        }
        toStream.close();

        Package newPckg = null;
        JarFile pckg = null;
        try{
            pckg = new JarFile(jar);

            if (pckg.getJarEntry("WASP-INF/package.xml") == null)
                throw new PackageException("Package doesn't contain deployment descriptor file WASP-INF/package.xml");
            
            pckg.close();
            newPckg = reinstallPackageInternal(context, disabled, jar, true, force, true, true);
        }finally{
            if (pckg != null)
                pckg.close();
            jar.delete();
        }
        return newPckg;
    }

    public String[] getContexts() {
        synchronized(contexts){
            // Returns a snapshot of the keys, with the root context included as "".
            return (String[])contexts.keySet().toArray(new String[0]);
        }
    }

    /**
     * Returns array of all packages in repository
     * @return array of all packages
     * @see PackageRepository#getAllPackages()
     */
    public PackageInfo[] getAllPackages(){
        // The values are PackageInfoEx objects returned as PackageInfo, and the array is a
        // snapshot.
        synchronized(packages){
            return (PackageInfo[])packages.values().toArray(new PackageInfo[0]);
        }
    }

    /**
     * Returns null for an unknown context and an empty array for a known context without packages.
     */
    public PackageInfo[] getPackages(String context) {
        synchronized(contexts){
            Context cxt = (Context)contexts.get(context);
            if(cxt == null)
                return null;
            else
                return (PackageInfo[])cxt.packages.toArray(new PackageInfo[0]);
        }
    }

    /**
     * Returns information about package
     * @param pckg package
     * @return information about package
     */
    public PackageInfo getPackage(Package pckg) {
        synchronized(packageIDs){
            return (PackageInfo)packageIDs.get(pckg);
        }
    }
    
    /**
     * Returns the nearest registration, starting at the given context and walking up to the root.
     * For example, context "system/components" tries "system/components", then "system", then "".
     * It returns null when none of them match.
     */
    public PackageInfo findPackage(String targetNamespace, String name, String context) {
        String tmpContext = context.replace(File.separatorChar,'/') + "/";
        while(tmpContext.length() > 0){
            int index = tmpContext.lastIndexOf("/");
            if(index != -1){
                tmpContext = tmpContext.substring(0,index);
            }else{
                tmpContext = "";
            }
            Package pckg = new Package(tmpContext,targetNamespace,name);
            PackageInfoEx pckgInfoEx;
            synchronized (packageIDs) {
                pckgInfoEx = (PackageInfoEx)packageIDs.get(pckg);
                if (pckgInfoEx == null)
                    continue;
            }
            return pckgInfoEx;
        }
        return null;
    }

    /**
     * Open input stream and gets the deployment descriptor of package
     * @param pckg package
     * @return input stream of file with deployment descriptor
     * @throws IOException if there are problems with IO
     * @throws FileNotFoundException if deployment descriptor don't exist
     * @see PackageRepository#getPackageDDAsStream(Package)
     */
    public InputStream getPackageDDAsStream(Package pckg) throws IOException {
        // Opens the work copy of the descriptor, and the caller owns the stream. Returns null for
        // an unknown package.
        synchronized(packageIDs){
            PackageInfoEx infoEx = (PackageInfoEx)packageIDs.get(pckg);
            if(infoEx == null) return null;
            return new FileInputStream(new File(infoEx.directory,PackageHelper.DD_FILE_PATH));
        }
    }
    
    public InputStream getPackageDDAsStream(Package pckg, String ddNamespace) throws IOException {
        InputStream in = getPackageDDAsStream(pckg);
        if (in == null)
            return null;
        // Only the three package namespace versions 1.0, 1.1 and 1.2 are converted. Any other
        // value returns the stored descriptor unchanged.
        if (ddNamespace.equals("http://ixretia.com/wasp/package/1.2"))
            in = convert(in, "http://ixretia.com/wasp/package/1.2");
        else if (ddNamespace.equals("http://ixretia.com/wasp/package/1.1"))
            in = convert(in, "http://ixretia.com/wasp/package/1.1");
        else if (ddNamespace.equals("http://ixretia.com/wasp/package/1.0"))
            in = convert(in, "http://ixretia.com/wasp/package/1.0");
        
        return in;
    }
    
    /**
     * Parses the descriptor with a fresh builder, sets the required namespace and writes it back
     * into memory. Any failure is swallowed and gives null, and the input stream is closed only
     * when conversion succeeds.
     */
    protected InputStream convert(InputStream in, String requiredNamespace) {
        ByteArrayInputStream pipe = null;
        try {
            Builder builder = Builder.createBuilder();
            builder.setResolvingMode(0);
            DeploymentDescriptor dd = builder.read("http://wasp", in);
            ((DeploymentDescriptorImpl)dd).setRequiredNamespace(requiredNamespace);
            Writer writer = Writer.createWriter();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writer.write(dd, out);
            pipe = new ByteArrayInputStream(out.toByteArray());
            in.close();
        } catch (Exception ignore) {}
        return pipe;
    }
    /**
     * Reads through the context's builder by QName, so the result comes from that builder's
     * loaders and cache. A null package gives null, and an unknown context throws.
     */
    public DeploymentDescriptor getPackageDDAsObject(Package pckg) throws PackageException {
        try {
            if (pckg == null)
                return null;
            QName packageQname = new QName(pckg.targetNamespace, pckg.name);
            String context = pckg.context;
            Context cxt = null;
            synchronized (contexts) {
                cxt = (Context) contexts.get(context);
            }
            if (cxt == null)
                throw new PackageException("Context " + context + " doesn't exist");
            Builder builder = cxt.ddBuilder;
            if (builder == null)
                throw new PackageException("Builder for context " + context + " doesn't exist");
            return builder.read(packageQname);
        } catch (IllegalArgumentException e) {
            throw new PackageException("Can't get deployment descriptor", e);
        } catch (DeploymentException e) {
            throw new PackageException("Can't get deployment descriptor", e);
        }
    }

    public InputStream getPackageAsStream(Package pckg) throws IOException {
        File jar = getPackageAsFile(pckg);
        if (jar == null)
            return null;
        return new FileInputStream(jar);
    }

    public File getPackageAsFile(Package pckg) throws IOException {
        PackageInfoEx infoEx = null;
        synchronized(packageIDs){
            infoEx = (PackageInfoEx)packageIDs.get(pckg);
        }
        if(infoEx  == null){
            return null;
        }
        // A jar source is returned as it is. A directory source is packed into a temporary jar
        // that leaves out the generated WASP-INF/wasp.xml and debug.txt and is deleted when the
        // JVM exits.
        if (infoEx.source.isFile())
            return infoEx.source;
        File jar = File.createTempFile(TEMPORARY_PACKAGE_FILE_NAME, ".jar");
        jar.deleteOnExit();
        JarOutputStream jarStream = new JarOutputStream(new FileOutputStream(jar));
        PackageHelper.pack(infoEx.directory, jarStream, new String[]{"WASP-INF/wasp.xml","debug.txt"});
        jarStream.close();
        return jar;
    }

    public String getSystemContext() {
        return systemContext;
    }

    /**
     * @param context - context where Builder is created
     * @param parent - parent builder for this builder - it can be null
     * @return BuilderImpl - the builder for this directory
     * @throws DeploymentException if builder fails
     */
    private BuilderImpl createBuilder(String context, Builder parent) throws DeploymentException {
        // Create builder for this context
        BuilderImpl ddBuilder = (BuilderImpl)org.ixretia.wasp.dd.Builder.createBuilder();
        // The parent may be null, as for the root context. The loader holds the live packageIDs
        // map plus this context name, so the builder can resolve packages registered after it was
        // created.
        ddBuilder.setParrentBuilder(parent);
        ddBuilder.registerLoader(new DDLoader(packageIDs,context));

        return ddBuilder;        
    }
    
    /**
     * Updates dependencies for pckg package
     * @param pckg
     * @param force
     * @throws DeploymentException
     */
    private void updateDependencies(Package pckg, boolean force) throws DeploymentException {
        // Unless force is set, any dependent path still present in packages blocks the uninstall.
        // Afterwards this package's path is removed from the dependents list of each of its
        // dependencies, and its own dependency list is cleared.
        PackageInfoEx pckgInfoEx = (PackageInfoEx) packageIDs.get(pckg);

        //test if we can uninstall it (there are packages depending on that package)
        if(!force && pckgInfoEx != null){
            Iterator dependants = pckgInfoEx.dependents.iterator();
            while(dependants.hasNext()){
                String path = (String)dependants.next();
                PackageInfoEx tmpPckg = (PackageInfoEx)packages.get(path);
                if(tmpPckg != null){
                    throw new DeploymentException(
                            "Package " + tmpPckg.pckg
                            + " depends on unistalled package."
                            + "(Undeploy this package first)"
                            );
                }
            }
        }
        
        String pckgPath = pckg.context.replace(File.separatorChar,'/') + "/" + pckgInfoEx.dirName;
        if(pckgInfoEx != null){
            Iterator iterator = pckgInfoEx.dependencies.iterator();
            while(iterator.hasNext()){
                String path = (String)iterator.next() ;
                PackageInfoEx tmpPckgInfoEx = (PackageInfoEx)packages.get(path);
                if(tmpPckgInfoEx != null){
                    tmpPckgInfoEx.dependents.remove(pckgPath);
                }else{
                    log.warn(
                            "Undeployed package "
                            + pckg + " has unconsistent dependencies ("+path
                            + " doesn't exist)"
                            );
                }
            }
            // Clearing the list means a second pass over this package, such as during a rollback,
            // finds no links to update.
            pckgInfoEx.dependencies.clear();
        }        
    }
    
    /**
     * Checks context parameter. Context can't be null, can't contain any of .. : * ? \" < > | ~ characters
     * and can't start or end with /
     * @param context
     * @throws DeploymentException
     */
    private void checkContext(String context) throws DeploymentException{
        // For example "a/../b" and "x:y" are rejected because they contain forbidden text, and
        // "/a" and "a/" are rejected by the slash rule. The root "" passes.
        if(context == null)
            throw new DeploymentException("Please, specify a context where to deploy. Context can't be null.");

        String[] notSupportChar = {"..",":","*","?","\"","<",">","|","~"};
        for(int i = 0; i< notSupportChar.length; i++){
            if(context.indexOf(notSupportChar[i]) != -1)
                throw new DeploymentException("Context can't contain any of the following characters .. : * ? \" < > | ~");
        }

        context = context.replace(File.separatorChar, '/');

        if(context.startsWith("/")||context.endsWith("/"))
            throw new DeploymentException("Context can't start or end with /");
    }
    
    /**
     * Returns context info. If context parent contexts don't exist - all parent contexts 
     * and directory structure is created.
     * @param context
     * @return
     * @throws DeploymentException
     * @throws IOException if io fails creating builder
     */
    private Context createContextWithParentContext(String context) throws DeploymentException, IOException {
        // Returns the context, first creating any missing ancestors, their directories under
        // appDir and workDir, and chained builders. For example, "a/b" with only "" registered
        // creates "a" and then "a/b". A context that already exists just gets its directories
        // recreated if they are missing.
        Context cxt = (Context)contexts.get(context);
        if(cxt == null){
            // is the context path valid
            //  for example if there is context system/components/el, we can't deploy to system/components

            if (packages.containsKey(context)) {
                // Only an exact match with a packages key is refused, for example deploying into
                // "system/foo" when the package system/foo exists.
                Package pckg = ((PackageInfoEx)packages.get(context)).pckg;
                throw new DeploymentException("Context path can't begin with some existing package path "+ pckg.context + "/" + pckg.name);
            }

            String tmpContext = context;

            // create parent context
            int index = context.lastIndexOf("/");
            if(index != -1){
                tmpContext = tmpContext.substring(0,index);
            }else{
                // A top-level context's parent is the root. The root is created here if needed, so
                // the recursive call below finds it and returns it directly.
                tmpContext = "";
                // parent context - application directory is not created already, create it
                if(!contexts.containsKey(tmpContext)){
                    try{
                        contexts.put(tmpContext,new Context(new ArrayList(),appDir, workDir, createBuilder(tmpContext, null)));
                    }catch(DeploymentException e){
                        throw new DeploymentException("Can't create builder for appliaction directory " + appDir, e);
                    }
                }
            }
            
            Context subCxt = createContextWithParentContext(tmpContext);

            File cxtAppDir = PackageHelper.createFileWithDirectories(context.replace('/',File.separatorChar) + File.separator, appDir);
            File cxtWorkDir = PackageHelper.createFileWithDirectories(context.replace('/',File.separatorChar) + File.separator, workDir);

            Builder builder = null;
            // The same rule as updateDir: the system context and everything under "system/" share
            // the root builder, and other contexts chain to their parent's builder.
            if(!context.equals(systemContext) && !context.startsWith(systemContext+"/")){
                builder = createBuilder(context,subCxt.ddBuilder);
            }else{
                builder = ((Context)contexts.get("")).ddBuilder;
            }

            cxt = new Context(new ArrayList(),cxtAppDir,cxtWorkDir,builder);
            contexts.put(context,cxt);
        }else{
            //recreate missing context directories
            if(!cxt.appDirectory.exists())cxt.appDirectory.mkdirs();
            if(!cxt.workDirectory.exists())cxt.workDirectory.mkdirs();
        }
        return cxt;
    }    
    
    /**
     * Creates classloader for package from libraries and classes directory of package
     * @param pckg package
     * @return class loader
     * @throws DeploymentException if something fails during creating classloader
     */
    private ClassLoader initializeClassLoader(PackageInfoEx pckg) throws DeploymentException{
        // Builds a loader over the package's lib jars and zips followed by its classes directory.
        // Its parents are the class loaders of the library packages it depends on, or the default
        // service parent when there are none. rememberDependencies must have filled
        // pckg.dependencies first, which loadPackage does before calling this.
        ArrayList arrayList = new ArrayList();

        File lib = new File(pckg.directory, PackageHelper.WASP_LIB_FILE_PATH);
        if(lib.exists()){
            File[] files = lib.listFiles();
            if(files != null){
                for(int i = 0; i < files.length; i++){
                    File file = files[i];
                    if(file.exists()
                            && (  file.getAbsolutePath().endsWith(".jar")
                                || file.getAbsolutePath().endsWith(".zip")
                               )
                    ){
                        try{
                            arrayList.add(PackageHelper.toURL(file));
                        }catch(MalformedURLException e){
                            throw new DeploymentException("Can't get URL from file "+ file.getAbsolutePath(), e);
                        }
                    }
                }
            }
        }

        File classes = new File(pckg.directory, PackageHelper.WASP_CLASSES_FILE_PATH);
        if(classes.exists()){
            try{
                arrayList.add(PackageHelper.toURL(classes));
            }catch(MalformedURLException e){
                throw new DeploymentException("Can't get URL from directory "+ classes.getAbsolutePath(), e);
            }
        }
        
        ArrayList parentClassLoaders = new ArrayList();
        Iterator iterator = pckg.dependencies.iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            PackageInfoEx depenedency =  (PackageInfoEx)packages.get(key);
            if(depenedency.isLibrary){
                try{
                    String referenceLocation = PackageHelper.toURL(depenedency.directory).toExternalForm();
                    // The trailing slash that a directory URL can carry is removed so the
                    // reference location matches a class space key, for example file:/w/lib1/
                    // becomes file:/w/lib1.
                    if(referenceLocation.endsWith("/")) referenceLocation = referenceLocation.substring(0,referenceLocation.length() -1);
                    parentClassLoaders.add(
                            ClassSpaceHelper.getClassSpace(null,referenceLocation).getClassLoader()
                    );
                }catch(MalformedURLException e){
                    throw new DeploymentException("Can't get parent classSpace for package "+ pckg, e);
                }
            }
        }
    
        if(parentClassLoaders.size() == 0)
            parentClassLoaders.add(ClassSpaceHelper.getServiceDefaultParentClassSpace().getClassLoader());
        
        return new WaspClassLoader(
                (URL[])arrayList.toArray(new URL[0]),
                (ClassLoader[])parentClassLoaders.toArray(new ClassLoader[0])
        );
    }
    
    /**
     * Builds the default client descriptor in memory only, with one processing, the client flag,
     * and a location of appDir/DefaultClientPackage4.7/WASP-INF/package.xml. Errors are logged and
     * defaultClientDD then stays null.
     */
    private void createDefaultClientDD(){
        try{
            String context = "";
            Context cxt = (Context)contexts.get(context);
            if(cxt == null){
                throw new DeploymentException("Internal error: context " + context + " doesn't exist");
            }
            Builder builder = cxt.ddBuilder;
            if(builder == null){
                throw new DeploymentException("Internal error: builder for context " + context + " doesn't exist");
            }
            
            defaultClientDD = builder.create(DEFAULT_CLIENT_PACKAGE_NAME, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE, DEFAULT_CLIENT_PACKAGE_VERSION);
            defaultClientDD.addProcessing(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            defaultClientDD.setClientPackage(true);
            defaultClientDD.setLocation(PackageHelper.toURL(appDir).toExternalForm() +
                    DEFAULT_CLIENT_PACKAGE_NAME +
                    DEFAULT_CLIENT_PACKAGE_VERSION +
                    "/" +
                    "WASP-INF/package.xml");
        } catch(Exception e){
            log.error("Cannot create default client deployment descriptor",e);
        }
    }
    
    /**
     * Resolves the dependencies collected during the classpath scan, optionally writes the
     * descriptor to disk, and registers its configuration from memory under the wasp.xml location.
     * Repositories are notified without a policy and without package info, so no listener is
     * called.
     */
    private void resolveDefaultClientDD(){
        String context = "";
        try{
            if (defaultClientDD == null)
                return;
            //Process processing references
            Context cxt = (Context)contexts.get(context);
            if(cxt == null){
                throw new DeploymentException("Internal error: context " + context + " doesn't exist");
            }
            Builder builder = cxt.ddBuilder;
            if(builder == null){
                throw new DeploymentException("Internal error: builder for context " + context + " doesn't exist");
            }            
            // Resolving mode 1 is required here because every classpath package was added as a
            // dependency while registering in mode 0.
            builder.setResolvingMode(1);
            ((BuilderImpl)builder).resolveDependencies(defaultClientDD);
            
            if (serializeDefaultClientDD)
                seralizeDefaulDD();
            
            //Write to configuration
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try{
                ClassLoader classLoader = this.getClass().getClassLoader();
                DescriptorConverter.ddToConfig(defaultClientDD, output, this.systemContext, this.systemContext, classLoader, false);
            }catch(Exception e){
                log.error("Can't convert DD to config " + defaultClientDD.getLocation());
                if(output != null)
                    output.close();
                throw e;
            }finally{
                if(output != null)
                    output.close();
            }

            File pckgDir = new File(appDir, DEFAULT_CLIENT_PACKAGE_NAME
                                    + DEFAULT_CLIENT_PACKAGE_VERSION
                                    + "/"
                                    + "WASP-INF/wasp.xml"
                    );
            configurator.update(
                    new ByteArrayInputStream(output.toByteArray()),
                    PackageHelper.toURL(pckgDir).toExternalForm()
            );            
            
            String pckgID = DescriptorConverter.encodeName(this.systemContext, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE, DEFAULT_CLIENT_PACKAGE_NAME);
            Configurable configurable = configurator.getConfigurable("config", pckgID);
            if (configurable != null) {                
                notifyRepositories(configurable, null, null, true, null);
            }            
        } catch(Exception e){
            log.error("Can't load DD ["+context+"]"
                    +"["+defaultClientDD.getTargetNamespace()+"]"
                    +"["+defaultClientDD.getName()+"]",
                e
            );
        }
    }
    
    /**
     * Writes both the descriptor and the generated configuration under
     * appDir/DefaultClientPackage4.7. A failure is logged and does not stop
     * resolveDefaultClientDD.
     */
    private void seralizeDefaulDD() {
        try{
            File pckgDir = new File(appDir, DEFAULT_CLIENT_PACKAGE_NAME + DEFAULT_CLIENT_PACKAGE_VERSION);
            if(!pckgDir.exists())
                pckgDir.mkdirs();
            if(!pckgDir.isDirectory())
                throw new FileNotFoundException(pckgDir + " isn't directory or can't be created");
            File ddFile = PackageHelper.createFileWithDirectories(PackageHelper.DD_FILE_PATH, pckgDir);
            File configFile = PackageHelper.createFileWithDirectories(PackageHelper.WASP_CONFIG_FILE_PATH, pckgDir);
            FileOutputStream outputStream = new FileOutputStream(ddFile);
            Writer writer = Writer.createWriter();
            writer.write(defaultClientDD, outputStream);
            outputStream.close();
            pckgDir.setLastModified(ddFile.lastModified());
            
            ClassLoader classLoader = this.getClass().getClassLoader();
            FileOutputStream output = new FileOutputStream(configFile);
            DescriptorConverter.ddToConfig(defaultClientDD, output, this.systemContext, this.systemContext, classLoader, false);
            output.close();
        }catch(Exception e){
            log.error("Error during serializing default client package", e);
        }
    }
    
    /**
     * Returns the encoded ID of the default processing only when that processing declares at least
     * one serialization, and null otherwise. The four getDefault…ID methods return the same ID and
     * differ only in which declared kind they test.
     */
    public String getDefaultSerializationID(){
        if(defaultClientDD != null){
            Processing processing = (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            try {
                if(  (processing == null) ||
                        (!DescriptorHelper.getProcessedSerializations(processing).hasNext())
                )
                    return null;
                
                String context = this.systemContext;
                return DescriptorConverter.encodeName(context,DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE,DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            } catch (PublishException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        return null;
    }

    public String getDefaultTransportInterceptorsID(){
        if(defaultClientDD != null){
            Processing processing = (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            try {
                if(  (processing == null) ||
                        (!DescriptorHelper.getProcessedInterceptors(processing).hasNext())
                )
                    return null;

                String context = this.systemContext;
                return DescriptorConverter.encodeName(context,DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE,DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            } catch (PublishException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        return null;
    }

    /**
     * Headers and handlers share one ID, so this simply delegates.
     */
    public String getDefaultHeadersID(){
        return getDefaultHandlersID();
    }

    public String getDefaultHandlersID(){
        if(defaultClientDD != null){
            Processing processing = (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            try {
                // Returns null only when the processing declares neither handlers nor header
                // processors.
                if(  ((processing == null) ||
                        (!DescriptorHelper.getProcessedHandlers(processing).hasNext()))
                     && (!DescriptorHelper.getProcessedHeaderProcessors(processing).hasNext())
                )
                    return null;

                String context = this.systemContext;
                return DescriptorConverter.encodeName(context,DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE,DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            } catch (PublishException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        return null;
    }

    public String getDefaultFaultSerializationID(){
        if(defaultClientDD != null){
            Processing processing = (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            try {
                if(  (processing == null) ||
                        (!DescriptorHelper.getProcessedFaultSerializations(processing).hasNext())
                )
                    return null;

                String context = this.systemContext;
                return DescriptorConverter.encodeName(context,DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE,DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            } catch (PublishException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        return null;
    }

    /**
     * Returns the deployment descriptor builder of the given context
     * @param contextName
     * @return the builder or null if the context doesn't exist
     */
    public Builder getContextBuilder(String contextName){
        // Returns null for an unknown context name.
        Context context = (Context)this.contexts.get(contextName);
        return context == null ? null : context.ddBuilder;
    }
    
    public File getApplicationDirectory(){
        return appDir;
    }

    /**
     * Returns the internal map itself rather than a copy, so changes made through it affect the
     * registry.
     */
    public Map getPackagesMap(){
        return packages;
    }

    /**
     * Private class for information about registered context
     */
    class Context{
        /**
         * Holds one registered context. Several contexts may hold the same Builder instance, since
         * the root, system and system subcontexts share one.
         */
        public ArrayList packages; //List of packages installed into that context
        public File appDirectory; // e.g. WASP_Home/[application_directory]/system/components
        public File workDirectory; // e.g. WASP_Home/[work_directory]/system/components
        public Builder ddBuilder; // builder

        public Context(ArrayList packages, File appDirectory, File workDirectory, Builder ddBuiler){
            this.packages = packages;
            this.appDirectory = appDirectory;
            this.workDirectory = workDirectory;
            this.ddBuilder = ddBuiler;
        }

        public String toString(){
            return "[app dir: " + appDirectory.toString()
            + "][work dir: " + workDirectory.toString();
        }
    }
    
    /**
     * Returns null when the package has no policy file. The stream is handed to
     * notifyRepositories, which closes it after registering or removing the policy.
     */
    private InputStream getPolicyAsInputStream(File pckgDir) {
        try {
            File policyFile = new File(pckgDir, PackageHelper.POLICY_FILE_PATH);
            if (!policyFile.exists())
                return null;
            return new FileInputStream(policyFile);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
