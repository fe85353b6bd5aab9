/*
 * Maps the literal values of an XML enumeration to chosen Java values and back, using two inverse
 * hash maps that addValue and removeValue update together.
 */
package org.garnetor.xml.schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SimpleTypeEnumExtension extends Extension {

  public static final String TYPE =
         "SimpleTypeEnumExtension";

  Map/*<String,String>*/ enum2java = new HashMap(19);
  Map/*<String,String>*/ java2enum = new HashMap(19);

  public SimpleTypeEnumExtension() {
  }

  public Set getXMLValues() {
    return enum2java.keySet();
  }

  public String getJavaValue(String xmlValue) {
    return (String) enum2java.get(xmlValue);
  }

  public String getXMLValue(String javaValue) {
    return (String) java2enum.get(javaValue);
  }

  /**
   * Both maps are overwritten, so reusing a Java value under a new XML value leaves the reverse
   * map pointing only at the newer XML value.
   */
  public void addValue(String xmlValue,
                       String javaValue) {
    enum2java.put(xmlValue, javaValue);
    java2enum.put(javaValue, xmlValue);
  }

  /**
   * Unknown XML values are ignored; the reverse entry is found through the forward map before both
   * are removed.
   */
  public void removeValue(String xmlValue) {
    String javaValue = (String) enum2java.get(xmlValue);
    if (javaValue != null) {
      enum2java.remove(xmlValue);
      java2enum.remove(javaValue);
    }
  }
  public String toString() {
   StringBuffer sb=new StringBuffer();
   sb.append("SimpleTypeEnumExtension")
    .append("[ ")
    .append("enum2java=")
    .append(enum2java)
    .append("]");
   return sb.toString();
 }
}
