/*
 * Fills a Fault from a thrown exception, so that failures are reported as a fault message. It
 * unwraps one level of InvocationTargetException and sets the fault code from getServerFaultCode.
 * It uses the exception message as the fault string, falling back to the class name. It then
 * writes the full stack trace as text into the fault detail, inside two nested elements in the
 * garnetor-java-mapping namespace.
 */
package com.garnetor.wasp.serialization;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import javax.xml.namespace.QName;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.serialization.FaultSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.Fault;

public class DefaultFaultSerializer implements FaultSerializer {

  public void serializeFault(Fault fault, Throwable throwable) {
    try {
      Throwable sub = throwable;

      // Reflective calls wrap what the invoked method threw, so unwrapping reports the real cause;
      // only one level of wrapping is removed.
      if (sub instanceof InvocationTargetException) {
        sub = ((InvocationTargetException)sub).getTargetException();
      }

      fault.setFaultCode(getServerFaultCode());

      String faultString = sub.getMessage();

      // A null message, as from a bare NullPointerException, gives "An exception occurred:
      // java.lang.NullPointerException".
      if (faultString == null) {
        faultString = "An exception occurred: " + sub.getClass().getName();
      }

      fault.setFaultString(faultString);

      TokenWriter writer = fault.getDetailTokenWriter();
      writer.setPrefixForNamespace("ijm", "urn:garnetor-java-mapping");

      // Two elements are opened here, one named after the exception class and one for the stack
      // trace; the two leave calls below must close them in this order.
      writer.enter("urn:garnetor-java-mapping",
            "garnetor-java-mapping." + sub.getClass().getName());
      writer.enter("urn:garnetor-java-mapping", "stack-trace");

      StringWriter swriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(swriter);

      sub.printStackTrace(printWriter);

      // Flushing before reading swriter makes sure all buffered trace text is in the captured
      // string.
      printWriter.flush();

      String content = swriter.toString();

      printWriter.close();

      writer.writeContent(content);
      writer.leave();
      writer.leave();

      return;
    } catch (IOException e) {
      // serializeFault declares no checked exceptions, so a TokenWriter IOException is rethrown
      // unchecked.
      throw new RuntimeWrappedException(e);
    }
  }

  /**
   * Subclasses can override this to report a different fault code.
   */
  protected QName getServerFaultCode() {
    return Constants.SERVER_FAULT_CODE;
  }
}
