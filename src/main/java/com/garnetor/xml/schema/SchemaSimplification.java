/*
 * Rewrites a schema model in place so that the inherited and nested parts of each type are spelled
 * out on the type itself. The restriction and extension passes walk each namespace's types and
 * element types, handle base types first, and copy into the type the base attributes,
 * attribute-group contents and extensions it lacks; the extension pass also copies facets. Another
 * pass replaces 1..1 group references with what they refer to and flattens nested 1..1 sequences
 * and choices. The enhance pass wraps repeating compositors in 1..1 sequences. A last pass turns
 * attribute groups into plain attributes.
 */
package com.garnetor.xml.schema;

import com.garnetor.Namespaces;
import com.garnetor.util.IdentityHashMap;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * This class is used to simplify arbitrary schema.
 */
public class SchemaSimplification
{
  /**
   * Simplifies schema by further merging base type restrictions into inheriting types using Schema API.
   */
  public static void simplifyRestrictions(Schema schema, Set simplifiedTypeQNames) throws SchemaException
  {
    // Top-level types come first, then the types of global elements, so anonymous element types
    // are reached too. The caller's set is shared by both loops, so a named type is handled once
    // however often it is reached.
    Iterator i = schema.getNamespaces().iterator();
    while (i.hasNext())
    {
      String namespaceURI = (String) i.next();

      Iterator j = schema.getTypes(namespaceURI);
      while (j.hasNext())
      {
        Type type = (Type) j.next();
        simplifyTypeRestriction(schema, type, simplifiedTypeQNames);
      }

      j = schema.getElements(namespaceURI);
      while (j.hasNext())
      {
        Member member = (Member) j.next();
        Type type = member.getType();
        simplifyTypeRestriction(schema, type, simplifiedTypeQNames);
      }
    }
  }

  private static void simplifyTypeRestriction(Schema schema, Type type, Set simplifiedTypeQNames)
    throws SchemaException
  {
    // Only types derived by restriction are changed; a plain base type reached through recursion
    // ends the chain here.
    if ((type == null) || !type.isInheritedByRestriction())
      return;

    // Only named types are recorded. Anonymous types have no key, so each path that reaches them
    // processes them again.
    QName name = type.getName();
    if (name != null)
    {
      if (simplifiedTypeQNames.contains(name))
        return;
      simplifiedTypeQNames.add(name);
    }

    Type baseType = type.getBaseType();
    if (baseType != null)
    {
      // The base is simplified first so that its attributes and extensions already include
      // everything it inherits before they are copied down.
      simplifyTypeRestriction(schema, baseType, simplifiedTypeQNames);
      processAttributes(type, baseType);

      // when simple type restricts basic simple type, kind has to be set from it
      if (type.getKind() == Type.KIND_PRIMITIVE)
        type.setKind(baseType.getKind());

      // copy aliens from all parents
      Iterator i = baseType.getExtensionTypes();
      while (i.hasNext())
      {
        String extType = (String) i.next();
        // An extension the type already has wins over the base's. Extensions named
        // SimpleTypeFacetsExtension are never copied.
        if ((type.getExtension(extType) == null) && !extType.equals("SimpleTypeFacetsExtension"))
          type.setExtension(extType, baseType.getExtension(extType));
      }
    }
  }

  /**
   * Simplifies schema by replacing 1..1 referencing types with the referenced constructs and
   * merging nested 1..1 sequences and choices into their parents using Schema API.
   */

  public static void simplifySeqAllChoices(Schema schema, Set simplifiedTypeQNames) throws SchemaException
  {
    Iterator i = schema.getNamespaces().iterator();
    while (i.hasNext())
    {
      String namespaceURI = (String) i.next();

      // The shared set is not consulted in this pass; each reached type is processed directly.
      Iterator j = schema.getTypes(namespaceURI);
      while (j.hasNext())
      {
        Type type = (Type) j.next();
        processSeqAllChoice(schema, type);
      }

      j = schema.getElements(namespaceURI);
      while (j.hasNext())
      {
        Member member = (Member) j.next();
        Type type = member.getType();
        processSeqAllChoice(schema, type);
      }
    }
  }

