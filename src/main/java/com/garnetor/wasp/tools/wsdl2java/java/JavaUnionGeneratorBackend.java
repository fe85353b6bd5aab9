/*
 * Answers the "java-type" phase for schema unions by writing java.lang.String into the shared
 * "java-type-name" variable and onto the type, then returning OK. Any other phase or kind returns
 * CALL_NEXT, so the next backend in the chain decides. The backend data is cleared by init and
 * read lazily from the "wsdl2java-options" variable on the first processType call.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Type;

/**
 * Maps every schema union type (KIND_PRIMITIVE_UNION) to java.lang.String during the "java-type" phase.
 */
public class JavaUnionGeneratorBackend extends AbstractWSDL2JavaBackend {
    static ResourceBundle _messages =
            PropertyResourceBundle.getBundle("com/garnetor/wasp/tools/wsdl2java/java/MessagesBundle", Locale.getDefault());

    private JavaBackendData data;

    public JavaUnionGeneratorBackend() {
    }

    public void init(Map options, WSDL2Java compiler, WSDL2JavaData cdata) throws WSDL2JavaException {
        this.data = null;
    }

    public ProcessingState processType(String phase, Type type, WSDL2JavaData cdata) throws WSDL2JavaException {
        // Read only once after each init, since init resets the field to null and the next run
        // must pick up its own options object.
        if (this.data == null) {
            this.data = (JavaBackendData) cdata.variables.getVariable("wsdl2java-options");
        }

        if (phase.equals("java-type") && type.getKind() == Type.KIND_PRIMITIVE_UNION) {
            // hack -- use string type for unions
            cdata.variables.setVariable("java-type-name", "java.lang.String");
            type.setJavaTypeName("java.lang.String");
            return ProcessingState.OK;
        }
        return ProcessingState.CALL_NEXT;
    }

    /**
     * Returns names of recognized phases.
     */
    public String[] getRecognizedPhases() {
        return new String[]{"java-type"};
    }
}
