/*
 * Keeps the modules named by the configuration's "module" entries, in load order. Each module is
 * built by creating its loader class inside a class space, then calling load on it and later init.
 * loadModules loads every entry, then initializes them in order. Modules added while that runs are
 * queued in newModules and initialized in later rounds. The shared isLoading flag sends addModule
 * to that queue and makes removeModule refuse; destroyModules destroys modules in reverse order.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;
import com.garnetor.wasp.config.ModuleConfig;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

public class ModuleRepository {
  private static final Category log = Category.getCategory("com.garnetor.wasp.ModuleRepository");
  /**
   * Holds ModuleEntry objects in the order modules were loaded, which sets both init order and
   * reverse destroy order.
   */
  private List modules = Collections.synchronizedList(new ArrayList(47)); ///syncro
  /**
   * Set during loadModules and destroyModules while the module lists are being walked.
   */
  private boolean isLoading = false;
  /**
   * Queue of modules added while loading; it is not initialized until loadModules reaches its
   * queue rounds.
   */
  private List newModules = new ArrayList(11);
  private Configurator configurator;
  Listener listener;
  public ModuleRepository() {
        // The instance registers itself under its class name before looking up the Configurator in
        // Context.
        InitialReferencesRegistrar.addInitialReference("com.garnetor.wasp.ModuleRepository", this);
    configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
  }

  public Module addModule(Configurable config) throws
      WaspInternalException, ClassNotFoundException, InstantiationException,  IllegalAccessException {
    Module module;
    // While loading, the module is loaded but neither listed nor initialized here; loadModules
    // does both when it reaches the queue. Otherwise it is listed and initialized at once.
    if (isLoading) {
      module = this.loadModule(config, false);
      ModuleEntry entry = new ModuleEntry( config.getName(),module);
      newModules.add(entry);
    }
    else {
      module = this.loadModule(config, true);
      module.init();
    }
    return module;
  }
  /**
   * Class objects cached on first use through classForName.
   */
  static Class moduleConfigClass;
  static Class moduleClass;
  private Module loadModule(Configurable configurable, boolean addToModules) throws
      WaspInternalException, ClassNotFoundException, InstantiationException,
      IllegalAccessException {
    ModuleConfig config = (ModuleConfig) configurable.narrow(moduleConfigClass==null ? (moduleConfigClass = classForName("com.garnetor.wasp.config.ModuleConfig")) : moduleConfigClass);
    String loaderClassName = config.getLoader();
    Module module;
    if (loaderClassName == null) {
      throw new WaspInternalException("Config file does not contain loader for module " +
                                      config.getName());
    }
    String moduleClassSpaceName = config.getClassSpace();
    try {
      // The class space is found from the configured name and the config's reference location; the
      // loader class is created there and checked against Module.
      ClassSpace moduleClassSpace = ClassSpaceHelper.getClassSpace(moduleClassSpaceName, configurable.getReferenceLocation());
      module = (Module) moduleClassSpace.createInstance(moduleClass==null ? (moduleClass = classForName("org.garnetor.wasp.Module")) : moduleClass, loaderClassName);
      if (module == null) {
        throw new WaspInternalException("Could not access loader "+loaderClassName+" in class space "+moduleClassSpaceName);
      }
      // load runs before the entry is listed, so a module whose load throws is never added.
      module.load(configurable);
      if(addToModules) {
        ModuleEntry entry = new ModuleEntry( config.getName(),module);
        modules.add(entry);
      }
    }
    catch (MalformedURLException e) {
      throw new WaspInternalException(e);
    }
    catch (ClassCastException e) {
      throw new WaspInternalException( "Module "+config.getName()+" does not implement Module interface",e);
    }
    return module;
  }
  public Module removeModule(String name) {
    Module module = null;
    // Removal is refused while loadModules or destroyModules is walking the list.
    if (isLoading) {
      throw new RuntimeException("Cannot remove module when ModuleRepository is being loaded/destroyed");
    }
    Iterator it = modules.iterator();
    while( it.hasNext() ) {
      ModuleEntry entry = (ModuleEntry) it.next();
      // Only the first entry with this name is removed, and destroy is called only after it has
      // left the list.
      if(entry.name.equals(name)) {
        module = entry.module;
        it.remove();
        break;
      }
    }

    if (module==null) return null;

    module.destroy();
    return module;
  }
  public void loadModules() throws WaspInternalException {
    Configurator configurator = this.configurator;
    Configurable [] configurables = configurator.getTopEntries("module");
    isLoading=true;

    modules.clear();
    // With no module entries the listener is not called.
    if( configurables==null || configurables.length==0) {
      isLoading=false;
      return;
    }

    for (int i=0; i<configurables.length; i++) {
      try {
        loadModule(configurables[i], true);
      }
      catch(WaspInternalException wie) {
        throw wie;
      }
      catch (Exception ignore) {
        ModuleConfig config = (ModuleConfig) configurables[i].narrow(moduleConfigClass==null ? (moduleConfigClass = classForName("com.garnetor.wasp.config.ModuleConfig")) : moduleConfigClass);
        log.error("Exception during module "+config.getName()+" loading, loader "+config.getLoader()+", class space "+config.getClassSpace(),ignore);
      }
    }
    {
      Iterator it = modules.iterator();
      while(it.hasNext()) {
        ModuleEntry entry = (ModuleEntry) it.next();
        if(entry.module!=null) {
          try {
            entry.module.init();
          }
          catch(WaspInternalException wie) {
            throw wie;
          }
          catch(Exception e) {
            log.error("Exception during module "+entry.name +" initialization",e);
          }
        }
      }
    }
    // modules added during initialization are queued and initialized afterwards
    while( !newModules.isEmpty() ) {
      // index marks where this round's queued entries start: with 5 listed and 2 queued, positions
      // 5 and 6 are initialized.
      int index = modules.size();
      Iterator it = newModules.iterator();
      // The queue is swapped for a fresh list before these inits run, so modules they add go to
      // the next round; the loop ends after a round adds none.
      newModules = new ArrayList(11);
      while( it.hasNext() ) {
        ModuleEntry entry = (ModuleEntry) it.next();
        modules.add(entry);
      }

      for(int i = index; i<modules.size(); i++ ) {
        ModuleEntry entry = (ModuleEntry) modules.get(i);
        if(entry.module!=null) {
          try {
            entry.module.init ();
          }
          catch(WaspInternalException wie) {
            throw wie;
          }
          catch(Exception e) {
            log.error("Exception during module "+entry.name +" initialization",e);
          }
        }
      }
    }
    if( listener!=null ) {
      listener.onLoadModules();
    }
    isLoading=false;
  }

  public void destroyModules() {
    isLoading=true;
    // Throwable is caught so one failing destroy does not stop the rest.
    for(int i = modules.size()-1; i>=0; i--) {
      ModuleEntry entry = (ModuleEntry) modules.get(i);
      if(entry.module!=null) {
        try {
          entry.module.destroy();
        }
        catch(Throwable e) {
          log.error("Exception during module "+entry.name +" destroying",e);
        }
      }
    }
    modules.clear();
    isLoading=false;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public static interface Listener {
    public void onLoadModules();
  }
  static class ModuleEntry {
    String name;
    Module module;
    ModuleEntry( String name, Module module) {
      this.name = name;
      this.module = module;
    }
  }
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so the lazy cache lookups
   * need no checked exception.
   */
  static Class classForName(String name) {
  try {
      return Class.forName(name);
  }
  catch(ClassNotFoundException e) {
    throw new NoClassDefFoundError(e.getMessage());
  }
  }
}