  /**
   * Simplifies schema by further merging base type extensions into inheriting types using Schema API.
   */

  public static void simplifyExtensions(Schema schema, Set simplifiedTypeQNames) throws SchemaException
  {
    Iterator i = schema.getNamespaces().iterator();
    while (i.hasNext())
    {
      String namespaceURI = (String) i.next();

      Iterator j = schema.getTypes(namespaceURI);
      while (j.hasNext())
      {
        Type type = (Type) j.next();
        simplifyTypeExtension(schema, type, simplifiedTypeQNames);
      }

      j = schema.getElements(namespaceURI);
      while (j.hasNext())
      {
        Member member = (Member) j.next();
        Type type = member.getType();
        simplifyTypeExtension(schema, type, simplifiedTypeQNames);
      }
    }
  }

  private static void simplifyTypeExtension(Schema schema, Type type, Set simplifiedTypeQNames)
    throws SchemaException
  {
    // This mirrors the restriction pass but acts only on types derived by extension.
    if ((type == null) || !type.isInheritedByExtension())
      return;

    QName name = type.getName();
    if (name != null)
    {
      if (simplifiedTypeQNames.contains(name))
        return;
      simplifiedTypeQNames.add(name);
    }

    Type baseType = type.getBaseType();
    if (baseType != null)
    {
      // Recursing first makes inheritance transitive: for C extends B extends A, B already holds
      // A's attributes and facets before C copies B's.
      simplifyTypeExtension(schema, baseType, simplifiedTypeQNames);
      processAttributes(type, baseType);

      // Facets are merged only in this pass. By the next check, attributes copied from the base
      // count too, so the kind is not copied from a base that has attributes.
      processFacets(type, baseType);

      // when simple type extends from basic simple type, kind has to be set from it
      if (((type.getAttributes() == null) || (type.getAttributes().length <= 0))
        && ((type.getKind() & Type.KIND_PRIMITIVE_MASK) != 0))
        type.setKind(baseType.getKind());

      // copy aliens from all parents
      Iterator i = baseType.getExtensionTypes();
      while (i.hasNext())
      {
        String extType = (String) i.next();
        // As in the restriction pass, existing extensions are kept and SimpleTypeFacetsExtension
        // is skipped.
        if ((type.getExtension(extType) == null) && !extType.equals("SimpleTypeFacetsExtension"))
          type.setExtension(extType, baseType.getExtension(extType));
      }
    }
  }

