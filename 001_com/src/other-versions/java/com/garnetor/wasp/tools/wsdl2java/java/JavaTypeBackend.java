/*
 * Resolves Java type names for schema types, elements and attributes during the "java-type" phase,
 * and publishes each result through the shared "java-type-name" variable. processType calls
 * getJavaType, which tries these in order: remote reference types, the type-context mapping, array
 * types (handled by recursing into the member type through the compiler and adding "[]" per
 * dimension), and finally the base-type chain. processElement and processAttribute pass the
 * referenced type to JavaBackendData.processReferencedConstruct, then read "java-type-name" back
 * and swap a primitive name for its wrapper class when the value may be absent. init must run
 * before any process method, because it sets the compiler and the recursion guard map.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.IdentityHashMap;
import com.garnetor.wasp.Constants;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * This backend determines the Java type name for schema types, elements
 * and attributes in the "java-type" phase.
 *
 */
public class JavaTypeBackend extends AbstractWSDL2JavaBackend {
    /**
     * Facet key read from an attribute's facet map; any value other than "required", including no
     * value, turns a primitive mapping into its wrapper.
     */
    private static QName USE_ATTR_FACET = new QName("use");

    private WSDL2Java compiler;
    /**
     * Identity-keyed set of array types whose member type is currently being resolved; getJavaType
     * uses it to stop recursion when an array type reaches itself again.
     */
    private Map inProcessing;
    /**
     * Not set by init; each process method fetches it from the "wsdl2java-options" variable on its
     * first call while it is still null.
     */
    private JavaBackendData data;

    SerializationRepository serializationRepository =
            (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");

    public JavaTypeBackend() {
    }

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData data) throws WSDL2JavaException {
        this.compiler = compiler;
        // Identity keys mean two distinct Type objects are tracked separately even if they compare
        // equal.
        inProcessing = new IdentityHashMap();
    }

    public WSDL2JavaBackend.ProcessingState processType(String phase, Type type, WSDL2JavaData data) throws WSDL2JavaException {
        try {

            if (this.data == null) {
                this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
            }

            if (phase.equals("java-type")) {
                // Set the new type name to data
                String typeName = getJavaType(phase, type, data);
                // A null name means no mapping was found, so CALL_NEXT lets a later backend try
                // the same type.
                if (typeName != null) {
                    // The type stores Helper's signatured array form, while the variable keeps the
                    // plain name, such as "int[]", for callers that read it.
                    type.setJavaTypeName(Helper.convertToSignaturedArray(typeName));
                    data.variables.setVariable("java-type-name", typeName);
                    return WSDL2JavaBackend.ProcessingState.OK;
                }
            }
            return WSDL2JavaBackend.ProcessingState.CALL_NEXT;

        } catch (SchemaException e) {
            throw new WSDL2JavaException(e);
        }
    }

    public WSDL2JavaBackend.ProcessingState processElement(String phase, Member member, WSDL2JavaData data) throws WSDL2JavaException {
        if (this.data == null) {
            this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
        }

        if (phase.equals("java-type")) {
            // References are followed to their declaration, so both the referencing and the
            // declared nillable flags are checked below.
            Member refMember = XMLSchemaUtil.dereferenceMember(member);
            // On success the resolved name is waiting in "java-type-name"; false passes the
            // element on to the next backend unchanged.
            boolean ret = this.data.processReferencedConstruct(refMember.getType(), phase, data);
            if (ret) {
                // A nillable element, or an optional single one (minOccurs 0, maxOccurs 1), needs
                // a type that can hold null, so "int" becomes "java.lang.Integer"; names missing
                // from typeToNillable stay as they are.
                if (member.isNillable() || refMember.isNillable()
                    || (((RepeatableSchemaConstruct) member).getMinOccurs() == 0 &&
                    ((RepeatableSchemaConstruct) member).getMaxOccurs() == 1)) {
                    String typeMapping = (String) data.variables.getVariable("java-type-name");

                    if (typeToNillable.containsKey(typeMapping)) {
                        data.variables.setVariable("java-type-name", typeToNillable.get(typeMapping));
                    }
                }
                // Read again because the block above may have replaced the value with a wrapper
                // name.
                String typeMapping = (String) data.variables.getVariable("java-type-name");
                // The name is stored on the type before the array suffix is added, so the
                // referenced type itself keeps the scalar name.
                refMember.getType().setJavaTypeName(Helper.convertToSignaturedArray(typeMapping));
                // -1 stands for unbounded maxOccurs
                if (((RepeatableSchemaConstruct) member).getMaxOccurs() > 1 ||
                    ((RepeatableSchemaConstruct) member).getMaxOccurs() == -1) {
                    // For example, a nillable int element with maxOccurs -1 ends as
                    // "java.lang.Integer[]", while the type keeps "java.lang.Integer".
                    data.variables.setVariable(
                            "java-type-name",
                            typeMapping + "[]"
                    );
                }
                return WSDL2JavaBackend.ProcessingState.OK;
            } else {
                return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
            }
        }
        return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
    }

