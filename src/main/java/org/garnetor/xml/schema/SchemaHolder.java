/*
 * Declares a registry of schema constructs in five kinds: types, elements, groups, attributes and
 * attribute groups. Each kind has an add method and two lookups, one by QName and one by namespace
 * URI plus local name, and each may throw SchemaException. Groups are held as Type objects and
 * elements as Member objects. getNamespaces and the per-URI iterators let a caller walk what has
 * been registered.
 */
package org.garnetor.xml.schema;

import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

public interface SchemaHolder {

  public Type getSchemaType(QName name) throws SchemaException;
  public void addSchemaType(Type schemaType) throws SchemaException;
  public Type getSchemaType(String uri,String localName)throws  SchemaException;

  public Member getSchemaElement(QName name) throws org.garnetor.xml.schema.SchemaException ;
  public void addSchemaElement(Member element) throws org.garnetor.xml.schema.SchemaException;
  public Member getSchemaElement(String uri,String localName) throws SchemaException;

  public Type getSchemaGroup(QName name) throws org.garnetor.xml.schema.SchemaException ;
  public void addSchemaGroup(Type group) throws org.garnetor.xml.schema.SchemaException;
  public Type getSchemaGroup(String uri,String localName) throws SchemaException;

  public Attribute getAttribute(QName name) throws org.garnetor.xml.schema.SchemaException ;
  public void addAttribute(Attribute attribute) throws org.garnetor.xml.schema.SchemaException;
  public Attribute getAttribute(String uri, String localName) throws SchemaException;

  public AttributeGroup getAttributeGroup(QName name) throws org.garnetor.xml.schema.SchemaException ;
  public AttributeGroup getAttributeGroup(String uri, String localName) throws SchemaException ;
  public void addAttributeGroup(AttributeGroup group) throws org.garnetor.xml.schema.SchemaException;

  public SchemaParser getParser();

  public Set getNamespaces();

  /**
   * Each enumerator covers one namespace URI, so walking every construct means looping over
   * getNamespaces first.
   */
  public Iterator getTypes(String uri);
  public Iterator getElements(String uri);
  public Iterator getGroups(String uri);
  public Iterator getAttributes(String uri);
  public Iterator getAttributeGroups(String uri);

  public String toString();
}
