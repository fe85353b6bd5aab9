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
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SimpleTypeListExtension;
import org.garnetor.xml.schema.Type;

/**
 * This backend maps simple list types to Java arrays of the item type.
 *
 */
public class JavaTypeListBackend extends AbstractWSDL2JavaBackend {
    private WSDL2Java compiler;
    private JavaBackendData data;
    private Map alreadyProcessed;

    public void init(Map options, WSDL2Java compiler,
                     WSDL2JavaData data) throws WSDL2JavaException {
        this.compiler = compiler;
        this.alreadyProcessed = new IdentityHashMap();
    }

    public WSDL2JavaBackend.ProcessingState processType(String phase, Type type,
                                       WSDL2JavaData cdata) throws WSDL2JavaException {
        if (data == null) {
            data = (JavaBackendData) cdata.variables.getVariable("wsdl2java-options");
        }

        if (phase.equals("java-type") && type != null) {
            type = XMLSchemaUtil.dereferenceType(type);
            // Results are cached per list type instance, compared by identity, so a list type is
            // mapped only once.
            if (alreadyProcessed.containsKey(type)) {
                cdata.variables.setVariable("java-type-name",
                    alreadyProcessed.get(type));
                return WSDL2JavaBackend.ProcessingState.OK;
            }

            // Only KIND_PRIMITIVE_LIST is handled here; every other kind is passed on to the next backend.
            if (type.getKind() == Type.KIND_PRIMITIVE_LIST) {
                String javaName = getJavaType(phase, type, cdata);
                cdata.variables.setVariable("java-type-name",
                    javaName);

                alreadyProcessed.put(type, javaName);
                return WSDL2JavaBackend.ProcessingState.OK;
            }
        }
        return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
    }

    public String[] getRecognizedPhases() {
        return new String[]{"java-type"};
    }

    /**
     * Builds Java type representation for list type.
     *
     * @param type     type, required to translate
     * @param phase    process phase
     * @param data     instance of compile-time data
     * @return Java type name
     * @throws WSDL2JavaException if the list item type is missing or malformed
     */
    private String getJavaType(String phase, Type type, WSDL2JavaData data)
            throws WSDL2JavaException {

        SimpleTypeListExtension ext =
                (SimpleTypeListExtension) type.getExtension("SimpleTypeListExtension");
        if (ext == null) {
            throw new WSDL2JavaException("Do not have a type of list item for " + type);
        }
        Type listMemberType = ext.getItemType();
        if (listMemberType == null) {
            throw new WSDL2JavaException("Malformed type of list item for " + type);
        }
        QName pname = (((SchemaConstruct) listMemberType).getName());
        // An anonymous item type briefly borrows the list's name so later processing has a name to
        // use; the null name is put back afterwards.
        if (pname == null) {
            // temporarily name the anonymous item type after the list type
            (listMemberType).setName(((SchemaConstruct) type).getName());
        }
        // The return value is not checked, so whatever "java-type-name" already holds is used if
        // no backend maps the item type.
        compiler.processType(phase, listMemberType, data);
        if (pname == null) {
            // restore the anonymous item type
            (listMemberType).setName(null);
        }

        // The result is the item mapping left in "java-type-name" plus one "[]", so an int list
        // becomes "int[]".
        String typeMapping = (String) data.variables.getVariable("java-type-name");
        typeMapping = typeMapping + "[]";
        return typeMapping;
    }
}
