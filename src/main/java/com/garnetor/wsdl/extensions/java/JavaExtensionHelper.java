/*
 * Maps the java-operation extension of a WSDL binding operation to JavaOperationImpl and back.
 * register maps the operation and fault element types and installs one shared instance as
 * serializer and deserializer for the operation only, so faults are written and read as children
 * inside it. marshall prints the element as text and leaves out every attribute whose value is
 * null; unmarshall reads it back, and each missing attribute becomes null. Both directions use the
 * same attribute names and namespace, so an element written by marshall can be read by unmarshall.
 */
package com.garnetor.wsdl.extensions.java;

import com.garnetor.wsdl.util.XmlUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import org.ixretia.wsdl.extensions.java.JavaFault;
import org.ixretia.wsdl.extensions.java.JavaOperation;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes the java-operation element (with its fault elements) of
 * WSDL bindings:
 * &lt;java-operation name="m" signature="(I)V" realName="m" unwrapped="true"
 * parameterOrder="a b" wsiAttachments="true"&gt;&lt;fault name="f" javaType="x.E"/&gt;
 */
public class JavaExtensionHelper implements ExtensionSerializer, ExtensionDeserializer {

    /**
     * Taken from the operation QName, so the prefix lookup, the fault match and the written
     * element all use one URI.
     */
    private static final String NS = XmlUtil.JAVAOPERATION_QNAME.getNamespaceURI();

    /** Registers the element types, serializer and deserializer in the registry. */
    public static void register(ExtensionRegistry registry) {
        JavaExtensionHelper helper = new JavaExtensionHelper();
        registry.mapExtensionTypes(BindingOperation.class, XmlUtil.JAVAOPERATION_QNAME, JavaOperationImpl.class);
        registry.mapExtensionTypes(JavaOperation.class, XmlUtil.JAVAFAULT_QNAME, JavaFaultImpl.class);
        registry.registerSerializer(BindingOperation.class, XmlUtil.JAVAOPERATION_QNAME, helper);
        registry.registerDeserializer(BindingOperation.class, XmlUtil.JAVAOPERATION_QNAME, helper);
    }

    public void marshall(Class parentType, QName elementType, ExtensibilityElement extension, PrintWriter pw,
                         Definition def, ExtensionRegistry extReg) throws WSDLException {
        JavaOperationImpl op = (JavaOperationImpl) extension;
        String prefix = def.getPrefix(NS);
        String nsDecl = "";
        // When the definition has no prefix for the namespace, the element declares map itself,
        // which binds it within that element even if map means something else outside.
        if (prefix == null) {
            prefix = "map";
            nsDecl = " xmlns:map=\"" + NS + "\"";
        }
        pw.print("      <" + prefix + ":" + XmlUtil.JAVAOPERATION_QNAME.getLocalPart() + nsDecl);
        attribute(pw, "name", op.getJavaName());
        attribute(pw, "signature", op.getJavaSignature());
        attribute(pw, "realName", op.getRealJavaName());
        // Boolean wrappers keep unset apart from false: null writes no attribute, and unmarshall
        // leaves it null.
        if (op.isUnwrapped() != null) {
            attribute(pw, "unwrapped", op.isUnwrapped().toString());
        }
        if (op.getParameterOrder() != null) {
            // The list is joined with single spaces, so [a, b, c] gives "a b c". unmarshall splits
            // on whitespace, so names must not contain any to read back the same.
            StringBuffer order = new StringBuffer();
            for (Iterator i = op.getParameterOrder().iterator(); i.hasNext();) {
                order.append(i.next());
                if (i.hasNext()) {
                    order.append(' ');
                }
            }
            attribute(pw, "parameterOrder", order.toString());
        }
        if (op.getWsiAttachments() != null) {
            attribute(pw, "wsiAttachments", op.getWsiAttachments().toString());
        }
        List faults = op.getJavaFaults();
        // getJavaFaults must not be null; an empty list gives a self-closing element.
        if (faults.isEmpty()) {
            pw.println("/>");
            return;
        }
        pw.println(">");
        for (Iterator i = faults.iterator(); i.hasNext();) {
            JavaFault fault = (JavaFault) i.next();
            pw.print("        <" + prefix + ":" + XmlUtil.JAVAFAULT_QNAME.getLocalPart());
            attribute(pw, "name", fault.getFaultName());
            attribute(pw, "javaType", fault.getJavaType());
            pw.println("/>");
        }
        pw.println("      </" + prefix + ":" + XmlUtil.JAVAOPERATION_QNAME.getLocalPart() + ">");
    }

    private static void attribute(PrintWriter pw, String name, String value) {
        // Null values write nothing. Escaping &, < and " is enough inside a double-quoted
        // attribute: a<b&"c" is written as a&lt;b&amp;&quot;c&quot;.
        if (value == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        pw.print(" " + name + "=\"" + sb + "\"");
    }

    public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def,
                                          ExtensionRegistry extReg) throws WSDLException {
        JavaOperationImpl op = new JavaOperationImpl();
        // Keeps the QName the element was read under.
        op.setElementType(elementType);
        op.setJavaName(value(el, "name"));
        op.setJavaSignature(value(el, "signature"));
        op.setRealJavaName(value(el, "realName"));
        // Boolean.valueOf is true only for "true" in any case; any other text, such as yes, gives
        // false.
        if (value(el, "unwrapped") != null) {
            op.setUnwrapped(Boolean.valueOf(value(el, "unwrapped")));
        }
        if (value(el, "parameterOrder") != null) {
            List order = new ArrayList();
            for (StringTokenizer st = new StringTokenizer(value(el, "parameterOrder")); st.hasMoreTokens();) {
                order.add(st.nextToken());
            }
            op.setParameterOrder(order);
        }
        if (value(el, "wsiAttachments") != null) {
            op.setWsiAttachments(Boolean.valueOf(value(el, "wsiAttachments")));
        }
        // Only direct children that are elements in the namespace with the fault local name are
        // read, in document order; text, comments and other elements are skipped.
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && NS.equals(n.getNamespaceURI())
                    && XmlUtil.JAVAFAULT_QNAME.getLocalPart().equals(n.getLocalName())) {
                JavaFaultImpl fault = new JavaFaultImpl();
                fault.setFaultName(value((Element) n, "name"));
                fault.setJavaType(value((Element) n, "javaType"));
                op.addJavaFault(fault);
            }
        }
        return op;
    }

    private static String value(Element el, String name) {
        // hasAttribute tells a missing attribute from an empty one, which getAttribute alone
        // cannot.
        return el.hasAttribute(name) ? el.getAttribute(name) : null;
    }
}
