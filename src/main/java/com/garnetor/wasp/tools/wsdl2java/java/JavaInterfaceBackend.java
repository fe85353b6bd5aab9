/*
 * Writes one Java interface and one X-Map file for each SOAP port of a service. processService
 * passes every port that has an endpoint URI to the compiler, which calls back into processPort.
 * processPort opens a variable scope and claims a unique class name. It runs the "java-iface"
 * operation phase with the interface body buffer and mapping list exposed through that scope, then
 * writes the interface, generates the port's types and writes the mapping file. init publishes the
 * shared options object used by other backends.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;

public class JavaInterfaceBackend extends AbstractWSDL2JavaBackend
{
  WSDL2Java compiler;
  /**
   * Options object set up in init and published as "wsdl2java-options"; all class, package and
   * file names come from it.
   */
  JavaBackendData data = new JavaBackendData();
  HashSet generatedInterfaces = new HashSet();

  public void init(Map options, WSDL2Java compiler, WSDL2JavaData sdata) throws WSDL2JavaException
  {
    this.compiler = compiler;
    // Initialized before it is published, so readers of "wsdl2java-options" always see a ready
    // object.
    data.init(compiler, options);    

    // make sure we have the reference to JavaBackendData in the processing data.
    sdata.variables.defineVariable("wsdl2java-options", data);
  }

  public ProcessingState processService(String phase, SOAPServiceInfo service, WSDL2JavaData data) throws WSDL2JavaException
  {
    SOAPPortInfo[] pinfos = service.getPortInfos();
    boolean ok = true;
    for (int i = 0; i < pinfos.length; i++)
    {
      // Non-SOAP ports, recognized by a missing endpoint URI, are logged and skipped.
      if (pinfos[i].getEndpointURI() == null)
      {
        compiler.verbosePrint("Skipping "+pinfos[i].getPortName()+" since not a SOAP port");
        continue;
      }
      // The &= still processes the remaining ports after a failure; any failure turns the result
      // into CALL_NEXT.
      ok &= compiler.processPort(phase, pinfos[i], data);
    }

    return ok ? ProcessingState.OK_CALL_NEXT : ProcessingState.CALL_NEXT;
  }

  public ProcessingState processPort(String phase, SOAPPortInfo port, WSDL2JavaData sdata) throws WSDL2JavaException
  {
    // set state for this port
    compiler.setNothingGenerated(false);

    // generate data for this port
    sdata.variables.enter();
    try
    {
      // Fresh per-port sets for signature and exception bookkeeping, discarded when the scope is
      // left.
      sdata.variables.defineVariable("already-defined-method-signatures", new HashSet());
      sdata.variables.defineVariable("already-defined-method-signatures-wo-return", new HashSet());
      sdata.variables.defineVariable("already-generated-exceptions", new HashSet());

      QName portTypeQName = port.getPortTypeQName();
      String className = data.getClassName(portTypeQName);
      String fullClassName = data.getFullClassName(portTypeQName);

      int classNum = 0;
      // Claims the first free name: the plain port type class name, then the same name with "1",
      // "2", and so on if earlier ones are already in writtenClasses.
      while (sdata.writtenClasses.put(fullClassName, Boolean.TRUE) != null)
        fullClassName = data.getFullClassName(portTypeQName, Integer.toString(++classNum));

      // No suffix when the first name was free. The simple class name is rebuilt with the suffix
      // so it matches the claimed full name.
      String classSuffix = (classNum == 0 ? "" : Integer.toString(classNum));
      className = data.getClassName(portTypeQName, classSuffix);
      String fname = data.getFName(portTypeQName, classSuffix);
	  String mappingfname = data.getFName(portTypeQName, classSuffix, "xmap");
      compiler.verbosePrint("Generating "+fullClassName+" into "+fname);

      // Check if the class has already been generated
      if (generatedInterfaces.contains(fullClassName))
        throw new RuntimeException("Java interface with name "+className+" has already beed generated.\n"+
                                   "Please specify another name using --map option.");

      StringBuffer interfaceBody = new StringBuffer();
	  List mappingList = new ArrayList();

      // The operation list depends on the serialization id and the unwrap setting.
      SOAPMethodInfo[] methodInfos = port.getMethodInfos(compiler.getSerializationId(), compiler.isUnwrap());
                
      // Scope variables visible during the java-iface operation phase; the buffer and list are
      // written out after the loop.
      sdata.variables.defineVariable("interface-body", interfaceBody);
	  sdata.variables.defineVariable("operation-mapping", mappingList);
      sdata.variables.defineVariable("current-full-class-name", fullClassName);

      for (int i = 0; i < methodInfos.length; i++)
      {
        // A failing operation is only reported and left out, and the interface is still written.
        if (!compiler.processOperation("java-iface", methodInfos[i], sdata))
          compiler.verbosePrint("Error processing operation "+methodInfos[i]+". Won't be generated.");
                    
        // Wrapper names are excluded before generateAllTypes runs. The output wrapper is excluded
        // only when an input wrapper exists.
        if (methodInfos[i].inWrapperQName != null)
        {
          // wrapper types are not generated as separate types
          sdata.excludedTypes.add(methodInfos[i].inWrapperQName);
          if (methodInfos[i].outWrapperQName != null)
            sdata.excludedTypes.add(methodInfos[i].outWrapperQName);
        }
      }

      PrintWriter writer = sdata.compilerIO.getWriter(fname);

      String localServicePackage = data.getPackage(portTypeQName);
      // The first argument is 1 or 0 depending on whether a package exists; the last argument is
      // an empty string.
      writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.interface.top"), new Object[] { 
		  (localServicePackage != null ? new Integer(1) : new Integer(0)),
		  (Object)localServicePackage,
		  (Object)className,
		  (Object)"" }));

      // The body accumulated during the operation loop goes between the top and bottom templates.
      writer.println(interfaceBody.toString());
      writer.println(MessageFormat.format(_messages.getString("wsdlcompiler.java.interface.bottom"), new Object[] { }));
      writer.close();

      // Generate all types
      compiler.generateAllTypes(port, sdata);
				
	  // Write X-Map
      PrintWriter xmapWriter = sdata.compilerIO.getWriter(mappingfname);
      // Written after type generation, from the parsed schemas and the mapping list collected in
      // this scope.
      Helper.writeXMap(xmapWriter, compiler.getParsedSchemas(), mappingList);
      xmapWriter.close();
    }
    catch (WSDLException e)
    {
      // WSDL, schema and I/O exceptions are all rethrown as compiler exceptions.
      throw new WSDL2JavaException(e);
    }
    catch (SchemaException e)
    {
      throw new WSDL2JavaException(e);
    }
    catch (IOException e)
    {
      throw new WSDL2JavaException(e);
    }
    finally
    {
      // Leaving the scope on every path drops the per-port variables.
      sdata.variables.leave();
    }

    return ProcessingState.OK_CALL_NEXT;
  }

  public void getOpt(List options) { }
  public String[] getRecognizedPhases() { return new String[] { "init" }; }
  
  protected String getDocumentation(Element element) {
    // Documentation elements contribute no text to the generated interface.
    return "";
  }

  static ResourceBundle _messages = PropertyResourceBundle.getBundle("com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle", Locale.getDefault());

}
