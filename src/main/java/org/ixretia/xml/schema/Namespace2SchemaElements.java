package org.ixretia.xml.schema;

import com.garnetor.util.ElementHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Mapping between namespaces (namespace as key, <code>String</code>)
 * and list of schema elements (value, <code>List</code> of schema elements).
 * The mapping can be filled from a WSDL definition or manually.
 *
 */
public class Namespace2SchemaElements {
    
    /**
     * Map from namespace to list of DOM element <code>xsd:schema</code>
     * belonging to that namespace.
     */
    private Map namespace2SchemaElements;
    
    /**
     * Attribute name for specifying language of elements within schema and child.
     */
    private static final String XML_LANG = "xml:lang";
    
    /**
     * Name of default value for form= in attribute or element.
     */
    private static final String UNQUALIFIED = "unqualified";
    
    /**
     * Default constructor.
     * Creation of empty instance without WSDL definition to fill.
     */
    public Namespace2SchemaElements() {
        namespace2SchemaElements = new HashMap();
    }
    
    /**
     * Private constructor, already filled <code>Map</code>.
     * @param namespace2SchemaElements map from namespace into list of XML schema elements.
     */
    private Namespace2SchemaElements(Map namespace2SchemaElements) {
        // The map is used directly without a copy. newInstance passes a map that nothing else
        // holds.
        this.namespace2SchemaElements = namespace2SchemaElements;
    }

    /**
     * Create instance of Namespace2SchemaElement initialized from WSDL
     * definition.
     * Extract namespace and all associated schema elements from WSDL.
     * @param definition wsdl4j <code>Definition</code> is source 
     *                   for namespaces and schema elements.
     * @return new filled instance of Namespace2SchemaElements determined by wsdl.
     */
    public static Namespace2SchemaElements newInstance(Definition definition) {
        Map ns2ListOfSchema = new HashMap();
        
        // filling map...
        Types types = definition.getTypes();
        // A WSDL without a types section yields an empty mapping.
        if (types != null) {
            Namespace2SchemaElements.processUnknownExtensibilityElements(
                    types, ns2ListOfSchema);
        }
        
        return new Namespace2SchemaElements(ns2ListOfSchema);
    }
    
    /**
     * Find <code>UnknownExtensibilityElements</code> and convert them to schema element.
     * Put all schema elements grouped by namespace to passed map.
     * @param types extensibility element container with <code>UnknownExtensibilityElement</code>s.
     * @param ns2ListOfSchema map to put for each namespace all schema elements
     *                        belonging to namespace.
     */
    private static void processUnknownExtensibilityElements(Types types, Map ns2ListOfSchema) {
        Iterator extElemIter = types.getExtensibilityElements().iterator();
        while (extElemIter.hasNext()) {
            ExtensibilityElement eElement = (ExtensibilityElement) extElemIter.next();
            
            if (eElement instanceof UnknownExtensibilityElement) {
                UnknownExtensibilityElement uElement = (UnknownExtensibilityElement) eElement;
                Element element = uElement.getElement();
                // The match is on the local name only. A "schema" element from any namespace is
                // accepted.
                if (element.getLocalName().equals("schema")) {
                    addSchema(element, ns2ListOfSchema);
                }
            }
        }
    }

    /**
     * Add XML schema to list of schemas (grouped by namespace).
     * @param element XML element <code>xsd:schema</code> to add to map.
     * @param ns2ListOfSchema map between namespaces and related schema elements 
     *                        to fill in.
     */
    private static void addSchema(Element element, Map ns2ListOfSchema) {
        // getAttribute returns "" when targetNamespace is missing. A no-namespace schema is
        // therefore stored under "", which is the same key that handleNullNamespace uses for null.
        String targetNamespace = element.getAttribute("targetNamespace");
        List list = (List) ns2ListOfSchema.get(targetNamespace);
        if (list == null) {
            list = new ArrayList();
            ns2ListOfSchema.put(targetNamespace, list);
        }
        // Schemas for the same namespace keep their WSDL order. The first one becomes the master
        // in joinSchema and the value returned by bcFlatten.
        list.add(element);
    }
    
    /**
     * Test if there are some schema definition (list of schema definitions)
     * for given namespace.
     * @param namespace namespace to test.
     * @return <code>true</code> if some definition exists, 
     *         <code>false</code> otherwise     
     */
    public boolean isNamespaceDefined(String namespace) {
        namespace = handleNullNamespace(namespace);
        return namespace2SchemaElements.containsKey(namespace);
    }
    
    /**
     * Return empty string for <code>null</code> namespace or return namespace as it is.
     * 
     * @param namespace namespace to handle.
     * @return given namespace or empty string in case that input parameter is <code>null</code>.
     */
    private String handleNullNamespace(String namespace) {
        // A null namespace maps to "", the key addSchema uses for schemas with no targetNamespace.
        if (namespace == null) {
            namespace = "";
        }
        return namespace;
    }

