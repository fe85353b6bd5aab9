/*
 * Maps XML Schema binary types that carry a reference-location attribute to
 * org.garnetor.wasp.types.MessageAttachment during the "java-type" phase. On a match processType
 * sets "java-type-name", stores the name on the type, caches it per Type instance and returns OK.
 * Any other case returns CALL_NEXT so later backends decide. init resets the cache and the options
 * reference.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import com.garnetor.util.IdentityHashMap;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

public class JavaReferencedBinaryBackend extends AbstractWSDL2JavaBackend {

    /**
     * isBase64 accepts either of these two XSD binary types anywhere in a type's base-type chain.
     */
    private final static Type TYPE_BASE64_BINARY = new Type( new QName("http://www.w3.org/2001/XMLSchema", "base64Binary") );
    private final static Type TYPE_HEX_BINARY = new Type( new QName("http://www.w3.org/2001/XMLSchema", "hexBinary") );
    /**
     * An attribute with either of these names marks the binary content as referenced rather than
     * inline.
     */
    private final static QName QNAME_REF_LOCATION = new QName( "http://schemas.xmlsoap.org/ws/2002/04/reference/", "location" );
    private final static QName QNAME_HREF = new QName( "href" );

    private JavaBackendData data;
    /**
     * Keyed by object identity, so distinct Type objects are resolved separately even if they
     * compare equal.
     */
    private IdentityHashMap alreadyProcessed;

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData cdata) throws WSDL2JavaException {
        data = null;
        alreadyProcessed = new IdentityHashMap();
    }

    public ProcessingState processType(String phase, Type type, WSDL2JavaData cdata) throws WSDL2JavaException {
        // Read on first use from the variable that the interface and implementation backends
        // define in their init.
        if (data == null) {
            data = (JavaBackendData)cdata.variables.getVariable("wsdl2java-options");
        }

        if (phase.equals("java-type")) {
            // A type already mapped returns its cached name without rechecking attributes.
            if (alreadyProcessed.containsKey(type)) {
                cdata.variables.setVariable("java-type-name", alreadyProcessed.get(type));
                return ProcessingState.OK;
            }
            // Only considered when there is no current operation or the current operation uses
            // DIME.
            if ( ( cdata.operation == null || cdata.operation.useDime ) &&
                    ( ( type.getKind() | Type.KIND_COMPLEX_MASK ) != 0 )
                    ) {
                SchemaConstruct[] attributes = type.getAttributes();
                if ( (attributes != null) && isBase64(type) ) {
                    boolean refLocationFound = false;
                    for (int i = 0; i < attributes.length; i++) {
                        // Attribute references are resolved so that the declared name is compared,
                        // not the reference itself.
                        Attribute attr = XMLSchemaUtil.dereferenceAttribute((Attribute)attributes[i]);
                        if( QNAME_REF_LOCATION.equals( ((SchemaConstruct)attr).getName() ) || QNAME_HREF.equals( ((SchemaConstruct)attr).getName() ) ) {
                            refLocationFound = true;
                            break;
                        }
                    }
                    if (refLocationFound) {
                        String typeName = "org.garnetor.wasp.types.MessageAttachment";
                        alreadyProcessed.put(type, typeName);
                        cdata.variables.setVariable("java-type-name", typeName);
                        type.setJavaTypeName( typeName );
                        return ProcessingState.OK;
                    }
                }
            }
        }

        return ProcessingState.CALL_NEXT;
    }

    public String[] getRecognizedPhases() {
        return new String[] {"java-type"};
    }

    /**
     * Walks from the type down its base types until getBaseType returns null. Example: a type
     * restricting base64Binary does not match itself, so the loop moves to its base, which
     * matches.
     */
    private boolean isBase64(Type type) {
        Type t = type;
        do {
            if( TYPE_BASE64_BINARY.equals(t) || TYPE_HEX_BINARY.equals(t) ) {
                return true;
            }
            t = t.getBaseType();
        } while ( t != null);
        return false;
    }

}
