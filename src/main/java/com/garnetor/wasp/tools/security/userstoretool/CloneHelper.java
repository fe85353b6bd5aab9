/*
 * Makes a shallow, modifiable HashMap copy of a map that shares its keys and values.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import java.util.HashMap;
import java.util.Map;

public class CloneHelper
{
  public static Map cloneModifiableMap( Map map )
  {
      return new HashMap( map );
  }
}
