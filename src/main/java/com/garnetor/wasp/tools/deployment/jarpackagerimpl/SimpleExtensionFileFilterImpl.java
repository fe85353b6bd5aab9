package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

/**
 * Matches a file name against a simple pattern: "*suffix" (e.g. "*.class"), "prefix*", or an
 * exact name.
 */
public class SimpleExtensionFileFilterImpl implements FileFilter
{
   /**
    * The "*" prefix test runs first, so "*" alone matches every name, and "*a*" is treated as a
    * suffix test for "a*".
    */
   public boolean accepts(String fname, String filter)
   {
      if (filter.startsWith("*"))
         return fname.endsWith(filter.substring(1));
      if (filter.endsWith("*"))
         return fname.startsWith(filter.substring(0, filter.length() - 1));
      return fname.equals(filter);
   }
}
