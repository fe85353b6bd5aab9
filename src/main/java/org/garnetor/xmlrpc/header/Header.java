/*
 * Describes one message header by its qualified name, an optional schema type, the Java class its
 * value maps to, and a direction bit mask. A new instance has null references and the in-and-out
 * direction. Constructors and setters store their arguments as given, with no checks.
 */
package org.garnetor.xmlrpc.header;

import javax.xml.namespace.QName;

public class Header
{
   QName  name       = null;
   QName  type       = null;
   Class  clazz      = null;
   /**
    * Bit mask: the in flag (1) and the out flag (2) add up to 3, so the default marks a header
    * used both ways, while 0 means neither.
    */
   int    direction  = DIRECTION_INOUT;

   public static final int DIRECTION_IN     = 0x01;
   public static final int DIRECTION_OUT    = 0x02;
   public static final int DIRECTION_INOUT  = DIRECTION_IN + DIRECTION_OUT;
   public static final int DIRECTION_NONE   = 0x00;

   public Header() {

   }

   public Header(QName name, int direction) {
      this.name  = name;
      this.direction = direction;
   }

   public Header(QName name, Class clazz, int direction) {
      this.name  = name;
      this.clazz  = clazz;
      this.direction  = direction;
   }

   public Header(QName name, QName type, Class clazz, int direction) {
      this.name  = name;
      this.type  = type;
      this.clazz  = clazz;
      this.direction  = direction;
   }


   public QName getName() {
      return name;
   }

   public void setName(QName name) {
      this.name = name;
   }

   public Class getClazz() {
      return clazz;
   }

   public void setClazz(Class clazz) {
      this.clazz = clazz;
   }

   public int getDirection() {
      return direction;
   }

   public void setDirection(int direction) {
      this.direction = direction;
   }

   public QName getType() {
      return type;
   }

   public void setType(QName type) {
      this.type = type;
   }
}
