/*
 * Carries the state handed to backend process calls: the WSDL definition, the service, port,
 * operation, type, element and attribute being handled, plus shared tools and bookkeeping. All
 * fields are public and mutable, and the class adds no logic of its own.
 */
package org.garnetor.wasp.tools.wsdl2java.backend;

import java.util.HashMap;
import java.util.Set;

import javax.wsdl.Definition;

import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

public class WSDL2JavaData {
    public Definition             definition;
    public SOAPServiceInfo        service;
    public SOAPPortInfo           port;
    public SOAPMethodInfo         operation;
    public Type                   type;
    public Member                 element;
    public Attribute              attribute;
    /**
     * Nested named values; lookups run from the innermost scope outward, as VariableStack shows.
     */
    public VariableStack          variables;
    public TypeMappingContext     typeContext;
    public CompilerIO             compilerIO;
    public HashMap                writtenClasses;
    public Set                    excludedTypes;
}