  private static void processSeqAllChoice(Schema schema, Type type) throws SchemaException
  {
    if (type == null)
      return;

    // The work runs in three passes over the subconstructs: swap references, recurse, then
    // flatten. The flatten pass relies on children already being flattened by the recursion.
    SchemaConstruct[] sc = type.getSubconstructs();
    if (sc == null)
      return;

    // we need to change referencing types to referenced ones to reduce levels of nesting:
    // sequence/all/choice -> type (referencing [pointing to a type]) with 1..1 occurrency -> can be simplified
    SchemaConstruct referencedConstruct;
    Type subtype;
    List l = new ArrayList();
    for (int i = 0; i < sc.length; i++)
    {
      SchemaConstruct subconstruct = sc[i];
      // A group-kind type that refers to something and occurs exactly once is replaced by the
      // construct it refers to. A group occurring 0..1 or 1..n is kept, so occurrence limits are
      // not lost.
      if (
        (subconstruct.getConstructType() == SchemaConstruct.ConstructType.TYPE) &&
        (((subtype = (Type) subconstruct).getKind() == Type.KIND_GROUP)) &&
        ((referencedConstruct = subtype.getReferencedConstruct()) != null) &&
        (subtype.getMinOccurs() == 1) && (subtype.getMaxOccurs() == 1))
      {
        l.add(referencedConstruct);
      }
      else
        l.add(subconstruct);
    }

    // The new array is stored at once so the recursion and flattening below work on the replaced
    // constructs.
    sc = (SchemaConstruct[]) l.toArray(new SchemaConstruct[0]);
    type.setSubconstructs(sc);

    for (int i = 0; i < sc.length; i++)
      if (sc[i].getConstructType() == SchemaConstruct.ConstructType.TYPE)
      {
        Type typeToProcess = (Type) sc[i];
        processSeqAllChoice(schema, typeToProcess);

        // A type that still refers to another type has that referenced type processed too.
        referencedConstruct = typeToProcess.getReferencedConstruct();
        if ((referencedConstruct != null) && (referencedConstruct.getConstructType() == SchemaConstruct.ConstructType.TYPE))
          processSeqAllChoice(schema, (Type) referencedConstruct);
      }

    // nested 1..1 constructs of the same kind (35 within 35, 38 within 38) are flattened into the parent
    l = new ArrayList();
    // Only one level is lifted here, but because each child was processed above, deeper chains are
    // already flat. For example, sequence[a, sequence 1..1[b, sequence 1..1[c]]] becomes
    // sequence[a, b, c].
    for (int i = 0; i < sc.length; i++)
    {
      SchemaConstruct subconstruct = sc[i];
      if (subconstruct.getConstructType() != SchemaConstruct.ConstructType.TYPE)
      {
        l.add(subconstruct);
        continue;
      }

      subtype = (Type) subconstruct;

      // The child must occur exactly once, and parent and child must be the same kind. A 1..1
      // choice inside a sequence, or any child with other occurrence limits, is kept as it is.
      if ((subtype.getKind() == Type.KIND_SEQUENCE) && (type.getKind() == Type.KIND_SEQUENCE) &&
        (subtype.getMinOccurs() == 1) && (subtype.getMaxOccurs() == 1))
      {
        SchemaConstruct[] constructs = subtype.getSubconstructs();
        if (constructs != null)
          for (int j = 0; j < constructs.length; j++)
            l.add(constructs[j]);
      }
      else if ((subtype.getKind() == Type.KIND_CHOICE) && (type.getKind() == Type.KIND_CHOICE) &&
        (subtype.getMinOccurs() == 1) && (subtype.getMaxOccurs() == 1))
      {
        SchemaConstruct[] constructs = subtype.getSubconstructs();
        if (constructs != null)
          for (int j = 0; j < constructs.length; j++)
            l.add(constructs[j]);
      }
      else
        l.add(subconstruct);
    }
    // A flattened child with no subconstructs simply disappears from the parent.
    type.setSubconstructs((SchemaConstruct[]) l.toArray(new SchemaConstruct[0]));
  }

  private static void mergeAttributes(Type type, Attribute[] attributes)
  {
    // The comparison list is the type's attribute list taken before any adds. Duplicate names
    // within the incoming array are therefore not removed from each other.
    if (attributes == null)
      return;

    Attribute[] attrs = type.getAttributes();
    // When the type has no attributes, every incoming attribute is added with no name check.
    if ((attrs == null) || (attrs.length == 0))
    {
      for (int i = 0; i < attributes.length; i++)
      {
        SchemaConstruct parent = attributes[i].getParent();
        type.addAttribute(attributes[i]);
        attributes[i].setParent(parent);
      }
    }
    else
    {
      // Attributes that are references are dereferenced before comparison, so a reference and a
      // local declaration with the same name count as a match.
      Attribute[] derefAttrs = new Attribute[attrs.length];
      for (int i = 0; i < attrs.length; i++)
        derefAttrs[i] = XMLSchemaUtil.dereferenceAttribute(attrs[i]);
      attrs = derefAttrs;

      for (int i = 0; i < attributes.length; i++)
      {
        QName n = XMLSchemaUtil.dereferenceAttribute(attributes[i]).getName();
        int j;
        for (j = 0; j < attrs.length; j++)
        {
          if (attrs[j].getName().equals(n))
            break;
        }
        // The loop ran to the end without a match, so no existing attribute has this name. For
        // example, if the type has x and the base has x and y, only y is added.
        if (j == attrs.length)
        {
          // The attribute's parent is read before addAttribute and set back afterwards. Whatever
          // the add does to the parent is undone, so the attribute stays tied to its original
          // owner.
          SchemaConstruct parent = attributes[i].getParent();
          type.addAttribute(attributes[i]);
          attributes[i].setParent(parent);
        }
      }
    }
  }

