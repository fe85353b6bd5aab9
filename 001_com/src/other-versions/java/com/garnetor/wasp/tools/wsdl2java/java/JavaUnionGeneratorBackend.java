/*
 * Maps every schema type of kind 18 to "java.lang.String" during the "java-type" phase, setting
 * both the shared "java-type-name" variable and the type's own Java name. Every other type or
 * phase gets CALL_NEXT so later backends can handle it.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.tools.wsdl2java.backend.AbstractWSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2Java;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaBackend;
import org.garnetor.wasp.tools.wsdl2java.backend.WSDL2JavaData;
import org.garnetor.xml.schema.Type;

/**
 * Backend class which maps union types to java.lang.String.
 *
 */
public class JavaUnionGeneratorBackend extends AbstractWSDL2JavaBackend {

    static ResourceBundle _messages = ResourceBundle.getBundle("com/idoox/wasp/tools/wsdl2java/java/MessagesBundle",
        Locale.getDefault());

    private WSDL2Java compiler;
    private JavaBackendData data;

    public void init(Map options, WSDL2Java compiler,
                     WSDL2JavaData cdata) throws WSDL2JavaException {
        this.compiler = compiler;
        // Cleared here and fetched again from "wsdl2java-options" on the next processType call.
        this.data = null;
    }

    public WSDL2JavaBackend.ProcessingState processType(String phase, Type type,
                                       WSDL2JavaData cdata) throws WSDL2JavaException {
        if (data == null) {
            data = (JavaBackendData) cdata.variables.getVariable("wsdl2java-options");
        }

        // All union types are translated to strings (original values)
        if (phase.equals("java-type")
            && type.getKind() == 18) {
            // Both the variable and the type are set so that readers of either see the same name;
            // returning OK keeps later backends from replacing it.
            cdata.variables.setVariable("java-type-name",
                "java.lang.String");
            type.setJavaTypeName("java.lang.String");
            return WSDL2JavaBackend.ProcessingState.OK;
        }
        return WSDL2JavaBackend.ProcessingState.CALL_NEXT;
    }

    public String[] getRecognizedPhases() {
        return new String[]{"java-type"};
    }
}
