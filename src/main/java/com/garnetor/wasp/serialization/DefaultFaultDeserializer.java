package com.garnetor.wasp.serialization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.SoapFaultException;
import org.garnetor.wasp.serialization.FaultDeserializer;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Fault;

public class DefaultFaultDeserializer implements FaultDeserializer {

  private int GARNETOR_JAVA_MAPPING_ID_LENGTH = "garnetor-java-mapping.".length();

  private static final int STATE_START = 0;
  private static final int STATE_CLASS_METHOD = 1;
  private static final int STATE_NATIVE = 2;
  private static final int STATE_FILE_NAME = 3;

  Constructor cons = null;
  Field className = null;
  Field fileName = null;
  Field lineNumber = null;
  Field methodName = null;
  BufferedReader reader = null;
  Field wrappedReason = null;
  Field runtimeWrappedReason = null;
  Field throwableCause = null;
  Field throwableDetailMessage = null;
  String line = null;
  ClassLoader contextLoader = null;
  ClassLoader loader = null;
  String lineSeparator = null;

  Class stackTraceElementElement = null;
  Class stackTraceElementElementArray = null;
  Class exception = null;


  public synchronized Exception deserializeFault(Fault fault) {
    try {
      String faultString = fault.getFaultString();
      StringBuffer faultText = new StringBuffer();
      Tokenizer detailTokenizer = fault.getDetailTokenizer();
      String exceptionName = null;

      if (detailTokenizer == null) {
        return new SoapFaultException(fault);
      }

      int token = detailTokenizer.currentState();
      String firstElementName = null;

      // positioned on an element
      if (token == Tokenizer.START_TOKEN) {
        firstElementName = detailTokenizer.getLocalName();
      }

      if (firstElementName != null &&
          firstElementName.startsWith("garnetor-java-mapping.")) {
        detailTokenizer.next();
        detailTokenizer.next();

        String stackTrace = detailTokenizer.readContent();
        exceptionName = firstElementName.substring(GARNETOR_JAVA_MAPPING_ID_LENGTH);

        try {
          contextLoader = (Thread.currentThread()).getContextClassLoader();
          loader = (defaultFaultDeserializerClass == null
                    ? defaultFaultDeserializerClass = classForName("com.garnetor.wasp.serialization.DefaultFaultDeserializer")
                    : defaultFaultDeserializerClass).getClassLoader();

          exception = loadClass(exceptionName, Exception.class);

          if (exception == null) {
            return new SoapFaultException(fault.getFaultCode(),
                (exceptionName != null ? exceptionName + ": " : "") + fault.getFaultString(),
                fault.getFaultActor(), fault.getDetailTokenizer());
          }

          Method setmethod = null;

          try {
            stackTraceElementElement =
                Class.forName("java.lang.StackTraceElement", true, loader);

            stackTraceElementElementArray = Array.newInstance(stackTraceElementElement, 0).getClass();
            setmethod = exception.getMethod("setStackTrace", stackTraceElementElementArray);

          } catch (Exception e) {
            setmethod = null;
          }

          if (setmethod != null) {
            Throwable ex = parseException(stackTrace);

            if (ex != null) {
              return (Exception)ex;
            }
          }

          faultText.append(faultString + "\n" + faultText.toString() +
                           "\n======= Server stack trace =======\n\n" + stackTrace + "\n" +
                           "======= Client stack trace =======\n\n");

          return (Exception)exception.getConstructor(
              stringClass == null
                                          ? (stringClass = classForName("java.lang.String"))
                                          : stringClass
          ).newInstance(faultText.toString());
        } catch (Exception ee) {
          try {
            return (Exception)exception.getConstructor().newInstance();
          } catch (Exception e) {}
        }
      }

      return new SoapFaultException(fault.getFaultCode(),
          (exceptionName != null ? exceptionName + ": " : "") + fault.getFaultString(),
          fault.getFaultActor(), fault.getDetailTokenizer());
    } catch (SoapFaultException sfe) {
      throw sfe;
    } catch (Exception e) {
      throw new RuntimeWrappedException("", e);
    }
  }