    public WSDL2JavaBackend.ProcessingState processAttribute(String phase, Attribute attribute, WSDL2JavaData data)
            throws WSDL2JavaException {
        if (this.data == null) {
            this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
        }

        if (phase.equals("java-type")) {
            attribute = XMLSchemaUtil.dereferenceAttribute(attribute);
            boolean ret = this.data.processReferencedConstruct(attribute.getType(), phase, data);
            if (!ret) {
                return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
            }
            // With a null facet map the primitive name is kept; otherwise use="optional" or no use
            // facet on an int attribute yields "java.lang.Integer".
            Map facets = ((SchemaConstruct) attribute).getFacets();
            if (facets != null) {
                Object use = facets.get(USE_ATTR_FACET);
                if (!"required".equals(use)) {
                    String typeMapping = (String) data.variables.getVariable("java-type-name");
                    if (typeToNillable.containsKey(typeMapping)) {
                        data.variables.setVariable("java-type-name", typeToNillable.get(typeMapping));
                    }
                }
            }
            return WSDL2JavaBackend.ProcessingState.OK;
        }
        return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
    }

    public String[] getRecognizedPhases() {
        return new String[]{"java-type"};
    }

    /**
     * Maps the eight primitive names to their wrapper classes; lookups match whole strings, so a
     * name such as "int[]" is never converted.
     */
    private static HashMap typeToNillable;

    static {
        typeToNillable = new HashMap(19);
        typeToNillable.put("boolean", "java.lang.Boolean");
        typeToNillable.put("byte", "java.lang.Byte");
        typeToNillable.put("char", "java.lang.Character");
        typeToNillable.put("double", "java.lang.Double");
        typeToNillable.put("float", "java.lang.Float");
        typeToNillable.put("int", "java.lang.Integer");
        typeToNillable.put("long", "java.lang.Long");
        typeToNillable.put("short", "java.lang.Short");
    }

