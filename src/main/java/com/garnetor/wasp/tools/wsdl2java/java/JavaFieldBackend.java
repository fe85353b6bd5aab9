/*
 * Emits one field per structure member in the "create-subconstruct-field" phase, for model groups
 * and wildcards, attributes and elements, plus accessor or interface code depending on the
 * compiler's types-generating mode. Each handler resolves the member's Java type by running the
 * "java-type" phase in a temporary variable scope, picks a field name and makes it unique against
 * names recorded in the shared "java-fields-map" for the structure type and its base types. The
 * final name is stored on the schema construct and the generated code is appended to the
 * "construct-body-buffer". When "construct-java-type" is already in scope, the chosen type and
 * field name are also published to the caller. Mode 1 gives interface members, mode 2 protected
 * fields with JavaBean accessors, and any other mode a public field only.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

public class JavaFieldBackend extends AbstractWSDL2JavaBackend {
    WSDL2Java compiler;
    /**
     * Options object loaded lazily from "wsdl2java-options" on the first process call, because
     * init leaves it null.
     */
    JavaBackendData data;

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData cdata) 
        throws WSDL2JavaException 
    {
        this.compiler = compiler;
        this.data = null;
    }

    public ProcessingState processType(String phase, Type type,
                                       WSDL2JavaData cdata)
        throws WSDL2JavaException 
    {
        if(data == null)
            data = (JavaBackendData) cdata.variables.getVariable("wsdl2java-options");

        // Only these type kinds get a field of their own
        if(phase.equals("create-subconstruct-field") && (
               type.getKind() == Type.KIND_SEQUENCE ||
               type.getKind() == Type.KIND_ALL ||
               type.getKind() == Type.KIND_CHOICE ||
               type.getKind() == Type.KIND_GROUP ||
               type.getKind() == Type.KIND_ANY ) ) {

            // Determine Java type
            cdata.variables.enter();
            // Defined in the entered scope so the type result is discarded at leave; the value is
            // read before leaving.
            cdata.variables
                .defineVariable("java-type-name", null);
            compiler.processType("java-type", type, cdata);

            // Get type and field name
            String javaType = (String) cdata.
                variables.getVariable("java-type-name");
            cdata.variables.leave();
            // A group with no Java mapping is left to the other backends instead of failing.
            if(javaType == null)
                return ProcessingState.CALL_NEXT;

            // try to find field name
            StringBuffer body = (StringBuffer)cdata.variables
                .getVariable("construct-body-buffer");
            // The field name comes from the Java type with array brackets removed and the first
            // letter lowered; for example, if getClassName returns "Choice", the field is
            // "choice".
            String fieldName = Helper.unCapitalize(
                                   data.getClassName(Helper.removeArrays(javaType), ""));
            // Wildcards are always named "any" before the uniqueness check.
            if(type.getKind() == Type.KIND_ANY)
                fieldName = "any";

            // Check if identical field name is already used
            Map fields = (Map) cdata.variables.
                getVariable("java-fields-map");
            // Names are checked and recorded only when a structure type is in scope; otherwise the
            // name is used unchanged and left unrecorded.
            if(cdata.variables.contains("java-structure-type")) {
                Type structureType = (Type)cdata.variables
                    .getVariable("java-structure-type");
                // A taken name gets the first free numeric suffix: with "any" and "any1" both
                // taken the field becomes "any2".
                if(fieldExists(fields, structureType, fieldName)) {
                    int varAppendix = 1;
                    while(fieldExists(fields, structureType, fieldName + varAppendix))
                        ++varAppendix;
                    fieldName += varAppendix;
                }
                addField(fields, structureType, fieldName);
            }
            ((SchemaConstruct) type).setJavaName(fieldName);

            // create field
            if(cdata.variables.contains("construct-java-type")) {
                // Set only when the variable already exists, so the values reach a scope the
                // caller defined.
                cdata.variables.setVariable("construct-java-type", javaType);
                cdata.variables.setVariable("construct-java-type-name", fieldName);
            }

            // The accessor suffix is the capitalized field name with array brackets removed.
            return createSubconstructField(javaType, fieldName,
                                           Helper.removeArrays(Helper.capitalize(fieldName)),
                                           body);
        }

        return ProcessingState.CALL_NEXT;
    }

    public ProcessingState processAttribute(String phase, Attribute attr,
                                            WSDL2JavaData cdata)
        throws WSDL2JavaException 
    {
        if(data == null)
            data = (JavaBackendData) 
                cdata.variables.getVariable("wsdl2java-options");

        if(phase.equals("create-subconstruct-field")) {
            // Attribute references are resolved so both the type and the name come from the
            // referenced attribute.
            attr = XMLSchemaUtil.dereferenceAttribute(attr);

            // Determine Java type
            cdata.variables.enter();
            // The type result lives only in this scope; it is read before leave, and a null type
            // is passed on to field generation.
            cdata.variables
                .defineVariable("java-type-name", null);
            compiler.processAttribute("java-type", attr, cdata);

            // Get type and field name
            String javaType = (String) cdata.
                variables.getVariable("java-type-name");
            cdata.variables.leave();
            // Attribute fields are named from the attribute's schema name, then made unique in the
            // same way as group fields.
            String fieldName = data.getJavaName(((SchemaConstruct)attr).getName());

            // Check if identical field name is already used
            Map fields = (Map)cdata.variables.getVariable("java-fields-map");
            if(cdata.variables.contains("java-structure-type")) {
                Type structureType = (Type)cdata.variables
                    .getVariable("java-structure-type");
                if(fieldExists(fields, structureType, fieldName)) {
                    int varAppendix = 1;
                    while(fieldExists(fields, structureType, fieldName + varAppendix))
                        ++varAppendix;
                    fieldName += varAppendix;
                }
                addField(fields, structureType, fieldName);
            }
            ((SchemaConstruct) attr).setJavaName(fieldName);

            // Accessor suffix from the final name with its first character upper-cased, which
            // requires a non-empty name; for example "id1" gives "Id1".
            String fuppercasedFieldName = "" + Character.toUpperCase(fieldName.charAt(0)) +
                                   fieldName.substring(1);

            // create field
            StringBuffer body = (StringBuffer) cdata.
                variables.getVariable("construct-body-buffer");
            if(cdata.variables.contains("construct-java-type")) {
                cdata.variables
                    .setVariable("construct-java-type", javaType);
                cdata.variables
                    .setVariable("construct-java-type-name", fieldName);
            }

            return createSubconstructField(javaType, fieldName, fuppercasedFieldName, body);
        }
        return ProcessingState.CALL_NEXT;
    }

    public ProcessingState processElement(String phase, Member element,
                                          WSDL2JavaData cdata)
        throws WSDL2JavaException 
    {
        if(data == null)
            data = (JavaBackendData) 
                cdata.variables.getVariable("wsdl2java-options");

        if(phase.equals("create-subconstruct-field")) {
            // Determine Java type
            cdata.variables.enter();
            // The type result lives only in this temporary scope and is read before leave.
            cdata.variables
                .defineVariable("java-type-name", null);
            // An element with no "java-type" handler is a hard error, unlike a group, which is
            // passed on.
            if(!compiler.processElement("java-type",
                                  element, cdata))
                throw new WSDL2JavaException("No handler found for " + element);

            // Get type and field name
            String javaType = (String) cdata.
                variables.getVariable("java-type-name");
            cdata.variables.leave();
            // Element fields are named by getJavaName on the element itself and then made unique
            // like the others.
            String fieldName = data.getJavaName(element);

            // Check if identical field name is already used
            Map fields = (Map)cdata.variables.getVariable("java-fields-map");
            if(cdata.variables.contains("java-structure-type")) {
                Type structureType = (Type)cdata.variables
                    .getVariable("java-structure-type");
                if(fieldExists(fields, structureType, fieldName)) {
                    int varAppendix = 1;
                    while(fieldExists(fields, structureType, fieldName + varAppendix))
                        ++varAppendix;
                    fieldName += varAppendix;
                }
                addField(fields, structureType, fieldName);
            }
            ((SchemaConstruct) element).setJavaName(fieldName);

            String fuppercasedFieldName = "" + Character.toUpperCase(fieldName.charAt(0)) +
                                   fieldName.substring(1);

            // create field
            StringBuffer body = (StringBuffer) cdata.variables
                                .getVariable("construct-body-buffer");
            if(cdata.variables.contains("construct-java-type")) {
                cdata.variables
                    .setVariable("construct-java-type", javaType);
                cdata.variables
                    .setVariable("construct-java-type-name", fieldName);
            }

            return createSubconstructField(javaType, fieldName,
                                           fuppercasedFieldName, body);
        }
        return ProcessingState.CALL_NEXT;
    }

  
    public String[] getRecognizedPhases() {
        return new String[] { "create-subconstruct-field" };
    }

    private ProcessingState createSubconstructField(String javaTypeName,
                                                    String fieldName,
                                                    String fuppercasedFieldName,
                                                    StringBuffer body) {
        // Mode 1 builds interface members; every other mode builds a class field.
        if(compiler.getTypesGeneratingMode() == 1) {
            return createSubconstructFieldInterface(javaTypeName, fieldName, fuppercasedFieldName, body);
        } else
            return createSubconstructFieldStructure(javaTypeName, fieldName, fuppercasedFieldName, body);
    }

    private ProcessingState createSubconstructFieldStructure(String javaTypeName,
                                                    String fieldName,
                                                    String fuppercasedFieldName,
                                                    StringBuffer body) {
        // Mode 2 gives protected fields with JavaBean accessors; other modes give only a public
        // field.
        if(compiler.getTypesGeneratingMode() == 2)
            body.append("    protected ");
        else
        body.append("    public ");

        body.append(javaTypeName);
        body.append(" ");
        body.append(fieldName);
        body.append(";\n");

        // Add getters/setters
        if(compiler.getTypesGeneratingMode() == 2) {
            // The fourth template argument is 1 only for primitive boolean and 0 otherwise.
            body.append(MessageFormat.format(
                            _messages.getString("wsdlcompiler.java.struct.javabean"),
                            new Object[] { javaTypeName, fieldName, fuppercasedFieldName,
                                           (
                                        javaTypeName.equals("boolean")?new Integer(1):new Integer(0)) }));

        } 

        return ProcessingState.OK;
    }

    private ProcessingState createSubconstructFieldInterface(String javaTypeName,
                                                    String fieldName,
                                                    String fuppercasedFieldName,
                                                    StringBuffer body) {

        // No field is declared here; the template gets the boolean flag for both boolean and
        // java.lang.Boolean.
        body.append(MessageFormat.format(
                        _messages.getString("wsdlcompiler.java.struct.iface"),
                        new Object[] { javaTypeName, fieldName, fuppercasedFieldName,
                                       (javaTypeName.equals("boolean") || javaTypeName.equals("java.lang.Boolean")? new Integer(1):new Integer(0)) }));

        return ProcessingState.OK;
    }

    // {{{ Fields map
    private boolean fieldExists(Map fields, Type type, String fieldName) {
        // Walks from the structure type up its base types; the first type whose map holds the name
        // decides, and the result is true only if the stored type is that same object. Example:
        // base B recorded "name" under itself, so asking for derived D finds nothing on D, finds
        // it on B and returns true.
        for(;type != null;type = type.getBaseType()) {
            QName str = data.getTypeId(type);
            if(str != null) {
                Map localTypeStruct = (Map)fields.get(str);
                if(localTypeStruct != null &&
                        localTypeStruct.containsKey(fieldName)) {
                    return (localTypeStruct.get(fieldName) == type);
                }
            }
        }
        return false;
    }

    /**
     * Records the name under the given type's id only, creating that type's map on first use; a
     * null type or a null id records nothing.
     */
    private void addField(Map fields, Type type, String fieldName) {
        if(type != null) {
            QName str = data.getTypeId(type);
            if(str != null) {
                Map localTypeStruct = (Map)fields.get(str);
                if(localTypeStruct == null) {
                    localTypeStruct = new HashMap();
                    fields.put(str, localTypeStruct);
                }
                localTypeStruct.put(fieldName, type);
            }
            type = type.getBaseType();
        }
    }
    // }}}

    static ResourceBundle _messages = ResourceBundle.getBundle(
            "com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle",
            Locale.getDefault()
    );
}