  Throwable parseException(String stackTrace) {
    ArrayList chain = new ArrayList();

    reader = new BufferedReader(new StringReader(stackTrace));

    try {
      cons = stackTraceElementElement.getDeclaredConstructor(new Class[0]);
      cons.setAccessible(true);
      className = stackTraceElementElement.getDeclaredField("declaringClass");
      className.setAccessible(true);
      fileName = stackTraceElementElement.getDeclaredField("fileName");
      fileName.setAccessible(true);
      lineNumber = stackTraceElementElement.getDeclaredField("lineNumber");
      lineNumber.setAccessible(true);
      methodName = stackTraceElementElement.getDeclaredField("methodName");
      methodName.setAccessible(true);
      wrappedReason = (wrappedExceptionClass == null
                       ? wrappedExceptionClass = classForName("org.garnetor.util.WrappedException")
                       : wrappedExceptionClass).
          getDeclaredField("reason");
      wrappedReason.setAccessible(true);
      runtimeWrappedReason = (runtimeWrappedExceptionClass == null
                              ? runtimeWrappedExceptionClass = classForName(
          "org.garnetor.util.RuntimeWrappedException")
                              : runtimeWrappedExceptionClass).getDeclaredField("reason");
      runtimeWrappedReason.setAccessible(true);
      throwableCause = (throwableClass == null
                        ? throwableClass = classForName("java.lang.Throwable")
                        : throwableClass)
          .getDeclaredField("cause");
      throwableCause.setAccessible(true);
      throwableDetailMessage = (throwableClass == null
                                ? throwableClass = classForName("java.lang.Throwable")
                                : throwableClass)
          .getDeclaredField("detailMessage");
      throwableDetailMessage.setAccessible(true);

      lineSeparator = (String)AccessController.doPrivileged(
          new PrivilegedAction() {
            public Object run() {
              return System.getProperty("line.separator");
            }
          });

      line = reader.readLine();

      ExceptionDesc parent = null;
      Class exceptionClass = null;
      Object trace = null;

      if (line != null) {
        StringBuffer message = new StringBuffer();
        exceptionClass = readNextException(message);
        trace = parseTrace(null);

        parent = new ExceptionDesc(message.toString(), exceptionClass, trace);
        chain.add(parent);

        while (line != null) {
          message = new StringBuffer();
          exceptionClass = readNextException(message);
          trace = parseTrace(trace);

          parent = new ExceptionDesc(message.toString(), exceptionClass, trace);
          chain.add(parent);
        }

        return constructChain(chain);
      }

      return null;
    } catch (Exception e) {
      return null;
    }
  }

  Class readNextException(StringBuffer message) {
    String className = null;
    int pointer = 0;

    pointer = line.indexOf(':');

    String ftext;

    if (pointer >= 0) {
      ftext = line.substring(0, pointer);
    } else {
      ftext = line;
      pointer = line.length() - 2;
    }

    if (ftext.equals("Caused by")) {
      int aux = line.indexOf(':', pointer + 1);

      if (aux < 0) {
        aux = line.length();
      }

      className = line.substring(pointer + 2, aux);
      pointer = aux < line.length() ? aux : line.length() - 2;
    } else {
      className = ftext;
    }

    message.append(line.substring(pointer + 2));

    try {
      line = reader.readLine();

      while (!line.startsWith("\tat ") && !line.startsWith("\t... ")) {
        message.append(lineSeparator + line);
        line = reader.readLine();
      }
    } catch (IOException ioe) {
      line = null;
    }

    Class exception = loadClass(className, Throwable.class);

    if (exception != null) {
      return exception;
    } else {
      line = null;
      return null;
    }
  }

