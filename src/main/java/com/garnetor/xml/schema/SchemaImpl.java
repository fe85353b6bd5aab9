package com.garnetor.xml.schema;

import com.garnetor.xml.schema.parser.SchemaElementParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds schema types, groups, elements, attributes and attribute groups, each indexed by namespace
 * URI and then by local name. Lookups and additions synchronize on this object.
 */
public class SchemaImpl
        implements Schema {


    static final long serialVersionUID = 7335331521018033553L;

    //map from namespaceURI to map of Types
    private HashMap typesMap = new HashMap();

    //map from namespaceURI to map of Groups
    private HashMap groupsMap = new HashMap();

    //map from namespaceURI to map of Elements
    private HashMap elementsMap = new HashMap();

    //map from namespaceURI to map of Attributes
    private HashMap attributesMap = new HashMap();
    /**
     * Same layout as the maps above: namespace URI to a map of local name to AttributeGroup.
     */
    private HashMap attributeGroupsMap = new HashMap();
    /**
     * Java type name to schema Type. The latest mapping for a name wins, whether it came from
     * addSchemaType or addJavaSchemaTypeMapping.
     */
    private HashMap javaTypeToSchemaType = new HashMap();

    /**
     * Name (namespace, local part) to Type. It serves getSchemaType(String, String) and is filled
     * alongside typesMap.
     */
    private HashMap allTypes = new HashMap();
    
    //set of namespace URIs
    private HashSet namespaces = new HashSet(101);

    SchemaParserImpl parser;

    public SchemaImpl(SchemaParserImpl parser) {
        this.parser = parser;
    }

    /**
     * Searches Schema Types for type, namespace and local name for
     * type are passed from typeName
     *
     * @param typeName namespace and local name of type
     * @return the matching type
     */
    public Type getSchemaType(QName typeName) {
        return getSchemaType(typeName.getNamespaceURI(), typeName.getLocalPart());
    }

    /**
     * Key for allTypes. The constructors turn a null namespace or local name into "", so a null
     * namespace and "" find the same type.
     */
    class Name {

        String ns;
        String loc;

        Name() {
            loc = "";
            ns = "";
        }

        Name(QName n) {
            this(n.getNamespaceURI(), n.getLocalPart());
        }

        Name(String ns, String loc) {
            if (ns == null) {
                ns = "";
            }
            if (loc == null) {
                loc = "";
            }
            this.ns = ns;
            this.loc = loc;
        }

        public int hashCode() {
            // XOR is symmetric, so ("a", "b") and ("b", "a") hash alike; equals still tells them
            // apart.
            return loc.hashCode() ^ ns.hashCode();
        }

        public boolean equals(Object n) {
            // Compares only against other Name keys in allTypes.
            Name m = (Name) n;
            return (m.loc.equals(loc) && m.ns.equals(ns));
        }
    }


    // reusable lookup key, guarded by this object's lock
    Name n = new Name();

    /**
     * Searches Schema Types for type with namespace and name
     *
     * @param namespace namespace of type
     * @param name      name of requested type
     * @return the type for valid name and namespace pair else null
     */
    public synchronized Type getSchemaType(String namespace, String name) {
        // The shared key is overwritten only while holding this object's lock. Here null is not
        // mapped to "" as the constructor does, so namespace and name must be non-null.
        n.ns = namespace;
        n.loc = name;
        return (Type) allTypes.get(n);
    }

    /**
     * Adds type to schema types
     *
     * @param type added type
     */
    public synchronized void addSchemaType(Type type) {
        // Stored keys must be fresh Name objects. Storing the shared lookup key would let the next
        // lookup change a key already in the map.
        allTypes.put(new Name(type.getName()), type);
        String namespaceURI = type.getName().getNamespaceURI();
        String localPart = type.getName().getLocalPart();

        // Every added item records its namespace, which getNamespaces, toString and
        // getAllSchemasAsElements iterate.
        namespaces.add(namespaceURI);

        HashMap theNamespace = (HashMap) typesMap.get(namespaceURI);
        // The per-namespace map is created on first use. A second item with the same local name
        // replaces the first.
        if (theNamespace == null) {
            theNamespace = new HashMap(101);
            typesMap.put(namespaceURI, theNamespace);
        }
        theNamespace.put(localPart, type);

        String javaTypeName = type.getJavaTypeName();
        // Types without a Java type name get no Java mapping.
        if (javaTypeName != null && javaTypeToSchemaType != null) {
            javaTypeToSchemaType.put(javaTypeName, type);
        }
	}

    /**
     * Searches Schema Groups for group, namespace and local name for
     * group are passed from groupName
     *
     * @param groupName namespace and local name of Group
     * @return the matching group
     */
    public Type getSchemaGroup(QName groupName) {
        return getSchemaGroup(groupName.getNamespaceURI(), groupName.getLocalPart());
    }

    /**
     * Searches Schema Groups for group, namespace and name
     * for group are passed from namespace and name respectively
     *
     * @param namespace namespace where group can be found
     * @param name      name of requested group
     * @return the matching group or null
     */
    public synchronized Type getSchemaGroup(String namespace, String name) {
        // Unlike getSchemaType(String, String), this lookup uses the namespace string as given, so
        // null and "" are different keys.
        HashMap theNamespace = (HashMap) groupsMap.get(namespace);
        if (theNamespace == null) {
            return null;
        }
        return (Type) theNamespace.get(name);
    }

    /**
     * Adds group to schema groups
     *
     * @param group added group
     */
    public synchronized void addSchemaGroup(Type group) {
        String namespaceURI = group.getName().getNamespaceURI();
        String localPart = group.getName().getLocalPart();

        namespaces.add(namespaceURI);

        HashMap theNamespace = (HashMap) groupsMap.get(namespaceURI);
        if (theNamespace == null) {
            theNamespace = new HashMap(101);
            groupsMap.put(namespaceURI, theNamespace);
        }
        theNamespace.put(localPart, group);
    }

    /**
     * Searches Schema Elements for element, namespace and local name for
     * element are passed from memberName
     *
     * @param memberName namespace and local name of element
     * @return the matching element
     */
    public Member getSchemaElement(QName memberName) {
        return getSchemaElement(memberName.getNamespaceURI(), memberName.getLocalPart());
    }

    /**
     * Searches Schema Elements with name and namespace that are passed
     * to function
     *
     * @param namespace namespace that contains requested element
     * @param name      name of requested element
     * @return the matching element or null
     */
    public synchronized Member getSchemaElement(String namespace, String name) {
        HashMap theNamespace = (HashMap) elementsMap.get(namespace);
        if (theNamespace == null) {
            return null;
        }
        return (Member) theNamespace.get(name);
    }

    /**
     * Adds element to schema elements
     *
     * @param element added element
     */
    public synchronized void addSchemaElement(Member element) {
        String namespaceURI = element.getName().getNamespaceURI();
        String localPart = element.getName().getLocalPart();

        namespaces.add(namespaceURI);

        HashMap theNamespace = (HashMap) elementsMap.get(namespaceURI);
        if (theNamespace == null) {
            theNamespace = new HashMap(101);
            elementsMap.put(namespaceURI, theNamespace);
        }
        theNamespace.put(localPart, element);
    }

    /**
     * Searches Schema Attributes for attribute, namespace and local name for
     * attribute are passed from memberName
     *
     * @param memberName namespace and local name of attribute
     * @return the matching attribute
     */
    public Attribute getAttribute(QName memberName) {
        return getAttribute(memberName.getNamespaceURI(), memberName.getLocalPart());
    }

    /**
     * Searches Schema Attributes with name and namespace that are passed
     * to function
     *
     * @param namespace namespace that contains requested attribute
     * @param name      name of requested attribute
     * @return the matching attribute or null
     */
    public synchronized Attribute getAttribute(String namespace, String name) {
        HashMap theNamespace = (HashMap) attributesMap.get(namespace);
        if (theNamespace == null) {
            return null;
        }
        return (Attribute) theNamespace.get(name);
    }

    /**
     * Adds attribute to schema
     *
     * @param attribute added attribute
     */
    public synchronized void addAttribute(Attribute attribute) {
        String namespaceURI = attribute.getName().getNamespaceURI();
        String localPart = attribute.getName().getLocalPart();

        namespaces.add(namespaceURI);

        HashMap theNamespace = (HashMap) attributesMap.get(namespaceURI);
        if (theNamespace == null) {
            theNamespace = new HashMap(101);
            attributesMap.put(namespaceURI, theNamespace);
        }
        theNamespace.put(localPart, attribute);
    }
    
    
    public AttributeGroup getAttributeGroup(QName memberName) {
        return getAttributeGroup(memberName.getNamespaceURI(), memberName.getLocalPart());
    }
    
    public synchronized AttributeGroup getAttributeGroup(String namespace, String name) {
        HashMap theNamespace = (HashMap) attributeGroupsMap.get(namespace);
        if (theNamespace == null) {
            return null;
        }
        return (AttributeGroup) theNamespace.get(name);
    }

    public synchronized void addAttributeGroup(AttributeGroup attributeGroup) {
        String namespaceURI = attributeGroup.getName().getNamespaceURI();
        String localPart = attributeGroup.getName().getLocalPart();

        namespaces.add(namespaceURI);

        HashMap theNamespace = (HashMap) attributeGroupsMap.get(namespaceURI);
        if (theNamespace == null) {
            theNamespace = new HashMap(101);
            attributeGroupsMap.put(namespaceURI, theNamespace);
        }
        theNamespace.put(localPart, attributeGroup);
    }    

    /**
     * Returns parser for this document
     *
     * @return parser for this document
     */
    public SchemaParser getParser() {
        return parser;
    }

    /**
     * Returns set of all namespaces that used in schema
     *
     * @return set of namespace URIs
     */
    public Set getNamespaces() {
        // Returns the live set, not a copy. Later additions show through, and changes made by
        // callers alter this schema.
        return namespaces;
    }

    /**
     * Returns all types used in schema with this namespace
     *
     * @param namespaceURI namespace of schema
     * @return iterator over types from this namespace
     */
    public synchronized Iterator getTypes(String namespaceURI) {
        HashMap theNamespace = (HashMap) typesMap.get(namespaceURI);
        if (theNamespace == null) {
            // An unknown namespace yields an empty iterator, never null.
            return Collections.EMPTY_LIST.iterator();
        }
        // The wrapper blocks remove(), but the iterator walks the live map after the lock is
        // released. Callers must finish iterating before adding to this namespace, or HashMap's
        // iterator fails fast.
        return Collections.unmodifiableCollection(theNamespace.values()).iterator();
    }

    /**
     * Returns all elements used in schema with this namespace
     *
     * @param namespaceURI namespace of schema
     * @return iterator over elements from this namespace
     */
    public synchronized Iterator getElements(String namespaceURI) {

        HashMap theNamespace = (HashMap) elementsMap.get(namespaceURI);
        if (theNamespace == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return Collections.unmodifiableCollection(theNamespace.values()).iterator();
    }

    /**
     * Returns all groups used in schema with this namespace
     *
     * @param namespaceURI namespace of schema
     * @return iterator over groups from this namespace
     */
    public synchronized Iterator getGroups(String namespaceURI) {
        HashMap theNamespace = (HashMap) groupsMap.get(namespaceURI);
        if (theNamespace == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return Collections.unmodifiableCollection(theNamespace.values()).iterator();
    }

    /**
     * Returns all attributes used in schema with this namespace
     *
     * @param namespaceURI namespace of schema
     * @return iterator over attributes from this namespace
     */
    public synchronized Iterator getAttributes(String namespaceURI) {
        HashMap theNamespace = (HashMap) attributesMap.get(namespaceURI);
        if (theNamespace == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return Collections.unmodifiableCollection(theNamespace.values()).iterator();
    }
    public synchronized Iterator getAttributeGroups(String namespaceURI) {
        HashMap theNamespace = (HashMap) attributeGroupsMap.get(namespaceURI);
        if (theNamespace == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return Collections.unmodifiableCollection(theNamespace.values()).iterator();
    }
    

    public String toString() {
        StringBuffer ret = new StringBuffer("namespaceMap [");
        // One set is passed to every toIndentedString call, across all sections and namespaces.
        HashSet alreadyPrinted = new HashSet();

        for (Iterator ns = namespaces.iterator(); ns.hasNext();) {
            String namespace = (String) ns.next();
            ret.append("\n    ");
            ret.append("\n    ");
            ret.append("\n    ");
            ret.append(namespace);
            ret.append("\n        Types :\n");
            for (Iterator typeIterator = getTypes(namespace); typeIterator.hasNext();) {
                Type tp = (Type) typeIterator.next();
                ret.append(tp.toIndentedString(12, alreadyPrinted));
                ret.append("\n");
            }
            ret.append("\n");
            ret.append("\n        Elements :\n");
            for (Iterator memberIterator = getElements(namespace); memberIterator.hasNext();) {
                Member m = (Member) memberIterator.next();
                ret.append(m.toIndentedString(12, alreadyPrinted));
                ret.append("\n");
            }
            ret.append("\n");
            ret.append("\n        Groups :\n");
            for (Iterator groupIterator = getGroups(namespace); groupIterator.hasNext();) {
                Type tp = (Type) groupIterator.next();
                ret.append(tp.toIndentedString(12, alreadyPrinted));
                ret.append("\n");
            }
            ret.append("\n");
            ret.append("\n        Attributes :\n");
            for (Iterator attributeIterator = getAttributes(namespace); attributeIterator.hasNext();) {
                Attribute tp = (Attribute) attributeIterator.next();
                ret.append(tp.toIndentedString(12, alreadyPrinted));
                ret.append("\n");
            }
            ret.append("\n");
            ret.append("\n        AttributeGroups :\n");
            for (Iterator attributeGroupIterator = getAttributeGroups(namespace); attributeGroupIterator.hasNext();) {
                AttributeGroup tp = (AttributeGroup) attributeGroupIterator.next();
                ret.append(tp.toIndentedString(12, alreadyPrinted));
                ret.append("\n");
            }
            ret.append("\n");
        }


        ret.append("\n");
        ret.append("]");
        return ret.toString();
    }

    public boolean containsNamespace(String namespaceURI) {
        return namespaces.contains(namespaceURI);
    }

    /**
     * Each call builds its own empty DOM document to own the returned element. Any parser or
     * writer failure becomes a SchemaException.
     */
    public Element getSchemaAsElement(String namespaceURI) throws SchemaException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            return getSchemaAsElement(namespaceURI, doc);
        }
        catch (Exception e) {
            throw new SchemaException(e);
        }
    }

    private Element getSchemaAsElement(String namespaceURI, Document doc) throws SchemaException {
        // Each namespace written starts with its own empty set of imported namespaces.
        Set importedNamespaces = new HashSet();
        return SchemaElementParser.write(namespaceURI, doc, importedNamespaces, this);

    }

    public synchronized Map getAllSchemasAsElements() throws SchemaException {
        try {
            Map ret = new HashMap();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // One document owns every returned element. Namespaces whose writer returns null are
            // left out of the map.
            Document doc = builder.newDocument();

            for (Iterator i = namespaces.iterator(); i.hasNext();) {
                String nsURI = (String) i.next();
                Element schemaAsElement = getSchemaAsElement(nsURI, doc);
                if (schemaAsElement != null) {
                    ret.put(nsURI, schemaAsElement);
                }
            }
            return ret;
        } catch (Exception e) {
            throw new SchemaException(e);
        }
    }

    public synchronized Type getSchemaType(String javaType) throws SchemaException {
        // Lookup by Java type name, not by schema name. Returns null when no mapping exists.
        return (Type)  javaTypeToSchemaType.get(javaType);
	}

    public synchronized void addJavaSchemaTypeMapping(String javaType, Type schemaType) {
        javaTypeToSchemaType.put(javaType, schemaType);
    }
}
