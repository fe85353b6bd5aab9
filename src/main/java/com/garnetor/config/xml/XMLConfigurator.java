/*
 * Loads XML configuration documents, indexes their named elements under "tag:name" ids, and hands
 * out cached XMLConfigurable wrappers for those elements. init works out the installation base URL
 * and the main configuration, parses it through prepareConfigFile, reads the work directory from
 * the main config's preferences, parses any extra include files, and then registers itself as
 * listener on a FileConfigAccessor. The accessor's added, changed and removed callbacks feed back
 * into prepareConfigFile and removeConfigFile. All of these share the maps below, keyed by id, by
 * path or by Document, and dirtyConfigs collects documents that flush writes back to disk.
 * Property mappings loaded from properties files translate interface property names to stored
 * names and back. init must run before lookups, and destroy flushes and then drops all loaded
 * state.
 */
package com.garnetor.config.xml;

import com.garnetor.config.XMLConfiguratorConfig;
import com.garnetor.config.accessor.ConfigAccessorEvent;
import com.garnetor.config.accessor.ConfigAccessorListener;
import com.garnetor.config.accessor.file.FileConfigAccessor;
import com.garnetor.config.xml.builtin.BuiltinProxy;
import com.garnetor.debug.Category;
import com.garnetor.util.ElementHelper;
import com.garnetor.util.xml.DOMWriter;
import com.ixretia.wasp.admin.PackageHelper;
import com.ixretia.wasp.config.ConfigurableProxyHandler;
import com.ixretia.wasp.config.MergedConfigurableImpl;
import com.ixretia.wasp.config.RuntimeConfigurableImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.garnetor.util.RuntimeWrappedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLConfigurator implements IConfigurator, ConfigAccessorListener
{
    /**
     * Logger used for duplicate ids, bad mapping entries, proxy lookup failures and swallowed save
     * errors.
     */
    private static final Category cat =
        Category.getCategory("com.garnetor.config.xml.XMLConfigurator");

    /**
     * Passed as the only path in the array handed to FileConfigAccessor.init.
     */
    public static final String CONFIG_FILE_PATH =
        PackageHelper.WASP_CONFIG_FILE_PATH;

    /**
     * Base URL of the installation in external form, kept without a trailing slash; configAdded,
     * configChanged and removeConfigFile strip it from incoming URLs to get relative paths. It is
     * null before init and after destroy.
     */
    String waspURLString;

    /**
     * Set only when wasp.config.location is given, and then to that argument as passed.
     */
    String mainConfigRelativePath;

    /**
     * Typed view of the main document's root element; init reads the work directory preference
     * from it.
     */
    XMLConfiguratorConfig mainConfig;

    /**
     * Created in init only when wasp.location is given; the update methods call it directly.
     */
    FileConfigAccessor fileConfigAccessor = null;

    /**
     * Configured in initializeDocumentBuilder and used to build the single parser below.
     */
    DocumentBuilderFactory configFilesDocumentBuilderFactory;

    /**
     * One parser instance reused for every configuration document, which is why all parsing
     * methods are synchronized.
     */
    DocumentBuilder configFilesDocumentBuilder;

    /**
     * Used as a set of Documents: keys are owner documents marked by setDirty and values are
     * always null. saveChanges writes each key out and then clears the map.
     */
    HashMap dirtyConfigs = new HashMap( 47, 0.75f );
    /**
     * Loaded documents keyed by path: prepareConfigFile uses the path relative to waspURLString,
     * includeConfigFile the full external URL. A present key means the file is already loaded.
     */
    HashMap configs = new HashMap( 47, 0.75f );
    /**
     * Document to source URL; saveChanges writes a dirty document only if it has an entry here, so
     * documents from updateFromStream are never written.
     */
    HashMap configDocumentToURL = new HashMap( 47, 0.75f );
    /**
     * Maps "tag:name" to its Element and "topLevel:path" to a document root; processElementId
     * rejects a second element with the same id across all loaded documents.
     */
    HashMap configIdMap = new HashMap( 47, 0.75f );
    /**
     * Tag name to the list of name attributes registered under that tag, nested ones included;
     * getTopEntries filters the nested ones out.
     */
    HashMap topLevelIdListMap = new HashMap( 47, 0.75f );
    /**
     * Class name to a map from interface property to stored property name, filled by addMapping
     * and read by toStored.
     */
    HashMap mappings = new HashMap( 47, 0.75f );
    /**
     * Same class keys as mappings with each inner map inverted, read by toInterface.
     */
    HashMap reverseMappings = new HashMap( 47, 0.75f );
    /**
     * Document to the base location string that createConfigurable passes to each XMLConfigurable
     * built from that document.
     */
    HashMap documentToReferenceLocation = new HashMap( 11, 0.75f );
    /**
     * Cache of wrappers keyed by Element, so repeated lookups of one element return the same
     * XMLConfigurable.
     */
    protected HashMap tableOfConfigurables = new HashMap( 47, 0.75f );

    /**
     * Mapping resource names already handled; a name is added before loading, so a missing or
     * unreadable resource is not tried again.
     */
    HashSet processedMappings = new HashSet( 47, 0.75f );

    HashMap registeredConfigs = new HashMap( 47, 0.75f );

    // Ignored sections - sections that are not indexed for lookup by
    // getConfigurable( String type, String name ).

    HashSet ignoredSections = new HashSet( 11, 0.75f );

    /**
    * Configuration was initialized WITHOUT specifying the wasp
    * configuration file hence WITHOUT configuration file updates.
    */
    boolean configlessInvocation = false;

    /**
     * Returns null for an unknown id, otherwise the cached or newly built wrapper for the element;
     * the id is "tag:name" or "topLevel:" plus a loaded path.
     */
    public synchronized Configurable getConfigurable( String id )
    {
        Element configElement = (Element) configIdMap.get( id );
        if( configElement == null )
            return null;
        return createConfigurable( configElement, id );
    }

    public Configurable getConfigurable( String type, String name )
    {
        // Builds the id by joining with a colon, e.g. type "service" and name "http" give
        // "service:http".
        return getConfigurable( type + ":" + name );
    }

    /**
     * Resolves the configurable behind a proxy: classes in the builtin set expose it directly, JDK
     * dynamic proxies through their ConfigurableProxyHandler, and any other object yields null.
     */
    public Configurable getConfigurable( Object configProxy )
    {
        if( configProxy == null )
            return null;

        Configurable configurable;

        // The builtin check matches the exact runtime class, so it is done before the general
        // dynamic proxy test.
        if( XMLConfigurable.builtinProxyClasses.contains( configProxy.getClass() ) )
            configurable = ((BuiltinProxy) configProxy).getConfigurable();
        else if( Proxy.isProxyClass( configProxy.getClass() ) )
        {
            try
            {
                // A dynamic proxy whose handler is not a ConfigurableProxyHandler fails this cast,
                // and the catch logs it and rethrows it unchecked.
                ConfigurableProxyHandler handler = (ConfigurableProxyHandler) Proxy.getInvocationHandler( configProxy );
                configurable = handler.getConfigurable();
            } catch( Exception e )
            {
                cat.error( "Error in getConfigurable for proxy:" + configProxy, e );
                throw new RuntimeWrappedException( "Error in getConfigurable for proxy:" + configProxy, e );
            }
        } else
            return null;

        return configurable;
    }

    /**
     * For each name registered under the type, walks up from its element to see whether a named
     * ancestor of the same tag encloses it. For example, with <service name="a"><service
     * name="b"/></service>, "a" climbs to the Document node and is kept, while "b" stops at "a"
     * and is dropped.
     */
    public Configurable[] getTopEntries( String type )
    {
        // An unknown type gives an empty array rather than null.
        List l = (List) topLevelIdListMap.get( type );
        if( l == null )
            return new Configurable[0];
        ArrayList ret = new ArrayList();
        int size = l.size();
        for( int i = 0; i < size; i++ )
        {
            XMLConfigurable conf =
                (XMLConfigurable) getConfigurable( type, (String) l.get( i ) );
            Element e = conf.getConfigElement();
            Node nn = e.getParentNode();
            // The walk ends at the first named ancestor with the same tag, or at the first
            // non-element node, which is the Document for a root-level chain.
            while( nn != null && nn.getNodeType() == Node.ELEMENT_NODE &&
                   !( type == null ? ( (Element) nn ).getAttribute( "name" ).length() > 0 :
                       ( ( (Element) nn ).getTagName().equals( type ) &&
                         ( (Element) nn ).getAttribute( "name" ).length() > 0 ) ) )
                nn = nn.getParentNode();
            // only entries without a named enclosing element of the same type are top entries
            if( nn == null || nn.getNodeType() != Node.ELEMENT_NODE )
                ret.add( conf );
        }
        return (Configurable[]) ret.toArray( new Configurable[ret.size()] );
    }

    /**
     * Looks up the class name with '$' turned into '.', so a nested Outer$Inner matches mapping
     * keys written as Outer.Inner. Then it searches superinterfaces depth first and then the
     * superclass chain, and falls back to the property unchanged. For example, with
     * "com.x.Foo.port=listenPort", a class implementing Foo with no entry of its own maps "port"
     * to "listenPort".
     */
    public String toStored( Class interfaceType, String property )
    {
        HashMap interfaceMapping = null;
        String ret;
        String interfaceName = interfaceType.getName();
        interfaceName = interfaceName.replace( '$', '.' );

        // The recursive calls re-enter this same monitor, which Java allows because object locks
        // are reentrant.
        synchronized( mappings )
        {
            interfaceMapping = (HashMap) mappings.get( interfaceName );
            if( interfaceMapping != null )
            {
                ret = (String) interfaceMapping.get( property );
                if( ret != null )
                    return ret;
            }

            Class[] supers = interfaceType.getInterfaces();
            for( int i = 0; i < supers.length; i++ )
            {
                ret = toStored( supers[i], property );
                // A superinterface that returns the property itself has no mapping for it, so the
                // search moves on to the next one.
                if( ret != null && !ret.equals( property ) )
                    return ret;
            }

            // Interfaces and Object have no superclass, which ends the recursion with the unmapped
            // property.
            interfaceType = interfaceType.getSuperclass();
            if( interfaceType != null )
                return toStored( interfaceType, property );
            else
                return property;
        }
    }

    /**
     * Mirror of toStored that reads reverseMappings with the same search order, turning a stored
     * name back into the interface property.
     */
    public String toInterface( Class interfaceType, String property )
    {
        HashMap interfaceMapping = null;
        String ret;
        String interfaceName = interfaceType.getName();
        interfaceName = interfaceName.replace( '$', '.' );

        // Reads of reverseMappings are guarded by the same mappings monitor that toStored uses.
        synchronized( mappings )
        {
            interfaceMapping = (HashMap) reverseMappings.get( interfaceName );
            if( interfaceMapping != null )
            {
                ret = (String) interfaceMapping.get( property );
                if( ret != null )
                    return ret;
            }

            Class[] supers = interfaceType.getInterfaces();
            for( int i = 0; i < supers.length; i++ )
            {
                ret = toInterface( supers[i], property );
                if( ret != null && !ret.equals( property ) )
                    return ret;
            }

            interfaceType = interfaceType.getSuperclass();
            if( interfaceType != null )
                return toInterface( interfaceType, property );
            else
                return property;
        }
    }

    /**
     * Writes the dirty documents, and logs and swallows any failure, so destroy still resets state
     * after a failed save.
     */
    public void flush()
    {
        try
        {
            saveChanges();
        } catch( Exception e )
        {
            cat.error( e );
        }
    }

    /**
     * Same as init with loadApplications set to true.
     */
    public void init( Map arguments )
    {
        init( arguments, true );
    }


    /**
    * XMLConfigurator source holder must be initialized using <i>arguments</i>
    * mapped properties.
    * The following properties are recognized:
    * <ul>
    * <li><code>wasp.location</code>: Representing a path to the local
    * file system directory of the application server installation</li>
    * <li><code>wasp.config.location</code>: Representing a path to the
    * main configuration file; when missing, the builtin configuration is used</li>
    * <li><code>wasp.config.include</code>: Comma separated list of additional
    * configuration files</li>
    * </ul>
    *
    * @param arguments map of properties
    * @param loadApplications whether the config accessor should load applications
    */
    public void init( Map arguments, boolean loadApplications )
    {
        // Every failure in the body, including the RuntimeExceptions thrown below, ends up wrapped
        // in one RuntimeWrappedException.
        try
        {
            String waspLocationArgument = (String) arguments.get( "wasp.location" );
            String waspConfigLocationArgument = (String) arguments.get( "wasp.config.location" );

            // BEWARE invocation configuration will make configuration accessor
            // inoperative!
            if( waspConfigLocationArgument == null )
                configlessInvocation = true;

            // The parser must exist before prepareConfigFile or includeConfigFile is called below.
            initializeDocumentBuilder();

            URL mainConfiguration;
            String configRelativePath = null;

            // Configless case: the main config is the builtin resource found by the class loader,
            // and the accessor later gets no watched main file.
            if( configlessInvocation )
            {
                // Resolve location of builtin config etc/conf/wasp-builtin.xml
                // and the user given location of the installation

                mainConfiguration =
                    getClass().getClassLoader().getResource( "etc/conf/wasp-builtin.xml" );

                if( mainConfiguration == null )
                    throw new RuntimeException( "Builtin configuration not found." );

                if( waspLocationArgument == null )
                {
                    // Installation location is unknown
                    // try to resolve it from location of builtin config file
                    // BEWARE in case of other installation layout,
                    // there can be a problem!

                    waspURLString = mainConfiguration.toExternalForm();
                    // The suffix check guarantees the strip below is valid. For example,
                    // "file:/opt/wasp/etc/conf/wasp-builtin.xml" minus 21 characters and the slash
                    // gives "file:/opt/wasp/etc", which matches the relative path
                    // "conf/wasp-builtin.xml" set below.
                    if( !waspURLString.endsWith( "conf/wasp-builtin.xml" ) )
                    {
                        throw new RuntimeException( "Wrong builtin configuration's file : " + waspURLString );
                    }
                    // strip "/conf/wasp-builtin.xml" including the leading slash
                    waspURLString =
                        waspURLString.substring( 0,
                                                 waspURLString.length() - "conf/wasp-builtin.xml".length() - 1 );
                }
                else
                {
                    // From wasp.location
                    waspURLString =
                        new java.io.File( waspLocationArgument ).toURL().toExternalForm();

                    // File.toURL ends an existing directory with '/', so "file:/opt/wasp/" becomes
                    // "file:/opt/wasp".
                    while( waspURLString.endsWith( "/" ) )
                        waspURLString =
                            waspURLString.substring( 0, waspURLString.length() - 1 );
                }

                // always conf/wasp-builtin.xml because we are currently without
                // use of wasp.config.location
                configRelativePath = "conf/wasp-builtin.xml";
            } else
            {
                // User configuration case - must be given both wasp.location and wasp.config.location

                File location = new File( waspLocationArgument );

                // With wasp.config.location given but wasp.location missing, the File constructor
                // above throws NullPointerException, which the outer catch wraps.
                waspURLString = location.toURL().toExternalForm();

                // The UNC probe runs only for an existing absolute location; a path starting with
                // two backslashes must be openable as a URL or init fails.
                if( location.exists() && location.isAbsolute() )
                {
                    String test = location.getAbsolutePath();
                    if( test.startsWith( "\\\\" ) )
                    {
                        URL uncTest = new URL( waspURLString );
                        try
                        {
                            InputStream inputStream = uncTest.openStream();
                            inputStream.close();
                        } catch( IOException e )
                        {
                            throw new RuntimeException( "Ixretia Server doesn't support UNC path for the wasp.location property: " + waspLocationArgument );
                        }
                    }
                }

                // Trailing slashes are removed so that "/" can be appended when relative paths are
                // resolved.
                while( waspURLString.endsWith( "/" ) )
                    waspURLString =
                        waspURLString.substring( 0, waspURLString.length() - 1 );

                // Main configuration
                mainConfigRelativePath = waspConfigLocationArgument;

                // An absolute config path is used as is; a relative one is resolved against the
                // base, e.g. "file:/opt/wasp" and "conf/wasp.xml" give
                // "file:/opt/wasp/conf/wasp.xml".
                File configFile = new File( waspConfigLocationArgument );
                if( configFile.isAbsolute() )
                    mainConfiguration = configFile.toURL();
                else
                    mainConfiguration =
                        new URL( waspURLString + "/" + mainConfigRelativePath );

                // Existence is checked on the URL's file part as a local file path.
                if( !new File( mainConfiguration.getFile() ).exists() )
                    throw new RuntimeException( "Can't find configuration: " +
                                                mainConfiguration.getFile() );

                // The relative path is whatever follows the base length, e.g.
                // "file:/opt/wasp/conf/wasp.xml" gives "/conf/wasp.xml", which becomes
                // "conf/wasp.xml" after the leading slash is dropped below.
                configRelativePath =
                    mainConfiguration.toExternalForm().substring( waspURLString.length() );

                if( configRelativePath.startsWith( "/" ) )
                    configRelativePath =
                        configRelativePath.substring( 1 );
            }

            // Load main configuration
            prepareConfigFile( mainConfiguration, configRelativePath, null );

            // We expect user to give us "wasp.*" properties.
            // These are:
            //     wasp.location : path to wasp installation
            //     wasp.config.location : path to master configuration.

            Configurable mainConfigsConfigurable =
                getConfigurable( "topLevel:" + configRelativePath );

            // Without a top-level entry for the main path, init returns before reading
            // preferences, includes or setting up the accessor.
            if( mainConfigsConfigurable == null )
                return;
            // Narrowing gives the typed view of the root; a null result is treated as an internal
            // error.
            mainConfig = (XMLConfiguratorConfig) mainConfigsConfigurable.narrow(
                XMLConfiguratorConfig.class );
            if( mainConfig == null )
                throw new RuntimeException( "Internal Exception: configurable not found" );

            // The work directory preference, or "work" by default, is always appended to the base
            // with '/', e.g. "file:/opt/wasp/work".
            String workURLString = null;
            if( mainConfig.getPreferences() != null )
                workURLString = mainConfig.getPreferences().getWorkDirectory();

            if( workURLString == null )
                workURLString = "work";
            workURLString = waspURLString + '/' + workURLString;


            // Process arguments "wasp.config.include"
            // Include the comma separated list of config files.
            if( arguments.containsKey( "wasp.config.include" ) )
            {
                // Each comma-separated entry is trimmed and blank ones are skipped. Relative
                // entries resolve against the process working directory, and each must be an
                // existing regular file.
                String includes = (String) arguments.get( "wasp.config.include" );
                if( includes != null )
                {
                    StringTokenizer st = new StringTokenizer( includes, "," );
                    while( st.hasMoreTokens() )
                    {
                        String inc = st.nextToken().trim();
                        if( inc.length() == 0 )
                            continue;

                        File incFile = new File( inc );
                        if( !( incFile.exists() && incFile.isFile() ) )
                            throw new RuntimeException( "Include config file doesn't exist: " +
                                                        incFile.getAbsolutePath() );

                        // Include files are keyed by their full URL string, so listing the same
                        // file twice loads it once.
                        includeConfigFile( incFile.toURL() );
                    }
                }
            }


            // The accessor exists only when wasp.location was given; its work directory URL comes
            // from workURLString above.
            if( waspLocationArgument != null )
            {
                // Main configuration started.
                // Set config accessor, except in case of argument wasp.location
                // missing.

                fileConfigAccessor = new FileConfigAccessor();
                // The listener is attached before init, so any event the accessor raises from init
                // already reaches configAdded and configChanged.
                fileConfigAccessor.addConfigAccessorListener( this, null );
                fileConfigAccessor.init(
                    new URL( workURLString ), new String[] { CONFIG_FILE_PATH }, loadApplications );
                // The main config file is watched only in the user configuration case and when
                // applications are loaded.
                if( !configlessInvocation && loadApplications )
                    fileConfigAccessor.addWatchedFile( mainConfiguration );
            }
        } catch( Exception e )
        {
            throw new RuntimeWrappedException( "Fail during initializing configurator ", e );
        }
    }

    public void destroy()
    {
        // Dirty documents are written first, while configDocumentToURL still knows where each one
        // goes.
        flush();

        // The maps are replaced rather than cleared. ignoredSections, the parser and
        // configlessInvocation keep their values.
        waspURLString = null;
        mainConfigRelativePath = null;
        mainConfig = null;
        fileConfigAccessor = null;
        dirtyConfigs = new HashMap( 47, 0.75f );
        configs = new HashMap( 47, 0.75f );
        configDocumentToURL = new HashMap( 47, 0.75f );
        configIdMap = new HashMap( 47, 0.75f );
        topLevelIdListMap = new HashMap( 47, 0.75f );
        mappings = new HashMap( 47, 0.75f );
        reverseMappings = new HashMap( 47, 0.75f );
        documentToReferenceLocation = new HashMap( 11, 0.75f );
        tableOfConfigurables = new HashMap( 47, 0.75f );

        processedMappings = new HashSet( 47, 0.75f );

        registeredConfigs = new HashMap( 47, 0.75f );
    }

    /**
     * Loads an extra document keyed by its full external URL and skips it if already loaded. Its
     * reference location is the URL up to the last slash, e.g. "file:/etc/extra/a.xml" gives
     * "file:/etc/extra".
     */
    private synchronized void includeConfigFile( URL url )
        throws IOException, SAXException
    {
        String configPath = url.toExternalForm();
        if( configs.containsKey( configPath ) )
            return;

        InputSource is = new InputSource( url.openStream() );
        // The system id lets the parser resolve relative references inside the document against
        // its own URL.
        is.setSystemId( configPath );
        Document fileDocument = configFilesDocumentBuilder.parse( is );
        configs.put( configPath, fileDocument );
        configDocumentToURL.put( fileDocument, url );
        processElementId( fileDocument.getDocumentElement(),
                          configIdMap, topLevelIdListMap );
        configIdMap.put( "topLevel:" + configPath,
                         fileDocument.getDocumentElement() );
        int p = configPath.lastIndexOf( "/" );
        if( p >= 0 )
            configPath = configPath.substring( 0, p );
        documentToReferenceLocation.put( fileDocument, configPath );
    }

    /**
     * Parses and indexes a document under its relative path. A path already in configs goes to
     * updateConfigFile, which always throws. The reference location is waspURLString when
     * appRelativePath is null; otherwise it is the URL cut at its second-to-last slash.
     */
    public synchronized void prepareConfigFile( URL url, String configRelativePath, String appRelativePath )
        throws IOException, SAXException
    {
        String urlString = url.toString();
        if( configs.containsKey( configRelativePath ) )
        {
            updateConfigFile( url, configRelativePath );
        } else
        {
            InputSource is = new InputSource( url.openStream() );
            is.setSystemId( urlString );
            Document fileDocument = configFilesDocumentBuilder.parse( is );
            configs.put( configRelativePath, fileDocument );
            configDocumentToURL.put( fileDocument, url );
            processElementId( fileDocument.getDocumentElement(),
                              configIdMap, topLevelIdListMap );
            configIdMap.put( "topLevel:" + configRelativePath,
                             fileDocument.getDocumentElement() );
            if( appRelativePath == null )
                appRelativePath = waspURLString;
            else
            {
                // For example, "file:/opt/wasp/work/apps/a/conf/package.xml" is cut before "/conf"
                // and gives "file:/opt/wasp/work/apps/a". With fewer than two slashes, the event's
                // value is kept.
                int slash = urlString.lastIndexOf( '/' );
                if( slash != -1 )
                    slash = urlString.lastIndexOf( '/', slash - 1 );
                if( slash != -1 )
                    appRelativePath = urlString.substring( 0, slash );
            }
            // Trailing slashes are stripped so the stored location never ends in '/'.
            while( appRelativePath.endsWith( "/" ) )
                appRelativePath =
                    appRelativePath.substring( 0, appRelativePath.length() - 1 );

            documentToReferenceLocation.put( fileDocument, appRelativePath );
        }
    }

    /**
     * Depth-first indexing of an element tree. An element whose tag is ignored is skipped with its
     * whole subtree. An <ignoredSection> element adds its text to ignoredSections, which affects
     * only elements indexed after it. For example, <ignoredSection>log</ignoredSection> placed
     * before <log name="x"> keeps that log element out of the index.
     */
    private void processElementId( Element e, HashMap idMap, Map topLevelIdMap )
    {
        String type = e.getTagName();
        if( ignoredSections.contains( type ) )
            return;

        String name = e.getAttribute( "name" );
        if( "ignoredSection".equals( type ) )
            ignoredSections.add( XMLConfigurable.stringFromNode( e ) );
        else
            if( name.length() > 0 )
            {
                String id = type + ":" + name;
                // Ids are unique across every loaded document, so a second element with the same
                // tag and name aborts the load.
                if( idMap.containsKey( id ) )
                {
                    cat.error( "Duplicated <" + type + " name='" + name + "' ...>" );
                    throw new RuntimeException( "Duplicated <" + type + " name='" + name + "' ...>" );
                }

                idMap.put( id, e );
                // Every named element is listed under its tag, nested ones included; getTopEntries
                // decides later which ones are top-level.
                List l = (List) topLevelIdMap.get( type );
                if( l == null )
                {
                    l = new ArrayList( 4 );
                    topLevelIdMap.put( type, l );
                }
                l.add( name );
            }

        // Unnamed elements are not registered, but their children are still visited.
        for( Node n = e.getFirstChild(); n != null; n = n.getNextSibling() )
            if( n.getNodeType() == Node.ELEMENT_NODE )
                processElementId( (Element) n, idMap, topLevelIdMap );
    }

    private void initializeDocumentBuilder()
    {
        try
        {
            configFilesDocumentBuilderFactory =
                DocumentBuilderFactory.newInstance();
            // Coalescing merges CDATA sections into the surrounding text, and validation is off.
            configFilesDocumentBuilderFactory.setCoalescing( true );
            configFilesDocumentBuilderFactory.setNamespaceAware( true );
            configFilesDocumentBuilderFactory.setValidating( false );
            // Turning off external entities is best effort; a parser that rejects these features
            // is used with its defaults.
            try
            {
                // do not resolve external entities in configuration documents
                configFilesDocumentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                configFilesDocumentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            } catch( ParserConfigurationException e )
            {
                // parser does not support these features
            }

            configFilesDocumentBuilder =
                configFilesDocumentBuilderFactory.newDocumentBuilder();
        } catch( ParserConfigurationException e )
        {
            throw new RuntimeException( "Can not initialize parser for configuration" );
        }
    }

    private String convertBackslash( String s )
    {
        return s.replace( java.io.File.separatorChar, '/' );
    }

    /**
     * Unloads a document under the path relative to waspURLString. A URL outside the base throws,
     * and a path that was never loaded is ignored.
     */
    private void removeConfigFile( URL url, String relativePath )
        throws IOException
    {
        String urlString = url.toExternalForm();

        if( !urlString.startsWith( waspURLString ) )
        {
            throw new RuntimeException( "Can process only configs placed inside " +
                                        waspURLString );
        }

        String configRelativePath = urlString.substring( waspURLString.length() );
        if( configRelativePath.startsWith( "/" ) )
            configRelativePath = configRelativePath.substring( 1 );

        if( configs.containsKey( configRelativePath ) )
        {
            Document fileDoc = (Document) configs.get( configRelativePath );
            configs.remove( configRelativePath );
            configDocumentToURL.remove( fileDoc );
            // Ids are removed before the document entry is gone from the other maps, using the
            // document's own tree.
            removeElementId( fileDoc.getDocumentElement(), configIdMap, topLevelIdListMap );

            String toplevelName = "topLevel:" + configRelativePath;
            configIdMap.remove( toplevelName );
            if( tableOfConfigurables.containsKey( toplevelName ) )
                tableOfConfigurables.remove( toplevelName );

            documentToReferenceLocation.remove( fileDoc );
        }
    }

    /**
     * Removes an id only if the registered element belongs to the same document, so an entry owned
     * by another document is left alone. Cached wrappers of named elements in this tree are
     * dropped too.
     */
    private void removeElementId( Element e, Map idMap, Map topLevelIdMap )
    {
        String name = e.getAttribute( "name" );
        if( name.length() > 0 )
        {
            String key = e.getTagName() + ":" + name;
            Element value = (Element) idMap.get( key );
            if( value != null && value.getOwnerDocument().equals( e.getOwnerDocument() ) )
            {
                idMap.remove( key );
                List l = (List) topLevelIdMap.get( e.getTagName() );
                if( l != null )
                    l.remove( name );
            }

            if( tableOfConfigurables.containsKey( e ) )
                tableOfConfigurables.remove( e );
        }

        for( Node n = e.getFirstChild(); n != null; n = n.getNextSibling() )
            if( n.getNodeType() == Node.ELEMENT_NODE )
                removeElementId( (Element) n, idMap, topLevelIdMap );
    }


    /**
     * Always throws; prepareConfigFile reaches it when a relative path is already loaded.
     */
    private void updateConfigFile( URL url, String relativePath )
    {
        throw new RuntimeException( "Updates to config files not supported" );
    }

    public void setDirty( Element e )
    {
        // Marks the whole owner document; marking several elements of one document leaves one
        // entry.
        dirtyConfigs.put( e.getOwnerDocument(), null );
    }

    /**
     * Writes each dirty document that has a source URL to that URL's file part as UTF-8, using
     * DOMWriter.
     */
    synchronized void saveChanges() throws IOException
    {
        Iterator i = dirtyConfigs.entrySet().iterator();
        while( i.hasNext() )
        {
            Map.Entry e = (Map.Entry) i.next();
            Document d = (Document) e.getKey();

            URL url = (URL) configDocumentToURL.get( d );

            if( url != null )
            {
                String file = url.getFile();
                if( file != null )
                {
                    FileOutputStream outputStream = new FileOutputStream( file );
                    DOMWriter.serialize( d, outputStream, "UTF-8", true );
                    outputStream.close();
                }
            }
        }
        // Clearing happens only after every write succeeds, so a failing write leaves all marks in
        // place for a later flush.
        dirtyConfigs.clear();
    }

    //-----------------------------------------------------------------------------
    // Methodes from ConfigAccessorListener
    //-----------------------------------------------------------------------------

    public void configChanged( ConfigAccessorEvent event ) throws Exception
    {
        // Strips the base from the changed URL, e.g. "file:/opt/wasp/work/x.xml" gives
        // "work/x.xml", and reloads it with the event's application path.
        URL config = event.getConfigURL();

        String configRelativePath = config.toExternalForm();
        if( configRelativePath.startsWith( waspURLString ) )
        {
            configRelativePath = configRelativePath.substring( waspURLString.length() );
            if( configRelativePath.startsWith( "/" ) )
                configRelativePath = configRelativePath.substring( 1 );
            prepareConfigFile( config, configRelativePath, event.getAppRelativePath() );
        } else
            throw new RuntimeException( "Can not process config outside the Ixretia Server location (wasp.location): " +
                                        config.toExternalForm() + ", " + waspURLString );
    }

    /**
     * Same path handling as configChanged; only the error message differs.
     */
    public void configAdded( ConfigAccessorEvent event ) throws Exception
    {
        URL config = event.getConfigURL();

        String configRelativePath = config.toExternalForm();
        if( configRelativePath.startsWith( waspURLString ) )
        {
            configRelativePath = configRelativePath.substring( waspURLString.length() );
            if( configRelativePath.startsWith( "/" ) )
                configRelativePath = configRelativePath.substring( 1 );
            prepareConfigFile( config, configRelativePath, event.getAppRelativePath() );
        } else
            throw new RuntimeException( "Can not process config outside the Ixretia Server location (wasp.location)" );
    }

    public void configRemoved( ConfigAccessorEvent event ) throws Exception
    {
        URL config = event.getConfigURL();
        // The event's application path is passed on, but removeConfigFile works only from the URL.
        removeConfigFile( config, event.getAppRelativePath() );
    }

    public String getWaspLocation()
    {
        // Fails before init and after destroy, which resets the base to null.
        if( waspURLString == null )
            throw new RuntimeException( "Initial required property wasp.location is missing or XML configurator is not initialized" );
        return waspURLString;
    }

    /**
    * Check for updated configuration files in workDir and reload them.
    */
    public void update()
    {
        // Delegates to the accessor, which exists only when init had wasp.location; IOExceptions
        // are swallowed.
        try
        {
            fileConfigAccessor.update();
        } catch( IOException e )
        {
        }
    }


    /**
    * Check for updated configuration file in workDir and reload it.
    */
    public void update( File config )
    {
        try
        {
            // Single-file variant of update; IOExceptions are swallowed in the same way.
            fileConfigAccessor.update( config );
        } catch( IOException e )
        {
        }
    }


    /**
    * Update current configuration when applying configs built within application
    */
    public void update( InputStream config, String configPath )
    {
        try
        {
            // Any failure while parsing or indexing is rethrown unchecked, including a duplicated
            // name.
            updateFromStream( config, configPath );
        } catch( Exception e )
        {
            throw new RuntimeWrappedException( e );
        }
    }

    /**
     * Indexes a document from a stream and records its reference location, but adds it to neither
     * configs nor configDocumentToURL. It therefore has no top-level id, cannot be removed by path
     * and is never written back. Without a system id, relative references inside it are not
     * resolved against any URL.
     */
    private synchronized void updateFromStream( InputStream inputStream, String configPath ) throws IOException, SAXException
    {
        InputSource is = new InputSource( inputStream );
        Document fileDocument = configFilesDocumentBuilder.parse( is );
        processElementId( fileDocument.getDocumentElement(), configIdMap, topLevelIdListMap );
        documentToReferenceLocation.put( fileDocument, configPath );
    }

    protected String getReferenceLocation( Element e )
    {
        // Null for an element from a document this configurator does not track.
        return (String) documentToReferenceLocation.get( e.getOwnerDocument() );
    }

    protected XMLConfigurable createConfigurable( Element configElement )
    {
        // A null name gives a wrapper with a null id; otherwise the id is "tag:name".
        String nameAttr = ElementHelper.getAttribute( configElement, "name" );
        if( nameAttr == null )
            return createConfigurable( configElement, null );
        else
            return createConfigurable( configElement, configElement.getTagName() + ":" + nameAttr );
    }

    protected XMLConfigurable createConfigurable( Element configElement, String id )
    {
        // A cached wrapper is returned whatever id is passed, so the id given on the first call
        // for an element is the one it keeps.
        XMLConfigurable configurable = (XMLConfigurable) tableOfConfigurables.get( configElement );
        if( configurable != null )
            return configurable;

        String relativeConfigLocation = getReferenceLocation( configElement );
        configurable = new XMLConfigurable( configElement, id, this, true, relativeConfigLocation );
        tableOfConfigurables.put( configElement, configurable );
        return configurable;
    }

    public void addMapping( String mappingFile, ClassLoader loader )
    {
        try
        {
            // Keys have the form "fully.qualified.Class.property" and are split at the last dot.
            // For example, "com.x.Foo.port=listenPort" sets mappings["com.x.Foo"]["port"] to
            // "listenPort" and reverseMappings["com.x.Foo"]["listenPort"] to "port". Later entries
            // overwrite earlier ones.
            if( processedMappings.contains( mappingFile ) )
                return;
            processedMappings.add( mappingFile );

            InputStream stream = loader.getResourceAsStream( mappingFile );
            // A missing resource counts as processed and is not looked up again.
            if( stream == null )
                return;

            Properties props = new Properties();
            props.load( stream );

            Iterator i = props.entrySet().iterator();
            while( i.hasNext() )
            {
                Map.Entry e = (Map.Entry) i.next();
                String key = (String) e.getKey();
                String value = (String) e.getValue();

                int classPos = key.lastIndexOf( '.' );
                // -1 means no dot at all and 0 means a leading dot; in both cases there is no
                // class part.
                if( classPos <= 0 )
                {
                    cat.error( "Bad mapping in " + mappingFile + " : " + key +
                               " : no class" );
                    continue;
                }
                String className = key.substring( 0, classPos );
                String classProperty = key.substring( classPos + 1 );

                HashMap interfaceMapping =
                    (HashMap) mappings.get( className );
                if( interfaceMapping == null )
                {
                    interfaceMapping = new HashMap( 5, 0.75f );
                    mappings.put( className, interfaceMapping );
                }
                interfaceMapping.put( classProperty, value );

                interfaceMapping =
                    (HashMap) reverseMappings.get( className );
                if( interfaceMapping == null )
                {
                    interfaceMapping = new HashMap( 5, 0.75f );
                    reverseMappings.put( className, interfaceMapping );
                }
                interfaceMapping.put( value, classProperty );
            }

            if( stream != null )
                stream.close();
        } catch( IOException e )
        {
        }
    }

    /**
    * The XMLConfigurable configElement entry name changes.
    * @param newName new name of configurable element
    * @param configurable the modified configurable
    */
    void replaceName( String newName, XMLConfigurable configurable )
    {
        // Ignored types were never indexed, so there is nothing to rename.
        if( ignoredSections.contains( configurable.getType() ) )
            return;

        // A null name unregisters the current id and list entry without renaming; the element's
        // cached wrapper stays.
        if( newName == null )
        {
            configIdMap.remove( configurable.getType() + ":" + configurable.getName() );
            List l = (List) topLevelIdListMap.get( configurable.getType() );
            if( l != null )
                l.remove( configurable.getName() );
            return;
        }

        // Renaming goes ahead only when the new id is unregistered or registered to this
        // configurable's own element. setName must change what getId returns, so that the new id
        // is the one stored.
        Element el = (Element) configIdMap.get( configurable.getType() + ":" + newName );

        if( el == null || configurable.getConfigElement() == el )
        {
            // The old id and list entry are removed before setName, because both are built from
            // the current name.
            configIdMap.remove( configurable.getType() + ":" + configurable.getName() );
            List l = (List) topLevelIdListMap.get( configurable.getType() );
            if( l != null )
                l.remove( configurable.getName() );
            configurable.setName( newName );
            configIdMap.put( configurable.getId(), configurable.getConfigElement() );
            // A type with no list yet, for example after its last name was removed, gets a new
            // one.
            if( l == null )
            {
                l = new ArrayList( 4 );
                topLevelIdListMap.put( configurable.getType(), l );
            }
            l.add( newName );
        } else
        {
            // A clash with another element's id changes nothing and is reported as an argument
            // error.
            throw new IllegalArgumentException( "Duplicated <" + configurable.getType() +
                                                " name='" + newName + "' ...>" );
        }
    }

    /**
    * Method for creating new runtime configurables for storing non-persistent
    * configuration data.
    * @return RuntimeConfigurableImpl new instance of RuntimeConfigurable
    */
    public Configurable newRuntimeConfigurable()
    {
        // Runtime configurables are not backed by XML, so they are not indexed or saved.
        return new RuntimeConfigurableImpl();
    }


    /**
    * Returns a configurable merging the given configuration with the defaults.
    */
    public Configurable setDefaultsOnConfigurable( Configurable configuration, Configurable defaultConfiguration )
    {
        // The result combines the two configurables given; no XML document is read or indexed.
        return new MergedConfigurableImpl( null, configuration, defaultConfiguration );
    }

    /**
    * Sections with an ignored element name are not indexed by this configurator.
    * Ignored sections can also be declared in configuration files by an
    * <ignoredSection> element holding the section name.
    * @param section name of an ignored section
    */
    public void addIgnoredSection( String section )
    {
        // Affects only elements indexed after this call; ids already registered stay.
        ignoredSections.add( section );
    }
}
