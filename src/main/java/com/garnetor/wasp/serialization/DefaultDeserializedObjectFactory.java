package com.garnetor.wasp.serialization;

import java.lang.reflect.Constructor;

import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * The default deserialization object factory implementation.
 *
 * A factory is responsible for creating objects during the deserialization
 * process.  Each time an object has to be created, a factory is called to
 * create the object. A factory is responsible for creating an object and
 * initializing it partially or completely, so that <code>Deserializer</code>
 * doesn't have to assign most values by reflection.
 * <p>
 *
 * This factory implementation assumes that the <code>deserializedClass</code>
 * has a public or a private default constructor. If the constructor is public
 * it will be used by creation of a deserialized object without any
 * security issues. In case that the constructor is private; it is protected
 * with the security manager. So, a private field can be serialized if
 * a security manager permits access to private fields and methods.
 *
 *
 */
public class DefaultDeserializedObjectFactory
  implements DeserializedObjectFactory
{
  public DefaultDeserializedObjectFactory()
  {
  }

  /**
   * An empty type array selects the no-argument constructor. The same empty array is also passed
   * as the argument list at construction.
   */
  Class[] cls = new Class[0];

  /**
   * Creates an object based on it's class.
   *
   * @param deserializedClass specifies the class to be created
   * @param context deserialization context that was specified in the
   * constructor
   * @param contextTop current top (next free position) in deserialization context
   * @param member the XML Schema member to which this object belongs
   * @param dataTokenizer the data tokenizer from which the values of object
   * members may be obtained
   * @return a newly created object
   */
  public Object createObject(Class deserializedClass,
                             Object[] context,
                             int contextTop,
                             Member member,
                             EncodingTokenizer dataTokenizer)
    throws DeserializationException
  {
    try {
      if (WaspSerializationHelper.serializePrivateFields()) {
        // In private mode, a non-public no-argument constructor is found and opened. setAccessible
        // may be refused by a security manager, and that failure becomes a
        // DeserializationException.
        Constructor c = deserializedClass.getDeclaredConstructor(cls);
        boolean b = c.isAccessible();
        c.setAccessible(true);
        Object ret = c.newInstance(cls);
        c.setAccessible(b);
        return ret;
      }
      else {
        // Requires an accessible no-argument constructor.
        return deserializedClass.newInstance();
      }
    }
    catch (Exception e) {
      // Every reflective failure, including exceptions thrown by the constructor, reaches the
      // caller as a DeserializationException.
      throw new DeserializationException(e);
    }
  }
}
