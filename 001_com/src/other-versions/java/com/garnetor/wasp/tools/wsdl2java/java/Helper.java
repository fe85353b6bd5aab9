/*
 * Static helpers shared by the Java code-generation backends: name shaping, array-to-signature
 * conversion, QName parsing, string escaping and walks over schema constructs. processAttributes
 * visits a type's own attributes and then its attribute groups depth-first, calling the compiler's
 * processAttribute for each one, with an optional AttributeCallHandler running around each call.
 * The shouldFlatten overloads decide whether a type or element may be replaced by its members as
 * separate arguments. flattenType does that replacement by calling compiler.processConstruct on
 * each subconstruct inside a variable scope of the shared WSDL2JavaData that it enters and then
 * leaves.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.tools.common.util.SignatureHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public final class Helper {
    /**
     * The private constructor means the class cannot be instantiated and is used only through its
     * static members.
     */
    private Helper() {
    }

    /**
     * JavaArgumentBackend checks this namespace to map attachment types straight to Java class
     * names. The three QNames below use it with fully-qualified class names as their local parts.
     */
    static String ATTACHMENT_NS = "http://ixretia.com/attachments";

    static QName ATTACHMENT_TYPE = new QName(ATTACHMENT_NS, "org.garnetor.wasp.types.MessageAttachment");

    static QName REQUEST_ATTACHMENT_TYPE = new QName(ATTACHMENT_NS, "org.garnetor.wasp.types.RequestMessageAttachment");

    static QName RESPONSE_ATTACHMENT_TYPE = new QName(ATTACHMENT_NS, "org.garnetor.wasp.types.ResponseMessageAttachment");

    /**
     * Only the local part changes; the namespace URI is kept as is.
     */
    public static QName capitalize(QName name) {
        return new QName(name.getNamespaceURI(), capitalize(name.getLocalPart()));
    }

    /**
     * Uppercases the first character only, so "fooBar" becomes "FooBar". An empty string throws
     * StringIndexOutOfBoundsException at charAt(0).
     */
    public static String capitalize(String value) {
        StringBuffer ret = new StringBuffer();
        ret.append(Character.toUpperCase(value.charAt(0)));
        ret.append(value.substring(1));
        return ret.toString();
    }

    /**
     * Mirror of capitalize: "FooBar" becomes "fooBar". An empty string fails the same way.
     */
    public static String unCapitalize(String value) {
        StringBuffer ret = new StringBuffer();
        ret.append(Character.toLowerCase(value.charAt(0)));
        ret.append(value.substring(1));
        return ret.toString();
    }

    /**
     * Cuts at the first '[', so "int[][]" becomes "int" and anything after the bracket is dropped
     * as well; text without '[' is returned unchanged.
     */
    public static String removeArrays(String value) {
        int index = value.indexOf("[");
        if (index >= 0) {
            return value.substring(0, index);
        } else {
            return value;
        }
    }

    /**
     * Turns a Java-style array name into signature form, with one leading '[' for each trailing
     * "[]". For example, "int[][]" becomes "[[" followed by SignatureHelper's signature for "int".
     * Null input and names that do not end in "[]" are returned unchanged.
     */
    public static String convertToSignaturedArray(String array) {
        if (array == null || !array.endsWith("[]")) {
            return array;
        }

        StringBuffer signature = new StringBuffer();
        while (array.endsWith("[]")) {
            signature.append('[');
            array = array.substring(0, array.length() - 2);
        }
        // Only the bare element name, with every "[]" stripped, is passed to SignatureHelper.
        signature.append(SignatureHelper.getSimpleTypeSignature(array));
        return signature.toString();
    }

    /**
     * A new visited set is made for each call, so an attribute group that is reached more than
     * once through nesting is processed only once per type. Own attributes always come before
     * group attributes.
     */
    public static void processAttributes(WSDL2Java compiler,
                                         String phase,
                                         Type type,
                                         WSDL2JavaData cdata,
                                         AttributeCallHandler handler)
        throws WSDL2JavaException {

        processAttributes(compiler, type, type.getAttributes(), phase, cdata, handler);
        processAttributeGroups(compiler, type, type.getAttributeGroups(),
                               phase, cdata, new HashSet<AttributeGroup>(11), handler);
    }

    /**
     * Names are compared after dereferencing. The original, un-dereferenced attribute is what the
     * handler and the compiler receive. A null array does nothing.
     */
    private static void processAttributes(WSDL2Java compiler,
                                          Type type,
                                          Attribute[] attributes,
                                          String phase,
                                          WSDL2JavaData cdata,
                                          AttributeCallHandler handler) throws WSDL2JavaException {

        if (attributes == null) {
            return;
        }

        // The label lets a name match in the inner loop skip to the next attribute of the outer
        // loop.
        ATTRS:
        for (int i = 0; i < attributes.length; i++) {

            Attribute origAttr = XMLSchemaUtil.dereferenceAttribute(attributes[i]);

            // If this attribute is overriden by some attribute in base type, skip it!
            Type baseType = type.getBaseType();
            // Only the direct base type's own attributes are checked, not its attribute groups or
            // any further ancestor.
            if (baseType != null) {
                Attribute parentAttrs[] = baseType.getAttributes();
                if (parentAttrs != null) {
                    for (int j = 0; j < parentAttrs.length; j++) {
                        Attribute attribute = XMLSchemaUtil.dereferenceAttribute(parentAttrs[j]);
                        QName parentAttrName = ((SchemaConstruct) attribute).getName();
                        QName origAttrName = ((SchemaConstruct) origAttr).getName();
                        if (origAttrName.equals(parentAttrName)) {
                            continue ATTRS;
                        }
                    }
                }
            }

            // For each attribute, the order is preCall, then processAttribute, then postCall. An
            // exception from any of them stops the remaining attributes.
            if (handler != null) {
                handler.preCall(compiler, phase, attributes[i], cdata);
            }
            // Process attribute itself
            compiler.processAttribute(phase, attributes[i], cdata);
            if (handler != null) {
                handler.postCall(compiler, phase, attributes[i], cdata);
            }
        }
    }

    /**
     * The shared set is consulted before recursing, which also keeps cyclic group references from
     * recursing forever. Membership depends on AttributeGroup's equals and hashCode.
     */
    private static void processAttributeGroups(WSDL2Java compiler,
                                               Type type,
                                               AttributeGroup[] attributeGroups,
                                               String phase,
                                               WSDL2JavaData cdata,
                                               HashSet alreadyProcessedGroups,
                                               AttributeCallHandler handler) throws WSDL2JavaException {

        if (attributeGroups == null) {
            return;
        }

        for (int i = 0; i < attributeGroups.length; i++) {
            // Process this attribute group if not processed yet

            if (alreadyProcessedGroups.contains(attributeGroups[i])) {
                continue;
            }
            // The group is marked before its nested groups are walked, so a reference back to it
            // is skipped.
            alreadyProcessedGroups.add(attributeGroups[i]);
            // Process attribute group itself

            processAttributes(compiler, type, attributeGroups[i].getAttributes(), phase, cdata, handler);
            processAttributeGroups(compiler, type, attributeGroups[i].getAttributeGroups(),
                                   phase, cdata, alreadyProcessedGroups, handler);
        }
    }

    /**
     * Both hooks are no-ops; subclasses override either one to act around each attribute. Their
     * exceptions propagate out of processAttributes.
     */
    public static class AttributeCallHandler {
        public void preCall(WSDL2Java compiler, String phase, Attribute attribute, WSDL2JavaData cdata)
            throws WSDL2JavaException {
        }

        public void postCall(WSDL2Java compiler, String phase, Attribute attribute, WSDL2JavaData cdata)
            throws WSDL2JavaException {
        }
    }

    /**
     * Each check that fails returns false: maxOccurs above 1, any attribute, any attribute group,
     * a request encoding URI on the operation, or a kind other than 35. The type must also be a
     * RepeatableSchemaConstruct, or the cast throws.
     */
    public static boolean shouldFlatten(WSDL2JavaData data, Type type) {
        if (((RepeatableSchemaConstruct) type).getMaxOccurs() > 1) {
            return false;
        }

        if ((type.getAttributes() != null) && (type.getAttributes().length > 0)) {
            return false;
        }

        if ((type.getAttributeGroups() != null) && (type.getAttributeGroups().length > 0)) {
            return false;
        }

        // Reads data.operation, so an operation must be set on the data.
        if (data.operation.requestMessageEncodingURI != null) {
            return false;
        }

        if (type.getKind() != 35) {
            return false;
        }

        return true;
    }

    /**
     * Nillability is checked on both the member and its referenced definition. Occurrence bounds
     * are read from the member itself, and only then is the referenced member's type checked. For
     * example, minOccurs 0 with maxOccurs 1 gives false, while minOccurs 1 with maxOccurs 1 goes
     * on to the type check.
     */
    public static boolean shouldFlatten(WSDL2JavaData data, Member member) {
        Member refMember = XMLSchemaUtil.dereferenceMember(member);

        if (member.isNillable() || refMember.isNillable()) {
            return false;
        }

        if ((((RepeatableSchemaConstruct) member).getMinOccurs() == 0) &&
            (((RepeatableSchemaConstruct) member).getMaxOccurs() == 1)) {

            return false;
        }

        return shouldFlatten(data, refMember.getType());
    }

    /**
     * Everything runs inside an entered scope that is left in finally, even when a member fails.
     * Defining java-should-flatten-arguments as false makes JavaArgumentBackend skip flattening
     * for the members, so flattening goes only one level deep. A member that processConstruct
     * rejects raises an exception naming it; otherwise the result is always OK.
     */
    public static WSDL2JavaBackend.ProcessingState flattenType(WSDL2Java compiler, String phase, Type type, WSDL2JavaData data) throws WSDL2JavaException {
        data.variables.enter();
        try {
            // The argument name is cleared so that each member declares its own name instead of
            // inheriting the outer one.
            data.variables.setVariable("java-argument-name", null);

            SchemaConstruct[] members = type.getSubconstructs();
            data.variables.defineVariable("java-should-flatten-arguments", new Boolean(false));
            if (members != null) {
                for (int i = 0; i < members.length; i++) {
                    if (!compiler.processConstruct(phase, members[i], data)) {
                        throw new WSDL2JavaException("Can not process " + members[i].toString());
                    }

                    // The holder flag is defined only after a member has been processed, so the
                    // first member runs before this scope sets it.
                    data.variables.defineVariable("java-generate-holder", new Boolean(true));
                }
            }
        } finally {
            data.variables.leave();
        }

        return WSDL2JavaBackend.ProcessingState.OK;
    }

    public static WSDL2JavaBackend.ProcessingState flattenElement(WSDL2Java compiler, String phase, Member element, WSDL2JavaData data) throws WSDL2JavaException {
        // An element is flattened through the type of its dereferenced definition.
        return flattenType(compiler, phase, XMLSchemaUtil.dereferenceMember(element).getType(), data);
    }

    /**
     * Writes every schema element to standard error, pretty-printed by DOMWriter. The writer is
     * flushed but not closed, because closing it would close System.err. A SchemaException is
     * printed, not thrown.
     */
    public static void printSchema(Schema schema) {
        try {
            PrintWriter writer = new PrintWriter(System.err);
            Map allSchemas = schema.getAllSchemasAsElements();
            for (Iterator it = allSchemas.values().iterator(); it.hasNext();) {
                Element e = (Element) it.next();
                writer.println(DOMWriter.serialize(e, true, true, 8));
            }
            writer.flush();
        } catch (SchemaException e) {
            e.printStackTrace();
        }
    }

    /**
     * "{ns}local" is parsed by QName.valueOf. Otherwise the text before the last colon becomes the
     * namespace URI, not a prefix, so "a:b:c" gives namespace "a:b" and local part "c". Without a
     * colon, the null namespace is treated by QName as the empty namespace.
     */
    public static QName parseQName(String qn) {
        if (qn.startsWith("{")) {
            return QName.valueOf(qn);
        } else {
            int index = qn.lastIndexOf(':');
            if (index < 0) {
                return new QName(null, qn);
            } else {
                return new QName(qn.substring(0, index), qn.substring(index + 1));
            }
        }
    }

    /**
     * Each character that is invalid in its position is replaced by '_', so "1st-name" becomes
     * "_st_name". Null or empty input throws. The result is interned, so equal results are the
     * same String instance.
     */
    public static String toJavaIdentifier(String name) {
        if (name == null || name.length() < 1) {
            throw new IllegalArgumentException("Cannot convert string '" + name + "' to Java identifier!");
        }

        char[] nameChars = name.toCharArray();
        if (!Character.isJavaIdentifierStart(nameChars[0])) {
            nameChars[0] = '_';
        }
        for (int i = 1; i < nameChars.length; i++) {
            if (!Character.isJavaIdentifierPart(nameChars[i])) {
                nameChars[i] = '_';
            }
        }
        return new String(nameChars).intern();
    }

    /**
     * The insert shifts the found backslash to i+1, and i++ steps past it; without that step the
     * same backslash would be found again forever. For example, a\b becomes a\\b.
     */
    public static String escapeBackslashes(String s) {
        StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == BACKSLASH) {
                sb.insert(i, BACKSLASH);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Each double quote gets a backslash in front of it, with the same skip. Running
     * escapeBackslashes after this would also double the backslashes inserted here.
     */
    public static String escapeQuotes(String s) {
        StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == QUOTES) {
                sb.insert(i, BACKSLASH);
                i++;
            }
        }
        return sb.toString();
    }

    private static final char QUOTES = '\"';

    private static final char BACKSLASH = '\\';

}
