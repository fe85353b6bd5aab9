package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.Namespaces;
import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.tools.common.util.SignatureHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * A helper class with static utility methods
 */
public final class Helper {

    private Helper() {
    }

    static String ATTACHMENT_NS = "http://ixretia.com/attachments";
    static javax.xml.namespace.QName ATTACHMENT_TYPE = new javax.xml.namespace.QName(ATTACHMENT_NS, "org.garnetor.wasp.types.MessageAttachment");
    static javax.xml.namespace.QName REQUEST_ATTACHMENT_TYPE = new javax.xml.namespace.QName(ATTACHMENT_NS, "org.garnetor.wasp.types.RequestMessageAttachment");
    static javax.xml.namespace.QName RESPONSE_ATTACHMENT_TYPE = new javax.xml.namespace.QName(ATTACHMENT_NS, "org.garnetor.wasp.types.ResponseMessageAttachment");

    private static final char QUOTES = '"';
    private static final char BACKSLASH = '\\';

    /**
     * Capitalizes the first character of a QName's local part and returns a
     * new QName from that.
     */
    public static QName capitalize(QName n) {
        return new QName(n.getNamespaceURI(), capitalize(n.getLocalPart()));
    }

    /**
     * Capitalizes the first character of a string
     */
    public static String capitalize(String str) {
        // Assumes a non-empty string: charAt(0) throws StringIndexOutOfBoundsException on "" and a
        // null argument throws NullPointerException. Only the first character changes, so "myType"
        // becomes "MyType".
        StringBuffer ret = new StringBuffer();
        ret.append(Character.toUpperCase(str.charAt(0)));
        ret.append(str.substring(1));
        return ret.toString();
    }

    /**
     * Uncapitalizes the first character of a string
     */
    public static String unCapitalize(String str) {
        // Same precondition as capitalize: the string must be non-null and non-empty. "MyType"
        // becomes "myType".
        StringBuffer ret = new StringBuffer();
        ret.append(Character.toLowerCase(str.charAt(0)));
        ret.append(str.substring(1));
        return ret.toString();
    }

    /**
     * Removes all array specifiers (both in wasp [] and java [] syntax from a string.
     * <p/>
     * E.g., Returns <code>MyType</code> for <code>MyType[]</code>, and for <code>int[]</code>
     */
    public static String removeArrays(String str) {
        // Cuts at the first bracket, so every dimension goes at once: "int[][]" and "MyType[]"
        // both become the bare element name. A string without a bracket is returned as is.
        int p = str.indexOf("[");
        if (p >= 0)
            return str.substring(0, p);
        return str;
    }

    /**
     * Converts a Java array type name (e.g. <code>int[][]</code>) to signature form,
     * with one <code>[</code> per dimension followed by the element type signature.
     * Other strings are returned unchanged.
     */
    public static String convertToSignaturedArray(String array) {

        if (array == null || !array.endsWith("[]")) return array;

        StringBuffer signature = new StringBuffer();
        // Each trailing "[]" pair adds one '[' and is stripped, so "int[][]" gives "[[" followed
        // by the signature of "int".
        while (array.endsWith("[]")) {
            signature.append('[');
            array = array.substring(0, array.length() - 2);
        }

        return signature.append(SignatureHelper.getSimpleTypeSignature(array)).toString();
    }

    /**
     * Calls processAttribute on all attributes in the given type.
     */
    public static void processAttributes(WSDL2Java compiler, String phase, Type t, WSDL2JavaData cdata, AttributeCallHandler handler) throws WSDL2JavaException {
        // Attributes declared directly on the type come first, then those reachable through
        // attribute groups. The visited set is shared across the whole group tree, so each group
        // is handled at most once.
        processAttributes(compiler, t, t.getAttributes(), phase, cdata, handler);
        processAttributeGroups(compiler, t, t.getAttributeGroups(), phase, cdata, new HashSet(11), handler);
    }

    private static void processAttributes(WSDL2Java compiler, Type type, Attribute[] attributes, String phase, WSDL2JavaData cdata, AttributeCallHandler handler) throws WSDL2JavaException {
        if (attributes != null) {
            nextAttribute:
            for (int i = 0; i < attributes.length; i++) {

                // Attribute references are resolved before names are compared, so a ref and a
                // local declaration with the same QName count as the same attribute.
                final Attribute origAttr = XMLSchemaUtil.dereferenceAttribute(attributes[i]);
                final Type baseType = type.getBaseType();
                if (baseType != null) {
                    final Attribute[] parentAttrs = baseType.getAttributes();
                    if (parentAttrs != null) {
                        for (int j = 0; j < parentAttrs.length; j++) {
                            Attribute attribute = XMLSchemaUtil.dereferenceAttribute(parentAttrs[j]);
                            QName parentAttrName = attribute.getName();
                            final QName origAttrName = origAttr.getName();
                            // skip attributes already declared by the base type
                            if (origAttrName.equals(parentAttrName)) {
                                // Only the immediate base type's own attributes are checked, not
                                // its groups or further ancestors. A name match skips the
                                // attribute entirely, and no handler calls are made for it.
                                continue nextAttribute;
                            }
                        }
                    }
                }
                if (handler != null) {
                    // The handler sees the attribute as declared, not the dereferenced one, and
                    // receives the same object that is passed to the compiler.
                    handler.preCall(compiler, phase, attributes[i], cdata);
                }
                compiler.processAttribute(phase, attributes[i], cdata);

                if (handler != null) {
                    handler.postCall(compiler, phase, attributes[i], cdata);
                }
            }
        }
    }

