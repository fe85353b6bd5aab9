package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

/**
 * Default implementation of the {@link FileFilterFactory} interface that
 * returns a <i>simple extension</i> filter for specifications it can
 * handle. Otherwise null is returned.
 * The class is a singleton and the instance can be retrieved by calling
 * the static method instance().
 */

public class SimpleExtensionFilterFactoryImpl implements FileFilterFactory
{
   /**
    * The singleton instance.
    */
   private static SimpleExtensionFilterFactoryImpl instance = null;

   /**
    * The filter specification singleton instance.
    */
   private SimpleExtensionFileFilterImpl filter;

   /**
    * Private constructor. Instances can be created only by callers from
    * within the class.
    */
   private SimpleExtensionFilterFactoryImpl()
   {
      // One filter instance is shared by every specification this factory accepts.
      filter = new SimpleExtensionFileFilterImpl();
   }

   /**
    * Returns the singleton of the class. The instance can be created first
    * if necessary.
    *
    * @return The singleton of the class.
    */
   public static SimpleExtensionFilterFactoryImpl instance()
   {
      if (instance == null)
         instance = new SimpleExtensionFilterFactoryImpl();
      return instance;
   }

   /**
    * Returns the shared simple extension filter if the specification is
    * of the form *suffix, prefix* or contains no wildcards at all.
    * Otherwise null is returned, which will be perceived as filespec
    * failure.
    *
    * @param filter The specification of a file filter.
    * @return The FileFilter for the specification, or null.
    */
   public FileFilter getFilter(String filter)
   {
      // Accepts "*suffix" with no other '*' or '?'. A '?' in the first position is not checked.
      if (filter.startsWith("*") &&
            (filter.indexOf("*", 1) == -1) &&
            (filter.indexOf("?", 1) == -1))
         return this.filter;
      // Accepts "prefix*" where the only '*' is the last character.
      if (filter.endsWith("*") &&
            (filter.substring(0, filter.length() - 1).indexOf("*") == -1) &&
            (filter.indexOf("?", 1) == -1))
         return this.filter;
      // A specification without wildcards is an exact name and uses the same shared filter.
      if ((filter.indexOf('*') == -1) && (filter.indexOf('?') == -1))
         return this.filter;
      // Any other pattern, such as "a*b*" or "*.?", returns null, which callers treat as a failed
      // file specification.
      return null;
   }
}
