/*
 * Describes one configured header processor instance: its name, implementing class and class
 * space, whether it needs the message body, and its ordering value. It also holds nested arrays of
 * headers, schemas and init parameters, and new init parameters can be created and added through
 * it.
 */
package com.garnetor.xmlrpc.config;

import javax.xml.namespace.QName;

public interface HeaderInstanceConfig {

   public String getName();

   String getClassName();

   String getClassSpaceName();

   Boolean getNeedsBody();

   String getDdOrder();

   public Header[] getHeaders();

   public Schema[] getSchemas();

   public InitParam[] getInitParams();

   public InitParam newInitParam();

   public void addInitParam(InitParam param);

   public static interface InitParam {
      public String getType();

      public String getName();

      public String getValue();
   }

   public static interface Schema {
      public String getNamespaceURI();

      public String getSchemaLocation();
   }

   public static interface Header {
      public String getClazz();

      public QName getQname();

      public QName getType();

      public String getDirection();

      public String getUse();
   }

}
