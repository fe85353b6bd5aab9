/*
 * Builds deployment descriptors by parsing XML through a DOM builder that can track source
 * locations and validate against configured schemas. It then resolves each descriptor's
 * dependencies recursively, either by qualified name or by location. The nested factory reads
 * parser flags and namespace-to-schema mappings from the "preferences"/"main" configuration and
 * creates builders with a URI loader registered. Parsed descriptors are kept in a cache keyed both
 * by qualified name and by location, so repeated reads and cyclic lookups reuse one object. The
 * parent descriptor, the resolving mode and the chain of parent builders are shared state that
 * steer how relative locations and missing dependencies are handled.
 */
package com.ixretia.wasp.dd;

import com.garnetor.debug.Category;
import com.garnetor.xml.DocumentBuilderFactory;
import com.garnetor.xml.LocationAwareDocumentBuilder;
import com.ixretia.wasp.PreferencesConfig;
import com.ixretia.wasp.dd.xml.XMLUtils;
import com.ixretia.wasp.errors.ErrorMsgHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Loader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DeploymentDescriptor builder class, using builder pattern.
 */
public class BuilderImpl extends Builder {
    /**
     * Shared logger for schema lookup failures found while constructing builders.
     */
    private static final Category log = Category.getCategory("com.ixretia.wasp.dd.BuilderImpl");
    
    /**
     * Configured once in the constructor; createDDFromStream may swap in a non-validating builder
     * for a single parse without changing this field.
     */
    private LocationAwareDocumentBuilder documentBuilder;


        /**
         * Copy of the factory's namespace URI to schema location map; createDDFromStream checks a
         * root namespace against its keys to decide whether to validate.
         */
        private Map schemas = new HashMap(3);
    /**
     * Loaders in lookup order; registerLoader inserts at the front, so the most recently
     * registered loader is asked first.
     */
    private Vector loaders = new Vector();
    /**
     * Descriptor against which loaders resolve names and relative URIs; set by the first
     * descriptor finalized and reset before each location-based dependency read.
     */
    private DeploymentDescriptor parentDD = null;
    /**
     * Holds the last loader tried by a read call.
     */
    private Loader loader = null;

    /**
     * Compared against Builder's RESOLVE_NODEPS, RESOLVE_ACCESSIBLE and RESOLVE_ALL to choose how
     * strictly dependencies are checked.
     */
    private int resolvingMode;

    /**
     * Cache of every descriptor read or handed to resolveDependencies by this builder.
     */
    private DDCache parsedDescriptors = new DDCache();

