/*
 * Keeps a fixed table of local names that count as already defined in a set of well-known XML
 * namespaces, so a schema parser can recognise references it does not need to resolve itself. The
 * table is two levels deep: a namespace URI string maps to a map from an Integer category key
 * (simple type, complex type, group, element, attribute or attribute group) to a set of local
 * names. The static initializer fills every set once, when the class is loaded. After that, the
 * static query methods only read it: each looks up the namespace, then the category, then tests
 * the name, and answers false as soon as a level is missing.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.Namespaces;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members and is abstract, so the lookups are called on the class name and no
 * instance is needed.
 */
public abstract class PredefinedSchemas
{
	/**
	 * Category keys for the per-namespace maps. HashMap compares keys with Integer.equals, so it
	 * is the numeric value that matters, not the object identity. The six values must stay
	 * distinct: two categories with the same value would share one slot, and the later put would
	 * overwrite the earlier set.
	 */
	private static final Integer SIMPLE_TYPE    = new Integer( 0 );
	private static final Integer COMPLEX_TYPE   = new Integer( 1 );
	private static final Integer GROUP          = new Integer( 2 );
	
	/**
	 * Element and attribute categories are kept apart from the type categories, so the same local
	 * name can be an element without being a type.
	 */
	private static final Integer ELEMENT        = new Integer( 3 );
	private static final Integer ATTRIBUTE      = new Integer( 4 );
	
	private static final Integer ATTRIBUTE_GROUP = new Integer( 5 );
	
	
	/**
	 * Maps a namespace URI string to that namespace's category map (Integer key to Set of
	 * local-name strings). It is written only in the static block below. Because put replaces the
	 * value for an equal key, every namespace string registered there must be distinct, or the
	 * later registration silently replaces the earlier one.
	 */
	private static final Map knownSchemas = new HashMap();
	
