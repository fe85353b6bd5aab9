package org.garnetor.wasp.tools.wsdl2java.backend;

import java.util.Map;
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

/**
 * Context used by WSDL2Java backends tree traversal.
 */
public class WSDL2JavaData {

	/**
	 * WSDL definition.
	 */
	public Definition definition;

	/**
	 * WSDL service.
	 */
	public SOAPServiceInfo service;

	/**
	 * WSDL port.
	 */
	public SOAPPortInfo port;

	/**
	 * WSDL operation.
	 */
	public SOAPMethodInfo operation;

	/**
	 * Type descriptor
	 */
	public Type type;

	/**
	 * Element
	 */
	public Member element;

	/**
	 * Attribute
	 */
	public Attribute attribute;

	/**
	 * Local and member variable stack.
	 */
	public VariableStack variables;

	/**
	 * Type context to deal with list types.
	 */
	public TypeMappingContext typeContext;

	/**
	 *compiler io to write to - for inline classes
	 */
	public CompilerIO compilerIO;

	/**
	 * Map representing written classes of type QName as key, and Entry as value,
	 * Entry contains name of class that was used during writing, default name retured of it was not written
	 */
	public Map writtenClasses;

	/**
	 * Set holding the types that should not be included to generated sources.
	 */
	public Set excludedTypes;

}