    /**
     * Builder factory class.
     */
    public static class BuilderFactoryImpl
            implements BuilderFactory {
        /**
         * Both flags fall back to false when the preferences omit them or reading them throws.
         */
        private boolean locationAware = false;
        private boolean validating = false;
        private Map schemas = new HashMap(3);

        public BuilderFactoryImpl() {
            loadDefaultParserSetting();
        }

        /**
         * Only settings named "deploymentDescriptor" are applied; if several match, the last one
         * wins, and a duplicate namespace URI in the schema list likewise keeps its last location.
         */
        private void loadDefaultParserSetting() {

            Configurable defaultConfigurable = Configurator.getConfigurable("preferences", "main");
            // The PreferencesConfig class is loaded once and cached in a static field for later
            // narrowing.
            PreferencesConfig defaultConfig = (PreferencesConfig) defaultConfigurable.narrow(preferencesConfigClass == null ? (preferencesConfigClass = loadClass("com.ixretia.wasp.PreferencesConfig")) : preferencesConfigClass);
            PreferencesConfig.DefaultParserSetting parserSetting[] = defaultConfig.getDefaultParserSettings();
            if (parserSetting != null) {
                for (int j = 0; j < parserSetting.length; j++) {
                    PreferencesConfig.DefaultParserSetting defaultParserSetting = parserSetting[j];
                    if ("deploymentDescriptor".equals(defaultParserSetting.getName())) {
                        try {
                            locationAware = defaultParserSetting.isLocationAware();
                        } catch (Exception e) {
                            locationAware = false;
                        }
                        try {
                            validating = defaultParserSetting.isValidating();
                        } catch (Exception e) {
                            validating = false;
                        }
                    }
                }
            }
            PreferencesConfig.Schema schemas[] = defaultConfig.getSchemas();
            if (schemas != null) {
                for (int j = 0; j < schemas.length; j++) {
                    PreferencesConfig.Schema schema = schemas[j];
                    this.schemas.put(schema.getNamespaceURI(), schema.getSchemaLocation());
                }
            }
        }

        /**
         * Each builder starts with a URI loader; loaders registered later are tried before it.
         */
        public Builder createBuilder()
                throws DeploymentException {
            Builder builder = new BuilderImpl(this);
            builder.registerLoader(new UriLoader());
            return builder;
        }

        public boolean isLocationAware() {
            return locationAware;
        }

        public void setLocationAware(boolean locationAware) {
            this.locationAware = locationAware;
        }

        public boolean isValidating() {
            return validating;
        }

        public void setValidating(boolean validating) {
            this.validating = validating;
        }

        public Map getSchemas() {
            return schemas;
        }

        public void setSchemas(Map schemas) {
            // Stores the given map itself; builders created afterwards copy it in their
            // constructor.
            this.schemas = schemas;
        }

        static Class preferencesConfigClass;

        /**
         * Turns a missing class into an Error, so configuration loading fails hard instead of
         * throwing a checked exception.
         */
        static Class loadClass(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }

    /**
     * Fallback builder asked when this one cannot find a dependency; the QName search walks the
     * whole chain, which it casts to BuilderImpl at each step.
     */
    private Builder parrentBuilder = null;

    /**
     * Validation is kept only if at least one schema location resolves and opens; otherwise, or if
     * the parser rejects the schemaSource property, the document builder is made non-validating.
     */
    private BuilderImpl(BuilderFactoryImpl builderFactory)
            throws DeploymentException {
        DocumentBuilderFactory docFactory;
        try {
            docFactory = (DocumentBuilderFactory) DocumentBuilderFactory.newInstance();
            docFactory.setNamespaceAware(true);
            docFactory.setValidating(builderFactory.isValidating());
            docFactory.setLocationAware(builderFactory.isLocationAware());
            this.schemas = new HashMap(builderFactory.getSchemas());

            //Wasp installation path
            String homedl = Wasp.getWaspLocation();
            // The trailing slash makes relative schema locations resolve inside the install
            // directory: base "file:/opt/wasp" with "schemas/a.xsd" gives
            // "file:/opt/schemas/a.xsd", while "file:/opt/wasp/" gives
            // "file:/opt/wasp/schemas/a.xsd".
            if (homedl != null && !homedl.endsWith("/")) {
                homedl = new StringBuffer().append(homedl).append("/").toString();
            }

            // Local list of reachable schema URLs; it shadows the schemas field, which still holds
            // every configured location.
            ArrayList schemas = new ArrayList();
            for (Iterator it = this.schemas.values().iterator(); it.hasNext();) {
                String schemaLocationRaw = (String) it.next();
                URL url = null;
                try {
                    if (homedl != null) {
                        url = new URL(new URL(homedl), schemaLocationRaw);
                    } else {
                        url = new URL(schemaLocationRaw);
                    }
                    //The URL is pointing to existing resource 
                    InputStream is = null;
                    // The stream is opened and closed at once only to prove the resource exists;
                    // unreachable schemas are logged and left out instead of failing construction.
                    try {
                        is = url.openStream();
                        is.close();
                        if (url != null) schemas.add(url.toExternalForm());

                    } catch (IOException e) {
                        log.error(new StringBuffer().append("Failed to read schema document: ")
                                  .append(e.getMessage()).toString());
                    }
                } catch (MalformedURLException e) {
                    log.error(new StringBuffer().append("Invalid schema location: ")
                              .append(schemaLocationRaw).toString(), e);
                }
            }

          
            if (schemas.size() > 0) {
                try {
                    // Standard JAXP property that hands the parser a list of schema sources to
                    // validate against.
                    docFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource",
                                            schemas.toArray(new String[0]));
                }
                catch (IllegalArgumentException ex) {
                    docFactory.setValidating(false);
                }
            } else {
                docFactory.setValidating(false);
            }

            this.documentBuilder = (LocationAwareDocumentBuilder) docFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            throw new DeploymentException(e);
        }
    }

