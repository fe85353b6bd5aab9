/*
 * Chooses at every call between the server and client interref deserializers from
 * Current.getProcessingType(): 2 selects ServerInterrefDeserializer, 1 selects
 * ClientInterrefDeserializer, and any other value throws a RuntimeException. Each delegate is
 * created on first need and then reused by this instance. deserialize and getMechanismType only
 * forward to the chosen delegate, so the mechanism type also depends on the current processing
 * type.
 */
package com.garnetor.wasp.interrefs;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.ixretia.wasp.webservice.Current;

/**
 * Provides distribution between client and server implementation of interref deserialization.
 */
public class InterrefDeserializer implements Deserializer {

   private Deserializer delegatedClientDeserializer = null;
   private Deserializer delegatedServerDeserializer = null;

   private Deserializer getDelegatedDeserializer() {
      int processingType = Current.getProcessingType();
      if (processingType == 2) {
        if (delegatedServerDeserializer == null) {
           // Locks on this class's Class object, cached in a static field on first use; the null
           // check repeated inside the lock keeps a second delegate from being created by a
           // concurrent caller.
           synchronized (interrefDeserializerClass == null ? interrefDeserializerClass = classForName("com.garnetor.wasp.interrefs.InterrefDeserializer") : interrefDeserializerClass) {
              if (delegatedServerDeserializer == null) {
                 delegatedServerDeserializer = new ServerInterrefDeserializer();
              }
           }
        }
        return delegatedServerDeserializer;
      } else if (processingType == 1) {
        if (delegatedClientDeserializer == null) {
           synchronized (interrefDeserializerClass == null ? interrefDeserializerClass = classForName("com.garnetor.wasp.interrefs.InterrefDeserializer") : interrefDeserializerClass) {
              if (delegatedClientDeserializer == null) {
                 delegatedClientDeserializer = new ClientInterrefDeserializer();
              }
           }
        }
        return delegatedClientDeserializer;
      } else {
        throw new RuntimeException("Couldn't determine which type of InterrefDeserializer should be used.");
      }
   }

   public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext context,
                             DeserializationChain chain) throws
      MessageProcessingException {
      return getDelegatedDeserializer().deserialize(dataTokenizer, targetClass, context, chain);
   }

   public void init(Configurable configurable) {

   }

   public String getMechanismType() {
      return getDelegatedDeserializer().getMechanismType();
   }

   static Class interrefDeserializerClass;

   /**
    * A missing class is reported as NoClassDefFoundError carrying the original message.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

}
