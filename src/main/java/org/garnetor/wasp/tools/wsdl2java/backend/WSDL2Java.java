/*
 * Extends the public compiler interface with an ordered chain of backends, dispatch entry points
 * for each WSDL and schema item, levelled verbose output and schema lookups by qualified name. The
 * dispatch methods take the same phase, item and shared WSDL2JavaData as the backend methods, but
 * return a boolean rather than a ProcessingState.
 */
package org.garnetor.wasp.tools.wsdl2java.backend;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdl2java.WSDL2JavaException;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * The parent must be fully qualified because the simple name WSDL2Java inside this file means this
 * interface itself.
 */
public interface WSDL2Java extends org.garnetor.wasp.tools.wsdl2java.WSDL2Java {
    public void addBackend(WSDL2JavaBackend backend);

    /**
     * The index parameter makes the backends an ordered list rather than a set.
     */
    public void insertBackend(int index, WSDL2JavaBackend backend);

    public void removeBackend(WSDL2JavaBackend backend);


    public boolean processService(String phase, SOAPServiceInfo service, WSDL2JavaData data)
            throws WSDL2JavaException;

    public boolean processPort(String phase, SOAPPortInfo port, WSDL2JavaData data)
            throws WSDL2JavaException;

    public boolean processOperation(String phase, SOAPMethodInfo operation, WSDL2JavaData data)
            throws WSDL2JavaException;

    public boolean processType(String phase, Type type, WSDL2JavaData data)
            throws WSDL2JavaException;

    public boolean processElement(String phase, Member element, WSDL2JavaData data)
            throws WSDL2JavaException;


    public boolean processAttribute(String phase, Attribute attribute, WSDL2JavaData data)
            throws WSDL2JavaException;


    /**
     * Accepts any SchemaConstruct, while WSDL2JavaBackend has no matching construct method.
     */
    public boolean processConstruct(String phase, SchemaConstruct construct, WSDL2JavaData data)
            throws WSDL2JavaException;

    public void verbosePrint(String message);

    public void verboseEnter(String message);

    public void verboseLeave();

    public void verbosePrint(int level, String message);

    public void verboseEnter(int level, String message);

    public void verboseLeave(int level);

    /**
     * Type, element and parsed schema lookups fail with SchemaException rather than the compiler's
     * own exception.
     */
    public Type getType(QName typeName) throws SchemaException;

    public Schema getParsedSchemas() throws SchemaException;

    public Member getElement(QName elementName) throws SchemaException;

    public void generateAllTypes(SOAPPortInfo port, WSDL2JavaData data) throws WSDL2JavaException;

    public String getSerializationId();


}
