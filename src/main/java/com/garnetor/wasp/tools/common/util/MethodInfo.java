/*
 * Describes one reflected service method for WSDL generation. The constructor runs init once. init
 * drops a leading AsyncReturn parameter and takes the return type from its setResult method. It
 * unwraps holder parameters to their value classes, gives each parameter a direction, and finds
 * attachment MIME types by recursively searching types, holders and bean properties. It also sets
 * the DIME input/output flags. The name, return type, exception types and parameter names are
 * computed lazily on first get. The framework classes are loaded by name and cached in static
 * fields.
 */
package com.garnetor.wasp.tools.common.util;

import com.garnetor.debug.Category;
import com.garnetor.util.javaparser.ClassInfo;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.tools.OverloadHelper;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.types.Holder;

public class MethodInfo
{
  private static final Category log = Category.getCategory("com.garnetor.wasp.tools.java2wsdl.Java2WSDLImpl");

  /**
   * Direction codes stored per parameter; PARAM_INOUT has the value PARAM_IN | PARAM_OUT.
   */
  public static final int PARAM_NONE = 0;
  public static final int PARAM_IN = 1;
  public static final int PARAM_OUT = 2;
  public static final int PARAM_INOUT = 3;
  /**
   * A parameter named like this gets its index appended in getParameterNames, so "response" at
   * index 2 becomes "response2".
   */
  public static final String RESPONSE_NAME = "response";

  private java.lang.reflect.Method inMethod;
  private java.lang.String name;
  private java.lang.Class[] paramTypes;
  private java.lang.Class[] exceptionTypes;
  private java.lang.String[] paramNames;
  private java.lang.String[] attachmentTypes;
  private java.lang.String responseAttachmentType;
  private int[] paramDirection;
  private java.lang.Class retParamType;
  /**
   * Entries are "declaringClass.method" + signature followed by a suffix that getMultipartType
   * reads as a direction.
   */
  private Set multipartMethods;
  private boolean dimeMessageIn = false;
  private boolean dimeMessageOut = false;
  private boolean useDime = false;

  private ClassInfo classInfo;

  /**
   * init runs here, so every per-parameter array and DIME flag is set before any getter is called.
   */
  public MethodInfo(Method inMethod, Set multipartMethods, ClassInfo classInfo,
                    TypeMappingContext typeMappingContext,
                    boolean inOutAttachment, boolean useDime)
  {
    this.inMethod = inMethod;
    this.multipartMethods = multipartMethods;
    this.classInfo = classInfo;
    this.useDime = useDime;
    init(typeMappingContext, inOutAttachment);
  }

  /**
   * In WS-I compliant mode an overloaded method of the processed class gets a unique name
   * (WS-I operation names are distinct); getRealName keeps the Java name. The additional
   * exceptions are added to the ones the method declares. The WS-I attachment flags are
   * applied by the caller.
   */
  public MethodInfo(Method inMethod, Set multipartMethods, ClassInfo classInfo,
                    TypeMappingContext typeMappingContext,
                    boolean inOutAttachment, boolean useDime, boolean wsiCompliant,
                    Class processedClass, Class[] additionalExceptions,
                    boolean useWsiMimeAttachments, boolean alwaysUseWsiSwaRef)
  {
    // The base constructor must run first so that getExceptionTypes below already has the declared
    // exceptions to merge with. overloadHelper.destroy runs in finally even if init or the name
    // lookup throws.
    this(inMethod, multipartMethods, classInfo, typeMappingContext, inOutAttachment, useDime);
    if (wsiCompliant)
    {
      OverloadHelper overloadHelper = OverloadHelper.newInstance();
      try
      {
        overloadHelper.init(processedClass);
        name = overloadHelper.getWorkaroundMethodName(inMethod);
      }
      finally
      {
        overloadHelper.destroy();
      }
    }
    if (additionalExceptions != null)
    {
      // Keeps the declared exceptions first and appends only the extra classes not already
      // present, so duplicates are dropped.
      List exceptions = new ArrayList(Arrays.asList(getExceptionTypes()));
      for (int i = 0; i < additionalExceptions.length; i++)
      {
        if (!exceptions.contains(additionalExceptions[i]))
          exceptions.add(additionalExceptions[i]);
      }
      exceptionTypes = (Class[]) exceptions.toArray(new Class[exceptions.size()]);
    }
  }

