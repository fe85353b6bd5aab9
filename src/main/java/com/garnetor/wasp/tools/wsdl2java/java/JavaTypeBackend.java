package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.IdentityHashMap;
import com.garnetor.xml.schema.parser.Constants;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * Maps XML schema types, elements and attributes to Java type names in the "java-type" phase.
 * Results pass through the "java-type-name" variable, which later steps read and rewrite, so the
 * order of writes matters.
 */
public class JavaTypeBackend extends AbstractWSDL2JavaBackend {
    private static QName USE_ATTR_FACET = new QName("use");

    private WSDL2Java compiler;
    private JavaBackendData data;
    private Map inProcessing;
    private boolean mapMixedToDom;

    public JavaTypeBackend() {
    }

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData data) throws WSDL2JavaException {
        this.compiler = compiler;
        // Keyed by object identity, so two distinct but equal types never mask each other while
        // array member types are being resolved.
        this.inProcessing = new IdentityHashMap();
        this.mapMixedToDom = compiler.isMapMixedToDom();
    }

    public ProcessingState processType(String phase, Type type, WSDL2JavaData data) throws WSDL2JavaException {
        try {
            // The options object is fetched lazily on the first call, because init only receives
            // the compiler and has no options variable yet.
            setJavaBackendData(data);

            if (phase.equals("java-type")) {
                String typeName = getJavaType(phase, type, data);

                if (typeName != null) {
                    // The type keeps the signatured array form, while the variable keeps the plain
                    // name with trailing brackets for callers that append further dimensions.
                    type.setJavaTypeName(Helper.convertToSignaturedArray(typeName));
                    // repeat store type to variable because method returns type and this has no influence on data variable
                    data.variables.setVariable("java-type-name", typeName);
                    return ProcessingState.OK;
                }
            }

            // A null mapping lets the next backend in the chain try the type.
            return ProcessingState.CALL_NEXT;
        } catch (SchemaException e) {
            throw new WSDL2JavaException(e);
        }
    }

    private void setJavaBackendData(WSDL2JavaData data) {
        // Fetched once and then cached, so a later change to "wsdl2java-options" is not seen by
        // this instance.
        if (this.data == null) {
            this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
        }
    }

    /**
     * if java-name calculated delegate element type and use this calculated name
     *
     * @param member to be processed
     */
    public ProcessingState processElement(String phase, Member member, WSDL2JavaData data) throws WSDL2JavaException {
        setJavaBackendData(data);
        if (phase.equals("java-type")) {
            // Nillability is checked on both the local member and its dereferenced target, because
            // either one may carry the flag.
            Member refMember = XMLSchemaUtil.dereferenceMember(member);

            // delegate to any backend which may have info about type (e.g. named types)
            boolean ret = this.data.processReferencedConstruct(refMember.getType(), phase, data);

            if (ret) {
                // An element that is nillable or optional (minOccurs 0, maxOccurs 1) cannot hold a
                // primitive, so "int" becomes "java.lang.Integer" and so on. Names without an
                // entry stay unchanged.
                if (member.isNillable() || refMember.isNillable() || (member.getMinOccurs() == 0 && member.getMaxOccurs() == 1)) {
                    String typeMapping = (String) data.variables.getVariable("java-type-name");
                    if (typeToNillable.containsKey(typeMapping)) {
                        data.variables.setVariable("java-type-name", typeToNillable.get(typeMapping));
                    }
                }

                // calculated type keep in signatured form
                String typeMapping = (String) data.variables.getVariable("java-type-name");
                refMember.getType().setJavaTypeName(Helper.convertToSignaturedArray(typeMapping));

                // A maxOccurs of -1 means unbounded. For example, "int" with maxOccurs 5 ends up
                // as "int[]" in the variable, while the type itself keeps the unbracketed name.
                if (member.getMaxOccurs() > 1 || member.getMaxOccurs() == -1) {
                    // add brackets to signalize unbounded array, if member is
                    // represented as unbounded array. Otherwise nested arrays
                    // types won't be proceeded properly.
                    data.variables.setVariable("java-type-name", typeMapping + "[]");
                }
                return ProcessingState.OK;
            }

            return ProcessingState.CALL_NEXT;
        }

        return ProcessingState.CALL_NEXT;
    }

    /**
     * if java-name calculated delegate attribute type and use this calculated name
     *
     * @param attribute to be processed
     */
    public ProcessingState processAttribute(String phase, Attribute attribute, WSDL2JavaData data) throws WSDL2JavaException {
        setJavaBackendData(data);
        if (phase.equals("java-type")) {
            attribute = XMLSchemaUtil.dereferenceAttribute(attribute);
            boolean ret;
            Type attributeType = attribute.getType();

            // Any simple type, in the current, 2000 or 1999 schema namespace, always maps to
            // String without consulting other backends.
            if (isAnySimpleType(attributeType)) {
                // special case for runtime attribute type
                setJavaTypeName(data, String.class.getName());
                ret = true;
            } else {
                ret = this.data.processReferencedConstruct(attributeType, phase, data);
            }

            if (ret) {
                // Runs only after a mapping succeeded, because it rewrites the name already stored
                // in "java-type-name".
                fixNotRequiredJavaType(attribute, data);
                return ProcessingState.OK;
            }

            return ProcessingState.CALL_NEXT;
        }

        return ProcessingState.CALL_NEXT;
    }

    /**
     * Returns true if attributeType is any simple type
     */
    private boolean isAnySimpleType(Type attributeType) {
        QName name = attributeType.getName();
        return (Constants.ANY_SIMPLE_TYPE.equals(name) ||
                Constants.ANY_SIMPLE_TYPE2000.equals(name) ||
                Constants.ANY_SIMPLE_TYPE1999.equals(name));
    }

    /**
     * If attribute is not required add its not required java type (e.g. for int uses Integer)
     */
    private void fixNotRequiredJavaType(Attribute attribute, WSDL2JavaData data) {
        // wrap into appropriate type wrapper (for primitives)
        // if attribute optional - must be mapped as nillable version
        Map facets = attribute.getFacets();
        // Missing facets count as required, so the primitive is kept. Any other "use" value,
        // including an absent one, is treated as optional.
        if (facets == null || "required".equals(facets.get(USE_ATTR_FACET))) {
            return;
        }

        // attribute is optional
        String typeMapping = getJavaTypeName(data);
        if (typeToNillable.containsKey(typeMapping)) {
            setJavaTypeName(data, (String) typeToNillable.get(typeMapping));
        }
    }

    private String getJavaTypeName(WSDL2JavaData data) {
        return (String) data.variables.getVariable("java-type-name");
    }

    private void setJavaTypeName(WSDL2JavaData data, String value) {
        data.variables.setVariable("java-type-name", value);
    }

    /**
     * Returns names of recognized phases.
     */
    public String[] getRecognizedPhases() {
        return new String[]{"java-type"};
    }


    private static HashMap typeToNillable;

    static {
        // Maps Java primitive names to their wrapper class names, used when a value may be absent
        // or nil.
        typeToNillable = new HashMap(19);
        typeToNillable.put("boolean", Boolean.class.getName());
        typeToNillable.put("byte", Byte.class.getName());
        typeToNillable.put("char", Character.class.getName());
        typeToNillable.put("double", Double.class.getName());
        typeToNillable.put("float", Float.class.getName());
        typeToNillable.put("int", Integer.class.getName());
        typeToNillable.put("long", Long.class.getName());
        typeToNillable.put("short", Short.class.getName());
    }

    private String getJavaType(String phase, Type type, WSDL2JavaData data) throws WSDL2JavaException, SchemaException {
        // Remote reference detection uses the dereferenced type, while the registry lookup below
        // uses the type as given.
        Type refType = XMLSchemaUtil.dereferenceType(type);

        String remoteReferenceName = getRemoteReferenceName(refType);
        if (remoteReferenceName != null) {
            return remoteReferenceName;
        }

        // try to get type mapping from registry
        String typeMapping = data.typeContext.getType(type);
        if (typeMapping != null) {
            compiler.verbosePrint(5, "[From type mapping repository] " + type.toString() + " --> " + typeMapping);
            return typeMapping;
        }

        // if all items are mapped to DOM, also mixed must be mapped to DOM
        if (mapMixedToDom && type.isMixed() && !XMLSchemaUtil.isAnyType(type)) {
            return "org.w3c.dom.Element";
        }

        boolean msArray = XMLSchemaUtil.isMSArray(type);
        boolean array = XMLSchemaUtil.isArray(type);
        boolean isBeautifying = compiler.isBeautifyingOutputStructures();

        // only strictly processed type makes true, means if any argument has equal type,
        // makes shortening of this multiple arguments types
        boolean isPrevented2BeArray = this.data.getStrictlyProcessedTypes().contains(type.getName());
        // don't beautify struct that has to be generated as exception
        boolean isException = data.variables.contains("java-type-as-exception") && Boolean.TRUE.equals(data.variables.getVariable("java-type-as-exception"));
        isPrevented2BeArray |= isException;

        if (!isPrevented2BeArray && ((msArray && isBeautifying) || array)) {
            Type arrayMemberType;

            if (msArray && isBeautifying) {
                arrayMemberType = XMLSchemaUtil.getMSArrayMemberType(compiler.getParsedSchemas(), type);

                // For KIND_ANY the member type is unwrapped one more level, so nested array
                // wrappers map to their element type.
                if (arrayMemberType.getKind() == Type.KIND_ANY) {
                    // we need to map also array members since they will
                    // most probably be ArrayOf as well
                    arrayMemberType = XMLSchemaUtil.getArrayMemberType(compiler.getParsedSchemas(), arrayMemberType);
                }
            } else {
                arrayMemberType = XMLSchemaUtil.getArrayMemberType(compiler.getParsedSchemas(), type);
            }

            // prevent endless loops in circular definitions
            if (inProcessing.put(type, Boolean.TRUE) != null) {
                return null;
            }

            Type origType = arrayMemberType;
            if (arrayMemberType.getName() == null) {
                // must clone to prevent renaming anonymous members
                arrayMemberType = this.data.cloneType(arrayMemberType);
            }

            boolean ret = compiler.processType(phase, arrayMemberType, data);
            // restore original member type to use it for another uses of MSarray
            this.data.copyTypeInfo(arrayMemberType, origType);
            // Removed before the throw below as well, so a failure does not leave the type marked
            // as in processing.
            inProcessing.remove(type);

            if (!ret) {
                throw new WSDL2JavaException("No mapping for " + arrayMemberType);
            } else {
                typeMapping = (String) data.variables.getVariable("java-type-name");

                // Adds one pair of brackets per dimension. For example, member "int" with 2
                // dimensions gives "int[][]".
                int dims = XMLSchemaUtil.getArrayDimensions(this.compiler.getParsedSchemas(), type);
                for (int i = 0; i < dims; i++) {
                    typeMapping += "[]";
                }

                return typeMapping;
            }
        }

        // if type has a base type and the derived definition is transparent (no attributes)
        // then directly process base type => allow override mappings
        if ((refType.getKind() == Type.KIND_PRIMITIVE_COMPLEX || refType.getKind() == Type.KIND_PRIMITIVE) && refType.getBaseType() != null && (refType.getAttributes() == null || refType.getAttributes().length == 0)) {

            typeMapping = null;
            Type recoverType = refType;
            while (typeMapping == null && recoverType != null) {
                typeMapping = data.typeContext.getType(recoverType);
                recoverType = recoverType.getBaseType();
            }

            if (typeMapping != null) {
                return typeMapping;
            }
        }

        return null;
    }

    private String getRemoteReferenceName(Type type) {
        if (isReferenceType(type)) {
            QName tn = type.getName();

            if (com.garnetor.wasp.Constants.IREF_TYPE_QNAME.equals(tn)) {
                return "java.rmi.Remote";
            } else {
                // The local part of the type name is taken as the class name, with '$' turned into
                // '.'. For example, "Outer$Inner" gives "Outer.Inner".
                return tn.getLocalPart().replace('$', '.');
            }
        }
        return null;
    }

    private boolean isReferenceType(Type type) {
        // Follows the base-type chain and reports true as soon as any level is the remote
        // reference type.
        while (true) {
            QName tn = type.getName();

            if (com.garnetor.wasp.Constants.IREF_TYPE_QNAME.equals(tn)) {
                return true;
            }

            type = type.getBaseType();
            if (type == null) {
                return false;
            }
        }
    }
}