  private static void mergeAttributeGroups(Type type, AttributeGroup[] groups)
  {
    if (groups == null)
      return;

    // Nested groups are expanded depth first. Attributes from earlier groups win name clashes with
    // later ones.
    for (int i = 0; i < groups.length; i++)
    {
      mergeAttributes(type, groups[i].getAttributes());
      mergeAttributeGroups(type, groups[i].getAttributeGroups());
    }
  }

  private static void processAttributes(Type type, Type baseType)
  {
    // The order sets precedence. The type's own attributes are kept, then base attributes, then
    // base group attributes, and last the type's own group attributes, which lose to any earlier
    // attribute of the same name.
    mergeAttributes(type, baseType.getAttributes());
    mergeAttributeGroups(type, baseType.getAttributeGroups());
    mergeAttributeGroups(type, type.getAttributeGroups());
    // Groups are cleared because their contents now live in the attribute list; keeping them would
    // expose the same attributes twice.
    type.setAttributeGroups(null);
  }

  private static void processFacets(Type type, Type baseType)
  {
    // Facets are keyed by QName, and the type's own value always wins. For example, if the type
    // has length=5 and the base has length=3 and pattern=p, the result is length=5 and pattern=p.
    Map baseTypeFacets = baseType.getFacets();
    if (baseTypeFacets == null)
      return;

    Map typeFacets = type.getFacets();
    if (typeFacets == null)
    {
      // When the type has no facet map, it gets a new map holding all of the base facets, not the
      // base's map itself.
      typeFacets = new HashMap(11);
      typeFacets.putAll(baseTypeFacets);
      type.setFacets(typeFacets);
      return;
    }

    Iterator i = baseTypeFacets.entrySet().iterator();
    while (i.hasNext())
    {
      Map.Entry e = (Map.Entry) i.next();
      QName key = (QName) e.getKey();
      Object value = e.getValue();

      if (!typeFacets.containsKey(key))
        typeFacets.put(key, value);
    }
  }

  /**
   * Enhances schema by replacing arrays of one-elements with new arrays of one-kind elements
   * and mandatory elements with arrays of mandatory elements.
   */

  public static void enhanceSeqAllChoices(Schema schema)
  {
    // The map records each visited type and member, so shared or recursive structures are
    // processed once and the walk terminates.
    Map enhanced = new IdentityHashMap();

    Iterator namespacesI = schema.getNamespaces().iterator();
    while (namespacesI.hasNext())
    {
      String namespaceURI = (String) namespacesI.next();

      Iterator types = schema.getTypes(namespaceURI);
      while (types.hasNext())
      {
        Type type = (Type) types.next();
        enhanceType(type, true, enhanced);
      }

      Iterator elements = schema.getElements(namespaceURI);
      while (elements.hasNext())
      {
        Member member = (Member) elements.next();
        enhanceMember(member, enhanced);
      }
    }
  }