  private void init(TypeMappingContext typeMappingContext, boolean inOutAttachment)
  {
    int i;
    paramTypes = inMethod.getParameterTypes();

    // asynchronous method; remove first "AsyncReturn" parameter and store as return type
    if ( paramTypes.length > 0 && (asyncReturnClass == null ? (asyncReturnClass = loadClass("org.garnetor.wasp.types.AsyncReturn")) : asyncReturnClass).isAssignableFrom(paramTypes[0]) ) {
      // The AsyncReturn parameter is not part of the message, so every later per-parameter array
      // is indexed after its removal. The return type defaults to void.
      Class asyncReturn = paramTypes[0];
      Class[] syncParamTypes = new Class[paramTypes.length-1];
      System.arraycopy(paramTypes, 1, syncParamTypes, 0, paramTypes.length-1);
      paramTypes = syncParamTypes;
      retParamType = void.class;

      // The first public setResult with one parameter supplies the return type, for example
      // setResult(String) gives String. A zero-argument setResult keeps void. getMethods order is
      // unspecified, so with several candidates the first one listed wins.
      Method[] asyncReturnMethods = asyncReturn.getMethods();
      for (i=0; i<asyncReturnMethods.length; i++) {
        if ("setResult".equals(asyncReturnMethods[i].getName())) {
          Class[] asyncReturnParams = asyncReturnMethods[i].getParameterTypes();
          if (asyncReturnParams.length == 1) {
            retParamType = asyncReturnParams[0];
            break;
          } else if (asyncReturnParams.length == 0) {
            retParamType = void.class;
            break;
          }
        }
      }
    }

    attachmentTypes = new String[paramTypes.length];
    paramDirection = new int[paramTypes.length];
    // Each parameter starts as PARAM_IN with the MIME type of its declared type. Holder checks
    // below may replace both.
    for (i = 0; i < paramTypes.length; i++)
    {
      attachmentTypes[i] = getAttachmentMimeType(paramTypes[i], typeMappingContext);
      paramDirection[i] = PARAM_IN;
      if (useDime && attachmentTypes[i] != null)
      {
        dimeMessageIn = true;
      }
      // Attachment parameters take their direction from the multipart set first. Failing that,
      // response attachments are PARAM_OUT, request attachments are PARAM_IN, and any other
      // attachment depends on inOutAttachment.
      if ((attachmentTypes[i] != null) && (messageAttachmentClass == null ? (messageAttachmentClass = loadClass("org.garnetor.wasp.types.MessageAttachment")) : messageAttachmentClass).isAssignableFrom(paramTypes[i]))
      {
        paramDirection[i] = getMultipartType();
        if (paramDirection[i] == PARAM_NONE)
        {
          if ((responseMessageAttachmentClass == null ? (responseMessageAttachmentClass = loadClass("org.garnetor.wasp.types.ResponseMessageAttachment")) : responseMessageAttachmentClass).isAssignableFrom(paramTypes[i]))
          {
            paramDirection[i] = PARAM_OUT;
          }
          else
          {
            if ((requestMessageAttachmentClass == null ? (requestMessageAttachmentClass = loadClass("org.garnetor.wasp.types.RequestMessageAttachment")) : requestMessageAttachmentClass).isAssignableFrom(paramTypes[i]))
            {
              paramDirection[i] = PARAM_IN;
            }
            else
            {
              paramDirection[i] = inOutAttachment ? PARAM_INOUT : PARAM_IN;
            }
          }
        }
        if (useDime)
        {
          dimeMessageIn = true;
          // Any attachment parameter that goes out makes the outgoing message DIME.
          if (paramDirection[i] != PARAM_IN)
            dimeMessageOut = true;
        }
      }
      else if ((holderClass == null ? (holderClass = loadClass("org.garnetor.wasp.types.Holder")) : holderClass).isAssignableFrom(paramTypes[i]))
      {
        // OutHolder means out-only; any other Holder is in-out. The parameter type is then
        // replaced by the holder's value class, so later schema code sees the carried type.
        if ((outHolderClass == null ? (outHolderClass = loadClass("org.garnetor.wasp.types.OutHolder")) : outHolderClass).isAssignableFrom(paramTypes[i]))
          paramDirection[i] = PARAM_OUT;
        else
          paramDirection[i] = PARAM_INOUT;
        try
        {
          Class c = objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
          try
          {
            // A holder class that cannot be instantiated leaves the value class as Object. Other
            // reflection failures reach the outer catch and are wrapped.
            Holder hold = (Holder)paramTypes[i].newInstance();
            c = hold.getValueClass();
          }
          catch (InstantiationException e) {}

          paramTypes[i] = c;
          // The MIME type is recomputed for the value class. A holder moves data both ways, so
          // with DIME enabled both messages are marked.
          attachmentTypes[i] = getAttachmentMimeType(c, typeMappingContext);
          if ((attachmentTypes[i] != null) && useDime)
          {
            dimeMessageIn = true;
            dimeMessageOut = true;
          }
        }
        catch (Exception e)
        {
          throw new RuntimeWrappedException("Cannot instantiate holder value class", e);
        }
      }
      else if ((javaxHolderClass == null ? (javaxHolderClass = loadClass("javax.xml.rpc.holders.Holder")) : javaxHolderClass).isAssignableFrom(paramTypes[i]))
      {
        // JAX-RPC holders always count as in-out. Their value type is read from the public field
        // "value", and a missing field is wrapped in RuntimeWrappedException.
        paramDirection[i] = PARAM_INOUT;
        try
        {
          Class c = paramTypes[i].getField("value").getType();
          paramTypes[i] = c;
          attachmentTypes[i] = getAttachmentMimeType(c, typeMappingContext);
          if ((attachmentTypes[i] != null) && useDime)
          {
            dimeMessageIn = true;
            dimeMessageOut = true;
          }
        }
        catch (Exception e)
        {
          throw new RuntimeWrappedException("Cannot instantiate holder value class", e);
        }
      }
    }

    // Runs after the loop so it uses the setResult type when the method is asynchronous.
    responseAttachmentType = getAttachmentMimeType(getReturnValueType(), typeMappingContext);
    if ((useDime) && (responseAttachmentType != null))
    {
      dimeMessageOut = true;
    }
  }

