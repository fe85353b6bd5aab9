package com.garnetor.wasp;

import com.garnetor.debug.Category;
import com.garnetor.wasp.classloader.WaspClassLoader;
import com.garnetor.wasp.config.ClassSpaceConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;

/**
 * Node of a tree of class loaders: each space has its own loader over its class paths, delegating
 * to its parents' loaders, and searches children and parents for implementations.
 */
public class ClassSpace implements VetoableChangeListener
{
   /**
    * Empty contructor for unititialized class space.
    * @param parentClassSpaces parent class spaces
    * @param name class space name
    */

   public ClassSpace(ClassSpace[] parentClassSpaces, String name)
   {
      this.parentClassSpaces = parentClassSpaces;
      this.name = name;
   }

   /**
    * Creates class space from configuration
    * 
    * @param parentClassSpaces parent class spaces
    * @param config class space configuration
    */

   public ClassSpace(ClassSpace[] parentClassSpaces, ClassSpaceConfig config)
   {
      ClassSpaceConfig.ClassPath[] p;

      if (config == null)
         throw new IllegalArgumentException("Config is needed");

      name = config.getName();

      this.parentClassSpaces = parentClassSpaces;

      // The returned configurator is never used here.
      Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");

      String configLocation = Configurator.getConfigurable(config).getReferenceLocation();

      referenceLocation = configLocation;

      p = config.getClassPaths();

      ArrayList paths = new ArrayList(p.length);
      for (int i = 0; i < p.length; i++)
      {
         // Empty entries are skipped, which also keeps charAt(0) below from failing.
         String url = p[i].getUrl().trim();
         if (url.length() == 0)
            continue;

         // relative paths are resolved against the configuration location
         if (url.indexOf(':') < 0 && url.charAt(0) != '/' && url.charAt(0) != '\\')
            url = configLocation + File.separator + url;
         try
         {
            if (url.indexOf(':') < 0)
               paths.add(new File(url).toURI().toURL());
            else
               paths.add(new URL(url));
         }
         catch (MalformedURLException e)
         {
            // A malformed entry is logged and dropped; the other paths still load.
            cat.error(
               "Malformed path in class space "
                  + name
                  + " "
                  + p[i].getUrl()
                  + " was found.");
         }
      }
      // With no usable paths classPaths stays null, and updateLoader then builds a loader with an
      // empty URL list.
      if (paths.size() > 0)
      {
         classPaths = new URL[paths.size()];
         for (int i = 0; i < classPaths.length; i++)
            classPaths[i] = (URL) paths.get(i);
      }
      // Children are only built in init, after this space has a loader, because child loaders take
      // it as parent.
      childrenConfigs = config.getChildClassSpaces();
   }

   /**
    * Initialize one space for one given tread
    * 
    * @param path current class space prefix
    */
   public void init(String path, Map classSpaceMap, Map refToClassSpace)
   {
      if (name == null)
         throw new IllegalStateException("Need name");

      // create new Loader
      updateLoader();

      if (path != null)
         path = new StringBuffer(path).append('.').append(name).toString();
      else
         path = name;

      currentPath = path;

      allSpaces = classSpaceMap;

      if (classSpaceMap != null)
         classSpaceMap.put(path, this);

      // refToClassSpace must be non-null when configured children exist; it is written without a
      // null check.
      createChildrenClassSpaces(path, classSpaceMap, refToClassSpace);

      return;
   }

   /**
    * Gets class space name
    * 
    * @return name of class space
    */
   public String getName()
   {
      return name;
   }

   /**
    * Sets new name to class space
    * 
    * @param name name of class space
    */
   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * Gets dotted name. If class space has parent(s) then name is
    * 'parent.child'. If it has more parentes then name is 'parent1.parent2.parent3.child'.
    * @return class space path
    */
   public String getCurrentPath()
   {
      return currentPath;
   }

   /**
    * Gets reference location of the configuration the class space was created from.
    * @return reference location
    */
   public String getReferenceLocation()
   {
      return referenceLocation;
   }

   /**
    * Gets parent class spaces.
    * 
    * @return array of parent class spaces; null if not any
    */
   public ClassSpace[] getParentClassSpaces()
   {
      return parentClassSpaces;
   }

   /**
    * Enumerating child class spaces is not permitted.
    * 
    * @throws SecurityException always
    */
   public Enumeration getChildClassSpaces()
   {
      throw new SecurityException("No permissions to enumerate children class spaces");
   }