	/**
	 * Runs once, at class initialisation, and follows the same pattern for each namespace: give
	 * fresh sets to some of the reused local variables, put them into a new category map, register
	 * that map, and then add names. Adding after registration works because the maps hold
	 * references to these same set objects. A category left out of a namespace's map makes the
	 * matching query return false without checking any set.
	 */
	static
	{
		// These locals are reused for every namespace. Before a set is put into a new namespace's
		// map, its variable must first be given a new HashSet. Otherwise that namespace would
		// share, and add names into, the set of an earlier namespace.
		Set complexTypeDefinitions  = new HashSet();
		Set simpleTypeDefinitions   = new HashSet();
		Set groupDefinitions        = new HashSet();	
		Set elementDefinitions      = new HashSet();
		Set attributeGroupDefinitions = new HashSet();
		
		Map knownSchema = new HashMap();
		knownSchema.put( COMPLEX_TYPE, complexTypeDefinitions );
		knownSchema.put( SIMPLE_TYPE, simpleTypeDefinitions );
		knownSchema.put( GROUP, groupDefinitions );
		knownSchema.put( ELEMENT, elementDefinitions );
		knownSchema.put( ATTRIBUTE_GROUP, attributeGroupDefinitions );
			
		// The namespace is registered while its sets are still empty; the adds that follow fill
		// them through the shared references.
		knownSchemas.put( "http://www.w3.org/2001/XMLSchema", knownSchema );
				
		// Attribute group names for this namespace; isAttributeGroupPredefined with "occurs" here
		// returns true.
		attributeGroupDefinitions.add( "defRef" );
		attributeGroupDefinitions.add( "occurs" );
		
		// Holds anyType together with the names of the types that describe schema constructs
		// themselves, so in this namespace "element", "attribute" and "simpleType" all count as
		// predefined complex types.
		complexTypeDefinitions.add( "all" );
		complexTypeDefinitions.add( "annotated" );
		complexTypeDefinitions.add( "anyType" );
		complexTypeDefinitions.add( "attribute" );
		complexTypeDefinitions.add( "attributeGroup" );
		complexTypeDefinitions.add( "attributeGroupRef" );
		complexTypeDefinitions.add( "complexRestrictionType" );
		complexTypeDefinitions.add( "complexType" );
		complexTypeDefinitions.add( "element" );
		complexTypeDefinitions.add( "explicitGroup" );
		complexTypeDefinitions.add( "extensionType" );
		complexTypeDefinitions.add( "facet" );
		complexTypeDefinitions.add( "group" );
		complexTypeDefinitions.add( "groupRef" );
		complexTypeDefinitions.add( "keybase" );
		complexTypeDefinitions.add( "localComplexType" );
		complexTypeDefinitions.add( "localElement" );
		complexTypeDefinitions.add( "localSimpleType" );
		complexTypeDefinitions.add( "namedAttributeGroup" );
		complexTypeDefinitions.add( "namedGroup" );
		complexTypeDefinitions.add( "noFixedFacet" );
		complexTypeDefinitions.add( "numFacet" );
		complexTypeDefinitions.add( "openAttrs" );
		complexTypeDefinitions.add( "realGroup" );
		complexTypeDefinitions.add( "restrictionType" );
		complexTypeDefinitions.add( "simpleExplicitGroup" );
		complexTypeDefinitions.add( "simpleExtensionType" );
		complexTypeDefinitions.add( "simpleRestrictionType" );
		complexTypeDefinitions.add( "simpleType" );
		complexTypeDefinitions.add( "topLevelAttribute" );
		complexTypeDefinitions.add( "topLevelComplexType" );
		complexTypeDefinitions.add( "topLevelElement" );
		complexTypeDefinitions.add( "topLevelSimpleType" );
		complexTypeDefinitions.add( "wildcard" );
		
		// Element names are a separate set, so a name such as "all" or "element" is true both as a
		// complex type and as an element here, because each query checks only its own category.
		elementDefinitions.add( "all" );
		elementDefinitions.add( "annotation" );
		elementDefinitions.add( "any" );
		elementDefinitions.add( "anyAttribute" );
		elementDefinitions.add( "appinfo" );
		elementDefinitions.add( "attribute" );
		elementDefinitions.add( "attributeGroup" );
		elementDefinitions.add( "choice" );
		elementDefinitions.add( "complexContent" );
		elementDefinitions.add( "complexType" );
		elementDefinitions.add( "documentation" );
		elementDefinitions.add( "element" );
		elementDefinitions.add( "enumeration" );
		elementDefinitions.add( "field" );
		elementDefinitions.add( "fractionDigits" );
		elementDefinitions.add( "group" );
		elementDefinitions.add( "import" );
		elementDefinitions.add( "include" );
		elementDefinitions.add( "key" );
		elementDefinitions.add( "keyref" );
		elementDefinitions.add( "length" );
		elementDefinitions.add( "list" );
		elementDefinitions.add( "maxExclusive" );
		elementDefinitions.add( "maxInclusive" );
		elementDefinitions.add( "maxLength" );
		elementDefinitions.add( "minExclusive" );
		elementDefinitions.add( "minInclusive" );
		elementDefinitions.add( "minLength" );
		elementDefinitions.add( "notation" );
		elementDefinitions.add( "pattern" );
		elementDefinitions.add( "redefine" );
		elementDefinitions.add( "restriction" );
		elementDefinitions.add( "schema" );
		elementDefinitions.add( "selector" );
		elementDefinitions.add( "sequence" );
		elementDefinitions.add( "simpleContent" );
		elementDefinitions.add( "simpleType" );
		elementDefinitions.add( "totalDigits" );
		elementDefinitions.add( "union" );
		elementDefinitions.add( "unique" );
		elementDefinitions.add( "whiteSpace" );

		// Model group names; only this namespace and the later WSDL, SOAP encoding and
		// Namespaces.SOAP12_ENC_NS blocks give the GROUP key a set.
		groupDefinitions.add( "allModel" );
		groupDefinitions.add( "attrDecls" );
		groupDefinitions.add( "complexTypeModel" );
		groupDefinitions.add( "facets" );
		groupDefinitions.add( "identityConstraint" );
		groupDefinitions.add( "nestedParticle" );
		groupDefinitions.add( "particle" );
		groupDefinitions.add( "redefinable" );
		groupDefinitions.add( "schemaTop" );
		groupDefinitions.add( "simpleDerivation" );
		groupDefinitions.add( "simpleRestrictionModel" );
		groupDefinitions.add( "typeDefParticle" );

		// Built-in simple types; isTypePredefined returns true for these through the simple-type
		// check once the complex-type check has failed.
		simpleTypeDefinitions.add( "ENTITIES" );
		simpleTypeDefinitions.add( "ENTITY" );
		simpleTypeDefinitions.add( "ID" );
		simpleTypeDefinitions.add( "IDREF" );
		simpleTypeDefinitions.add( "IDREFS" );
		simpleTypeDefinitions.add( "NCName" );
		simpleTypeDefinitions.add( "NMTOKEN" );
		simpleTypeDefinitions.add( "NMTOKENS" );
		simpleTypeDefinitions.add( "NOTATION" );
		simpleTypeDefinitions.add( "Name" );
		simpleTypeDefinitions.add( "QName" );
		simpleTypeDefinitions.add( "allNNI" );
		simpleTypeDefinitions.add( "anySimpleType" );
		simpleTypeDefinitions.add( "anyURI" );
		simpleTypeDefinitions.add( "base64Binary" );
		simpleTypeDefinitions.add( "blockSet" );
		simpleTypeDefinitions.add( "boolean" );
		simpleTypeDefinitions.add( "byte" );
		simpleTypeDefinitions.add( "date" );
		simpleTypeDefinitions.add( "dateTime" );
		simpleTypeDefinitions.add( "decimal" );
		simpleTypeDefinitions.add( "derivationControl" );
		simpleTypeDefinitions.add( "derivationSet" );
		simpleTypeDefinitions.add( "double" );
		simpleTypeDefinitions.add( "duration" );
		simpleTypeDefinitions.add( "float" );
		simpleTypeDefinitions.add( "formChoice" );
		simpleTypeDefinitions.add( "gDay" );
		simpleTypeDefinitions.add( "gMonth" );
		simpleTypeDefinitions.add( "gMonthDay" );
		simpleTypeDefinitions.add( "gYear" );
		simpleTypeDefinitions.add( "gYearMonth" );
		simpleTypeDefinitions.add( "hexBinary" );
		simpleTypeDefinitions.add( "int" );
		simpleTypeDefinitions.add( "integer" );
		simpleTypeDefinitions.add( "language" );
		simpleTypeDefinitions.add( "long" );
		simpleTypeDefinitions.add( "namespaceList" );
		simpleTypeDefinitions.add( "negativeInteger" );
		simpleTypeDefinitions.add( "nonNegativeInteger" );
		simpleTypeDefinitions.add( "nonPositiveInteger" );
		simpleTypeDefinitions.add( "normalizedString" );
		simpleTypeDefinitions.add( "positiveInteger" );
		simpleTypeDefinitions.add( "public" );
		simpleTypeDefinitions.add( "reducedDerivationControl" );
		simpleTypeDefinitions.add( "short" );
		simpleTypeDefinitions.add( "simpleDerivationSet" );
		simpleTypeDefinitions.add( "string" );
		simpleTypeDefinitions.add( "time" );
		simpleTypeDefinitions.add( "token" );
		simpleTypeDefinitions.add( "unsignedByte" );
		simpleTypeDefinitions.add( "unsignedInt" );
		simpleTypeDefinitions.add( "unsignedLong" );
		simpleTypeDefinitions.add( "unsignedShort" );
		
		// Only the complex and simple variables are reset here. The group, element and
		// attribute-group variables still point at the previous namespace's sets, but they are not
		// put into this map, so nothing is shared.
		complexTypeDefinitions  = new HashSet();
		simpleTypeDefinitions   = new HashSet();

		knownSchema = new HashMap();
		knownSchema.put( COMPLEX_TYPE, complexTypeDefinitions );
		knownSchema.put( SIMPLE_TYPE, simpleTypeDefinitions );
		
		// With only COMPLEX_TYPE and SIMPLE_TYPE present, isGroupPredefined, isElementPredefined
		// and the attribute queries always return false for this namespace.
		knownSchemas.put( "http://www.w3.org/2000/10/XMLSchema", knownSchema );
		
		complexTypeDefinitions.add( "anyType" );

		// Lookups are exact string matches within one namespace. For example, "timeDuration" is
		// true here while "duration" is false, the reverse of the first namespace.
		simpleTypeDefinitions.add( "anySimpleType" );
		simpleTypeDefinitions.add( "string" );
		simpleTypeDefinitions.add( "boolean" );
		simpleTypeDefinitions.add( "float" );
		simpleTypeDefinitions.add( "double" );
		simpleTypeDefinitions.add( "decimal" );
		simpleTypeDefinitions.add( "timeDuration" );
		simpleTypeDefinitions.add( "binary" );		
		simpleTypeDefinitions.add( "uriReference" );		
		simpleTypeDefinitions.add( "ID" );		
		simpleTypeDefinitions.add( "IDREF" );		
		simpleTypeDefinitions.add( "ENTITY" );		
		simpleTypeDefinitions.add( "QName" );		
		simpleTypeDefinitions.add( "CDATA" );		
		simpleTypeDefinitions.add( "token" );		
		simpleTypeDefinitions.add( "language" );		
		simpleTypeDefinitions.add( "IDREFS" );		
		simpleTypeDefinitions.add( "ENTITIES" );		
		simpleTypeDefinitions.add( "NMTOKEN" );		
		simpleTypeDefinitions.add( "NMTOKENS" );		
		simpleTypeDefinitions.add( "Name" );		
		simpleTypeDefinitions.add( "NCName" );		
		simpleTypeDefinitions.add( "NOTATION" );		
		simpleTypeDefinitions.add( "integer" );		
		simpleTypeDefinitions.add( "nonPositiveInteger" );		
		simpleTypeDefinitions.add( "negativeInteger" );		
		simpleTypeDefinitions.add( "long" );		
		simpleTypeDefinitions.add( "int" );		
		simpleTypeDefinitions.add( "short" );		
		simpleTypeDefinitions.add( "byte" );		
		simpleTypeDefinitions.add( "nonNegativeInteger" );		
		simpleTypeDefinitions.add( "unsignedLong" );		
		simpleTypeDefinitions.add( "unsignedInt" );		
		simpleTypeDefinitions.add( "unsignedShort" );		
		simpleTypeDefinitions.add( "unsignedByte" );		
		simpleTypeDefinitions.add( "positiveInteger" );		
		simpleTypeDefinitions.add( "timeInstant" );		
		simpleTypeDefinitions.add( "time" );		
		simpleTypeDefinitions.add( "date" );		
		simpleTypeDefinitions.add( "month" );		
		simpleTypeDefinitions.add( "year" );		
		
		
		// Same two-category layout as the previous namespace, again with freshly allocated complex
		// and simple sets.
		complexTypeDefinitions  = new HashSet();
		simpleTypeDefinitions   = new HashSet();

		knownSchema = new HashMap();
		knownSchema.put( COMPLEX_TYPE, complexTypeDefinitions );
		knownSchema.put( SIMPLE_TYPE, simpleTypeDefinitions );
		
		knownSchemas.put( "http://www.w3.org/1999/XMLSchema", knownSchema );
		
		complexTypeDefinitions.add( "anyType" );
		
		// Names are matched character for character. In this namespace "non-negative-integer"
		// returns true and "nonNegativeInteger" returns false.
		simpleTypeDefinitions.add( "simpleType" );
		simpleTypeDefinitions.add( "anySimpleType" );
		simpleTypeDefinitions.add( "urType" );
		simpleTypeDefinitions.add( "string" );
		simpleTypeDefinitions.add( "boolean" );
		simpleTypeDefinitions.add( "float" );
		simpleTypeDefinitions.add( "double" );
		simpleTypeDefinitions.add( "decimal" );
		simpleTypeDefinitions.add( "timeInstant" );		
		simpleTypeDefinitions.add( "timeDuration" );		
		simpleTypeDefinitions.add( "binary" );
		simpleTypeDefinitions.add( "uri" );
		simpleTypeDefinitions.add( "language" );
		simpleTypeDefinitions.add( "NMTOKEN" );
		simpleTypeDefinitions.add( "NMTOKENS" );
		simpleTypeDefinitions.add( "Name" );
		simpleTypeDefinitions.add( "QName" );
		simpleTypeDefinitions.add( "NCName" );
		simpleTypeDefinitions.add( "ID" );
		simpleTypeDefinitions.add( "IDREF" );
		simpleTypeDefinitions.add( "IDREFS" );
		simpleTypeDefinitions.add( "ENTITY" );
		simpleTypeDefinitions.add( "ENTITIES" );
		simpleTypeDefinitions.add( "NOTATION" );
		simpleTypeDefinitions.add( "int" );
		simpleTypeDefinitions.add( "integer" );
		simpleTypeDefinitions.add( "non-negative-integer" );
		simpleTypeDefinitions.add( "positive-integer" );
		simpleTypeDefinitions.add( "non-positive-integer" );
		simpleTypeDefinitions.add( "negative-integer" );
		simpleTypeDefinitions.add( "date" );
		simpleTypeDefinitions.add( "time" );
		
		// This namespace gets only attribute and attribute-group categories, so isTypePredefined
		// returns false for every name in it, including "lang".
		Set attributeDefinitions = new HashSet();

		// attributeGroupDefinitions must be reset here; without it, "specialAttrs" would be added
		// to the first namespace's attribute-group set, which that namespace's map still holds.
		attributeGroupDefinitions = new HashSet();

		knownSchema = new HashMap();
		knownSchema.put( ATTRIBUTE, attributeDefinitions );
		knownSchema.put( ATTRIBUTE_GROUP, attributeGroupDefinitions );	
		
		knownSchemas.put( "http://www.w3.org/XML/1998/namespace", knownSchema );

		attributeDefinitions.add( "lang" );		
		attributeDefinitions.add( "space" );		
		
		attributeGroupDefinitions.add( "specialAttrs" );
		
		// simpleTypeDefinitions and attributeGroupDefinitions are not reset. They are also not put
		// into this map, so the previous namespaces' sets are left untouched.
		complexTypeDefinitions  = new HashSet();
		groupDefinitions        = new HashSet();	
		elementDefinitions      = new HashSet();
		attributeDefinitions    = new HashSet();
		
		
		knownSchema = new HashMap();
		knownSchema.put( COMPLEX_TYPE, complexTypeDefinitions );
		knownSchema.put( GROUP, groupDefinitions );
		knownSchema.put( ELEMENT, elementDefinitions );
		knownSchema.put( ATTRIBUTE, attributeDefinitions );

		knownSchemas.put( "http://schemas.xmlsoap.org/wsdl/", knownSchema );
		
		// "arrayType" is also registered as an attribute in the SOAP encoding namespace further
		// down; the two sets are separate objects, and each is consulted only for its own
		// namespace.
		attributeDefinitions.add( "arrayType" );
		attributeDefinitions.add( "required" );
		
		complexTypeDefinitions.add( "tDocumentation" );
		complexTypeDefinitions.add( "tDocumented" );
		complexTypeDefinitions.add( "tExtensibleAttributesDocumented" );
		complexTypeDefinitions.add( "tExtensibleDocumented" );
		complexTypeDefinitions.add( "tDefinitions" );
		complexTypeDefinitions.add( "tImport" );
		complexTypeDefinitions.add( "tTypes" );
		complexTypeDefinitions.add( "tMessage" );
		complexTypeDefinitions.add( "tPart" );
		complexTypeDefinitions.add( "tPortType" );
		complexTypeDefinitions.add( "tOperation" );
		complexTypeDefinitions.add( "tParam" );
		complexTypeDefinitions.add( "tFault" );
		complexTypeDefinitions.add( "tBinding" );
		complexTypeDefinitions.add( "tBindingOperationMessage" );
		complexTypeDefinitions.add( "tBindingOperationFault" );
		complexTypeDefinitions.add( "tBindingOperation" );
		complexTypeDefinitions.add( "tService" );
		complexTypeDefinitions.add( "tPort" );
		complexTypeDefinitions.add( "tExtensibilityElement" );
		
		elementDefinitions.add( "definitions" );
		
		// Group names here contain hyphens, and they must be queried in exactly this form.
		groupDefinitions.add( "anyTopLevelOptionalElement" );
		groupDefinitions.add( "optional-response-fault" );
		groupDefinitions.add( "request-response-one-way-operation" );
		groupDefinitions.add( "optional-solicit-fault" );
		groupDefinitions.add( "solicit-response-notification-operation" );
		
		// groupDefinitions is not reset because this map has no GROUP key. Adding that key later
		// would require a fresh set first.
		complexTypeDefinitions  = new HashSet();
		simpleTypeDefinitions   = new HashSet();
		elementDefinitions      = new HashSet();
		attributeDefinitions    = new HashSet();
		attributeGroupDefinitions = new HashSet();
		
		knownSchema = new HashMap();
		knownSchema.put( COMPLEX_TYPE, complexTypeDefinitions );
		knownSchema.put( SIMPLE_TYPE, simpleTypeDefinitions );
		knownSchema.put( ELEMENT, elementDefinitions );
		knownSchema.put( ATTRIBUTE, attributeDefinitions );
		knownSchema.put( ATTRIBUTE_GROUP, attributeGroupDefinitions );

		knownSchemas.put( "http://schemas.xmlsoap.org/soap/envelope/", knownSchema );

		// "encodingStyle" appears as an attribute, an attribute group and a simple type in this
		// namespace. Each predicate checks only its own category, so all three queries return
		// true.
		attributeDefinitions.add( "actor" );
		attributeDefinitions.add( "encodingStyle" );
		attributeDefinitions.add( "mustUnderstand" );

		attributeGroupDefinitions.add( "encodingStyle" );
		
		// "detail" is a complex type but not an element here, so isElementPredefined with "detail"
		// returns false while isComplexTypePredefined returns true.
		complexTypeDefinitions.add( "Body" );
		complexTypeDefinitions.add( "Envelope" );
		complexTypeDefinitions.add( "Fault" );
		complexTypeDefinitions.add( "Header" );
		complexTypeDefinitions.add( "detail" );		

		elementDefinitions.add( "Body" );
		elementDefinitions.add( "Envelope" );
		elementDefinitions.add( "Fault" );
		elementDefinitions.add( "Header" );
		
		simpleTypeDefinitions.add( "encodingStyle" );


		// All six variables are reset, because this namespace uses every category.
		complexTypeDefinitions  = new HashSet();
		simpleTypeDefinitions   = new HashSet();
		groupDefinitions        = new HashSet();	
		elementDefinitions      = new HashSet();
		attributeDefinitions    = new HashSet();
		attributeGroupDefinitions = new HashSet();

		knownSchema = new HashMap();
		knownSchema.put( COMPLEX_TYPE, complexTypeDefinitions );
		knownSchema.put( SIMPLE_TYPE, simpleTypeDefinitions );
		knownSchema.put( GROUP, groupDefinitions );
		knownSchema.put( ELEMENT, elementDefinitions );
		knownSchema.put( ATTRIBUTE, attributeDefinitions );
		knownSchema.put( ATTRIBUTE_GROUP, attributeGroupDefinitions );	
			
		knownSchemas.put( "http://schemas.xmlsoap.org/soap/encoding/", knownSchema );
		
		
		attributeDefinitions.add( "arrayType" );		
		attributeDefinitions.add( "offset" );		
		attributeDefinitions.add( "position" );		
		attributeDefinitions.add( "root" );		
		
		attributeGroupDefinitions.add( "arrayAttributes" );		
		attributeGroupDefinitions.add( "arrayMemberAttributes" );		
		attributeGroupDefinitions.add( "commonAttributes" );		
		
		// The built-in value names are registered as complex types rather than simple types. So
		// isTypePredefined with "string" returns true through the complex check, while
		// isSimpleTypePredefined with "string" returns false, because the simple set holds only
		// two names.
		complexTypeDefinitions.add( "Array" );
		complexTypeDefinitions.add( "ENTITIES" );
		complexTypeDefinitions.add( "ENTITY" );
		complexTypeDefinitions.add( "ID" );
		complexTypeDefinitions.add( "IDREF" );
		complexTypeDefinitions.add( "IDREFS" );
		complexTypeDefinitions.add( "NCName" );
		complexTypeDefinitions.add( "NMTOKEN" );
		complexTypeDefinitions.add( "NMTOKENS" );
		complexTypeDefinitions.add( "NOTATION" );
		complexTypeDefinitions.add( "Name" );
		complexTypeDefinitions.add( "QName" );
		complexTypeDefinitions.add( "Struct" );
		complexTypeDefinitions.add( "anyURI" );
		complexTypeDefinitions.add( "base64Binary" );
		complexTypeDefinitions.add( "boolean" );
		complexTypeDefinitions.add( "byte" );
		complexTypeDefinitions.add( "date" );
		complexTypeDefinitions.add( "dateTime" );
		complexTypeDefinitions.add( "decimal" );
		complexTypeDefinitions.add( "double" );
		complexTypeDefinitions.add( "duration" );
		complexTypeDefinitions.add( "float" );
		complexTypeDefinitions.add( "gDay" );
		complexTypeDefinitions.add( "gMonth" );
		complexTypeDefinitions.add( "gMonthDay" );
		complexTypeDefinitions.add( "gYear" );
		complexTypeDefinitions.add( "gYearMonth" );
		complexTypeDefinitions.add( "hexBinary" );
		complexTypeDefinitions.add( "int" );
		complexTypeDefinitions.add( "integer" );
		complexTypeDefinitions.add( "language" );
		complexTypeDefinitions.add( "long" );
		complexTypeDefinitions.add( "negativeInteger" );
		complexTypeDefinitions.add( "nonNegativeInteger" );
		complexTypeDefinitions.add( "nonPositiveInteger" );
		complexTypeDefinitions.add( "normalizedString" );
		complexTypeDefinitions.add( "positiveInteger" );
		complexTypeDefinitions.add( "short" );
		complexTypeDefinitions.add( "string" );
		complexTypeDefinitions.add( "time" );
		complexTypeDefinitions.add( "token" );
		complexTypeDefinitions.add( "unsignedByte" );
		complexTypeDefinitions.add( "unsignedInt" );
		complexTypeDefinitions.add( "unsignedLong" );
		complexTypeDefinitions.add( "unsignedShort" );

		// The element set matches the complex set plus "anyType". For example, "anyType" returns
		// true from isElementPredefined but false from isComplexTypePredefined in this namespace.
		elementDefinitions.add( "Array" );
		elementDefinitions.add( "ENTITIES" );
		elementDefinitions.add( "ENTITY" );
		elementDefinitions.add( "ID" );
		elementDefinitions.add( "IDREF" );
		elementDefinitions.add( "IDREFS" );
		elementDefinitions.add( "NCName" );
		elementDefinitions.add( "NMTOKEN" );
		elementDefinitions.add( "NMTOKENS" );
		elementDefinitions.add( "NOTATION" );
		elementDefinitions.add( "Name" );
		elementDefinitions.add( "QName" );
		elementDefinitions.add( "Struct" );
		elementDefinitions.add( "anyType" );
		elementDefinitions.add( "anyURI" );
		elementDefinitions.add( "base64Binary" );
		elementDefinitions.add( "boolean" );
		elementDefinitions.add( "byte" );
		elementDefinitions.add( "date" );
		elementDefinitions.add( "dateTime" );
		elementDefinitions.add( "decimal" );
		elementDefinitions.add( "double" );
		elementDefinitions.add( "duration" );
		elementDefinitions.add( "float" );
		elementDefinitions.add( "gDay" );
		elementDefinitions.add( "gMonth" );
		elementDefinitions.add( "gMonthDay" );
		elementDefinitions.add( "gYear" );
		elementDefinitions.add( "gYearMonth" );
		elementDefinitions.add( "hexBinary" );
		elementDefinitions.add( "int" );
		elementDefinitions.add( "integer" );
		elementDefinitions.add( "language" );
		elementDefinitions.add( "long" );
		elementDefinitions.add( "negativeInteger" );
		elementDefinitions.add( "nonNegativeInteger" );
		elementDefinitions.add( "nonPositiveInteger" );
		elementDefinitions.add( "normalizedString" );
		elementDefinitions.add( "positiveInteger" );
		elementDefinitions.add( "short" );
		elementDefinitions.add( "string" );
		elementDefinitions.add( "time" );
		elementDefinitions.add( "token" );
		elementDefinitions.add( "unsignedByte" );
		elementDefinitions.add( "unsignedInt" );
		elementDefinitions.add( "unsignedLong" );
		elementDefinitions.add( "unsignedShort" );

		groupDefinitions.add( "Array" );
		groupDefinitions.add( "Struct" );
		
		// Only these two names count as simple types in this namespace.
		simpleTypeDefinitions.add( "arrayCoordinate" );
		simpleTypeDefinitions.add( "base64" );

		// groupDefinitions and attributeDefinitions keep their previous sets, but they are not
		// placed in this map, so group and attribute queries return false here.
		complexTypeDefinitions  = new HashSet();
		simpleTypeDefinitions   = new HashSet();
		elementDefinitions      = new HashSet();
		attributeGroupDefinitions = new HashSet();


		knownSchema = new HashMap();
		knownSchema.put( COMPLEX_TYPE, complexTypeDefinitions );
		knownSchema.put( SIMPLE_TYPE, simpleTypeDefinitions );
		knownSchema.put( ELEMENT, elementDefinitions );
		knownSchema.put( ATTRIBUTE_GROUP, attributeGroupDefinitions );


		knownSchemas.put( "http://schemas.xmlsoap.org/wsdl/soap/", knownSchema );

		attributeGroupDefinitions.add( "tBodyAttributes" );

		// Complex type names use the t prefix, while the element names below are lower case.
		// Querying "binding" as a complex type returns false, and querying it as an element
		// returns true.
		complexTypeDefinitions.add( "tAddress" );
		complexTypeDefinitions.add( "tBinding" );
		complexTypeDefinitions.add( "tBody" );
		complexTypeDefinitions.add( "tHeader" );
		complexTypeDefinitions.add( "tHeaderFault" );
		complexTypeDefinitions.add( "tOperation" );
		
		elementDefinitions.add( "address" );
		elementDefinitions.add( "binding" );
		elementDefinitions.add( "body" );
		elementDefinitions.add( "fault" );
		elementDefinitions.add( "header" );
		elementDefinitions.add( "headerfault" );
		elementDefinitions.add( "operation" );
		
		simpleTypeDefinitions.add( "encodingStyle" );
		simpleTypeDefinitions.add( "tStyleChoice" );
		simpleTypeDefinitions.add( "useChoice" );
		
		// Only complex types and elements are registered for this namespace. Every other category
		// answers false.
		complexTypeDefinitions  = new HashSet();
		elementDefinitions      = new HashSet();

		knownSchema = new HashMap();
		knownSchema.put( COMPLEX_TYPE, complexTypeDefinitions );
		knownSchema.put( ELEMENT, elementDefinitions );

		knownSchemas.put( "http://schemas.xmlsoap.org/wsdl/mime/", knownSchema );
		
		complexTypeDefinitions.add( "contentType" );
		complexTypeDefinitions.add( "multipartRelatedType" );
		complexTypeDefinitions.add( "tMimeXml" );
		complexTypeDefinitions.add( "tPart" );
		
		elementDefinitions.add( "content" );
		elementDefinitions.add( "mimeXml" );
		elementDefinitions.add( "multipartRelated" );

		// Same two-category layout; the element set gets fresh storage, so "address" and "binding"
		// here are separate entries from those in the SOAP binding namespace.
		complexTypeDefinitions  = new HashSet();
		elementDefinitions      = new HashSet();

		knownSchema = new HashMap();
		knownSchema.put( COMPLEX_TYPE, complexTypeDefinitions );
		knownSchema.put( ELEMENT, elementDefinitions );

		knownSchemas.put( "http://schemas.xmlsoap.org/wsdl/http/", knownSchema );
		
		complexTypeDefinitions.add( "addressType" );
		complexTypeDefinitions.add( "bindingType" );
		complexTypeDefinitions.add( "operationType" );
		
		elementDefinitions.add( "address" );
		elementDefinitions.add( "binding" );
		elementDefinitions.add( "operation" );
		elementDefinitions.add( "urlEncoded" );
		elementDefinitions.add( "urlReplacement" );
		
		// All six categories are reset again before this namespace's map is built.
		complexTypeDefinitions  = new HashSet();
		simpleTypeDefinitions   = new HashSet();
		groupDefinitions        = new HashSet();	
		elementDefinitions      = new HashSet();
		attributeDefinitions    = new HashSet();
		attributeGroupDefinitions = new HashSet();

		knownSchema = new HashMap();
		knownSchema.put( COMPLEX_TYPE, complexTypeDefinitions );
		knownSchema.put( SIMPLE_TYPE, simpleTypeDefinitions );
		knownSchema.put( GROUP, groupDefinitions );
		knownSchema.put( ELEMENT, elementDefinitions );
		knownSchema.put( ATTRIBUTE, attributeDefinitions );
		knownSchema.put( ATTRIBUTE_GROUP, attributeGroupDefinitions );	
			
		// The key comes from Namespaces.SOAP12_ENC_NS. Like every put above, it replaces any
		// earlier entry with an equal string.
		knownSchemas.put( Namespaces.SOAP12_ENC_NS, knownSchema );
		
		
		// The attribute names differ from those of the earlier encoding namespace: "arraySize" and
		// "itemType" are true here, while "offset" and "position" are not.
		attributeDefinitions.add( "arraySize" );		
		attributeDefinitions.add( "itemType" );		
		attributeDefinitions.add( "root" );		
		
		attributeGroupDefinitions.add( "arrayAttributes" );		
		attributeGroupDefinitions.add( "commonAttributes" );		
		
		complexTypeDefinitions.add( "Array" );
		complexTypeDefinitions.add( "ENTITIES" );
		complexTypeDefinitions.add( "ENTITY" );
		complexTypeDefinitions.add( "ID" );
		complexTypeDefinitions.add( "IDREF" );
		complexTypeDefinitions.add( "IDREFS" );
		complexTypeDefinitions.add( "NCName" );
		complexTypeDefinitions.add( "NMTOKEN" );
		complexTypeDefinitions.add( "NMTOKENS" );
		complexTypeDefinitions.add( "Name" );
		complexTypeDefinitions.add( "QName" );
		complexTypeDefinitions.add( "Struct" );
		complexTypeDefinitions.add( "anyURI" );
		complexTypeDefinitions.add( "base64Binary" );
		complexTypeDefinitions.add( "boolean" );
		complexTypeDefinitions.add( "byte" );
		complexTypeDefinitions.add( "date" );
		complexTypeDefinitions.add( "dateTime" );
		complexTypeDefinitions.add( "decimal" );
		complexTypeDefinitions.add( "double" );
		complexTypeDefinitions.add( "duration" );
		complexTypeDefinitions.add( "float" );
		complexTypeDefinitions.add( "gDay" );
		complexTypeDefinitions.add( "gMonth" );
		complexTypeDefinitions.add( "gMonthDay" );
		complexTypeDefinitions.add( "gYear" );
		complexTypeDefinitions.add( "gYearMonth" );
		complexTypeDefinitions.add( "hexBinary" );
		complexTypeDefinitions.add( "int" );
		complexTypeDefinitions.add( "integer" );
		complexTypeDefinitions.add( "language" );
		complexTypeDefinitions.add( "long" );
		complexTypeDefinitions.add( "negativeInteger" );
		complexTypeDefinitions.add( "nonNegativeInteger" );
		complexTypeDefinitions.add( "nonPositiveInteger" );
		complexTypeDefinitions.add( "normalizedString" );
		complexTypeDefinitions.add( "positiveInteger" );
		complexTypeDefinitions.add( "short" );
		complexTypeDefinitions.add( "string" );
		complexTypeDefinitions.add( "time" );
		complexTypeDefinitions.add( "token" );
		complexTypeDefinitions.add( "unsignedByte" );
		complexTypeDefinitions.add( "unsignedInt" );
		complexTypeDefinitions.add( "unsignedLong" );
		complexTypeDefinitions.add( "unsignedShort" );


		elementDefinitions.add( "Array" );
		elementDefinitions.add( "ENTITIES" );
		elementDefinitions.add( "ENTITY" );
		elementDefinitions.add( "ID" );
		elementDefinitions.add( "IDREF" );
		elementDefinitions.add( "IDREFS" );
		elementDefinitions.add( "NCName" );
		elementDefinitions.add( "NMTOKEN" );
		elementDefinitions.add( "NMTOKENS" );
		elementDefinitions.add( "Name" );
		elementDefinitions.add( "QName" );
		elementDefinitions.add( "Struct" );
		elementDefinitions.add( "anyType" );
		elementDefinitions.add( "anyURI" );
		elementDefinitions.add( "base64Binary" );
		elementDefinitions.add( "boolean" );
		elementDefinitions.add( "byte" );
		elementDefinitions.add( "date" );
		elementDefinitions.add( "dateTime" );
		elementDefinitions.add( "decimal" );
		elementDefinitions.add( "double" );
		elementDefinitions.add( "duration" );
		elementDefinitions.add( "float" );
		elementDefinitions.add( "gDay" );
		elementDefinitions.add( "gMonth" );
		elementDefinitions.add( "gMonthDay" );
		elementDefinitions.add( "gYear" );
		elementDefinitions.add( "gYearMonth" );
		elementDefinitions.add( "hexBinary" );
		elementDefinitions.add( "int" );
		elementDefinitions.add( "integer" );
		elementDefinitions.add( "language" );
		elementDefinitions.add( "long" );
		elementDefinitions.add( "negativeInteger" );
		elementDefinitions.add( "nonNegativeInteger" );
		elementDefinitions.add( "nonPositiveInteger" );
		elementDefinitions.add( "normalizedString" );
		elementDefinitions.add( "positiveInteger" );
		elementDefinitions.add( "short" );
		elementDefinitions.add( "string" );
		elementDefinitions.add( "time" );
		elementDefinitions.add( "token" );
		elementDefinitions.add( "unsignedByte" );
		elementDefinitions.add( "unsignedInt" );
		elementDefinitions.add( "unsignedLong" );
		elementDefinitions.add( "unsignedShort" );

		groupDefinitions.add( "Array" );
		groupDefinitions.add( "Struct" );

		// As in the earlier encoding namespace, the simple-type set is small. Value names such as
		// "int" are found through the complex and element sets instead.
		simpleTypeDefinitions.add( "arraySize" );
		simpleTypeDefinitions.add( "arraySizeBase" );
		simpleTypeDefinitions.add( "base64" );
		
		
		
	}

/**
 * Tests only whether the URI is a key; it does not look at which categories that namespace has. A
 * null URI gives false, since HashMap accepts a null key and none is stored.
 */
public static boolean isNamespacePredefined( String namespaceURI )
{
	return knownSchemas.containsKey( namespaceURI );
}

/**
 * Checks the complex set first and the simple set only if that fails. For example, with the SOAP
 * encoding namespace and "int", the complex check already returns true; with the first namespace
 * and "int", the complex check fails and the simple check returns true.
 */
public static boolean isTypePredefined( String namespaceURI, String localName )
{
	return ( isComplexTypePredefined( namespaceURI, localName ) ||
		 		isSimpleTypePredefined( namespaceURI, localName ) );
}

/**
 * Resolves in two steps: the namespace map, then its SIMPLE_TYPE set. A namespace that is not
 * registered, or that has no SIMPLE_TYPE key, returns false before any name is tested.
 */
public static boolean isSimpleTypePredefined( String namespaceURI, String localName )
{
	Map knownSchema = ( Map ) knownSchemas.get( namespaceURI );
	
	if ( knownSchema == null )
		return false;
	
	// The cast holds because the static block stores only HashSet values in these maps.
	Set typeDefinitions = ( Set ) knownSchema.get( SIMPLE_TYPE );
	
	if ( typeDefinitions == null )
		return false;
	
	// Exact, case-sensitive set membership. A null localName gives false, because HashSet's
	// contains accepts null and no null is stored.
	return typeDefinitions.contains( localName );
}

/**
 * Same two-step lookup on the COMPLEX_TYPE set. "anyType" is true for each of the three XML Schema
 * namespaces, and false for the XML namespace, which has no COMPLEX_TYPE key.
 */
public static boolean isComplexTypePredefined( String namespaceURI, String localName )
{
	Map knownSchema = ( Map ) knownSchemas.get( namespaceURI );
	
	if ( knownSchema == null )
		return false;
	
	Set typeDefinitions = ( Set ) knownSchema.get( COMPLEX_TYPE );
	
	if ( typeDefinitions == null )
		return false;
	
	return typeDefinitions.contains( localName );
}

/**
 * Same lookup on the GROUP set. "particle" is true in the first namespace; in the two namespaces
 * registered after it, the GROUP key is missing, so the answer is false.
 */
public static boolean isGroupPredefined( String namespaceURI, String localName )
{
	Map knownSchema = ( Map ) knownSchemas.get( namespaceURI );
	
	if ( knownSchema == null )
		return false;
	
	Set typeDefinitions = ( Set ) knownSchema.get( GROUP );
	
	if ( typeDefinitions == null )
		return false;
	
	return typeDefinitions.contains( localName );
}

/**
 * Same lookup on the ELEMENT set. With the SOAP envelope namespace, "Body" returns true and
 * "detail" returns false.
 */
public static boolean isElementPredefined( String namespaceURI, String localName )
{
	Map knownSchema = ( Map ) knownSchemas.get( namespaceURI );
	
	if ( knownSchema == null )
		return false;
	
	Set typeDefinitions = ( Set ) knownSchema.get( ELEMENT );
	
	if ( typeDefinitions == null )
		return false;
	
	return typeDefinitions.contains( localName );
}

/**
 * Same lookup on the ATTRIBUTE set. With the XML namespace, "lang" and "space" return true.
 */
public static boolean isAttributePredefined( String namespaceURI, String localName )
{
	Map knownSchema = ( Map ) knownSchemas.get( namespaceURI );
	
	if ( knownSchema == null )
		return false;
	
	Set typeDefinitions = ( Set ) knownSchema.get( ATTRIBUTE );
	
	if ( typeDefinitions == null )
		return false;
	
	return typeDefinitions.contains( localName );
}

/**
 * Same lookup on the ATTRIBUTE_GROUP set. With the XML namespace, "specialAttrs" returns true;
 * with the first namespace, "defRef" and "occurs" return true.
 */
public static boolean isAttributeGroupPredefined( String namespaceURI, String localName )
{
	Map knownSchema = ( Map ) knownSchemas.get( namespaceURI );
	
	if ( knownSchema == null )
		return false;
	
	Set typeDefinitions = ( Set ) knownSchema.get( ATTRIBUTE_GROUP );
	
	if ( typeDefinitions == null )
		return false;
	
	return typeDefinitions.contains( localName );
}

}