    private static void processAttributeGroups(WSDL2Java compiler, Type type, AttributeGroup[] attributeGroups, String phase, WSDL2JavaData cdata, HashSet alreadyProcessedGroups, AttributeCallHandler handler) throws WSDL2JavaException {
        if (attributeGroups != null) {
            for (int i = 0; i < attributeGroups.length; i++) {
                // Guards against cycles and repeats: a group referenced twice, or one that
                // includes itself indirectly, would otherwise be processed again or recurse
                // without end.
                if (!alreadyProcessedGroups.contains(attributeGroups[i])) {
                    alreadyProcessedGroups.add(attributeGroups[i]);
                    processAttributes(compiler, type, attributeGroups[i].getAttributes(), phase, cdata, handler);
                    processAttributeGroups(compiler, type, attributeGroups[i].getAttributeGroups(), phase, cdata, alreadyProcessedGroups, handler);
                }
            }
        }
    }

    /**
     * The no-op base lets callers override only the hook they need. A null handler is also
     * accepted by the callers.
     */
    public static class AttributeCallHandler {
        public void preCall(WSDL2Java compiler, String phase, Attribute attributes, WSDL2JavaData cdata) throws WSDL2JavaException {
        }

        public void postCall(WSDL2Java compiler, String phase, Attribute attributes, WSDL2JavaData cdata) throws WSDL2JavaException {
        }
    }


    /**
     * Checks if the argument should be flattened.
     * <p/>
     * This should not refer to any WSFL elements - but only to the type. I.e., this should
     * be usable for array element types also.
     */
    public static boolean shouldFlatten(WSDL2JavaData data, Type t) {
        // This does not work for arrays of simple types
        if (t.getMaxOccurs() > 1) {
            return false;
        }

        // Attributes are not handled by flattening
        if (t.getAttributes() != null && t.getAttributes().length > 0) {
            return false;
        }

        // And neither attribute groups...
        if ((t.getAttributeGroups() != null) && (t.getAttributeGroups().length > 0)) {
            return false;
        }

        // An operation with an explicit request encoding is never flattened, whatever its type.
        if ((data.operation.requestMessageEncodingURI != null) ) {
            return false;
        }

        // Only a type of kind KIND_SEQUENCE qualifies. Any other kind stays a wrapped argument.
        if (t.getKind() != Type.KIND_SEQUENCE) {
            return false;
        }

        return true;
    }

    public static boolean shouldFlatten(WSDL2JavaData data, Member m) {
        final Member refMember = XMLSchemaUtil.dereferenceMember(m);
        // Nillability on either the local member or its referenced declaration blocks flattening,
        // because a flattened argument has no slot for xsi:nil.
        if ((m.isNillable()) || (refMember.isNillable())) {
            return false;
        }
        // Optional single elements (minOccurs 0, maxOccurs 1) stay wrapped so that absence can
        // still be represented as null.
        if ((m.getMinOccurs() == 0) && (m.getMaxOccurs() == 1)) { // allow nullable unwrapped elements
            return false;
        }
        return shouldFlatten(data, refMember.getType());
    }

    /**
     * Flattens a complexType.
     */
    public static WSDL2JavaBackend.ProcessingState flattenType(WSDL2Java compiler, String phase, Type type, WSDL2JavaData data) throws WSDL2JavaException {
        // A variable scope is opened here and closed in finally, so the definitions below do not
        // leak past this call, even when processing throws.
        data.variables.enter();
        try {
            // Clears the argument name inherited from the caller so that each member derives its
            // own name.
            data.variables.setVariable("java-argument-name", null);
            SchemaConstruct[] members = type.getSubconstructs();

            // Stops nested members from being flattened again inside this flattening.
            data.variables.defineVariable("java-should-flatten-arguments", new Boolean(false));

            if (members != null) {
                for (int i = 0; i < members.length; i++) {
                    if (!compiler.processConstruct(phase, members[i], data))
                        throw new WSDL2JavaException("Can not process " + members[i].toString());
                    // Defined after the first member has been processed, so the first member sees
                    // the holder setting it inherited and every later member sees true.
                    data.variables.defineVariable("java-generate-holder", new Boolean(true));
                }
            }

        } finally {
            data.variables.leave();
        }
        return WSDL2JavaBackend.ProcessingState.OK;
    }

    /**
     * Flattens an element
     */
    public static WSDL2JavaBackend.ProcessingState flattenElement(WSDL2Java compiler, String phase, Member element, WSDL2JavaData data) throws WSDL2JavaException {
        element = XMLSchemaUtil.dereferenceMember(element);

        return flattenType(compiler, phase, element.getType(), data);
    }

