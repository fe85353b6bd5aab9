/*
 * Shares one pool of StringWriter objects, made by the nested factory. Callers take a writer with
 * getStringWriter and hand it back with releaseStringWriter.
 */
package com.garnetor.soap;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

import java.io.StringWriter;

/**
 * Pool of StringWriters.
 *
 */
public class StringWriterPool {

   static Pool pool = new ObjectPool();

   static {
      pool.init(new StringWriterFactory(), 10);
   }

   static class StringWriterFactory implements Pool.Factory {
      public Object getNewInstance() {
         return new StringWriter();
      }
   }

   public static StringWriter getStringWriter() {
      return (StringWriter)pool.get();
   }

   public static void releaseStringWriter(StringWriter message) {
      pool.release(message);
   }

}
