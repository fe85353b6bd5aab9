/*
 * Holds the item type of a list simpleType, given to the constructor or to setItemType; toString
 * prints that item type in indented form.
 */
package org.garnetor.xml.schema;

public class SimpleTypeListExtension extends Extension {

  public static final String TYPE =
         "SimpleTypeListExtension";

  private Type itemType;

  public SimpleTypeListExtension() {
  }

  public SimpleTypeListExtension(Type t) {
    this.itemType = t;
  }

  public Type getItemType() {
    return itemType;
  }
  public void setItemType(Type t) {
    itemType = t;
  }
  public String toString() {
   StringBuffer sb=new StringBuffer();
   sb.append("SimpleTypeListExtension")
    .append("[ ")
    .append("itemType=")
    .append(itemType.toIndentedString())
    .append("]");
   return sb.toString();
 }
}
