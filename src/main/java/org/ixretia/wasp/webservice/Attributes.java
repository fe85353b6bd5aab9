package org.ixretia.wasp.webservice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Attribute maps attached to the classes, fields, methods and method parameters
 * of a service.
 */
public interface Attributes {

   public Map get(Class cls);
   public Map get(Field fld);
   public Map get(Method mth);
   /**
    * Parameter maps are keyed by the method together with the parameter's number.
    */
   public Map get(Method mth, int number);
   public void set(Class cls, Map map);
   public void set(Field fld, Map map);
   public void set(Method mth, Map map);
   public void set(Method mth, int number, Map map);
}