   /**
    * Adds next child class space
    * 
    * @param childClassSpace child class space included
    */
   public void addChildClassSpace(ClassSpace childClassSpace)
   {
      // Arrays are replaced, never modified in place, so code still holding the old array sees a
      // consistent copy.
      if (childrenClassSpaces != null)
      {
         ClassSpace[] cs = new ClassSpace[childrenClassSpaces.length + 1];
         System.arraycopy(childrenClassSpaces, 0, cs, 0, childrenClassSpaces.length);
         cs[childrenClassSpaces.length] = childClassSpace;
         childrenClassSpaces = cs;
      }
      else
         childrenClassSpaces = new ClassSpace[] { childClassSpace };
   }

   /**
    * Creates child classspace undet current classspace with given classspace name
    * 
    * @param name name of class space 
    * @return created class space
    */
   public ClassSpace createChildClassSpace(String name)
   {
      // The new child gets no loader until init or updateLoader is called, so until then it hands
      // out the system class loader.
      ClassSpace newClassSpace = new ClassSpace(new ClassSpace[] { this }, name);
      addChildClassSpace(newClassSpace);
      return newClassSpace;
   }

   /**
    * Removes child class space from this class space.
    * 
    * @param childClassSpace child class space to be removed
    */
   public void removeChildClassSpace(ClassSpace childClassSpace)
   {
      if (childrenClassSpaces != null)
      {
         // serach for item
         int pos;
         // Matches by identity; only the first occurrence is removed, and a space that is not a
         // child is ignored.
         for (pos = 0; pos < childrenClassSpaces.length && childClassSpace != childrenClassSpaces[pos]; pos++)
            ;
         if (pos == childrenClassSpaces.length)
            return;
         ClassSpace[] cs = new ClassSpace[childrenClassSpaces.length - 1];
         System.arraycopy(childrenClassSpaces, 0, cs, 0, pos);
         System.arraycopy(childrenClassSpaces, pos + 1, cs, pos, childrenClassSpaces.length - pos - 1);
         childrenClassSpaces = cs;
      }
   }

   /**
    * Add parent classspace to parent classspace array
    * 
    * @param parentClassSpace parent classspace
    */
   public void addParentClassSpace(ClassSpace parentClassSpace)
   {
      if (parentClassSpaces != null)
      {
         ClassSpace[] cs = new ClassSpace[parentClassSpaces.length + 1];
         System.arraycopy(parentClassSpaces, 0, cs, 0, parentClassSpaces.length);
         cs[parentClassSpaces.length] = parentClassSpace;
         parentClassSpaces = cs;
      }
      else
         parentClassSpaces = new ClassSpace[] { parentClassSpace };
   }

   /**
    * Gets class paths
    * 
    * @return array of class paths or null.
    */
   public URL[] getClassPath()
   {
      return classPaths;
   }

   /**
    * Sets new class paths
    * 
    * @param classpaths new array of class paths.
    */
   public void setClassPath(URL[] classpaths)
   {
      classPaths = classpaths;
      // Rebuilds this loader and, recursively, every descendant's, since they delegate to it.
      updateLoader();
   }

   /**
    * Adds next class path
    * 
    * @param url class path included
    */
   public void addClassPath(URL url) throws MalformedURLException
   {
      if (url == null)
         throw new IllegalArgumentException("url can not be null");

      URL[] oldClassPaths = classPaths;
      if (oldClassPaths == null)
         classPaths = new URL[] { url };
      else
      {
         classPaths = new URL[oldClassPaths.length + 1];
         System.arraycopy(oldClassPaths, 0, classPaths, 0, oldClassPaths.length);
         classPaths[oldClassPaths.length] = url;
      }
      updateLoader();
   }

   /**
    * Removes class path from this class space.
    * 
    * @param url class path to be removed
    */

   public void removeFromClassPath(URL url)
   {
      if (classPaths == null)
         return;
      int i;
      // Removing an absent URL does nothing; only the first equal entry is removed.
      for (i = 0; i < classPaths.length && !classPaths[i].equals(url); i++);
      if (i == classPaths.length)
         return;
      if (classPaths.length == 1)
         classPaths = null;
      else
      {
         URL[] newClassPaths = new URL[classPaths.length - 1];
         System.arraycopy(classPaths, 0, newClassPaths, 0, i);
         System.arraycopy(classPaths, i + 1, newClassPaths, i, classPaths.length - i - 1);
         classPaths = newClassPaths;
      }
      updateLoader();
      return;
   }

   /**
    * Gets current classloader.
    * 
    * @return current class loader or system class loader if it is unitialized
    */
   public ClassLoader getClassLoader()
   {
      if (classSpaceClassLoader != null)
         return classSpaceClassLoader;
      else
         return ClassLoader.getSystemClassLoader();
   }

   // PROTECTED PART