    /**
     * Two-way index of parsed descriptors: qNameMap points at the newest entry for a qualified
     * name, and older entries with that name are chained through next and previous links.
     */
    public class DDCache {
        public class Entry {
            public DeploymentDescriptor dd = null;
            /**
             * Set only after full resolution in RESOLVE_ALL mode; unfinalized entries are resolved
             * again on the next read.
             */
            public boolean finalized = false;
            public Entry nextWithSameQName = null;
            public Entry previousWithSameQName = null;
            public QName qName;
            public String uri;

            public Entry(DeploymentDescriptor dd, QName qName, String uri, boolean finalized) {
                this.dd = dd;
                this.qName = qName;
                this.uri = uri;
                this.finalized = finalized;
            }
        }

        private HashMap qNameMap = new HashMap();
        private HashMap uriMap = new HashMap();

        public Entry getByQName(QName qName) {
            return (Entry) qNameMap.get(qName);
        }

        public Entry getByUri(String uri) {
        	return (Entry) uriMap.get(uri);
        }

        /**
         * Null is ignored. The new entry heads the chain for its name, so a name lookup returns
         * the most recently put descriptor, and a second descriptor with the same location
         * replaces the first in uriMap.
         */
        public void put(DeploymentDescriptor dd) {

            if (dd != null) {
            	QName qName = new QName(dd.getTargetNamespace(), dd.getName());
            	String uri = dd.getLocation();

                Entry el = new Entry(dd, qName, uri, false);
				if (qNameMap.containsKey(qName)) {
					Entry e = (Entry) qNameMap.get(qName);
					el.nextWithSameQName = e;
					e.previousWithSameQName = el;
					qNameMap.put(qName, el);
				} else {
					qNameMap.put(qName, el);
				}
                uriMap.put(uri, el);
            }
        }

		/**
		 * Drops the whole chain for the name and also every location index entry that belonged to
		 * it.
		 */
		public void removeByQName(QName qName) {
		   Entry el = (Entry) qNameMap.get(qName);
		   qNameMap.remove(qName);
		   while (el != null) {
			  uriMap.remove(el.uri);
			  el = el.nextWithSameQName;
		   }
		}

		/**
		 * Unlinks only the entry with this location from its chain while removing the name key
		 * from qNameMap.
		 */
		public void removeByUri(String uri) {
   		   Entry el = (Entry) uriMap.get(uri);
   		   if (el != null) {
			 uriMap.remove(uri);                               
			 qNameMap.remove(el.qName);
			 if (el.previousWithSameQName != null)
				el.previousWithSameQName.nextWithSameQName = el.nextWithSameQName; 
			 if (el.nextWithSameQName != null)
				el.nextWithSameQName.previousWithSameQName = el.previousWithSameQName;
		   }       
		}
    }

    /**
     * Builds an empty in-memory descriptor without touching the cache or loaders.
     */
    public DeploymentDescriptor create(String name,
            String targetNamespace, String version) {
        DeploymentDescriptorImpl dd = new DeploymentDescriptorImpl();
        dd.setName(name);
        dd.setTargetNamespace(targetNamespace);
        dd.setVersion(version);
        return dd;
    }

    /**
     * Cache first; on a miss, each loader is asked in order and the first that resolves the name
     * supplies the stream. Returns null if no loader resolves it, and a cached finalized
     * descriptor is returned without re-resolving.
     */
    public DeploymentDescriptor read(QName ddQName)
            throws DeploymentException {
        DeploymentDescriptor dd = null;
        DDCache.Entry el = parsedDescriptors.getByQName(ddQName);
        if (el == null) {

            for (Enumeration e = loaders.elements(); e.hasMoreElements();) {

                loader = (Loader) e.nextElement();
                String lUri = loader.resolve(parentDD,
                        ddQName);
                if (lUri == null) {
                    continue;
                }
                InputStream is = loader.load(parentDD,
                        lUri);
                try {
                    dd = createDDFromStream(lUri,
                            is);
                } catch (DeploymentException de) {
                    try {
                        is.close();
                    } catch (IOException ioe) {}
                    throw de;
                }
                try {
                    is.close();
                } catch (IOException ioe) {}
                ((DeploymentDescriptorImpl) dd).setCanSetLocation(false);
                // Cached before dependencies are resolved, so a dependency cycle back to this name
                // finds the entry instead of loading it again.
                parsedDescriptors.put(dd);
                break;
            }
            if (dd == null) { return null; }
        } else {
            dd = el.dd;
            if (el.finalized) { return dd; }
        }
        resolveDepsAndFinalizeDescriptor(dd);
        return dd;
    }

