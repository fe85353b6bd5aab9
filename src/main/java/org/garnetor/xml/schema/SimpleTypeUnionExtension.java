/*
 * Keeps the member types of a union simpleType in two lists, one for element use and one for
 * attribute use. Arrays are copied into new vectors on the way in and into new arrays on the way
 * out, so callers never hold its vectors.
 */
package org.garnetor.xml.schema;

import java.util.Arrays;
import java.util.Vector;

/**
 * Specialized implementation for simpleType union that works as an extension.
 */
public class SimpleTypeUnionExtension extends Extension {

  public static final String TYPE =
         "SimpleTypeUnionExtension";

  private Vector elemUnionTypes;
  private Vector attribUnionTypes;

  public SimpleTypeUnionExtension() {
  }

  /**
   * Returns the element union types followed by the attribute union types.
   */
  public Type[] getUnionTypes() {

    // Starting from a copy keeps the concatenation from altering elemUnionTypes; with neither list
    // set the result is an empty array, not null.
    Vector retVal = (elemUnionTypes == null)
        ? new Vector()
        : new Vector(elemUnionTypes);
    if (attribUnionTypes != null) {
      retVal.addAll(attribUnionTypes);
    }
    return (Type[]) retVal.toArray(new Type[0]);
  }
  /**
   * Unlike getUnionTypes, this returns null while the list has never been set.
   */
  public Type[] getElemUnionTypes() {
    return (elemUnionTypes == null)
        ? null
        : (Type[]) elemUnionTypes.toArray(new Type[0]);
  }
  public Type[] getAttribUnionTypes() {
    return (attribUnionTypes == null)
        ? null
        : (Type[]) attribUnionTypes.toArray(new Type[0]);
  }
  public void setElemUnionTypes(Type[] unionTypes) {
    this.elemUnionTypes = new Vector(Arrays.asList(unionTypes));
  }
  public void setAttribUnionTypes(Type[] unionTypes) {
    this.attribUnionTypes = new Vector(Arrays.asList(unionTypes));
  }
}