    /**
     * Writes a schema to System.err.
     */
    public static void printSchema(Schema schema) {
        try {
            // The writer is flushed but never closed, so System.err stays open for later output.
            PrintWriter writer = new PrintWriter(System.err);
            Map allSchemas = schema.getAllSchemasAsElements();
            for (Iterator i = allSchemas.values().iterator(); i.hasNext(); ) {
                Element e = (Element) i.next();
                writer.println(DOMWriter.serialize(e, true, true, 8));
            }
            writer.flush();
        } catch (SchemaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a QName in either prefix:name or in {namespace}name format.
     *
     * @param qn the qualified name.
     * @return QName
     *
     */
    public static QName parseQName(String qn) {
        // The "{namespace}name" form is delegated to QName.valueOf. Anything else is split at the
        // last colon, so "a:b:c" gives "a:b" as the namespace URI and "c" as the local part.
        if (qn.startsWith("{")) // If the qname is in the {namespace}name format
            return QName.valueOf(qn);

        int p = qn.lastIndexOf(':');
        // With no colon the namespace argument is null. QName treats a null namespace as empty.
        if (p < 0) return new QName(null, qn);
        return new QName(qn.substring(0, p), qn.substring(p + 1));
    }

    /**
     * Tranforms an arbitrary string to valid Java identifier.
     * Some characters can be modified.
     *
     * @param name any string
     * @return Java identifier
     */
    public static String toJavaIdentifier(String name) {
        if (name == null || name.length() < 1) {
            throw new IllegalArgumentException("Cannot convert string '" + name + "' to Java identifier!");
        }
        char[] nameChars = name.toCharArray();
        // Each invalid character is replaced rather than dropped, so the length is kept: "1a-b"
        // becomes "_a_b".
        if (!Character.isJavaIdentifierStart(nameChars[0]))
            nameChars[0] = '_';
        for (int i = 1; i < nameChars.length; i++) {
            if (!Character.isJavaIdentifierPart(nameChars[i]))
                nameChars[i] = '_';
        }
        // Interned, so results for equal names are the same String instance.
        return new String(nameChars).intern();
    }


    /**
     * Duplicate all occurences of backslashes in a string.
     *
     * @param s the string
     * @return String where each backslash is replaced with two backslashes
     * (\ is replaced with \\)
     */
    public static String escapeBackslashes(String s) {
        StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == BACKSLASH) {
                // Inserting before position i shifts the original backslash to i+1. The extra
                // increment then skips it, so each backslash is doubled exactly once: "a\b"
                // becomes "a\\b".
                sb.insert(i, BACKSLASH); // two backslashes !
                i++;
            }
        }

        return sb.toString();
    }

    /**
     * Precede all occurences of " with backslash.
     *
     * @param s the string
     * @return String where each quote is replaced with backslash and quotes
     * (" is replaced with \")
     */
    public static String escapeQuotes(String s) {
        StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == QUOTES) {
                // The backslash goes in front of the quote, and the increment skips past the quote
                // so it is not matched again.
                sb.insert(i, BACKSLASH);
                i++;
            }
        }

        return sb.toString();
    }

    public static void writeXMap(PrintWriter writer, Schema schema, List mappingList) throws SchemaException {
        writer.println("<mapping>");
        writer.println("    <schema-mapping>");

        Map allSchemas = schema.getAllSchemasAsElements();
        for (Iterator it = allSchemas.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // skip ignored namespaces
            if (Namespaces.ignoredNamespaces.contains(entry.getKey())) continue;
            Element e = (Element) entry.getValue();
            writer.println(DOMWriter.serialize(e, true, true, 8));
        }

        writer.println("    </schema-mapping>");
        writer.println("    <operation-mapping>");

        int limit = mappingList.size();
        for (int i = 0; i < limit; i++) {
            OperationMapping map = (OperationMapping) mappingList.get(i);

            // Values are written between single quotes without escaping, so a name that contains
            // an apostrophe produces malformed XML.
            writer.print("        <operation name='" + map.wsdlOperationName + "' ");
            if (map.wsdlInputName != null)
                writer.print("input='" + map.wsdlInputName + "' ");
            if (map.wsdlOutputName != null)
                writer.print("output='" + map.wsdlOutputName + "' ");
            writer.print("method='" + map.javaMethodName + "' ");
            writer.print("signature='" + map.javaMethodSignature + "' ");
            // The attribute is written only when true, so readers must treat a missing attribute
            // as false.
            if (map.unwrapped) writer.print("unwrapped='" + String.valueOf(map.unwrapped) + "' ");

            // Operations without faults are written as empty elements. Otherwise the fault
            // children are nested inside an explicit closing tag.
            if (map.faults == null || map.faults.length == 0) writer.println("/>");
            else {
                writer.println(">");
                for (int j = 0; j < map.faults.length; j++) {
                    writer.print("            <fault name='");
                    writer.print(map.faults[j].name);
                    writer.print("' java-type='");
                    writer.print(map.faults[j].javaType);
                    writer.println("'/>");
                }

                writer.println("        </operation>");
            }
        }

        writer.println("    </operation-mapping>");
        writer.println("</mapping>");
    }
}