  private static void enhanceType(Type t, boolean enhance, Map enhanced)
  {
    QName name = t.getName();
    // Types in namespaces listed in Namespaces.ignoredNamespaces are left untouched and are not
    // recorded as visited.
    if ((name != null) && (name.getNamespaceURI() != null) && Namespaces.ignoredNamespaces.contains(name.getNamespaceURI()))
      return;

    // Only the starting type is checked and marked. Base types reached by the loop below are not
    // recorded.
    if (enhanced.containsKey(t))
      return;
    enhanced.put(t, Boolean.TRUE);

    // The loop walks the base type chain, applying the same enhance flag to each base.
    for (; t != null; t = t.getBaseType())
    {
      short kind = t.getKind();
      // Only compositor and group kinds are changed; other kinds just move on to their base.
      if ((kind != Type.KIND_SEQUENCE) && (kind != Type.KIND_CHOICE) && (kind != Type.KIND_ALL) && (kind != Type.KIND_GROUP))
        continue;

      // we need to check its base type for replacing too
      if (enhance)
      {
        // we need something to enhance here, if minOccurs and maxOccurs were 1,..1, there is no reason to be here
        if (t.getMaxOccurs() != 1)
        {
          // the repeating construct is moved into a clone wrapped by a 1..1 construct of kind 35
          Type cloned = (Type) t.clone();

          // t becomes a 1..1 sequence holding a single clone that keeps the original kind and
          // occurrence limits. For example, a choice of 0..unbounded becomes sequence 1..1[choice
          // 0..unbounded]. The Java names are cleared on the wrapper.
          t.setJavaName(null);
          t.setJavaTypeName(null);
          t.setMinOccurs(1);
          t.setMaxOccurs(1);
          t.setSubconstructs(new SchemaConstruct[] {cloned});
          t.setKind(Type.KIND_SEQUENCE);

          // The clone is stripped of name, attributes, groups and base type so that those stay
          // only on the wrapper t. Its parent is then set to t.
          cloned.setAttributeGroups(null);
          cloned.setAttributes(null);
          cloned.setBaseType(null);
          cloned.setName(null);
          cloned.setParent(t);

          if (cloned.getKind() == Type.KIND_ALL)
            cloned.setKind(Type.KIND_SEQUENCE);
        }
      }

      // After wrapping, the only subconstruct is the clone. It is walked with enhance false, so it
      // is never wrapped again.
      SchemaConstruct[] constructs = t.getSubconstructs();
      if (constructs == null)
        continue;

      // Nested types are never wrapped because they get enhance false. Members are passed on, and
      // their anonymous types get enhance true.
      for (int i = 0; i < constructs.length; i++)
        if (constructs[i].getConstructType() == SchemaConstruct.ConstructType.MEMBER)
          enhanceMember((Member) constructs[i], enhanced);
        else if (constructs[i].getConstructType() == SchemaConstruct.ConstructType.TYPE)
          enhanceType((Type) constructs[i], false, enhanced);
    }
  }

  private static void enhanceMember(Member member, Map enhanced)
  {
    // The member is marked before it is dereferenced, so the referring member, not the referred
    // one, is what gets recorded.
    if (enhanced.containsKey(member))
      return;
    enhanced.put(member, Boolean.TRUE);

    // A reference is followed to the member it refers to, and that member's type is used.
    if (member.getReferencedConstruct() != null)
      member = member.getReferredMember();

    Type type = member.getType();
    // Only anonymous types are enhanced here. Named types are reached by the top-level type loop
    // instead.
    if ((type != null) && (type.getName() == null))
      enhanceType(type, true, enhanced);
  }

  public static void simplifyAttributeGroups(SchemaImpl schema)
  {
    Iterator namespaces = schema.getNamespaces().iterator();
    while (namespaces.hasNext())
    {
      String namespaceURI = (String) namespaces.next();

      Iterator types = schema.getTypes(namespaceURI);
      while (types.hasNext())
      {
        Type type = (Type) types.next();
        // Each type's own groups are expanded into its attribute list and then cleared, without
        // any base-type merging.
        mergeAttributeGroups(type, type.getAttributeGroups());
        type.setAttributeGroups(null);
      }

      Iterator members = schema.getElements(namespaceURI);
      while (members.hasNext())
      {
        Member member = (Member) members.next();
        Type type = member.getType();
        // An element's type may be null; such elements are skipped.
        if (type == null)
          continue;
        mergeAttributeGroups(type, type.getAttributeGroups());
        type.setAttributeGroups(null);
      }
    }
  }
}