    /**
     * Resolves the Java type name for the given schema type.
     *
     * @param type     type, required to translate
     * @param phase    process phase
     * @param data     instance of compile-time data
     * @return Java type name, or null if no mapping was found
     * @throws WSDL2JavaException if no mapping exists for an array member type
     */
    private String getJavaType(String phase, Type type, WSDL2JavaData data)
            throws WSDL2JavaException, SchemaException {

        // The dereferenced type is used for the reference check and the base-type walk, while the
        // mapping lookup and the array tests use the type as passed.
        Type refType = XMLSchemaUtil.dereferenceType(type);

        String remoteReferenceName = getRemoteReferenceName(refType);
        if (remoteReferenceName != null) {
            return remoteReferenceName;
        }

        // A name registered in the type context wins over array and base-type derivation; the
        // lookup is reported at verbosity level 5.
        String typeMapping = data.typeContext.getType(type);
        if (typeMapping != null) {
            compiler.verbosePrint(
                    5,
                    "[From type mapping repository] " + type.toString() + " --> " + typeMapping
            );
            return typeMapping;
        }

        boolean msArray = XMLSchemaUtil.isMSArray(type);
        boolean array = XMLSchemaUtil.isArray(type);
        boolean isBeautifying = compiler.isBeautifyingOutputStructures();
        // Array treatment is skipped for types whose name is listed as strictly processed, and
        // also when "java-type-as-exception" holds Boolean.TRUE.
        boolean isPrevented2BeArray = this.data.getStrictlyProcessedTypes()
                .contains(((SchemaConstruct) type).getName());

        boolean isException = data.variables.contains("java-type-as-exception")
                && Boolean.TRUE.equals(data.variables.getVariable("java-type-as-exception"));
        isPrevented2BeArray |= isException;

        // MS-style arrays count as arrays only when output beautifying is on; other arrays always
        // count.
        if (!isPrevented2BeArray &&
                ((msArray && isBeautifying) ||
                        array)
        ) {
            Type arrayMemberType;
            if (msArray && isBeautifying) {
                arrayMemberType = XMLSchemaUtil.getMSArrayMemberType(
                        compiler.getParsedSchemas(),
                        type
                );
                // A member type of kind 39 is unwrapped once more to reach its own array member
                // type.
                if (arrayMemberType.getKind() == 39) {
                    arrayMemberType = XMLSchemaUtil.getArrayMemberType(
                            compiler.getParsedSchemas(),
                            arrayMemberType
                    );
                }
            } else {
                arrayMemberType = XMLSchemaUtil.getArrayMemberType(
                        compiler.getParsedSchemas(),
                        type
                );
            }

            // put returns a non-null value when this array type is already being resolved further
            // up the recursion; returning null makes processType answer CALL_NEXT.
            if (inProcessing.put(type, Boolean.TRUE) != null) {
                // prevent deep circular array-type processing
                return null;
            }

            // An anonymous member type is processed as a clone, and copyTypeInfo then copies type
            // info between the clone and the original; for named types both arguments are the same
            // object.
            Type origType = arrayMemberType;
            if (((SchemaConstruct) arrayMemberType).getName() == null) {
                arrayMemberType = this.data.cloneType(arrayMemberType);
            }

            boolean ret = compiler.processType(phase, arrayMemberType, data);

            this.data.copyTypeInfo(arrayMemberType, origType);
            // The guard entry is removed before the failure check, so the throw below leaves no
            // stale entry.
            inProcessing.remove(type);

            if (!ret) {
                throw new WSDL2JavaException("No mapping for " + arrayMemberType);
            }

            // The member's name comes back through the shared variable; a member "int" with two
            // dimensions gives "int[][]".
            typeMapping = (String) data.variables.getVariable("java-type-name");
            int dims = XMLSchemaUtil.getArrayDimensions(compiler.getParsedSchemas(), type);
            for (int i = 0; i < dims; i++) {
                typeMapping = typeMapping + "[]";
            }
            return typeMapping;

        } else {

            // Only for kinds 19 and 16 with a base type and no attributes: the loop looks up the
            // type itself, then each base in turn, until a mapping is found or the chain ends, so
            // a restriction of a type mapped to "int" also yields "int".
            if ((refType.getKind() == 19
                    || refType.getKind() == 16)
                    && refType.getBaseType() != null
                    && (refType.getAttributes() == null || refType.getAttributes().length == 0)) {
                // try to get base type mapping

                for (typeMapping = null;
                     typeMapping == null && refType != null;
                     typeMapping = data.typeContext.getType(refType), refType = refType.getBaseType()
                ) {
                }

                if (typeMapping != null) {
                    return typeMapping;
                }
            }
        }

        // Null tells processType to answer CALL_NEXT.
        return null;
    }

    /**
     * The reference type itself maps to "java.rmi.Remote"; a type derived from it maps to its
     * local name with '$' turned into '.', so "Outer$Inner" becomes "Outer.Inner".
     */
    private String getRemoteReferenceName(Type type) {

        if (isReferenceType(type)) {
            QName tn = ((SchemaConstruct) type).getName();
            if (Constants.IREF_TYPE_QNAME.equals(tn)) {
                return "java.rmi.Remote";
            }
            return tn.getLocalPart().replace('$', '.');
        }

        return null;
    }

    /**
     * Walks the base-type chain and returns true as soon as any name equals IREF_TYPE_QNAME, or
     * false when the chain ends in null.
     */
    private boolean isReferenceType(Type type) {
        QName tn;

        for (; ;) {
            tn = ((SchemaConstruct) type).getName();
            if (Constants.IREF_TYPE_QNAME.equals(tn)) {
                return true;
            }
            type = type.getBaseType();
            if (type == null) {
                return false;
            }
        }
    }
}
