/*
 * Holds one configured header processor together with the headers it understands, its declared
 * headers and schemas, a body flag and an ordering value, and converts it into a WaspHandlerInfo.
 * Headers are kept in a map keyed by name and schemas in one keyed by namespace, so adding a
 * second entry with the same key replaces the first. toHandlerInfo reads the processor instance
 * and the understood headers straight from the fields, so instance must be set before it is
 * called.
 */
package com.garnetor.xmlrpc.header;

import com.ixretia.wasp.rpc.handler.HPAdaptor;
import com.ixretia.wasp.rpc.handler.WaspHandlerInfoImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.ixretia.wasp.handler.WaspHandlerInfo;

public class HPInstance {

   QName[] understandHeaders;
   HeaderProcessor instance;
   Map headers = new HashMap();
   Map schemas = new HashMap();
   int ddOrder = -1; // undefined
   boolean needsBody = false;

   public HPInstance() {
   }

   public void addHeader(Header header) {
      // Inside this class, Header means the nested HPInstance.Header, so every value in this map
      // has that type, which toHandlerInfo relies on.
      headers.put(header.getName(), header);
   }

   public Collection getHeaders() {
      return headers.values();
   }

   public void addSchema(Schema schema) {
      schemas.put(schema.getNamespace(), schema);
   }

   public Collection getSchemas() {
      return schemas.values();
   }

   public boolean needsBody() {
      return needsBody;
   }

   public void setNeedsBody(boolean needsBody) {
      this.needsBody = needsBody;
   }

   public void setDdOrder(int ddOrder) {
      this.ddOrder = ddOrder;
   }

   public int getDdOrder() {
      return ddOrder;
   }

   /**
    * represents one header
    */
   public static class Header extends org.garnetor.xmlrpc.header.Header {
      public Header(QName name, QName type, Class clazz, int direction) {
         super(name, type, clazz, direction);
      }
   }

   /**
    * represents one schema
    */
   public static class Schema extends org.garnetor.xmlrpc.header.Schema {
      public Schema(String location, String namespace) {
         super(location, namespace);
      }
   }

   public static WaspHandlerInfo toHandlerInfo(HPInstance hpinstance, String instanceName) {
      WaspHandlerInfoImpl handlerInfo = new WaspHandlerInfoImpl(hpinstance.instance.getClass());
      handlerInfo.setInstanceName(instanceName);
      handlerInfo.setHeaders(hpinstance.understandHeaders);
      Collection headers = hpinstance.getHeaders();
      // The typed toArray copy works because addHeader only ever stores HPInstance.Header values.
      Header headersArr[] = (Header[])headers.toArray(new Header[headers.size()]);
      Collection schemas = hpinstance.getSchemas();
      Schema schemasArr[] = (Schema[])schemas.toArray(new Schema[schemas.size()]);
      handlerInfo.setWASPHeaders(headersArr, schemasArr);

      // The processor is wrapped in an HPAdaptor that also receives this same handler info, and
      // this is done after all header and schema data has been set on it.
      handlerInfo.setHandlerInstance(new HPAdaptor(hpinstance.instance, handlerInfo));

      return handlerInfo;
   }

}