    /**
     * Return all defined namespaces, which are defined in map.
     * @return all defined namespace in short by type {@link java.lang.String}.     
     */
    public Set getDefinedNamespaces() {
        // This returns the live key set of the internal map, so changes made through it affect
        // this instance.
        return namespace2SchemaElements.keySet();
    }

    /**
     * Return list of schema definitions related to given namespace.
     * @param namespace namespace as a key into map.
     * @return list of all schema elements related with given namespace.
     */
    public List getNamespaceDefinition(String namespace) {
        namespace = handleNullNamespace(namespace);
        // Returns null for an unknown namespace. The list returned is the internal one, so changes
        // to it affect this instance.
        return (List) namespace2SchemaElements.get(namespace);
    }
    
    /**
     * Add namespace and list of XML schema elements related with namespace.
     * @param namespace namespace to add.
     * @param elements list of all schema elements to each particular namespace.
     */
    public void addNamespaceDefinition(String namespace, List elements) {
        namespace = handleNullNamespace(namespace);
        List l = (List) namespace2SchemaElements.get(namespace);
        if (l == null) {
            l = new ArrayList();
            namespace2SchemaElements.put(namespace, l);
        }
        // The elements are appended to any list already stored for the namespace and do not
        // replace it. A null list would throw.
        l.addAll(elements);
    }
    
    public void addSchemaElement(Element schema) {
        addSchema(schema, namespace2SchemaElements);
    }