    /**
     * Same flow as the name-based read, except the URI is first resolved against the parent
     * descriptor's location; the cache lookup uses the URI as given, before that resolution.
     */
    public DeploymentDescriptor read(String uri)
            throws DeploymentException {
        DeploymentDescriptor dd = null;
        DDCache.Entry el = parsedDescriptors.getByUri(uri);
        if (el != null) {
            dd = el.dd;
            if (el.finalized) { return dd; }
        } else {
            try {
                if (parentDD != null && parentDD.getLocation() != null) {
                    Endpoint relLoc = new Endpoint(parentDD.getLocation());
                    uri = new Endpoint(relLoc, uri).toExternalForm();
                }
                for (Enumeration e = loaders.elements(); e.hasMoreElements();) {
    
                    loader = (Loader) e.nextElement();
                    String lUri = loader.resolve(parentDD,
                            uri);
                    if (lUri == null) {
                        continue;
                    }
                    InputStream is = loader.load(parentDD,
                            lUri);
                    try {
                        dd = createDDFromStream(lUri,
                                is);
                    } catch (DeploymentException de) {
                        try {
                            is.close();
                        } catch (IOException ioe) {}
                        throw de;
                    }
                    try {
                        is.close();
                    } catch (IOException ioe) {}
                    // Records the loader-resolved URI as the location before locking it.
                    dd.setLocation(lUri);
                    ((DeploymentDescriptorImpl) dd).setCanSetLocation(false);
                    parsedDescriptors.put(dd);
                    break;
                }
                if (dd == null) { return null; }
            } catch (MalformedURLException mue) {
                throw new DeploymentException(mue);
            }
        }
        resolveDepsAndFinalizeDescriptor(dd);
        return dd;
    }

    /**
     * Parses a caller-supplied stream without checking the cache or asking loaders; the stream is
     * not closed here and remains the caller's.
     */
    public DeploymentDescriptor read(String uri, InputStream stream)
            throws DeploymentException {
        DeploymentDescriptor dd = null;
        dd = createDDFromStream(uri, stream);
        dd.setLocation(uri);
        ((DeploymentDescriptorImpl) dd).setCanSetLocation(false);
        parsedDescriptors.put(dd);
        resolveDepsAndFinalizeDescriptor(dd);
        return dd;
    }

