/*
 * Collects XML schema type mappings grouped by namespace, plus operation signature mappings
 * grouped by port type, and prints them as one config XML document. addType and
 * writeOperationMapping can be called in any order to fill the two maps. writeTo then prints a
 * schemaRepository section from the first map and one ServiceTypeConfig section per port type from
 * the second. Namespaces, types and port types come out in HashMap order, not in the order they
 * were added.
 */
package com.garnetor.wasp.tools;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.namespace.QName;

public class ConfigWriter {

  /**
   * Namespace URI mapped to a map of local name to Java class name.
   */
  private Map namespaceToLocalNameToType = new HashMap();
  /**
   * Port type QName mapped to a list of SMR rows in the order they were added.
   */
  private Map portTypeQNameToSignatureMapping = new HashMap();

  public void addType(QName typeQName, String javaName) {
    String ns = typeQName.getNamespaceURI();
    Map localNameToType = (Map) namespaceToLocalNameToType.get(ns);
    if (localNameToType == null) {
      localNameToType = new HashMap();
      namespaceToLocalNameToType.put(ns, localNameToType);
    }

    // Adding the same QName again replaces the earlier Java name.
    localNameToType.put(typeQName.getLocalPart(), javaName);
  }

  public void writeOperationMapping(QName portTypeQName, String signature, String operationName, String inputName, String outputName) {

    List signatureMapping = (List) portTypeQNameToSignatureMapping.get(portTypeQName);
    if (signatureMapping == null) {
      signatureMapping = new ArrayList();
      portTypeQNameToSignatureMapping.put(portTypeQName, signatureMapping);
    }
    // Duplicates are kept, so every call adds its own operation element.
    signatureMapping.add(new SMR(signature, operationName, inputName, outputName));
  }

  public void writeTo(PrintWriter writer) {
    // The config and repository names get random suffixes, so each writeTo call produces different
    // names.
    Random rnn = new Random();

    //<config@name>
    int rn = rnn.nextInt();
    if (rn < 0) {
      rn = -rn;
    }
    writer.println("<config name='included_type_config_" + rn + "'>");

    //  <schemaRepository@name>
    rn = rnn.nextInt();
    if (rn < 0) {
      rn = -rn;
    }
    writer.println("  <schemaRepository name='schemas_" + rn + "'>");

    Iterator nsI = namespaceToLocalNameToType.entrySet().iterator();
    while (nsI.hasNext()) {
      Map.Entry e = (Map.Entry) nsI.next();
      //    <schema@namespaceURI>
      writer.println("    <schema namespaceURI='" + e.getKey() + "'>");
      writer.println("      <mapping language='java'>");
      Map localNameToType = (Map) e.getValue();

      Iterator sI = localNameToType.entrySet().iterator();
      while (sI.hasNext()) {
        Map.Entry ee = (Map.Entry) sI.next();
        //       <type@name @mapsTo />
        writer.println("        <type name='" + ee.getKey() + "' mapsTo='" + ee.getValue() + "'/>");
      }

      writer.println("      </mapping>");
      writer.println("    </schema>");
    }


    writer.println("  </schemaRepository>");

    Iterator ptI = portTypeQNameToSignatureMapping.entrySet().iterator();
    while (ptI.hasNext()) {
      Map.Entry e = (Map.Entry) ptI.next();
      QName portTypeQName = (QName) e.getKey();
      List mappingList = (List) e.getValue();
      //  <ServiceTypeConfig@name>
      writer.println("  <ServiceTypeConfig name=\"" + portTypeQName.getNamespaceURI() + ":" + portTypeQName.getLocalPart() + "\">");
      Iterator smrI = mappingList.iterator();
      while (smrI.hasNext()) {
        SMR mapping = (SMR) smrI.next();
        //    <operation@signature @operationName? @inputName? @outputName?>
        writer.print("    <operation");

        // signature and operationName are always written. inputName and outputName each appear on
        // their own indented line only when non-null.
        writer.print(" signature=\"" + mapping.signature + "\"");
        writer.println();
        writer.print("              ");
        writer.print(" operationName=\"" + mapping.operationName + "\"");

        if (mapping.inputName != null) {
          writer.println();
          writer.print("              ");
          writer.print(" inputName=\"" + mapping.inputName + "\"");
        }

        if (mapping.outputName != null) {
          writer.println();
          writer.print("              ");
          writer.print(" outputName=\"" + mapping.outputName + "\"");
        }

        writer.println("/>");
      }

      writer.println("  </ServiceTypeConfig>");
    }

    writer.println("</config>");
    // The caller's writer is closed, so nothing more can be written to it after this call.
    writer.close();

  }

  /**
   * One operation mapping row. writeTo reads its fields directly.
   */
  static class SMR {
    String signature;
    String operationName;
    String inputName;
    String outputName;

    SMR(String signature, String operationName, String inputName, String outputName) {
      this.signature = signature;
      this.operationName = operationName;
      this.inputName = inputName;
      this.outputName = outputName;
    }
  }
}
