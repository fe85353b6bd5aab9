/*
 * Records which public method names of a class occur more than once, so isOverloaded can answer
 * with one map lookup.
 */
package com.garnetor.wasp.tools.common.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodUtil
{
  private java.lang.reflect.Method[] methodList;
  private Map methodMap;

  public MethodUtil(java.lang.Class clazz) {
    this.methodList = clazz.getMethods();
    this.methodMap = new HashMap(this.methodList.length * 3);
    for (int i=0; i<methodList.length; i++) {
      String methodName = methodList[i].getName();
      // The first occurrence stores null, and any later one finds the key present and stores TRUE.
      // A name therefore maps to TRUE only if it appears at least twice.
      this.methodMap.put(methodName, (this.methodMap.containsKey(methodName)) ? Boolean.TRUE : null);
    }
  }

  public boolean isOverloaded(java.lang.reflect.Method method) {
    return methodMap.get(method.getName()) != null;
  }
}