   /**
    * Creates new class loader according to class paths and parent class loaders.
    */
   protected void updateLoader()
   {
      // After setClassLoader the loader is fixed and only children are rebuilt.
      if (modifiable)
      {
         ArrayList parentClassLoaders = new ArrayList();

         // compose new class loaders based on parent loaders
         if (parentClassSpaces != null)
         {
            // Parents must already have loaders, otherwise this space delegates to the system
            // class loader through them.
            for (int i = 0; i < parentClassSpaces.length; i++)
               parentClassLoaders.add(parentClassSpaces[i].getClassLoader());
         }
         else
            parentClassLoaders.add(ClassLoader.getSystemClassLoader());

         // destroy old classloader if possible
         if (classSpaceClassLoader != null)
         {
            try
            {
               ((WaspClassLoader) classSpaceClassLoader).releaseAllResources();
            }
            catch (IOException e)
            {
               cat.error("Error during releasing classloader " + classSpaceClassLoader, e);
            }
            classSpaceClassLoader = null;
         }

         ClassLoader[] parents = (ClassLoader[]) parentClassLoaders.toArray(new ClassLoader[0]);

         // create new classloader
         if (classPaths != null && classPaths.length > 0)
         {
            classSpaceClassLoader = new WaspClassLoader(classPaths, parents);
         }
         else
         {
            classSpaceClassLoader = new WaspClassLoader(new URL[0], parents);
         }
      
      }

      // reinit children
      if (childrenClassSpaces != null)
      {
         for (int i = 0; i < childrenClassSpaces.length; i++)
            childrenClassSpaces[i].updateLoader();
      }
   }

   private void createChildrenClassSpaces(String path, Map classSpaceMap, Map refToClassSpace)
   {
      ClassSpaceConfig[] childrenConfigs = this.childrenConfigs;

      if (childrenConfigs == null || childrenConfigs.length == 0)
         return;

      childrenClassSpaces = new ClassSpace[childrenConfigs.length];

      for (int i = 0; i < childrenConfigs.length; i++)
      {
         ClassSpace child = new ClassSpace(new ClassSpace[] { this }, childrenConfigs[i]);

         // initialize 
         child.init(path, classSpaceMap, refToClassSpace);

         Configurable configurable = Configurator.getConfigurable(childrenConfigs[i]);

         if (configurable != null)
            refToClassSpace.put(configurable.getReferenceLocation(), child.getCurrentPath());

         childrenClassSpaces[i] = child;
      }
   }

   public void setClassLoader(ClassLoader loader) throws MalformedURLException
   {
      classSpaceClassLoader = loader;
      // Set before updateLoader so the given loader is kept while the children are rebuilt against
      // it.
      modifiable = false;
      updateLoader();
   }

   /**
    * Creates new instance of given implementation class for given interface
    * 
    * @param iface interface name
    * @param implementationName implementation name
    * @return new instance
    * @throws InstantiationException
    * @throws IllegalAccessException
    * @throws ClassNotFoundException
    */

   public Object createInstance(Class iface, String implementationName)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException
   {
      // The interface must resolve to the very same Class through this space's loader; a copy
      // loaded elsewhere would give instances that cannot be cast to iface.
      Class cls = Class.forName(iface.getName(), true, getClassLoader());
      if (!cls.equals(iface))
         throw new ClassNotFoundException("Interface duplicity: " + iface + ", " + cls);

      StringWriter traces = new StringWriter();
      Object ret;
      Class retcls;

      try
      {
         // Lookups start here, with children searched but parents not, and failures from every
         // space are collected into traces for the message.
         retcls = getClass(iface, implementationName, null, false, false, new PrintWriter(traces));
      }
      catch (Exception e)
      {
         throw new ClassNotFoundException(
            "Class "
               + implementationName
               + " or one of its components not found in "
               + currentPath
               + "\n\nTraces : \n"
               + traces.getBuffer().toString());
      }
      if (retcls == null)
         throw new ClassNotFoundException(
            "Class "
               + implementationName
               + " or one of its components not found in "
               + currentPath
               + "\n\nTraces : \n"
               + traces.getBuffer().toString());

      // Needs an accessible no-argument constructor.
      ret = retcls.newInstance();

      return ret;
   }

   /**
    * Gets implementation class corresponding to implementation name and interface
    * 
    * @param iface interface
    * @param implementationName implementation name
    * @throws ClassNotFoundException
    * @return implementation class
    */