  private String getAttachmentMimeType(Class clazz, TypeMappingContext typeMappingContext)
  {
    // A fresh visited set per lookup keeps the recursive search finite.
    return getAttachmentMimeType0(clazz, typeMappingContext, new HashSet());
  }

  /**
   * Search order: direct mapping by name; then primitives (none); arrays (component type); holders
   * (value class); JAX-RPC holders ("value" field); and finally bean properties. The first MIME
   * type found wins.
   */
  private String getAttachmentMimeType0(Class clazz, TypeMappingContext typeMappingContext, Set checked)
  {
    // A class already visited in this lookup yields null, so a bean whose property has its own
    // type does not recurse forever.
    if (checked.contains(clazz))
      return null;
    checked.add(clazz);

    // check if attachment
    String mimeType = typeMappingContext.getAttachmentMimeType(clazz.getName());
    if (mimeType != null)
      return mimeType;
    if (clazz.isPrimitive())
      return null;
    if (clazz.isArray())
      return getAttachmentMimeType0(clazz.getComponentType(), typeMappingContext, checked);
    if ((holderClass == null ? (holderClass = loadClass("org.garnetor.wasp.types.Holder")) : holderClass).isAssignableFrom(clazz))
    {
      // holder - I can try to be smart about it
      try
      {
        Holder hold = (Holder)clazz.newInstance();
        Class c = hold.getValueClass();
        return getAttachmentMimeType0(c, typeMappingContext, checked);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    if ((javaxHolderClass == null ? (javaxHolderClass = loadClass("javax.xml.rpc.holders.Holder")) : javaxHolderClass).isAssignableFrom(clazz))
    {
      // holder - I can try to be smart about it
      try
      {
        Field f = clazz.getField("value");
        Class c = f.getType();
        return getAttachmentMimeType0(c, typeMappingContext, checked);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    Map properties;
    try
    {
      properties = WaspSerializationHelper.getProperties(clazz);
    }
    catch (Exception e)
    {
      return null;
    }
    // Only public fields that are not static, final or transient, and all property descriptors,
    // are searched. For example, a bean with one public field of a mapped attachment type reports
    // that type's MIME.
    for (Iterator i = properties.values().iterator(); i.hasNext();)
    {
      Object o = i.next();
      if (o instanceof Field)
      {
        Field field = (Field)o;
        int modifiers = field.getModifiers();
        if ((Modifier.isStatic(modifiers)) || (Modifier.isFinal(modifiers)) || (Modifier.isTransient(modifiers)))
        {
          continue;  // skip
        }
        if (!Modifier.isPublic(modifiers))
          continue;
        mimeType = getAttachmentMimeType0(field.getType(), typeMappingContext, checked);
        if (mimeType != null)
          return mimeType;
      }
      else if (o instanceof PropertyDescriptor)
      {
        PropertyDescriptor descriptor = (PropertyDescriptor)o;
        mimeType = getAttachmentMimeType0(descriptor.getPropertyType(), typeMappingContext, checked);
        if (mimeType != null)
          return mimeType;
      }
      else
      {
        log.error("Failed to examine class property, class: " + clazz + " , property " + o);
      }
    }
    return null;
  }

  public String getName()
  {
    // name is already set when the WS-I constructor supplied an overload-free name. Otherwise the
    // Java name is used.
    if (name == null)
    {
      name = inMethod.getName();
    }
    return name;
  }

  /** Name of the Java method, whatever getName gives. */
  public String getRealName()
  {
    return inMethod.getName();
  }

  public Class[] getParameterTypes()
  {
    return paramTypes;
  }

  public int getParameterDirection(int paramIndex)
  {
    return paramDirection[paramIndex];
  }

  public Class getReturnValueType()
  {
    if (retParamType == null)
    {
      retParamType = inMethod.getReturnType();
    }
    return retParamType;
  }

  public String[] getParameterNames()
  {
    // Computed once and cached. The cached array itself is returned, so callers share it.
    if (paramNames == null)
    {
      com.garnetor.util.javaparser.MethodInfo mInfo = null;
      if (classInfo != null && (mInfo = classInfo.getMethodInfo(inMethod)) != null)
      {
        paramNames = mInfo.getParameterNames();
        // When an AsyncReturn parameter was dropped and the source still lists a name for it, the
        // first name is removed so names line up with getParameterTypes.
        if (inMethod.getParameterTypes().length > getParameterTypes().length && paramNames.length > getParameterTypes().length)
        {
          String[] syncNames = new String[paramNames.length - 1];
          System.arraycopy(paramNames, 1, syncNames, 0, syncNames.length);
          paramNames = syncNames;
        }
        for (int i = 0; i < paramNames.length; i++)
          if (RESPONSE_NAME.equals(paramNames[i]))
            paramNames[i] = paramNames[i] + i;
      }
      else
      {
        // Without source information, names are generated as p0, p1, and so on, matching the
        // parameter count.
        paramNames = new String[getParameterTypes().length];
        for (int i = 0; i < paramNames.length; i++)
        {
          paramNames[i] = "p" + i;
        }
      }
    }
    return paramNames;
  }

  public Class[] getExceptionTypes()
  {
    if (exceptionTypes == null)
    {
      exceptionTypes = inMethod.getExceptionTypes();
    }
    return exceptionTypes;
  }

  /** Tells if an in or in-out parameter is an attachment. */
  public boolean containsInAttachment()
  {
    for (int i = 0; i < attachmentTypes.length; i++)
    {
      // In-out parameters count as in, because only PARAM_OUT is excluded.
      if (attachmentTypes[i] != null && paramDirection[i] != PARAM_OUT)
        return true;
    }
    return false;
  }

  /** Tells if the result or an out or in-out parameter is an attachment. */
  public boolean containsOutAttachment()
  {
    if (responseAttachmentType != null)
      return true;
    for (int i = 0; i < attachmentTypes.length; i++)
    {
      if (attachmentTypes[i] != null && paramDirection[i] != PARAM_IN)
        return true;
    }
    return false;
  }

  public boolean isMultipart(int partIndex)
  {
    // Indexes the parameter list as returned by getParameterTypes, after any AsyncReturn removal.
    return attachmentTypes[partIndex] != null;
  }

  private int getMultipartType()
  {
    // Checks the suffixes in order: "+" means out, "-" means in, and "+-" or "-+" mean in-out. If
    // more than one entry exists, the first match wins, and no match gives PARAM_NONE.
    String toTest = inMethod.getDeclaringClass().getName() + "." + inMethod.getName() + SignatureHelper.getSignature(inMethod);
    if (multipartMethods.contains(toTest + "+"))
      return PARAM_OUT;
    if (multipartMethods.contains(toTest + "-"))
      return PARAM_IN;
    if (multipartMethods.contains(toTest + "+-"))
      return PARAM_INOUT;
    if (multipartMethods.contains(toTest + "-+"))
      return PARAM_INOUT;
    return PARAM_NONE;
  }

  public String getMimeType(int partIndex)
  {
    // Callers must check the DIME mode before asking, because this throws when DIME is on.
    if (useDime)
      throw new RuntimeException("MimeType cannot be resolved for part in DIME mode.");
    return attachmentTypes[partIndex];
  }

  public String getResponseMimeType()
  {
    return responseAttachmentType;
  }

  public boolean isDIMEInputMessage()
  {
    // Only valid in DIME mode. isDIMEOutputMessage has no such check and is simply false without
    // DIME, since the flags are only set when useDime is on.
    if (!useDime)
      throw new RuntimeException("Should not ask for DIME input message!");
    return dimeMessageIn;
  }

  public boolean isDIMEOutputMessage()
  {
    return dimeMessageOut;
  }

  /**
   * A missing framework class becomes NoClassDefFoundError rather than a checked exception.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Class caches filled by the conditional loads in init and getAttachmentMimeType0 on first use.
   */
  static Class asyncReturnClass;
  static Class messageAttachmentClass;
  static Class responseMessageAttachmentClass;
  static Class requestMessageAttachmentClass;
  static Class holderClass;
  static Class outHolderClass;
  static Class objectClass;
  static Class javaxHolderClass;
}
