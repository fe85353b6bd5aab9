package org.garnetor.xml.schema;

import java.util.Iterator;
import java.util.Map;

import org.garnetor.transport.client.Endpoint;
import org.w3c.dom.Element;

/**
 * Parses schemas and stores and resolves schema types. Tracks all references
 * to the constructs in the parsed schemas for later proper resolving of those
 * references to constructs that are declared in other schemas.
 */
public interface SchemaParser {

  /**
   * @param uri is a URL of XML Schema document to parse.
   * @throws org.garnetor.xml.schema.SchemaException
   */
  public void parse(String uri) throws SchemaException;

  /**
   * @param ep is an Endpoint of XML Schema document to parse.
   * @throws org.garnetor.xml.schema.SchemaException
   */
  public void parse(Endpoint ep) throws SchemaException;

  /**
   * This method parses a schema pointed to by the anyUri. It also applies
   * namespace resolution map to that URI.
   * @param anyUri
   * @throws org.garnetor.xml.schema.SchemaException
   */
  public void parseLocation(String anyUri) throws SchemaException;

  /**
   * @param elem is a w3c <code>Element</code> representing XML schema to parse.
   * @param ep is the Endpoint the schema belongs to.
   * @throws org.garnetor.xml.schema.SchemaException
   */
  public void parse(Element elem, Endpoint ep) throws SchemaException;

  /**
   * @return <code>Iterator</code> over the unresolved constructs of type
   * defined in the schema(s) loaded.
   */
  public Iterator getUnresolvedTypes();

  /**
   * @return <code>Iterator</code> over the unresolved constructs of element
   * defined in the schema(s) loaded.
   */
  public Iterator getUnresolvedElements();

  /**
   * @return <code>Iterator</code> over the unresolved constructs of group
   * defined in the schema(s) loaded.
   */
  public Iterator getUnresolvedGroups();

  /**
   * @return <code>Iterator</code> over the unresolved constructs of attribute
   * defined in the schema(s) loaded.
   */
  public Iterator getUnresolvedAttributes();

  /**
   * @return <code>Iterator</code> over the unresolved constructs of attributeGroup
   * defined in the schema(s) loaded.
   */
  public Iterator getUnresolvedAttributeGroups();


  /**
   * Attempts to resolve as many constructs as possible using schema types
   * parsed for namespaces (targetNamespace) of the schema(s) parsed.
   * @throws org.garnetor.xml.schema.SchemaException
   */
  public void resolve() throws SchemaException;

  /**
   * @return A <code>org.garnetor.xml.schema.Schema</code> for the schema(s) that are parsed.
   */
  public Schema getSchema() throws SchemaException;

  /**
   * @return A resolving map that maps uris given in
   * <code>&lt;import&gt;</code> and <code>&lt;include&gt;</code> constructs.
   */
  public Map getNamespaceLocationMap();

  /**
   * Set up a mapping between namespace and uri for schema importing/inclusion.
   * This map will be used in case we need to find the URI of particular
   * namespace that we only know of.
   * @param map is a mapping from namespace to uri.
   */
  public void setNamespaceLocationMap(Map map);

  /**
   * Indicates to the parser that it should parse facets and apply extensions to
   * simpleTypes.
   */
  public boolean isParsingFacets();
  /**
   * Enables or disables the facet parsing and simpleType extensions described by isParsingFacets.
   */
  public void setParsingFacets(boolean parseFacets);

}
