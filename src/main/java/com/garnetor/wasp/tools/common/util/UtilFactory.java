/*
 * Creates HashMap, ArrayList and HashSet instances, using an initial capacity of 29 when none is
 * given. createURLClassLoader turns a path-separated list of files into a class loader.
 */
package com.garnetor.wasp.tools.common.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class UtilFactory {


  public static Map getMap() {
    return new HashMap(29);
  }

  public static Map getMap(int size) {
    return new HashMap(size);
  }

  public static Map getMap(Map map) {
    return new HashMap(map);
  }

  public static List getList() {
    return new ArrayList(29);
  }

  public static List getList(int size) {
    return new ArrayList(size);
  }

  public static Set getSet(int size) {
    return new HashSet(size);
  }

  public static Set getSet() {
    return new HashSet(29);
  }

  public static Set getSet(Collection col) {
    return new HashSet(col);
  }

  /**
   * The path is split on the platform path separator and empty tokens are skipped. Each entry is
   * canonicalized into a URL, and an IOException there is rethrown as MalformedURLException. A
   * null path gives a loader with no URLs. A null parent falls back to URLClassLoader's default
   * parent.
   */
  public static URLClassLoader createURLClassLoader( ClassLoader parent, String path ) throws MalformedURLException 
  {
    List url = UtilFactory.getList();
    if( path != null ) 
    {
      StringTokenizer tokenizer = new StringTokenizer( path, File.pathSeparator );
      while ( tokenizer.hasMoreTokens() ) 
      {
        try 
        {
          url.add( (new File( tokenizer.nextToken() )).getCanonicalFile().toURL() );
        } 
        catch ( IOException e ) 
        {
            throw new MalformedURLException( e.getMessage() );
        }
      }
    }
    if( parent != null )
    {
      return URLClassLoader.newInstance( (URL[])url.toArray(new URL[0]), parent );
    } 
    else 
    {
      return URLClassLoader.newInstance( (URL[])url.toArray(new URL[0]) );
    }    
  }
}