   public Class getClass(Class iface, String implementationName) throws ClassNotFoundException
   {
      Class cls = Class.forName(iface.getName(), true, getClassLoader());
      if (!cls.equals(iface))
         throw new ClassNotFoundException("Interface duplicity: " + iface + ", " + cls);

      StringWriter traces = new StringWriter();
      Class ret = getClass(iface, implementationName, null, false, false, new PrintWriter(traces));
      if (ret == null)
         throw new ClassNotFoundException(
            "Class "
               + implementationName
               + " or one of its components not found in "
               + currentPath
               + "\n\nTraces : \n"
               + traces.getBuffer().toString());
      return ret;
   }

   /**
    * Internal method for finding implementation class
    * 
    * @param iface interface
    * @param implementationName implementation name
    * @param excludedClassSpace class space to be excluded from searching. It is worded if can't be found in current class space
    * @param alreadyChecked if true then call's getClass must not called for this class space because it was already done
    * @param tryParent if true then parent calsses are checked if classnot fould in current space
    * @param errors writer collecting traces of failed lookups
    * 
    * @return null if cannnot be fould otherwise Class implementation
    */

   protected Class getClass(
      Class iface,
      String implementationName,
      ClassSpace excludedClassSpace,
      boolean alreadyChecked,
      boolean tryParent,
      PrintWriter errors)
      throws ClassNotFoundException
   {
      Class implementationClass = null;

      // first I want to know in currespace class space
      if (!alreadyChecked)
      {
         try
         {
            // Resolution through this loader also covers its parent loaders by delegation.
            implementationClass = Class.forName(implementationName, true, getClassLoader());
            return implementationClass;
         }
         catch (ClassNotFoundException e)
         {
            errors.println("=====================");
            errors.println("Class space : " + this.toString() + "(" + classSpaceClassLoader + ")" + " : " + currentPath + " : " + name);
            errors.print("Class path :");
            if (classPaths != null)
               for (int i = 0; i < classPaths.length; i++)
               {
                  errors.print(" ");
                  errors.print(classPaths[i]);
               }
            errors.println();
            errors.println();
            errors.println(e);
            e.printStackTrace(errors);
         }
         catch (NoClassDefFoundError e)
         {
            errors.println("=====================");
            errors.println("Class space : " + this.toString() + "(" + classSpaceClassLoader + ")" + " : " + currentPath + " : " + name);
            errors.print("Class path :");
            if (classPaths != null)
               for (int i = 0; i < classPaths.length; i++)
               {
                  errors.print(" ");
                  errors.print(classPaths[i]);
               }
            errors.println();
            errors.println();
            errors.println(e);
            e.printStackTrace(errors);
         }
      }

      // now children

      if (childrenClassSpaces != null)
      {
         for (int i = 0; i < childrenClassSpaces.length; i++)
            if (childrenClassSpaces[i] != excludedClassSpace)
            {
               Class ret = childrenClassSpaces[i].getClass(iface, implementationName, null, false, false, errors);
               if (ret != null)
                  return ret;
            }
      }

      // now parents in ancestor tree
      if (tryParent && parentClassSpaces != null)
      {
         // Stops climbing once the interface's own loader is reached.
         if (iface.getClassLoader() == classSpaceClassLoader)
            throw new ClassNotFoundException(
               "No implementation "
                  + implementationName
                  + "["
                  + iface
                  + "] found in this class space tree");
         for (int i = 0; i < parentClassSpaces.length; i++)
         {
            // Parents are told the class was already tried through their child's delegation and
            // that this space is to be skipped among their children.
            Class res = parentClassSpaces[i].getClass(iface, implementationName, this, true, true, errors);
            if (res != null)
               return res;
         }
         return null;
      }
      else
         return null;
   }

   public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException
   {
      // Only a classPaths change rebuilds the loaders; a failure vetoes the change.
      if ("classPaths".equals(event.getPropertyName()))
      {
         try
         {
            updateLoader();
         }
         catch (Exception e)
         {
            cat.error("Exception during class space initialization : ", e);
            throw new PropertyVetoException(e.getMessage(), event);
         }
      }
   }

   //  -- INSTANCE DATA

   /**
    * Class loader
    */
   private ClassLoader classSpaceClassLoader;

   // CLASS SPACES OF TREE

   private ClassSpace[] parentClassSpaces;
   private ClassSpace[] childrenClassSpaces;
   private ClassSpaceConfig[] childrenConfigs;
   private String name; // class space name
   String currentPath; // full path name in dotted notation
   Map allSpaces;
   /**
    * False once an external loader is set through setClassLoader.
    */
   boolean modifiable = true;

   // PATHS

   // ClassPaths for searching for classes
   URL[] classPaths;

   private String referenceLocation; // reference location of the configuration

   private static final Category cat = Category.getCategory("com.garnetor.wasp.ClassSpace");
}
