/*
 * Keeps a static pool of XmlWriter instances made by a nested factory; callers borrow one with
 * getXmlWriter, reset it with init, and return it with releaseXmlWriter.
 */
package com.garnetor.xml;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

import java.util.HashMap;

public abstract class XmlWriterPool {
  static Pool pool = new ObjectPool();

  static {
    pool.init(new XmlWriterFactory(), 10);
  }

  static HashMap released = new HashMap();

  public static XmlWriter getXmlWriter() {
    return (XmlWriter) pool.get();
  }

  public static void releaseXmlWriter(XmlWriter xmlWriter) {
    pool.release(xmlWriter);
  }

  static class XmlWriterFactory implements Pool.Factory {
    public Object getNewInstance() {
      return new XmlWriter();
    }
  }
}