    /**
     * Take first schema in schema list for same namespace,
     * the remaining schemas of that namespace are ignored.
     * @return Map with namespace as key and associated first <code>Element</code>
     *         <code>xsd:schema</code> as the value.        
     */
    public Map bcFlatten() {
        // The initial capacity is sized for the default 0.75 load factor, so the map is not
        // rehashed. For example, 6 namespaces give 6*4/3+1 = 9.
        Map result = new HashMap(namespace2SchemaElements.size() * 4 / 3 + 1);
        
        Iterator it = namespace2SchemaElements.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            List list = (List) entry.getValue();
            // A namespace with an empty list, which addNamespaceDefinition can create, is left out
            // of the result.
            if (!list.isEmpty()) {
                result.put(entry.getKey(), list.get(0));
            }
        }
        return result;
    }

    /**
     * Join all schemas for same namespace together to one schema.
     * Return map with namespace as key and joined schema as value.
     * <p>
     * Default attribute settings of the joined parts which differ from the
     * master <code>xsd:schema</code> are written explicitly to the moved elements.
     *         
     * @return Map with namespace as key and associated <code>Element</code>
     *         representing whole schema (merged) as the value.
     */
    public Map flatten() {
        Map result = new HashMap(namespace2SchemaElements.size() * 4 / 3 + 1);

        Iterator it = namespace2SchemaElements.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            List list = (List) entry.getValue();     
            Element joinedSchema = joinSchema(list);
            // Empty lists give null and are left out, matching bcFlatten.
            if (joinedSchema != null) {
                result.put(entry.getKey(), joinedSchema);
            }
        }
        return result;
    }
    
    /**
     * Join list of <code>xsd:schema</code> elements together.
     * The first schema is used as master; when there are more schemas,
     * a deep copy of it is used so that the original stays untouched.
     * 
     * @param schemasElements list of <code>xsd:schema</code> related to
     *                        some particular namespace, joining takes place.
     * @return <code>xsd:schema</code> as joined of all section from all
     *         <code>xsd:schema</code> on the list, or <code>null</code> for an empty list. 
     */
    private Element joinSchema(List schemasElements) {
        if (schemasElements.isEmpty()) {
            return null;
        }
        
        Iterator si = schemasElements.iterator();
        Element masterSchema = (Element) si.next();
        // The master is cloned only when there are more schemas to merge. A single schema is
        // returned as the original element, so callers of flatten can end up holding the DOM node
        // that is stored in this map.
        if (si.hasNext()) {
            masterSchema = (Element) masterSchema.cloneNode(true);
        }
        
        while (si.hasNext()) {
            Element partOfSchema = (Element) si.next();
            joinTwoSchemas(masterSchema, partOfSchema);
        }
        return masterSchema;
    }

    /**
     * Copy all child nodes from <code>part</code> to <code>master</code>.
     * Imported elements get explicit attributes for default settings
     * of <code>part</code> which differ from <code>master</code>.
     * @param masterSchema <code>xsd:schema</code> receiving the imported content.
     * @param partOfSchema <code>xsd:schema</code> whose content is copied, not modified.
     */
    private void joinTwoSchemas(Element masterSchema, Element partOfSchema) {
        SchemaSettings master = new SchemaSettings(masterSchema);
        SchemaSettings part = new SchemaSettings(partOfSchema);

        // A part without its own xml:lang inherits one from its nearest ancestor, such as the WSDL
        // types element or the definitions element. Checking that inherited value keeps an
        // implicit language from being lost when the content is moved under a master with a
        // different language.
        if (part.xmlLang == null) {
            part.xmlLang = scanParentsForXmlLang(partOfSchema);
        }

        DefaultDifferences diff = new DefaultDifferences(master, part);
        
        NodeList nodesToAppend = partOfSchema.getChildNodes();
        
        // The length is read once before the loop. That is safe because importNode creates new
        // nodes and never removes anything from the part's child list.
        int limit = nodesToAppend.getLength();
        for (int pos = 0; pos < limit; pos++) {
            Node n = nodesToAppend.item(pos);
            // importNode copies the part's child into the master's document and leaves the part
            // unchanged. Appending a node that belongs to another document would raise
            // WRONG_DOCUMENT_ERR, and moving it directly would strip the original part schema.
            n = masterSchema.getOwnerDocument().importNode(n, true);

            // Only element children are adjusted. Text, comments and processing instructions are
            // appended as they are.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                diff.adjustElement((Element) n);
            }

            masterSchema.appendChild(n);
        }
    }

    /**
     * Use nearest xml:lang definition of the ancestors or return null.
     * @param el type xsd or superelement.
     * @return xml:lang if found or null.
     */
    private String scanParentsForXmlLang(Element el) {
        Node node = el.getParentNode();
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                if (e.hasAttribute(XML_LANG)) {
                    return e.getAttribute(XML_LANG);
                }
            }
            node = node.getParentNode();
        }
        return null;
    }
    
    /**
     * Default settings read from <code>xsd:schema</code>.
     */
    private static class SchemaSettings {
        String blockDefault;
        String finalDefault;
        String attributeFormDefault;
        String elementFormDefault;
        String xmlLang;
        
        /**
         * Get all settings from xsd:schema.<dl>
         * <dt><strong><code>blockDefault</code></strong>
         *     (optional values <code>#all</code>, <code>restriction</code>, <code>subsitution</code>)
         * <dt><strong><code>finalDefault</code></strong> 
         *     (optional values <code>extension</code>,<code>restriction</code>, <code>#all</code>)
         * <dt><strong><code>attributeFormDefault</code></strong>
         *     (optional values <code>qualified</code>, <code>unqualified</code>)
         * <dt><strong><code>elementFormDefault</code></strong>
         *     (optional values <code>qualified</code>, <code>unqualified</code>)
         * <dt><strong><code>xml:lang</code></strong>  
         *     (optional any valid <code>xml:lang</code> value)
         * </dl>
         * @param schemaEl xsd:schema DOM <code>Element</code>
         */
        SchemaSettings(Element schemaEl) {
            blockDefault = ElementHelper.getAttribute(schemaEl, "blockDefault");
            finalDefault = ElementHelper.getAttribute(schemaEl, "finalDefault");
            attributeFormDefault = ElementHelper.getAttribute(schemaEl, "attributeFormDefault");
            elementFormDefault = ElementHelper.getAttribute(schemaEl, "elementFormDefault");
            xmlLang = ElementHelper.getAttribute(schemaEl, XML_LANG);
        }
        
    }
    
    /**
     * Differences between default settings of <code>master</code> and <code>part</code>.
     * Differing settings of <code>part</code> are declared as explicit attributes
     * on elements moved into <code>master</code>.
     */
    private static class DefaultDifferences {
        /**
         * Modifications for <code>xsd:schema@blockDefault</code>.
         */
        private String setBlock;
        
        /**
         * Modifications for <code>xsd:schema@finalDefault</code>.
         */
        private String setFinal;
       
        /**
         * Modifications for <code>xsd:schema@attributeFormDefault</code>.
         */
        private String setAttributeForm;
         
        /**
         * Modifications for <code>xsd:schema@elementFormDefault</code>.
         */
        private String setElementForm;
        
        /**
         * Modifications for <code>xml:lang</code>.
         */
        private String setXmlLang;
    
        /**
         * Compare settings and create new differencies.
         * If a setting differs and is not defined for <code>part</code>,
         * then a default value is used.
         * @param master original <code>xsd:schema</code> to get schema values from.
         * @param part part of <code>xsd:schema</code> to be adjusted.
         */
        DefaultDifferences(SchemaSettings master, SchemaSettings part) {
            // An empty block or final value stands for the schema default of no restrictions. It
            // is written only when the master sets a value and the part does not.
            setBlock =  getSettingByDifference(master.blockDefault, part.blockDefault, "");
            setFinal = getSettingByDifference(master.finalDefault, part.finalDefault, "");
            // When the part leaves a form default unset, the schema default "unqualified" applies.
            // So a master with elementFormDefault="qualified" and an unset part produces
            // form="unqualified" on the part's imported local element declarations.
            setAttributeForm = getSettingByDifference(master.attributeFormDefault, 
                    part.attributeFormDefault, UNQUALIFIED);
            setElementForm = getSettingByDifference(master.elementFormDefault, 
                    part.elementFormDefault, UNQUALIFIED);
            // The default here is null, so xml:lang is written only when the part actually
            // declares a language, directly or by inheritance. If only the master declares one,
            // setXmlLang becomes null and the moved content falls under the master's language.
            setXmlLang = getSettingByDifference(master.xmlLang, part.xmlLang, null);
        }
        
        /**
         * Return <code>null</code> for same values, the <code>part</code> value
         * for differencies or <code>defaultValue</code> if <code>part</code> has no definition.
         * @param masterValue original value
         * @param partValue new value
         * @param defaultValue fallback used
         * @return value to set to schema
         */
        private String getSettingByDifference(String masterValue, String partValue, String defaultValue) {
            // Both null and equal values return null, which means the attribute is left alone. A
            // null result makes every adjustFor method do nothing.
            if (theSameSetting(masterValue, partValue)) {
                return null;
            }
            if (partValue == null) {
                return defaultValue;
            }
            return partValue;
        }
        
        /**
         * Compare settings, return <code>true</code> for equal strings.
         * @param s1 string 1st, can be <code>null</code>.
         * @param s2 string 2nd, can be <code>null</code>.
         * @return <code>true</code> if both strings has same value, 
         *         <code>false</code> otherwise. 
         */
        private boolean theSameSetting(String s1, String s2) {
            // Reference equality covers the case where both values are null. An empty string and a
            // missing attribute count as different here.
            return s1 == s2 || (s1 != null && (s1.equals(s2)));
        }
        
        /**
         * Add differing settings to <code>Element</code> where not already set. 
         * <code>el</code> is element appended to master <code>xsd:schema</code>.
         * Handled attributes: <code>block</code>,
         * <code>final</code>, <code>form</code> and
         * <code>xml:lang</code>.
         * 
         * @param el <code>Element</code> to adjust.
         */
        void adjustElement(Element el) {
            adjustForBlockDefault(el);
            adjustForFinalDefault(el);
            adjustForAttributeFormDefault(el);
            adjustForElementFormDefault(el);
            adjustXmlLang(el);
        }

        private void adjustForBlockDefault(Element el) {
            if (setBlock == null) {
                return; // nothing to do
            }
            // In XML Schema the block attribute applies only to complexType and element, and final
            // applies to complexType, element and simpleType. Putting them on other components
            // would make the schema invalid.
            if (isComplexType(el) || isElement(el)) {
                setAttributeIfNotSet(el, "block", setBlock);
            }
        }

        private void adjustForFinalDefault(Element el) {
            if (setFinal == null) {
                return; // nothing to do
            }
            if (isComplexType(el) || isElement(el) || isSimpleType(el)) {
                setAttributeIfNotSet(el, "final", setFinal);
            }
        }

        private void adjustForAttributeFormDefault(Element el) {
            if (setAttributeForm == null) {
                return;
            }
            setFormOnLocalDeclarations(el, "attribute", setAttributeForm);
        }
        
        private void adjustForElementFormDefault(Element el) {
            if (setElementForm == null) {
                return;
            }
            setFormOnLocalDeclarations(el, "element", setElementForm);
        }

        private void setFormOnLocalDeclarations(Element el, String localName, String value) {
            NodeList decls = el.getElementsByTagNameNS(el.getNamespaceURI(), localName);
            for (int i = 0; i < decls.getLength(); i++) {
                Element decl = (Element) decls.item(i);
                if (!decl.hasAttribute("ref")) {
                    setAttributeIfNotSet(decl, "form", value);
                }
            }
        }

        private void adjustXmlLang(Element el) {
            if (setXmlLang == null) {
                return;
            }
            setAttributeIfNotSet(el, XML_LANG, setXmlLang);
        }
        
        private boolean isElement(Element el) {
            return ("element".equals(el.getLocalName()));
        }

        private boolean isComplexType(Element el) {
            return ("complexType".equals(el.getLocalName()));
        }

        private boolean isSimpleType(Element el) {
            return ("simpleType".equals(el.getLocalName()));
        }

        private boolean isAttribute(Element el) {
            return ("attribute".equals(el.getLocalName()));
        }

        /**
         * Attributes written explicitly on the part's element win over the derived defaults. Block,
         * final and xml:lang are set on direct children of the schema; form is set on the nested
         * local declarations.
         */
        private void setAttributeIfNotSet(Element el, String attributeName, String value) {
            if (!el.hasAttribute(attributeName)) {
                el.setAttribute(attributeName, value);
            }
        }
    }
    
}
