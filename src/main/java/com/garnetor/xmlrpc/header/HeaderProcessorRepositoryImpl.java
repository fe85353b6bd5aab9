/*
 * Keeps, for each processing ID, an entry of four header processor chains (incoming, outgoing,
 * incoming fault and outgoing fault). Entries are built from "Headers" configurations, from a
 * default template, or by copying another entry. load registers the repository as an initial
 * reference, builds the default entry and then every top-level declaration, resolving imports
 * recursively in createHPEntry and filling chains with fillChain. Processor instances, their
 * headers and their schemas are created from "HeaderInstance" configurations on first use and
 * cached by instance name. Chains made by createHeaders or doCopy are recorded in static weak maps
 * with a processing ID and direction, so adding or removing a processor also updates the matching
 * handler chain in the handler repository.
 */
package com.garnetor.xmlrpc.header;

import com.garnetor.debug.Category;
import com.garnetor.util.CopyOnWriteHelper;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.xmlrpc.config.HPRepositoryConfig;
import com.garnetor.xmlrpc.config.HeaderInstanceConfig;
import com.garnetor.xmlrpc.config.HeadersConfig;
import com.ixretia.wasp.webservice.InstanceNameGenerator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;

public class HeaderProcessorRepositoryImpl
  implements HeaderProcessorRepository, Module, CopyOnWriteHelper.CopyingHandler
{
  private static final Category dbg;
  private Map processingIDtoHPEntry;
  /**
   * Static and weakly keyed by chain object: gives the processing ID whose handler chain mirrors a
   * header processor chain, and a mapping can vanish once its chain is no longer strongly
   * reachable.
   */
  private static Map hpchainToprocessingID;
  /**
   * Direction code per chain, set by setupHandlerInfo and passed to the handler repository on both
   * register and unregister.
   */
  private static Map hpchainTodirection;
  /**
   * Template copied into every entry that createHeaders makes; stays null when no default is
   * configured or it failed to build.
   */
  private HPEntry defaultHeaders;
  private Configurable defaultHeadersConfig;
  /**
   * Processor cache keyed by instance name, filled by getHPInstance and addHPInstance.
   */
  private Map instances;
  /**
   * Per-instance-name caches of header and schema descriptors, filled by getHPHeaders and
   * getHPSchemas.
   */
  private Map understandedHeaders;
  private Map usedSchemas;
  private Configurator configurator;
  private static HandlerRepository handlerRepo;
  /**
   * Names whose createHPEntry call is still running; meeting one of them again as an unregistered
   * import means an import cycle.
   */
  private Set creationStack;
  /**
   * Static suffix counter for generated IDs, shared by all repositories.
   */
  private static long entryCount;
  private static final String ENTRY_NAME_PREFIX = "@e";
  private static final String[] emptyStringArray;
  private final CopyOnWriteHelper COW;
  /**
   * Class objects resolved through classForName on first use and then reused.
   */
  static Class hpRepositoryConfigClass;
  static Class headersConfigClass;
  static Class headerInstanceConfigClass;
  static Class headerProcessorClass;

  public HeaderProcessorRepositoryImpl()
  {
    processingIDtoHPEntry = new HashMap(11, 0.75f);

    instances = new HashMap(11, 0.75f);
    understandedHeaders = new HashMap(11, 0.75f);
    usedSchemas = new HashMap(11, 0.75f);

    creationStack = new HashSet(11, 0.75f);

    COW = new CopyOnWriteHelper(this, "@");
  }

  public void load(Configurable moduleConfig)
  {
    // Clearing the static field makes getHandlerRepo look the handler repository up again after a
    // reload.
    handlerRepo = null;
    InitialReferencesRegistrar.addInitialReference("com.garnetor.xmlrpc.header.HeaderProcessorRepository", this);

    InitialReferencesRegistrar.addInitialReference("org.garnetor.xmlrpc.header.HeaderHelper", new HeaderHelperImpl());

    configurator = ((Configurator)Context.getInstance("org.garnetor.config.Configurator"));

    HPRepositoryConfig c = (HPRepositoryConfig)moduleConfig.narrow(hpRepositoryConfigClass == null ? (hpRepositoryConfigClass = classForName("com.garnetor.xmlrpc.config.HPRepositoryConfig")) : hpRepositoryConfigClass);

    String defaultHeadersName = c.getDefaultHeaders();
    if (defaultHeadersName != null) {
      // The default name is looked up among "Headers" configurations; an unknown name is only
      // logged and leaves defaultHeaders null.
      defaultHeadersConfig = Configurator.getConfigurable("Headers", defaultHeadersName);

      if (defaultHeadersConfig == null) {
        dbg.info("Invalid name supplied for default header processors");
      } else {
        defaultHeaders = createHPEntry(defaultHeadersConfig);
        if (defaultHeaders == null) {
          dbg.info("Cannot load default header processors");
        }
      }
    }

    Configurable[] configs = Configurator.getTopEntries("Headers");
    for (int i = 0; i < configs.length; i++) {
      String name = configs[i].getName();
      // createHPEntry registers each entry it builds, imports included, so a declaration already
      // pulled in as an import is skipped later in this loop.
      if (processingIDtoHPEntry.containsKey(name)) continue;
      HPEntry entry = createHPEntry(configs[i]);
      // A null entry is only logged; the remaining declarations are still built.
      if (entry != null) continue;
      dbg.info(new StringBuffer().append("Cannot load header processors configuration ").append(name).toString());
    }
  }

  public void init() {
  }

  /**
   * Only the instance cache and the entries are dropped; the header and schema caches and the
   * static chain maps keep their contents.
   */
  public void destroy() {
    instances.clear();
    processingIDtoHPEntry.clear();
  }

  /**
   * Builds and registers the entry for one declaration, or returns null on failure. Each import
   * comes from processingIDtoHPEntry or is built recursively first. Example: A imports B and B
   * imports A; building A marks A, the recursion into B finds A marked but not registered, so B
   * fails, A's loop breaks, and neither is registered.
   */
  private HPEntry createHPEntry(Configurable c)
  {
    HeadersConfig config = (HeadersConfig)c.narrow(headersConfigClass == null ? (headersConfigClass = classForName("com.garnetor.xmlrpc.config.HeadersConfig")) : headersConfigClass);

    String name = config.getName();

    // tracks entries under construction to detect cyclic imports
    creationStack.add(name);

    HeadersConfig.Import[] imports = config.getImports();
    HPEntry[] im = new HPEntry[imports.length];
    int i;
    for (i = 0; i < imports.length; i++) {
      String ref = imports[i].getRef();

      im[i] = ((HPEntry)processingIDtoHPEntry.get(ref));

      if (im[i] == null) {
        if (creationStack.contains(ref)) {
          dbg.info(new StringBuffer().append("Cyclic dependency detected during initialization of ").append(name).toString());

          break;
        }

        Configurable importedConfig = Configurator.getConfigurable("Headers", ref);
        if (importedConfig == null) {
          dbg.info(new StringBuffer().append("Cannot create headers ").append(ref).append(" - configuration does not exist").toString());

          break;
        }

        im[i] = createHPEntry(importedConfig);
        if (im[i] == null)
        {
          break;
        }
      }
    }

    // The name leaves creationStack before any return, so a later attempt at the same declaration
    // is not reported as a cycle.
    creationStack.remove(name);

    // Every break leaves i below imports.length, so one failed import fails this entry too.
    if (i < imports.length) {
      return null;
    }

    HPEntry retval = new HPEntry();
    retval.name = name;
    // Imported chains are merged first, in import order, so this declaration's own processors
    // follow every imported one.
    for (i = 0; i < im.length; i++) {
      retval.in.importChain(im[i].in);
      retval.defOut.importChain(im[i].defOut);
      retval.defInFault.importChain(im[i].defInFault);
      retval.defOutFault.importChain(im[i].defOutFault);
    }

    HeadersConfig.Headers hdrs = config.getInHeaders();
    // A failing fillChain discards the whole entry, partly filled chains included.
    if ((hdrs != null) && (!fillChain(hdrs, retval.in, name))) {
      return null;
    }

    hdrs = config.getOutHeaders();
    if ((hdrs != null) && (!fillChain(hdrs, retval.defOut, name))) {
      return null;
    }

    hdrs = config.getInFaultHeaders();
    if ((hdrs != null) && (!fillChain(hdrs, retval.defInFault, name))) {
      return null;
    }

    hdrs = config.getOutFaultHeaders();
    if ((hdrs != null) && (!fillChain(hdrs, retval.defOutFault, name))) {
      return null;
    }

    // Only a complete entry is registered; setupHandlerInfo is not called here, so these chains
    // get no processing ID or direction in the static maps.
    processingIDtoHPEntry.put(name, retval);

    return retval;
  }

  /**
   * Stores a ready-made processor under a generated name and returns that name for use with
   * addHeaderProcessor; an instance already under the same name is replaced.
   */
  public String addHPInstance(HeaderProcessor instance)
  {
    String name = InstanceNameGenerator.generateName(instance);

    instances.put(name, instance);
    return name;
  }

  /**
   * Drops only the cached instance; chains that already hold it keep their reference.
   */
  public void removeHPInstance(String name) {
    removeHeaderProcessor(name);
  }

  public String createHeaders() {
    String name;
    synchronized ("@e") {
      name = new StringBuffer().append("@e").append(entryCount++).toString();
    }

    createHeaders(name);

    return name;
  }

  /**
   * Makes an entry under the given name from copies of the template's chains, or from four empty
   * chains without a template. It replaces any entry already under that name and records the
   * chains for handler updates.
   */
  private void createHeaders(String name)
  {
    HPEntry fresh;
    if (defaultHeaders != null) {
      fresh = new HPEntry();
      fresh.name = name;
      fresh.in = new HeaderProcessorChainImpl(defaultHeaders.in);
      fresh.defOut = new HeaderProcessorChainImpl(defaultHeaders.defOut);
      fresh.defInFault = new HeaderProcessorChainImpl(defaultHeaders.defInFault);
      fresh.defOutFault = new HeaderProcessorChainImpl(defaultHeaders.defOutFault);
    } else {
      fresh = new HPEntry();
      fresh.name = name;
      fresh.in = new HeaderProcessorChainImpl();
      fresh.defOut = new HeaderProcessorChainImpl();
      fresh.defInFault = new HeaderProcessorChainImpl();
      fresh.defOutFault = new HeaderProcessorChainImpl();
    }
    processingIDtoHPEntry.put(name, fresh);

    setupHandlerInfo(fresh, name);
  }

  // remembers the processing ID and handler direction of each chain of the entry
  private void setupHandlerInfo(HPEntry entry, String processingID)
  {
    // All four chains point back to one processing ID, which addHPInstanceToHandlerChain and
    // removeHeaderProcessor use to find the handler chain.
    hpchainToprocessingID.put(entry.in, processingID);
    hpchainToprocessingID.put(entry.defOut, processingID);
    hpchainToprocessingID.put(entry.defInFault, processingID);
    hpchainToprocessingID.put(entry.defOutFault, processingID);

    // Incoming gets 1 and outgoing 2, while both fault chains share 12; removal passes the same
    // code to unregisterHandlerBC.
    hpchainTodirection.put(entry.in, new Integer(1));

    hpchainTodirection.put(entry.defOut, new Integer(2));

    hpchainTodirection.put(entry.defInFault, new Integer(12));

    hpchainTodirection.put(entry.defOutFault, new Integer(12));
  }

  /**
   * Appends a processor to the chain, creating the instance from configuration on first use. The
   * chain must be a HeaderProcessorChainImpl, or the cast throws ClassCastException. A null header
   * array becomes empty, and an unknown instance name throws IllegalArgumentException before the
   * chain is touched.
   */
  public void addHeaderProcessor(HeaderProcessorChain hpChainParam, String name, QName[] understoodHeaders, boolean needsBody)
  {
    HeaderProcessorChainImpl hpChain = (HeaderProcessorChainImpl)hpChainParam;

    HPInstance inst = new HPInstance();
    if (understoodHeaders == null) {
      understoodHeaders = new QName[0];
    }
    inst.understandHeaders = understoodHeaders;
    inst.instance = getHPInstance(name);
    if (inst.instance == null) {
      throw new IllegalArgumentException("nonexistent header name");
    }
    inst.needsBody = needsBody;
    // needsBodyCounter counts processors that want the message body; removeHeaderProcessor lowers
    // it again.
    if (inst.needsBody) hpChain.needsBodyCounter += 1;

    // processors and processorNames are parallel lists: each index must hold an instance in one
    // and its name in the other.
    hpChain.processors.add(inst);
    hpChain.processorNames.add(name);
    addHPInstanceToHandlerChain(hpChain, inst, name );
  }

  public void addHeaderProcessor(HeaderProcessorChain hpChainParam, String name, QName[] understoodHeaders)
  {
    addHeaderProcessor(hpChainParam, name, understoodHeaders, false);
  }

  /**
   * Like the appending variant, but inserts at position in both parallel lists and in the handler
   * chain.
   */
  public void addHeaderProcessor(HeaderProcessorChain hpChainParam, String name, QName[] understoodHeaders, int position, boolean needsBody)
  {
    HeaderProcessorChainImpl hpChain = (HeaderProcessorChainImpl)hpChainParam;

    HPInstance inst = new HPInstance();
    if (understoodHeaders == null) {
      understoodHeaders = new QName[0];
    }
    inst.understandHeaders = understoodHeaders;
    inst.instance = getHPInstance(name);
    if (inst.instance == null) {
      throw new IllegalArgumentException("nonexistent header name");
    }
    inst.needsBody = needsBody;
    if (inst.needsBody) hpChain.needsBodyCounter += 1;

    hpChain.processors.add(position, inst);
    hpChain.processorNames.add(position, name);
    addHPInstanceToHandlerChain(hpChain, inst, name , position);
  }

  public void addHeaderProcessor(HeaderProcessorChain hpChainParam, String name, QName[] understoodHeaders, int position)
  {
    addHeaderProcessor(hpChainParam, name, understoodHeaders, position, false);
  }

  /**
   * Each header descriptor is added to the instance and its QName is copied into understandHeaders
   * at the same index. A null header array yields no understood headers, and a null schema array
   * adds no schemas.
   */
  public void addHeaderProcessor(HeaderProcessorChain hpChainParam, String name, HPInstance.Header[] headers, HPInstance.Schema[] schemas, boolean needsBody)
  {
    HeaderProcessorChainImpl hpChain = (HeaderProcessorChainImpl)hpChainParam;

    HPInstance inst = 
      new HPInstance();
    inst.understandHeaders = new QName[headers == null ? 0 : headers.length];
    if (headers != null) {
      for (int i = 0; i < headers.length; i++) {
        inst.addHeader(headers[i]);
        inst.understandHeaders[i] = headers[i].getName();
      }
    }
    if (schemas != null) {
      for (int i = 0; i < schemas.length; i++) {
        inst.addSchema(schemas[i]);
      }
    }
    inst.instance = getHPInstance(name);
    inst.needsBody = needsBody;
    if (inst.needsBody) {
      hpChain.needsBodyCounter += 1;
    }
    if (inst.instance == null) {
      throw new IllegalArgumentException("nonexistent header name");
    }
    hpChain.processors.add(inst);
    hpChain.processorNames.add(name);
    addHPInstanceToHandlerChain(hpChain, inst, name);
  }

  /**
   * Delegates with position -1, the value every appending addHeaderProcessor variant ends up
   * passing.
   */
  public void addHPInstanceToHandlerChain (HeaderProcessorChain hpChain, HPInstance instance ,  String name)
   {
    addHPInstanceToHandlerChain( hpChain, instance , name , -1);
   }

  /**
   * Converts the processor to handler info, sets the direction recorded for the chain, and
   * registers it in the handler chain of the chain's processing ID. The chain must have been
   * recorded by setupHandlerInfo; otherwise the direction lookup returns null and unboxing it
   * throws NullPointerException.
   */
  public void addHPInstanceToHandlerChain (HeaderProcessorChain hpChain, HPInstance instance ,  String name , int position)
  {
   WaspHandlerInfo handlerInfo = HPInstance.toHandlerInfo( instance  , name);
   int direction =( (Integer)hpchainTodirection.get(hpChain)).intValue();
   String processingID =(String) hpchainToprocessingID.get(hpChain);
   handlerInfo.setDirection(direction);
   // This call only fills the static handlerRepo, which is read on the next line.
   getHandlerRepo();
   HandlerRepository.HandlerChainRepresentation repre = 
   handlerRepo.getHandlerChain(processingID);
   repre.registerHandlerBC(handlerInfo, position , true); 
  }

  public void addHeaderProcessor(HeaderProcessorChain hpChainParam, String name, HPInstance.Header[] headers, HPInstance.Schema[] schemas)
  {
    addHeaderProcessor(hpChainParam, name, headers, schemas, false);
  }

  public void addHeaderProcessor(HeaderProcessorChain hpChainParam, String name, HPInstance.Header[] headers, HPInstance.Schema[] schemas, int position, boolean needsBody)
  {
    HeaderProcessorChainImpl hpChain = (HeaderProcessorChainImpl)hpChainParam;

    HPInstance inst = 
      new HPInstance();
    inst.understandHeaders = new QName[headers == null ? 0 : headers.length];
    if (headers != null) {
      for (int i = 0; i < headers.length; i++) {
        inst.addHeader(headers[i]);
        inst.understandHeaders[i] = headers[i].getName();
      }
    }
    if (schemas != null) {
      for (int i = 0; i < schemas.length; i++) {
        inst.addSchema(schemas[i]);
      }
    }
    inst.instance = getHPInstance(name);
    if (inst.instance == null) {
      throw new IllegalArgumentException("nonexistent header name");
    }
    inst.needsBody = needsBody;
    if (inst.needsBody) hpChain.needsBodyCounter += 1;

    hpChain.processors.add(position, inst);
    hpChain.processorNames.add(position, name);
    addHPInstanceToHandlerChain(hpChain, inst, name , position);
  }

  public void addHeaderProcessor(HeaderProcessorChain hpChainParam, String name, HPInstance.Header[] headers, HPInstance.Schema[] schemas, int position)
  {
    addHeaderProcessor(hpChainParam, name, headers, schemas, position, false);
  }

  /**
   * Removes the first processor with this name from both parallel lists at the same index. It
   * lowers needsBodyCounter if that processor needed the body, never below zero, and unregisters
   * the handler by name and direction. An absent name throws IllegalArgumentException before
   * anything changes.
   */
  public static void removeHeaderProcessor(HeaderProcessorChain hpChainParam, String name)
  {
    HeaderProcessorChainImpl hpChain = (HeaderProcessorChainImpl)hpChainParam;

    int index = hpChain.processorNames.indexOf(name);
    if (index == -1) {
      throw new IllegalArgumentException(new StringBuffer().append("header processor named \"").append(name).append("\" is not present in the chain").toString());
    }

    HPInstance hpInstance = (HPInstance)hpChain.processors.get(index);
    hpChain.processors.remove(index);
    hpChain.processorNames.remove(index);
    if ((hpInstance != null) && (hpInstance.needsBody) && (hpChain.needsBodyCounter > 0)) {
      hpChain.needsBodyCounter -= 1;
    }
    String processingID = (String)hpchainToprocessingID.get(hpChain);
    int direction = ((Integer)hpchainTodirection.get(hpChain)).intValue();
    getHandlerRepo();
    HandlerRepository.HandlerChainRepresentation repre = 
      handlerRepo.getHandlerChain(processingID);
    repre.unregisterHandlerBC(name, direction);
  }

  public static String[] getHeaderProcessors(HeaderProcessorChain hpChainParam)
  {
    HeaderProcessorChainImpl hpChain = (HeaderProcessorChainImpl)hpChainParam;

    // Given an empty array, toArray allocates a new String array of the list's size, so callers
    // get a separate array.
    return (String[])hpChain.processorNames.toArray(emptyStringArray);
  }

  /**
   * Reads the instance's "HeaderInstance" configuration once and caches the header descriptors by
   * name. Missing configuration, a bad class space or a class that cannot be loaded return null
   * without caching, so a later call retries.
   */
  HPInstance.Header[] getHPHeaders(String name)
  {
    Vector ret = new Vector();
    HPInstance.Header[] retval = (HPInstance.Header[])understandedHeaders.get(name);

    if (retval == null) {
      Configurable c = Configurator.getConfigurable("HeaderInstance", name);
      if (c == null) {
        dbg.error(new StringBuffer().append("Cannot find configuration for HP instance ").append(name).toString());
        return null;
      }

      HeaderInstanceConfig config = (HeaderInstanceConfig)c.narrow(headerInstanceConfigClass == null ? (headerInstanceConfigClass = classForName("com.garnetor.xmlrpc.config.HeaderInstanceConfig")) : headerInstanceConfigClass);

      String classSpaceName = config.getClassSpaceName();
      ClassSpace classSpace;
      try
      {
        classSpace = ClassSpaceHelper.getClassSpace(classSpaceName, c.getReferenceLocation());
      }
      catch (MalformedURLException e)
      {
        dbg.error(new StringBuffer().append("Cannot create class space for the HP instance ").append(name).toString());
        return null;
      }

      HeaderInstanceConfig.Header[] headers = config.getHeaders();
      // With no headers declared, retval stays null and null is returned without caching.
      if (headers != null) {
        for (int i = 0; i < headers.length; i++)
          try {
            // Direction defaults to in-out; only the exact strings "in" and "out" narrow it, and
            // any other value keeps in-out.
            int direction = HPInstance.Header.DIRECTION_INOUT;
            if (headers[i].getDirection() != null) {
              if (headers[i].getDirection().equals("in")) {
                direction = HPInstance.Header.DIRECTION_IN;
              } else if (headers[i].getDirection().equals("out")) {
                direction = HPInstance.Header.DIRECTION_OUT;
              }
            }

            Class clazz = null;
            if (headers[i].getClazz() != null) {
              // Header classes load through the instance's own class space, the same one
              // getHPInstance creates the processor in.
              clazz = classSpace.getClassLoader().loadClass(headers[i].getClazz());
            }

            HPInstance.Header header = new HPInstance.Header(headers[i].getQname(), headers[i].getType(), clazz, direction);

            ret.add(header);
          } catch (ClassNotFoundException e) {
            dbg.error(new StringBuffer().append("Can't load class for header processor").append(name).toString());
            return null;
          }
        // Copies the collected headers into a typed array and caches it, so later calls skip the
        // configuration.
        retval = new HPInstance.Header[ret.size()];
        retval = (HPInstance.Header[])ret.toArray(retval);
        understandedHeaders.put(name, retval);
        return retval;
      }
    }
    return retval;
  }

  /**
   * Resolves the schema locations declared for an instance to URLs and caches the result by name,
   * with the same null and retry rules as getHPHeaders.
   */
  HPInstance.Schema[] getHPSchemas(String name)
  {
    Vector ret = new Vector();
    HPInstance.Schema[] retval = (HPInstance.Schema[])usedSchemas.get(name);

    if (retval == null) {
      Configurable c = Configurator.getConfigurable("HeaderInstance", name);
      if (c == null) {
        dbg.error(new StringBuffer().append("Cannot find configuration for HP instance ").append(name).toString());
        return null;
      }

      HeaderInstanceConfig config = (HeaderInstanceConfig)c.narrow(headerInstanceConfigClass == null ? (headerInstanceConfigClass = classForName("com.garnetor.xmlrpc.config.HeaderInstanceConfig")) : headerInstanceConfigClass);

      String classSpaceName = config.getClassSpaceName();
      ClassSpace classSpace;
      try
      {
        classSpace = ClassSpaceHelper.getClassSpace(classSpaceName, c.getReferenceLocation());
      }
      catch (MalformedURLException e)
      {
        dbg.error(new StringBuffer().append("Cannot create class space for the HP instance ").append(name).toString());
        return null;
      }

      ClassLoader cl = classSpace.getClassLoader();

      HeaderInstanceConfig.Schema[] schemas = config.getSchemas();
      if (schemas != null) {
        for (int i = 0; i < schemas.length; i++) {
          String locationURL = schemas[i].getSchemaLocation();

          Endpoint endpoint = null;
          URL url = null;
          try {
            endpoint = new Endpoint(locationURL);
          } catch (MalformedURLException e) {
            // A malformed location ends the loop; schemas gathered so far are still cached and
            // returned.
            break;
          }

          // "resource" schemes are resolved through the class space's class loader
          if ("resource".equals(endpoint.getScheme())) {
            // Leading slashes are stripped because ClassLoader.getResource takes names without
            // one; for example "/x/a.xsd" becomes "x/a.xsd".
            String path = endpoint.getPath();
            while (path.startsWith("/")) {
              path = path.substring(1);
            }
            url = cl.getResource(path);
          }

          // Any scheme but "resource" leaves url null, as does a resource the class loader cannot
          // find; the first such location ends the loop.
          if (url == null) {
            dbg.error(new StringBuffer().append("Cannot load schema: ").append(endpoint).toString());
            break;
          }

          // The schema keeps the resolved URL in external form together with the configured
          // namespace URI.
          HPInstance.Schema schema = new HPInstance.Schema(url.toExternalForm(), schemas[i].getNamespaceURI());

          ret.add(schema);
        }

        retval = new HPInstance.Schema[ret.size()];
        retval = (HPInstance.Schema[])ret.toArray(retval);
        usedSchemas.put(name, retval);
        return retval;
      }
    }
    return retval;
  }

  /**
   * Returns the cached processor for the name, or instantiates the configured class in its class
   * space. Every failure is logged and returns null without caching, so callers see null and later
   * calls try again.
   */
  public HeaderProcessor getHPInstance(String name)
  {
    HeaderProcessor retval = (HeaderProcessor)instances.get(name);
    if (retval == null) {
      Configurable c = Configurator.getConfigurable("HeaderInstance", name);
      if (c == null) {
        dbg.error(new StringBuffer().append("Cannot find configuration for HP instance ").append(name).toString());

        return null;
      }

      HeaderInstanceConfig config = (HeaderInstanceConfig)c.narrow(headerInstanceConfigClass == null ? (headerInstanceConfigClass = classForName("com.garnetor.xmlrpc.config.HeaderInstanceConfig")) : headerInstanceConfigClass);

      String className = config.getClassName();
      if (className == null) {
        dbg.error(new StringBuffer().append("Class name must be specified for HP instance ").append(name).toString());

        return null;
      }

      String classSpaceName = config.getClassSpaceName();
      try {
        ClassSpace classSpace = ClassSpaceHelper.getClassSpace(classSpaceName, c.getReferenceLocation());

        // A result that is not a HeaderProcessor surfaces as the ClassCastException caught below.
        retval = (HeaderProcessor)classSpace.createInstance(headerProcessorClass == null ? (headerProcessorClass = classForName("org.garnetor.xmlrpc.header.HeaderProcessor")) : headerProcessorClass, className);
      }
      catch (MalformedURLException e) {
        dbg.error(new StringBuffer().append("Cannot create class space for the HP instance ").append(name).toString());

        return null;
      } catch (ClassNotFoundException e) {
        dbg.error(new StringBuffer().append("Cannot find implementation class ").append(className).append(" for the HP instance ").append(name).toString());

        return null;
      } catch (ClassCastException e) {
        dbg.error(new StringBuffer().append("The HP instance implementation for ").append(name).append(" must implement org.garnetor.xmlrpc.header.HeaderProcessor interface").toString());

        return null;
      } catch (InstantiationException e) {
        dbg.error(new StringBuffer().append("Cannot instanciate implementation class for HP instance ").append(name).toString());

        return null;
      } catch (IllegalAccessException e) {
        dbg.error(new StringBuffer().append("Illegal access exception ").append(e.getMessage()).toString(), e);

        return null;
      }

      // Only a successfully created processor is cached.
      instances.put(name, retval);
    }
    return retval;
  }

  /**
   * Appends one HPInstance per configured header, carrying its understood QNames, ordering,
   * instance, and the instance's headers and schemas. Returns false at the first invalid header;
   * processors appended before it stay in the chain, which createHPEntry then discards.
   */
  private boolean fillChain(HeadersConfig.Headers headers, HeaderProcessorChainImpl chain, String name) {
    HeadersConfig.Header[] hArr = headers.getHeaders();

    for (int i = 0; i < hArr.length; i++) {
      HPInstance hp = new HPInstance();

      HeadersConfig.Header h = hArr[i];
      // A present understandHeaders element must list message headers, and each needs a name; an
      // absent element means no understood headers.
      if (h.getUnderstandHeaders() != null) {
        HeadersConfig.MessageHeader[] mh = h.getUnderstandHeaders().getMessageHeaders();
        if (mh == null) {
          dbg.info(new StringBuffer().append("Invalid understandHeaders configuration for '").append(name).append("'").toString());

          return false;
        }
        hp.understandHeaders = new QName[mh.length];
        for (int j = 0; j < mh.length; j++) {
          hp.understandHeaders[j] = mh[j].getName();
          if (hp.understandHeaders[j] != null) continue;
          dbg.info(new StringBuffer().append("Invalid understandHeader configuration for '").append(name).append("'").toString());

          return false;
        }
      }
      else {
        hp.understandHeaders = new QName[0];
      }

      Boolean needsBody = h.getNeedsBody();
      if ((needsBody != null) && (needsBody.booleanValue())) {
        chain.needsBodyCounter += 1;
      }

      String instanceName = h.getInstance();
      if (instanceName == null) {
        dbg.error(new StringBuffer().append("Instance name must be specified in '").append(name).append("' configuration").toString());

        return false;
      }

      // ddOrder is optional; a value that is not an integer is ignored and no order is set.
      String sOrder = h.getDdOrder();
      int order = -1;
      if (sOrder != null) {
        try {
          order = Integer.parseInt(sOrder);
          hp.setDdOrder(order);
        }
        catch (NumberFormatException e) {
        }
      }
      // Headers and schemas that come back null are skipped; only a missing instance fails this
      // header.
      hp.instance = getHPInstance(instanceName);
      HPInstance.Header[] hs = getHPHeaders(instanceName);
      HPInstance.Schema[] ss = getHPSchemas(instanceName);

      if (hs != null) {
        for (int it = 0; it < hs.length; it++) {
          hp.addHeader(hs[it]);
        }
      }
      if (ss != null) {
        for (int it = 0; it < ss.length; it++) {
          hp.addSchema(ss[it]);
        }
      }

      if (hp.instance == null) {
        return false;
      }

      chain.processors.add(hp);
      chain.processorNames.add(instanceName);
    }

    return true;
  }

  /**
   * The name is replaced by what COW.resolveID returns. If no entry exists for that ID, one is
   * made from the default template, so the lookup does not fail for want of an entry.
   */
  public HeaderProcessorChain getIncomingHeaderProcessors(String name) {
    name = COW.resolveID(name, true);

    HPEntry entry = (HPEntry)processingIDtoHPEntry.get(name);
    if (entry == null) {
      entry = createNewEntry(name);
    }
    return entry.in;
  }

  /**
   * createHeaders registers the entry, so it is read back from the map.
   */
  private HPEntry createNewEntry(String name) {
    createHeaders(name);
    return (HPEntry)processingIDtoHPEntry.get(name);
  }

  /**
   * Same lookup as getIncomingHeaderProcessors, returning the outgoing chain.
   */
  public HeaderProcessorChain getOutgoingHeaderProcessors(String name)
  {
    name = COW.resolveID(name, true);

    HPEntry entry = (HPEntry)processingIDtoHPEntry.get(name);
    if (entry == null) {
      entry = createNewEntry(name);
    }
    return entry.defOut;
  }

  /**
   * Same lookup as getIncomingHeaderProcessors, returning the incoming fault chain.
   */
  public HeaderProcessorChain getInputFaultHeaderProcessors(String name)
  {
    name = COW.resolveID(name, true);

    HPEntry entry = (HPEntry)processingIDtoHPEntry.get(name);
    if (entry == null) {
      entry = createNewEntry(name);
    }
    return entry.defInFault;
  }

  /**
   * Same lookup as getIncomingHeaderProcessors, returning the outgoing fault chain.
   */
  public HeaderProcessorChain getOutputFaultHeaderProcessors(String name)
  {
    name = COW.resolveID(name, true);

    HPEntry entry = (HPEntry)processingIDtoHPEntry.get(name);
    if (entry == null) {
      entry = createNewEntry(name);
    }
    return entry.defOutFault;
  }

	  /**
	   * Builds an entry for a "Headers" configuration added at run time. A null configuration,
	   * other types and names already present are ignored, and a failed build is only logged.
	   */
	  public synchronized void addHeaderProcessorDeclaration(Configurable c) {
	    if ((c == null) || (!c.getType().equals("Headers")))
	    {
	      return;
	    }

	    String name = c.getName();
	    if (processingIDtoHPEntry.containsKey(name)) {
	      return;
	    }

	    HPEntry entry = createHPEntry(c);
	    if (entry == null)
	      dbg.info(new StringBuffer().append("Cannot load header processors configuration ").append(name).toString());
	  }

  /**
   * Drops the ID from COW before removing its entry; its chains stay in the static weak maps until
   * they are no longer referenced.
   */
  public synchronized void removeHeaderProcessorDeclaration(String name)
  {
    if (name == null) {
      return;
    }

    COW.removeID(name);

    if (processingIDtoHPEntry.containsKey(name))
      processingIDtoHPEntry.remove(name);
  }

  /**
   * Takes no action.
   */
  public void addHeaderProcessor(Configurable c)
  {
  }

  /**
   * Removes only the cached processor; chains and the header and schema caches keep theirs.
   */
  public void removeHeaderProcessor(String name)
  {
    if (name == null) {
      return;
    }

    if (instances.containsKey(name))
      instances.remove(name);
  }

  
  /**
   * Returns the ID from COW.cloneID; doCopy is the CopyingHandler callback this repository gave
   * COW in its constructor.
   */
  public String cloneHeadersID(String id)
  {
    return COW.cloneID(id);
  }

  /**
   * Makes newID an independent copy of origID's entry by copying each chain with the
   * HeaderProcessorChainImpl copy constructor, then records the new chains for handler updates. A
   * null or unknown origID gets a fresh entry from the default template instead.
   */
  public void doCopy(String origID, String newID)
  {
    if (origID == null) {
      createHeaders(newID);
      return;
    }

    HPEntry orig = (HPEntry)processingIDtoHPEntry.get(origID);
    if (orig == null) {
      createHeaders(newID);
      return;
    }

    HPEntry fresh = new HPEntry();
    fresh.name = newID;
    fresh.in = new HeaderProcessorChainImpl(orig.in);
    fresh.defOut = new HeaderProcessorChainImpl(orig.defOut);
    fresh.defInFault = new HeaderProcessorChainImpl(orig.defInFault);
    fresh.defOutFault = new HeaderProcessorChainImpl(orig.defOutFault);

    processingIDtoHPEntry.put(newID, fresh);

    setupHandlerInfo(fresh, newID);
  }

  /**
   * Looks up the handler repository lazily and keeps it in the static field until load clears it.
   */
  private static final void getHandlerRepo() {
    if (handlerRepo == null)
      handlerRepo = (HandlerRepository)Context.getInstance("wasp.core.jaxrpc_handler_repository");
  }

  // loads a class by name, turning a missing class into NoClassDefFoundError
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  
  static {
    // The chain maps are static and weak, so every repository shares them while chains that are no
    // longer referenced can drop out.
    dbg=Category.getCategory("com.garnetor.xmlrpc.header.HeaderProcessorRepositoryImpl");
    hpchainToprocessingID=new WeakHashMap(11, 0.75F);hpchainTodirection=new WeakHashMap(11, 0.75F);entryCount=0L;emptyStringArray=new String[0];
  }
  
  /**
   * Holds the four chains of one processing ID; the constructor gives empty chains, which
   * createHeaders and doCopy replace.
   */
  private static class HPEntry
  {
    HeaderProcessorChainImpl in;
    HeaderProcessorChainImpl defOut;
    HeaderProcessorChainImpl defInFault;
    HeaderProcessorChainImpl defOutFault;
    /**
     * Processing ID under which the entry is registered.
     */
    String name;

    private HPEntry()
    {
      in = new HeaderProcessorChainImpl();
      defOut = new HeaderProcessorChainImpl();
      defInFault = new HeaderProcessorChainImpl();
      defOutFault = new HeaderProcessorChainImpl();
    }
  }
}
