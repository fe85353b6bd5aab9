/*
 * Keeps the named interceptor chains and interceptor definitions, fills both from configuration in
 * load, and serves them by name. Chains are built as soon as their config is read. Interceptors
 * are only recorded by class space and class name, and are created on the first getInterceptor
 * call; a failed creation marks the entry disabled. Each config-backed record listens for vetoable
 * property changes, so a rename rekeys its map and a class change is checked before it is
 * accepted. Chain lookups pass through a CopyOnWriteHelper that has this instance as its copying
 * handler. doCopy builds a cloned chain from its source plus an optional default chain registered
 * by cloneInterceptorsID.
 */
package com.garnetor.wasp.interceptor;

import com.garnetor.debug.Category;
import com.garnetor.util.CopyOnWriteHelper;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.config.InterceptorChainConfig;
import com.garnetor.wasp.config.InterceptorConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorChain;

// XXX: do something smart when interceptor destroy() throws WaspInternalException
public class InterceptorRepositoryImpl
        implements InterceptorRepository, Module
                           ,com.garnetor.util.CopyOnWriteHelper.CopyingHandler
{

  private static final Category log =
          Category.getCategory("com.garnetor.wasp.InterceptorRepositoryImpl");

  public static final String CLIENT_DEFAULT_INTERCEPTOR_CHAIN = "clientTransportInterceptors";
  public static final String SERVER_DEFAULT_INTERCEPTOR_CHAIN = "serverTransportInterceptors";

  /**
   * chainMap maps chain names to ChainRecord, chainDefaultsMap maps a cloned chain id to the name
   * of its default chain, and interceptorMap maps instance names to InterceptorRecord; the
   * synchronized methods guard them with this instance's monitor.
   */
  protected Map chainMap;
  protected Map chainDefaultsMap;
  protected Map interceptorMap;

  private Configurator configurator;

  public InterceptorRepositoryImpl() {
    chainMap = new HashMap(13);
    chainDefaultsMap = new HashMap(13);
    interceptorMap = new HashMap(13);
  }

  /**
   * Returns the live key set of chainMap, not a copy, so later additions and removals show through
   * it.
   */
  public synchronized Set getChainNames() {
    return chainMap.keySet();
  }

  /**
   * The name goes through COW.resolveID before the lookup, so the key used is whatever id the
   * helper returns rather than the name as given; null means no chain is stored under that id.
   */
  public synchronized InterceptorChain getChain(String chainName) {
    chainName = COW.resolveID(chainName, true);
    
    ChainRecord record = (ChainRecord) chainMap.get(chainName);
    if (record == null) return null;

    return record.chain;
  }

  /**
   * Counter for generated chain names; being static, it is shared by every repository instance.
   */
  private static long chainCount = 0;
  private static final String CHAIN_NAME_PREFIX = "||";
  /**
   * Copy-on-write helper created with this repository as its handler and a "|" string argument;
   * doCopy is the handler method.
   */
  private CopyOnWriteHelper COW = new CopyOnWriteHelper(this, "|");
  
  /**
   * Builds a fresh name from the prefix and the shared counter, so the first call yields "||0" and
   * the next "||1", then creates an empty chain under it. The counter is locked on the prefix
   * constant because it is static, and a synchronized instance method would not cover other
   * instances.
   */
  public String createTransportInterceptorChain() {
    String name;
    synchronized (CHAIN_NAME_PREFIX) {
      name = CHAIN_NAME_PREFIX + chainCount++;
    }

    createTransportInterceptorChain(name);
    return name;
  }

  /**
   * Registers an empty TransportInterceptorChainImpl with no config, so no change listener is
   * attached; any record already under the name is replaced.
   */
  private synchronized void createTransportInterceptorChain(String name) {
    InterceptorChain chain = new TransportInterceptorChainImpl(name);
    ChainRecord record = new ChainRecord(name,
            null,
            null,
            chain,
            null,
            false);
    chainMap.put(name, record);
  }

  /**
   * Drops any copy-on-write state for the name before storing the given chain, which replaces an
   * earlier record under that name; the record has no config, so removeChain has no listener to
   * detach.
   */
  public synchronized void addChain(String name, InterceptorChain chain) {
    COW.removeID(name);
    ChainRecord record = new ChainRecord(name,
            null,
            null,
            chain,
            null,
            false);
    chainMap.put(name, record);
  }

  /**
   * Builds a chain from its config in these steps: narrow the config to InterceptorChainConfig,
   * resolve the class space relative to the config's reference location, create the named class,
   * load it, then register the record as a change listener and store it. A bad class space URL, a
   * missing class name, a null instance or a reflective failure is logged and yields null with
   * nothing stored.
   */
  public synchronized InterceptorChain addChain(Configurable config) {
    InterceptorChainConfig chainConfig = (InterceptorChainConfig) config.narrow(interceptorChainConfigClass == null ? interceptorChainConfigClass = loadClass("com.garnetor.wasp.config.InterceptorChainConfig") : interceptorChainConfigClass);
    String chainName = chainConfig.getName();

    try {
      String classSpaceName = chainConfig.getClassSpaceName();
      ClassSpace classSpace;
      try {
        classSpace = ClassSpaceHelper.getClassSpace(classSpaceName,
                                              config.getReferenceLocation());
      } catch (MalformedURLException e) {
        log.error("Could not find class space " + classSpaceName + " for chain " + chainName,
                e);
        return null;
      }
      String className = chainConfig.getClassName();
      if (className == null) {
        log.error("Config does not contain class name for chain " + chainName);
        return null;
      }

      InterceptorChain chain = (InterceptorChain)
              classSpace.createInstance(interceptorChainClass == null ? interceptorChainClass = loadClass("org.garnetor.wasp.interceptor.InterceptorChain") : interceptorChainClass,
              className);
      if (chain == null) {
        log.error("Could not access chain " + className + " in class space " + classSpaceName);
        return null;
      }

      ChainRecord record = new ChainRecord(chainName, classSpace, className, chain, config,false);
      // If chain.load throws, the exception propagates before the listener is added or the map
      // updated, so the failed chain is not registered anywhere.
      chain.load(config);
      config.addVetoableChangeListener(record);
      chainMap.put(chainName, record);
      return chain;
    } catch (ClassNotFoundException  e) {
      log.error("Class not found exception", e);
    } catch (InstantiationException e) {
      log.error("Instantiation exception", e);
    } catch (IllegalAccessException e) {
      log.error("Illegal access exception", e);
    }

    return null;
  }

  public synchronized InterceptorChain removeChain(String name) {
    return removeChain(name, true);
  }

  /**
   * With removeFromMap true, the name is dropped from the copy-on-write helper, chainMap and
   * chainDefaultsMap. With false, the record is only looked up, which lets destroy call this while
   * iterating chainMap's key set without a ConcurrentModificationException. Either way the config
   * listener is detached and the chain is returned without being destroyed.
   */
  private InterceptorChain removeChain(String name, boolean removeFromMap) {
    ChainRecord record;
    if (removeFromMap) {
      COW.removeID(name);
      record = (ChainRecord) chainMap.remove(name);
      chainDefaultsMap.remove(name);
    } else {
      record = (ChainRecord) chainMap.get(name);
    }
    if (record == null) return null;

    if (record.config != null) {
      record.config.removeVetoableChangeListener(record);
    }

    return record.chain;
  }

  /**
   * Registers this repository as an initial reference, creates each top-level InterceptorChain
   * entry, then records each top-level interceptor entry. A failing chain is logged and skipped so
   * the rest still load; interceptor names already present are skipped by addInterceptor's
   * duplicate check.
   */
  public synchronized void load(Configurable config) {
    InitialReferencesRegistrar.addInitialReference(
            "com.garnetor.wasp.interceptor.InterceptorRepository", this);

    configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");

    Configurable[] chains =
            Configurator.getTopEntries("InterceptorChain");
    for (int i = 0; i < chains.length; i++) {
      try {
        addChain(chains[i]);
      } catch (Exception e) {
        log.error("Exception in interceptor's chain " + chains[i].getName(), e);
      }
    }

    Configurable[] interceptors =
            Configurator.getTopEntries("interceptor");
    for (int i = 0; i < interceptors.length; i++) {
      addInterceptor(interceptors[i]);
    }
  }

  public synchronized void init() {
  }

  /**
   * Chains are only detached, not destroyed, whereas each interceptor that has an instance gets
   * destroy() through removeInterceptor.
   */
  public synchronized void destroy() {
    Iterator i;
    String name;

    // detach the change listeners of every chain before clearing
    i = chainMap.keySet().iterator();
    while (i.hasNext()) {
      name = (String) i.next();
      removeChain(name, false);
    }
    chainMap.clear();
    chainDefaultsMap.clear();

    // detach listeners and destroy every interceptor before clearing
    i = interceptorMap.keySet().iterator();
    while (i.hasNext()) {
      name = (String) i.next();
      removeInterceptor(name, false);
    }
    interceptorMap.clear();

    configurator = null;
  }

  /**
   * Also a live view of interceptorMap's keys rather than a copy.
   */
  public synchronized Set getInterceptorNames() {
    return interceptorMap.keySet();
  }

  /**
   * Resolves an instance lazily. An unknown name is looked up as an "interceptor" configurable and
   * recorded through addInterceptor, and the instance itself is created and loaded only on first
   * request. Null is returned for an unknown name, for a config that addInterceptor refused to
   * record, or for a disabled record.
   */
  public synchronized Interceptor getInterceptor(String instanceName) {
    InterceptorRecord record = (InterceptorRecord) interceptorMap.get(instanceName);
    if (record == null) {
      Configurable config = Configurator.getConfigurable("interceptor", instanceName);
      if (config == null) {
        return null;
      }
      addInterceptor(config);
      record = (InterceptorRecord) interceptorMap.get(instanceName);
      if (record == null) return null;
    }

    // if we had trouble instantiating an interceptor directly before;
    // don't try again
    if (record.disable) return null;

    // A record added with a ready instance through addInterceptor(String, Interceptor) skips
    // creation; config-only records are created here once and cached in the record.
    if (record.interceptor == null) {
      try {
        record.interceptor = (Interceptor)
                record.classSpace.createInstance(interceptorClass == null ? interceptorClass = loadClass("org.garnetor.wasp.interceptor.Interceptor") : interceptorClass,
                record.className);

        if (record.interceptor == null) {
          log.error("Could not access interceptor " + record.className + " in class space " + record.classSpace.getName());
          // disable stays set until a ClassName or ClassSpaceName change reloads the record, so a
          // failing class is not retried on each call.
          record.disable = true;
          return null;
        }

        record.interceptor.load(record.config);
      } catch (ClassNotFoundException e) {
        log.error("Class not found exception", e);
        record.disable = true;
        return null;
      } catch (InstantiationException e) {
        log.error("Instantiation exception", e);
        record.disable = true;
        return null;
      } catch (IllegalAccessException e) {
        log.error("Illegal access exception", e);
        record.disable = true;
        return null;
      } catch (WaspInternalException e) {
        log.error("Error when loading interceptor ", e);
        record.disable = true;
        return null;
      }
    }

    return record.interceptor;
  }

  /**
   * Stores an already built interceptor with no class space, class name or config, replacing any
   * earlier record under the name.
   */
  public synchronized void addInterceptor(String name, Interceptor interceptor) {
    InterceptorRecord record = new InterceptorRecord(name, null, null, interceptor, null);
    interceptorMap.put(name, record);
  }

  /**
   * Records only the class space and class name; nothing is created until getInterceptor. A name
   * already present is left as is, so the first definition wins. A bad class space URL or a
   * missing class name is logged and nothing is stored.
   */
  public synchronized void addInterceptor(Configurable config) {
    InterceptorConfig interceptorConfig = (InterceptorConfig) config.narrow(interceptorConfigClass == null ? interceptorConfigClass = loadClass("com.garnetor.wasp.config.InterceptorConfig") : interceptorConfigClass);
    String instanceName = interceptorConfig.getName();
    if (interceptorMap.get(instanceName) != null) return;

    String classSpaceName = interceptorConfig.getClassSpaceName();
    ClassSpace classSpace;
    try {
      classSpace = ClassSpaceHelper.getClassSpace(classSpaceName,
                                                  config.getReferenceLocation());
    } catch (MalformedURLException e) {
      log.error("Could not find class space " + classSpaceName + " for interceptor " + instanceName,
              e);
      return;
    }
    String className = interceptorConfig.getClassName();
    if (className == null) {
      log.error("Config does not contain class name for interceptor " + instanceName);
      return;
    }

    InterceptorRecord record = new InterceptorRecord(instanceName, classSpace, className, null, config);
    config.addVetoableChangeListener(record);
    interceptorMap.put(instanceName, record);
  }

  public synchronized Interceptor removeInterceptor(String name) {
    return removeInterceptor(name, true);
  }

  /**
   * As with removeChain, false only looks the record up so destroy can iterate the key set. The
   * config listener is detached and a created interceptor is destroyed before it is returned, so
   * the caller gets an already destroyed instance, or null if none was ever created; an unknown
   * name logs a warning and returns null.
   */
  private Interceptor removeInterceptor(String name, boolean removeFromMap) {
    InterceptorRecord record;
    if (removeFromMap) {
      record = (InterceptorRecord) interceptorMap.remove(name);
    } else {
      record = (InterceptorRecord) interceptorMap.get(name);
    }
    if (record == null) {
      log.warn("Interceptor " + name +
              " wasn't found in the interceptor repository");
      return null;
    }

    if (record.config != null) {
      record.config.removeVetoableChangeListener(record);
    }

    if (record.interceptor != null) {
      record.interceptor.destroy();
    }

    return record.interceptor;
  }

  /**
   * Entry for one interceptor instance: where its class comes from, the lazily created instance,
   * the backing config, and the disable flag set after a failed creation.
   */
  class InterceptorRecord implements VetoableChangeListener {

    public String            name;
    public ClassSpace     classSpace;
    public String           className;
    public Interceptor  interceptor;
    public Configurable      config;
    public boolean           disable;

    public InterceptorRecord(String name,
                             ClassSpace classSpace,
                             String className,
                             Interceptor interceptor,
                             Configurable config)
    {
      this.name = name;
      this.classSpace = classSpace;
      this.className = className;
      this.interceptor = interceptor;
      this.config = config;

      this.disable = false;
    }

    // check that properties can be reloaded before reloading in case of misconfig

    public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
      // Reacts to the config properties "Name", "ClassSpaceName" and "ClassName" and ignores
      // others. Throwing PropertyVetoException rejects the change, which happens when the new
      // class space URL is malformed or the new class name is null.
      if (event.getPropertyName().equals("Name")) {
        name = (String) event.getNewValue();
        // A rename rekeys interceptorMap: the entry under the old name is removed and this record
        // is stored under the new one.
        interceptorMap.remove(event.getOldValue());
        interceptorMap.put(name, this);
      } else if (event.getPropertyName().equals("ClassSpaceName")) {
        String classSpaceName = (String) event.getNewValue();
        ClassSpace cs;
        try {
          cs = ClassSpaceHelper.getClassSpace(classSpaceName,
                                              config.getReferenceLocation());
        } catch (MalformedURLException e) {
          throw new PropertyVetoException("Could not find class space " + classSpaceName + " for interceptor " + name + " - MalformedURLException: " + e.getMessage(), event);
        }
        reload(className, cs);
      } else if (event.getPropertyName().equals("ClassName")) {
        String cn = (String) event.getNewValue();
        if (cn == null) {
          throw new PropertyVetoException("Config does not contain class name for interceptor " + name, event);
        }
        reload(cn, classSpace);
      }
    }

    /**
     * Destroys any current instance and swaps in the new class details; clearing disable lets the
     * next getInterceptor retry creation with them. Nothing is created here, so a class that can't
     * be created only shows up on that later call.
     */
    private void reload(String className, ClassSpace classSpace) {
      if (interceptor != null) {
        interceptor.destroy();
        interceptor = null;
      }
      this.className = className;
      this.classSpace = classSpace;

      disable = false;
    }

  } // class

  /**
   * Entry for one chain and the config it came from, and a listener on that config; chains made
   * without config carry a null class space, class name and config.
   */
  class ChainRecord implements VetoableChangeListener {

    public String name;
    public ClassSpace classSpace;
    public String className;
    public InterceptorChain chain;
    public Configurable config;
    public boolean containsDefaults; //true=chain already contains its defaults

    public ChainRecord(String name, ClassSpace classSpace,
            String className, InterceptorChain chain, Configurable config, boolean containsDefaults)
    {
      this.name = name;
      this.classSpace = classSpace;
      this.className = className;
      this.chain = chain;
      this.config = config;
      this.containsDefaults = containsDefaults;
    }

    public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException{
      // Handles the lower-case properties "name", "classSpaceName" and "className". A rename also
      // drops the old name from the copy-on-write helper before rekeying chainMap. A class change
      // is vetoed on a malformed class space URL or a null class name, and otherwise goes through
      // reload.
      if (event.getPropertyName().equals("name")) {
        name = (String) event.getNewValue();
        String oldName = (String) event.getOldValue();
        COW.removeID(oldName);
        chainMap.remove(oldName);
        chainMap.put(name, this);
      } else if (event.getPropertyName().equals("classSpaceName")) {
        String classSpaceName = (String) event.getNewValue();
        ClassSpace cs;
        try {
          cs = ClassSpaceHelper.getClassSpace(classSpaceName,
                                              config.getReferenceLocation());
        } catch (MalformedURLException e) {
          throw new PropertyVetoException("Could not find class space " + classSpaceName + " for chain " + name + " - MalformedURLException: " + e.getMessage(), event);
        }
        reload(className, cs, event);
      } else if (event.getPropertyName().equals("className")) {
        String cn = (String) event.getNewValue();
        if (cn == null) {
          throw new PropertyVetoException("Config does not contain class name for chain " + name, event);
        }
        reload(cn, classSpace, event);
      }
    }

    private void reload(String className, ClassSpace classSpace,
            PropertyChangeEvent event) throws PropertyVetoException {
      // A new instance of the requested class is created only to prove that it can be, and is not
      // kept. Any failure, including the veto thrown for a null instance, is caught by the
      // catch-all and rethrown as a PropertyVetoException carrying the event. On success the
      // existing chain is reloaded from the config and the new class details are recorded.
      try {
        InterceptorChain chain = (InterceptorChain)
                classSpace.createInstance(interceptorChainClass == null ? interceptorChainClass = loadClass("org.garnetor.wasp.interceptor.InterceptorChain") : interceptorChainClass,
                className);
        if (chain == null) {
          throw new PropertyVetoException("Could not access chain " + name + " in class space " + classSpace, event);
        }
      } catch (Exception e) {
        throw new PropertyVetoException("Exception in chain " + name + "(class-space: " + classSpace + ", class-name: " + className + ")" + ": " + e, event);
      }

      chain.load(config);
      this.className = className;
      this.classSpace = classSpace;
    }
     /**
      * These static members shadow the outer class's fields of the same names, so reload caches
      * InterceptorChain's Class apart from the outer addChain.
      */
     static Class interceptorChainClass;
     static Class loadClass(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
  } // class

  /**
   * Asks the copy-on-write helper for a new id cloned from src, and remembers defChainName as the
   * default chain of that id; doCopy reads it when it builds the target chain.
   */
  public synchronized String cloneInterceptorsID(String src, String defChainName) {
    String targetID = COW.cloneID(src);
    chainDefaultsMap.put(targetID, defChainName);
    return targetID;
  }

  /**
   * Builds the chain for targetID from chain srcId plus the default chain recorded by
   * cloneInterceptorsID, then stores it under targetID. Both chains are cast from chainMap to
   * TransportInterceptorChainImpl, so a chain of another class would fail the cast.
   */
  public void doCopy(String srcId, String targetID) {
    String defaultChain = (String) chainDefaultsMap.get(targetID);
    ChainRecord defaultRecord = 
            (defaultChain==null ? null : (ChainRecord) chainMap.get(defaultChain));
    TransportInterceptorChainImpl defaultChainImpl = 
            (defaultRecord==null ? null : (TransportInterceptorChainImpl) defaultRecord.chain);

    // src record
    ChainRecord srcRecord = (ChainRecord) chainMap.get(srcId); // may be null
    // Without a source chain, an empty chain is created if there is no default either; otherwise
    // the target is a copy of the default chain and is flagged as containing its defaults.
    if (srcRecord == null) {
      if (defaultChainImpl == null) { // we're still "absent"
        createTransportInterceptorChain(targetID);
      } else {
        // only default chain
        ChainRecord targetRecord = new ChainRecord(targetID,
                    null,
                    null,
                    new TransportInterceptorChainImpl(targetID,
                                                      null,
                                                      defaultChainImpl),
                    null,
                    (defaultChainImpl!=null)
                    );
          chainMap.put(targetID, targetRecord);

      }
      return;
    }

    // source-based target chain:
    ChainRecord targetRecord;
    // A source that already contains its defaults is copied as is, so the defaults are not stacked
    // twice. Otherwise the defaults go in front: default [A, B] and source [C] give target [A, B,
    // C] with containsDefaults true; with no default, the target is a plain copy of [C] and the
    // flag stays false.
    if (srcRecord.containsDefaults) {
      // source already contains its defaults; copy it as is
      targetRecord = new ChainRecord(
            targetID,
            srcRecord.classSpace,
            srcRecord.className,
            new TransportInterceptorChainImpl(targetID,
                                              null,
                                              (TransportInterceptorChainImpl) srcRecord.chain),
            srcRecord.config,
            true // with defaults

      );
    } else {
      // prepend the target's defaults (if any) to the source chain
      targetRecord = new ChainRecord(
            targetID,
            srcRecord.classSpace,
            srcRecord.className,
            new TransportInterceptorChainImpl(targetID,
                                              defaultChainImpl,
                                              (TransportInterceptorChainImpl) srcRecord.chain),
            srcRecord.config,
            (defaultChainImpl!=null)

      );
    }
    chainMap.put(targetID, targetRecord);
  }   
    // ****************************************************************************
   //    class lookup helpers
  // ****************************************************************************
    static Class interceptorChainConfigClass;
    static Class interceptorChainClass;
    static Class interceptorClass;
    static Class interceptorConfigClass;
    /**
     * Resolves a class by name for the static Class fields above, which callers test for null,
     * fill once and then reuse; a missing class is rethrown as NoClassDefFoundError with the
     * original message.
     */
    static Class loadClass(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