    /**
     * When validating, the whole stream is buffered so it can be parsed twice: first without
     * validation to read the root namespace, then with a parser chosen by whether that namespace
     * has a configured schema. The resulting location map is passed on to XMLUtils.parseNode with
     * the DOM.
     */
    protected DeploymentDescriptor createDDFromStream(String ddUri, InputStream stream)
            throws DeploymentException {

        DeploymentDescriptor dd = new DeploymentDescriptorImpl();
        Document doc;

        Map locations = new HashMap();
        LocationAwareDocumentBuilder dcBuilder = documentBuilder;
        try {
            if (dcBuilder.isValidating()) {

                javax.xml.parsers.DocumentBuilderFactory docFactory;
                docFactory = DocumentBuilderFactory.newInstance();
                docFactory.setNamespaceAware(true);
                docFactory.setValidating(false);
                DocumentBuilder builder = docFactory.newDocumentBuilder();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // Copies the stream into memory in 4 KB chunks; the later re-wrap of the same
                // bytes replaces the consumed original stream.
                for (int n; (n = stream.read(chunk)) != -1;) buf.write(chunk, 0, n);
                Document d = builder.parse(new ByteArrayInputStream(buf.toByteArray()), ddUri);
                stream = new ByteArrayInputStream(buf.toByteArray());
                Element root = d.getDocumentElement();
                String ns = root.getNamespaceURI();
                // Documents in a namespace without a configured schema are parsed by a fresh
                // non-validating builder with the same namespace and location settings, instead of
                // failing validation.
                if (!schemas.containsKey(ns)) {
                    //try parse without validation
                    DocumentBuilderFactory docFactory2;
                    docFactory2 = (DocumentBuilderFactory) DocumentBuilderFactory.newInstance();
                    docFactory2.setNamespaceAware(dcBuilder.isNamespaceAware());
                    docFactory2.setLocationAware(dcBuilder.isLocationAware());
                    docFactory2.setValidating(false);
                    dcBuilder = (LocationAwareDocumentBuilder) docFactory2.newDocumentBuilder();
                    doc = dcBuilder.parse(new InputSource(stream), locations);
                } else {
                    //parse with validation
                    InputSource is = new InputSource(stream);
                    // The system id lets the validating parser resolve relative references against
                    // the document's URI.
                    is.setSystemId(ddUri);
                    doc = dcBuilder.parse(is, locations);
                }
            } else {
                doc = dcBuilder.parse(new InputSource(stream), locations);
            }
        }
        catch (SAXException e) {
            throw new DeploymentException(ErrorMsgHelper.printSaxException(e), e);
        }
        catch (IOException e) {
            throw new DeploymentException(
                    new StringBuffer().append("I/O operation error: ").append(e.getMessage())
                    .toString(), e);
        }
        catch (ParserConfigurationException e) {
            throw new DeploymentException(e.getMessage(), e);
        }
  
        try {
            // The Endpoint is built only to test whether the URI parses; if it does not, the
            // location is stored with a "file:" prefix, so "conf/a.xml" becomes "file:conf/a.xml".
            Endpoint endp = new Endpoint(ddUri);
            dd.setLocation(ddUri);
        } catch (MalformedURLException mue) {
            dd.setLocation(new StringBuffer().append("file:").append(ddUri).toString());
        }

        XMLUtils.parseNode(dd, doc.getDocumentElement(), locations);
        return dd;
    }

