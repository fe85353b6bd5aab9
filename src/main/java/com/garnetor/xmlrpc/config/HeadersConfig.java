/*
 * Describes a named set of header processor references, grouped into incoming, outgoing and the
 * two fault directions, plus imports that each give a reference string. Each header entry names an
 * instance, lists the message headers it understands and may set its body need and ordering value.
 */
package com.garnetor.xmlrpc.config;

import javax.xml.namespace.QName;

public interface HeadersConfig {

   public String getName();

   public Import[] getImports();

   public Headers getInHeaders();

   public Headers getOutHeaders();

   public Headers getInFaultHeaders();

   public Headers getOutFaultHeaders();

   public static interface Import {
      public String getRef();
   }

   public static interface Headers {
      public Header[] getHeaders();
   }

   public static interface Header {
      public UnderstandHeaders getUnderstandHeaders();

      public Boolean getNeedsBody();
      public String getDdOrder();

      public String getInstance();
   }

   public static interface UnderstandHeaders {
      public MessageHeader[] getMessageHeaders();
   }

   public static interface MessageHeader {
      public QName getName();
   }
}