  Object parseTrace(Object parent){
    ArrayList stack = new ArrayList();
    Object sElement;
    Object[] parentArray = (Object[])parent;

    try {
      while (line != null && (line.startsWith("\tat ") || line.startsWith("\t... "))) {
        sElement = cons.newInstance();

        if (line.startsWith("\t... ")) {
          StringTokenizer tokenizer = new StringTokenizer(line);
          tokenizer.nextToken();

          int count = Integer.parseInt(tokenizer.nextToken());

          for (int i = parentArray.length - count; i < parentArray.length; i++) {
            stack.add(parentArray[i]);
          }

          line = reader.readLine();

          break;
        } else {
          String auxL = line.substring(4);
          int state = STATE_START;
          String sToken;
          StringTokenizer sTokenizer = new StringTokenizer(auxL, "():");

          while (true) {
            if (!sTokenizer.hasMoreTokens()) {
              stack.add(sElement);
              line = reader.readLine();

              break;

            } else {
              sToken = sTokenizer.nextToken();

              switch (state) {
                case STATE_START:
                  int lastDot = sToken.lastIndexOf('.');

                  className.set(sElement, sToken.substring(0, lastDot));
                  methodName.set(sElement, sToken.substring(lastDot + 1));
                  state = STATE_CLASS_METHOD;

                  break;

                case STATE_CLASS_METHOD:
                case STATE_NATIVE:

                  if (sToken.equals("Native Method")) {
                    lineNumber.setInt(sElement, -2);
                    state = STATE_NATIVE;
                  } else {
                    fileName.set(sElement, sToken);
                    state = STATE_FILE_NAME;
                  }

                  break;

                case STATE_FILE_NAME:
                  lineNumber.setInt(sElement, Integer.parseInt(sToken));

                  break;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      return null;
    }

    return stack.toArray((Object[])Array.newInstance(stackTraceElementElement, 0));
  }

  private Throwable constructChain(List chain) {
    Throwable cause = null;

    for (int i = chain.size() - 1; i >= 0; i--) {
      ExceptionDesc desc = (ExceptionDesc)chain.get(i);

      if (cause == null) {
        cause = createException(desc.exceptionClass, desc.message, null);
      } else {
        cause = createException(desc.exceptionClass, desc.message, cause);
      }

      if (cause == null){
        return null;
      }

      try{
        Method setStackTrace=(throwableClass == null
                  ? throwableClass = classForName("java.lang.Throwable")
                  : throwableClass).
            getDeclaredMethod("setStackTrace", new Class[]{stackTraceElementElementArray});
        setStackTrace.invoke(cause, new Object[]{desc.trace});
      }catch(Exception e){
        e.printStackTrace();
      }
    }

    return cause;
  }

  Throwable createExceptionNoConstructor(Class clazz) {
    return null;
  }

  private Class loadClass(String name, Class base) {
    Class found = null;

    if (contextLoader != null) {
      try {
        found = Class.forName(name, false, contextLoader);
      } catch (ClassNotFoundException cnf) {}
    }

    if (found == null && loader != null) {
      try {
        found = Class.forName(name, false, loader);
      } catch (ClassNotFoundException cnf) {}
    }

    if (found != null && !base.isAssignableFrom(found)) {
      return null;
    }

    return found;
  }

  private Throwable createException(Class clazz){
    try {
      Constructor constructor = clazz.getDeclaredConstructor(new Class[]{});
      return (Throwable)constructor.newInstance(new Object[]{});
    } catch (Exception e) {
      return createExceptionNoConstructor(clazz);
    }
  }

  private Throwable createException(Class clazz, String message){
    try {
      Constructor constructor =
          clazz.getDeclaredConstructor(new Class[]{
                                       stringClass == null
                                       ? (stringClass = classForName("java.lang.String"))
                                       : stringClass});
      return (Throwable)constructor.newInstance(new Object[]{message});
    } catch (Exception e) {
      return createException(clazz);
    }
  }

  private Throwable createException(Class clazz, String message, Throwable cause){
    Throwable t;

    if(cause == null){
      t = createException(clazz, message);
    } else{
      t = null;

      try{
        Constructor constructor = clazz.getDeclaredConstructor(new Class[]{
                                                               stringClass == null
                                                               ? (stringClass =
            classForName("java.lang.String"))
                                                               : stringClass,
                                                               throwableClass == null
                                                               ? (throwableClass =
            classForName("java.lang.Throwable"))
                                                               : throwableClass});
        t = (Throwable)constructor.newInstance(new Object[]{message, cause});
      } catch(Exception e){
        try{
          Constructor constructor = clazz.getDeclaredConstructor(new Class[]{
                                                                 throwableClass == null
                                                                 ? (throwableClass =
              classForName("java.lang.Throwable"))
                                                                 : throwableClass,
                                                                 stringClass == null
                                                                 ? (stringClass =
              classForName("java.lang.String"))
                                                                 : stringClass});
          t = (Throwable)constructor.newInstance(new Object[]{cause, message});
        } catch(Exception e2){
          // Ignore
        }

        if(t == null){
          t = createException(clazz, message);
        }
      }
    }

    try{
      if(cause != null){
        if ((wrappedExceptionClass == null
             ? (wrappedExceptionClass =
             classForName("org.garnetor.util.WrappedException"))
             : wrappedExceptionClass).
             isAssignableFrom(clazz)){
          wrappedReason.set(t, cause);
        } else{
          throwableCause.set(t, cause);
        }
      }

      throwableDetailMessage.set(t, message);
    } catch(Exception e){
      // Ignore
    }

    return t;
  }

  static Class defaultFaultDeserializerClass;
  static Class stringClass;
  static Class wrappedExceptionClass;
  static Class runtimeWrappedExceptionClass;
  static Class throwableClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  private static class ExceptionDesc{
    public String message;
    public Class exceptionClass;
    public Object trace;

    public ExceptionDesc(String message, Class exceptionClass, Object trace){
      this.message = message;
      this.exceptionClass = exceptionClass;
      this.trace = trace;
    }
  }
}