    /**
     * Unless the mode is RESOLVE_NODEPS, each dependency must carry a required version and must
     * not name its own descriptor. It is then looked up and linked if the version and name match.
     * In RESOLVE_ACCESSIBLE mode, lookups that fail or mismatch leave the dependency unlinked
     * instead of throwing. Only RESOLVE_ALL marks the cache entry finalized.
     */
    protected void resolveDepsAndFinalizeDescriptor(DeploymentDescriptor dd) throws DeploymentException {

        // The first descriptor resolved becomes the parent for relative lookups when none has been
        // set.
        if (getParentDD() == null) setParentDD(dd);
        QName ddQName = new QName(dd.getTargetNamespace(), dd.getName());
        if (resolvingMode != RESOLVE_NODEPS) {
            List deps = dd.getDependencies();
            if (deps.size() > 0) {
                for (Iterator it = deps.iterator(); it.hasNext();) {
                    Dependency d = (Dependency) it.next();
                    if (d.getRequiredVersion() == null) {
                        throw new DeploymentException(
                                new StringBuffer().append(dd.getTargetNamespace()).append(":").append(dd.getName()).append(" -> dependency version is missing").toString());
                    }
                    if (ddQName.equals(d.getReferredName())) {
                        throw new DeploymentException(
                                new StringBuffer().append(dd.getTargetNamespace()).append(":").append(dd.getName()).append(" -> Current descriptor called in dependency at ").append(d.getReferredName()
                .toString()).toString());
                    }
                    DeploymentDescriptor ddr = null;
                    String additionalInfo = "";
                    if (d.getLocation() == null) {
                        if (d.getReferredName() == null) {
                            throw new DeploymentException(
                                    new StringBuffer().append(dd.getTargetNamespace()).append(":").append(dd.getName()).append(" -> You must specify either ref or location to read the dependant.").toString());
                        }
                        QName qname = d.getReferredName();
                        additionalInfo = new StringBuffer().append(" (QName=\"").append(qname).append("\")").toString();
                        Builder builder = this;

                        // Walks this builder and then each parent builder in turn until one
                        // returns a descriptor or the chain ends.
                        do {
                            ddr = builder.read(qname);
                            if (ddr != null) { break; }
                            builder = ((BuilderImpl) builder).parrentBuilder;
                        } while (builder != null);
                    } else {
                        // Reset before every location-based read, because nested resolution of an
                        // earlier dependency can leave parentDD pointing at another descriptor;
                        // relative locations must resolve against this one.
                        setParentDD(dd);
                        String uri = d.getLocation().toExternalForm();
                        additionalInfo = new StringBuffer().append(" (URI=\"").append(uri).append("\")").toString();
                        ddr = read(uri);
                        // Only the immediate parent builder is asked for locations, unlike the
                        // full chain walk used for names.
                        if (ddr == null && parrentBuilder != null) {
                            ddr = parrentBuilder.read(uri);
                        }
                    }
                    if (ddr != null) {
                        // The descriptor is accepted only when the required version's
                        // greaterOrEqualThan returns true for the found descriptor's version.
                        if (d.getRequiredVersion().greaterOrEqualThan(ddr.getVersion())) {

                            // A location-only dependency accepts whatever descriptor is found
                            // there; one that also names a descriptor requires the found name to
                            // match.
                            if (d.getReferredName() == null || d.getReferredName().equals(new QName(ddr.getTargetNamespace(), ddr.getName()))) {
                                ((DependencyImpl) d).setReferredDeploymentDescriptor(ddr);
                            } else if (resolvingMode != RESOLVE_ACCESSIBLE) {
                                throw new DeploymentException(
                                        new StringBuffer().append(dd.getTargetNamespace()).append(":").append(dd.getName()).append(" -> descriptor found with on this location with different name").toString());
                            }
                        } else if (resolvingMode != RESOLVE_ACCESSIBLE) {
                            throw new DeploymentException(
                                    new StringBuffer().append(dd.getTargetNamespace()).append(":").append(dd.getName()).append(" -> descriptor found with lower version").toString());
                        }
                    } else {
                        if (resolvingMode != RESOLVE_ACCESSIBLE) {
                            throw new DeploymentException(
                                    new StringBuffer().append(dd.getTargetNamespace()).append(":").append(dd.getName()).append(" -> I couldn't find deployment descriptor").append(additionalInfo).append("of dependant package.").toString());
                        }

                    }
                }
            }
        }

        // The second argument is true for every mode except RESOLVE_ALL.
        XMLUtils.finalizeDescriptor(dd, resolvingMode != RESOLVE_ALL);
        if (resolvingMode == RESOLVE_ALL)//mark the cache entry finalized so it is not processed again
        {
            DDCache.Entry el = parsedDescriptors.getByQName(ddQName);
            // Looked up by name, so the entry found is the newest one cached under this name.
            el.finalized = true;
        }
    }

    /**
     * Null and loaders already present are ignored; a new loader goes to the front so it overrides
     * earlier ones.
     */
    public void registerLoader(Loader loader) {
        if ((loader != null) && !loaders.contains(loader)) {
            loaders.insertElementAt(loader, 0);
        }
    }

    public void unregisterLoader(Loader loader) {
        loaders.remove(loader);
    }

    public int getResolvingMode() {
        return resolvingMode;
    }

    public void setResolvingMode(int resolvingMode) {
        this.resolvingMode = resolvingMode;
    }

    public void setParentDD(DeploymentDescriptor parent) {
        parentDD = parent;
    }

    public DeploymentDescriptor getParentDD() {
        return parentDD;
    }

    public LocationAwareDocumentBuilder getDocumentBuilder() {
        return documentBuilder;
    }

    /**
     * Both remove methods only forget cached entries; descriptors already linked into dependencies
     * keep their references.
     */
    public void remove(QName qname)
	{
		parsedDescriptors.removeByQName(qname);
	}

	public void remove(String uri)
	{
		parsedDescriptors.removeByUri(uri);
	}

    public void setParrentBuilder(Builder builder) {
		this.parrentBuilder = builder;
    }

    public Builder getParrentBuilder() {
        return this.parrentBuilder;
    }

    /**
     * Resolve dependencies for the deployment descriptor
     * @param dd Descriptor to cache and resolve dependencies for
     * @throws DeploymentException
     */
    public void resolveDependencies(DeploymentDescriptor dd) throws DeploymentException{
        parsedDescriptors.put(dd);
        resolveDepsAndFinalizeDescriptor(dd);
    }
}
