package com.garnetor.xml.schema;

import com.garnetor.Namespaces;
import com.garnetor.debug.Category;
import com.garnetor.debug.IndentCategory;
import com.garnetor.transport.URIPathNormalizer;
import com.garnetor.util.ElementHelper;
import com.garnetor.wasp.serialization.PolymorphismHelper;
import com.garnetor.xml.schema.parser.SchemaElementParser;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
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
 * Class used for parsing schema information. It offers methods
 * for locating and parsing schema files. It parses also to
 * the references which are not yet in the schema but they can be
 * resolved later.
 *
 */
public class SchemaParserImpl implements SchemaParser
{
    public static final IndentCategory cat = new IndentCategory(Category.getCategory("com.garnetor.xml.schema.SchemaParserImpl"));

    /**
     * Information gathered by parsing.
     */
    private SchemaImpl schema;

    private Map unresolvedTypes;
    private Map unresolvedElements;
    private Map unresolvedGroups;
    private Map unresolvedAttributes;
    private Map unresolvedAttributeGroups;
    private Map unresolvedSubstitutionGroups;

    private Set alreadyProcessing;
    private List imports;

    /** Namespace to location mapping.*/
    private Map namespaceLocationMap = null;

    /**
     * Keeps track of all the types which have been simplified. This
     * type of simplification allows simple extension. Other type of
     * simplification is deterministic.
     */
    private Set simplifiedExtensionTypes;

    /**
     * If false, the <code>facet</code> subelements in
     * restrictions will be skipped and not parsed.
     */
    private boolean parsingFacets;

    /**
     * Default constructor.
     */
    public SchemaParserImpl()
    {

	// The schema object also serves as the lock for all per-instance state below.
	schema = new SchemaImpl(this);

	unresolvedTypes = new HashMap(101);
	unresolvedElements = new HashMap(101);
	unresolvedGroups = new HashMap(101);
	unresolvedAttributes = new HashMap(101);
	unresolvedAttributeGroups = new HashMap(101);
	unresolvedSubstitutionGroups = new HashMap(101);

	alreadyProcessing = new HashSet();
	imports = new ArrayList();

	simplifiedExtensionTypes = new HashSet();
	// Facets are parsed by default.
	parsingFacets = true;
    }

    /**
     * Lazily fills the namespace to location map from the serialization
     * repository.
     */
    private void initializeDefaultNamespaceLocationMap()
    {
        // Locks a Class object shared by every parser instance, so the lazy fill below runs under
        // one JVM-wide lock rather than the per-instance schema lock. The first caller may assign
        // schemaParserClass without holding any lock; racing callers all get the same Class object
        // from Class.forName, so they still lock on one monitor.
        synchronized (schemaParserClass!=null?schemaParserClass:
                   (schemaParserClass = loadClass("org.garnetor.xml.schema.SchemaParser")))
        {
            // Fills the map only once. A map set earlier through setNamespaceLocationMap is kept
            // as given and never merged with the repository defaults.
            if (namespaceLocationMap==null) {
                SerializationRepository ser = (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
                namespaceLocationMap = new HashMap(73);
                // SOAP 1.2
                namespaceLocationMap.putAll(ser.getNamespaceLocationMap(null, Namespaces.SOAP12_ENC_NS));
                // SOAP 1.1
                namespaceLocationMap.putAll(ser.getNamespaceLocationMap(null, "http://schemas.xmlsoap.org/soap/encoding/"));
                // Later putAll calls overwrite earlier keys. Entries from the null-encoding lookup
                // therefore replace SOAP 1.1 entries for the same namespace, and SOAP 1.1 entries
                // replace SOAP 1.2 ones.
                namespaceLocationMap.putAll(ser.getNamespaceLocationMap(null, null));
            }
        }
    }


    /**
     * Schedules the schema associated with given namespace for parsing.
     *
     * @param namespaceURI the namespace whose schema should be loaded
     *                     and parsed.
     * @exception SchemaException if no location is known for the namespace.
     */
    public void parse(String namespaceURI) throws SchemaException
    {
        // Only queues the import. Nothing is loaded until resolve() or getSchema() runs.
        synchronized (schema)
        {
            initializeDefaultNamespaceLocationMap();
            // namespaceURI must have a configured location; otherwise addImport throws.
            addImport(null, namespaceURI, null);
        }
    }

    public void parse(Endpoint importedEndpoint) throws SchemaException
    {
        addImport(importedEndpoint, null);
    }

    public void parseLocation(String url)  throws SchemaException{
        try {
            // Only queues the location. A malformed URL is rethrown as SchemaException.
            parse(new Endpoint(url));
        } catch (MalformedURLException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Methods parses the document located at given url and namespace.
     *
     * @param schemaLocation the url of the document.
     * @param targetNamespace is an optional parameter specifying what namespace
     *                        should be used as target namespace.
     * @exception SchemaException if the parsing fails to load or parse the schema.
     */
    public void parseImmediatelly(Endpoint schemaLocation, String targetNamespace) throws SchemaException
    {
        // Serializes immediate parsing across all parser instances by using the shared class lock,
        // taken after the per-instance schema lock.
        synchronized (schema) {
        synchronized (schemaParserClass!=null?schemaParserClass:
                   (schemaParserClass = loadClass("org.garnetor.xml.schema.SchemaParser")))
        {
            initializeDefaultNamespaceLocationMap();
            try
            {
                Document doc = ElementHelper.loadDocument(schemaLocation);
                parse(doc.getDocumentElement(), schemaLocation, targetNamespace);
            }
            catch(SchemaException se) {
                throw se;
            }
            catch(Exception e) {
                throw new SchemaException("Exception while parsing "+schemaLocation, e);
            }
        }
        }
    }

    /**
     * Parses all the imports until there aren't any.
     */
    private void resolveImports() throws SchemaException
    {

        initializeDefaultNamespaceLocationMap();
        // Repeats until a full pass finds no queued imports. Parsing a queued document can enqueue
        // more imports, and it can also leave new unresolved names.
        while(true)
        {
            if (!imports.isEmpty())
            {
                // Takes a snapshot and clears the list before parsing. Imports added while these
                // documents are parsed go into the emptied list and are picked up on the next
                // iteration.
                Endpoint[] importedEndpoints = (Endpoint[]) imports.toArray(
                        new Endpoint[imports.size()]);
                imports.clear();
                for (int i = 0; i < importedEndpoints.length; i++)
                {
                    parseImmediatelly(importedEndpoints[i], null);
                }
            }
            else
            {
                // Every name that is still unresolved triggers an import of its namespace's
                // configured location. A location that has already been processed is skipped, so
                // it adds nothing. A namespace with no location throws from addImport.
                if (unresolvedTypes.size()>0){
                    // that is strange, oh well, let's go to external map
                    Iterator i = unresolvedTypes.keySet().iterator();
                    while(i.hasNext()){
                        QName n = (QName) i.next();
                        addImport(null, n.getNamespaceURI(), n);
                    }
                }
                if (unresolvedElements.size()>0){
                    Iterator i = unresolvedElements.keySet().iterator();
                    while(i.hasNext()){
                        QName n = (QName) i.next();
                        addImport(null, n.getNamespaceURI(), n);
                    }
                }
                if (unresolvedGroups.size()>0){
                    Iterator i = unresolvedGroups.keySet().iterator();
                    while(i.hasNext()){
                        QName n = (QName) i.next();
                        addImport(null, n.getNamespaceURI(), n);
                    }
                }
                if (unresolvedAttributes.size()>0){
                    Iterator i = unresolvedAttributes.keySet().iterator();
                    while(i.hasNext()){
                        QName n = (QName) i.next();
                        addImport(null, n.getNamespaceURI(), n);
                    }
                }
                if (unresolvedAttributeGroups.size()>0){
                    Iterator i = unresolvedAttributeGroups.keySet().iterator();
                    while(i.hasNext()){
                        QName n = (QName) i.next();
                        addImport(null, n.getNamespaceURI(), n);
                    }
                }
                if (unresolvedSubstitutionGroups.size()>0){
                    Iterator i = unresolvedSubstitutionGroups.keySet().iterator();
                    while(i.hasNext()){
                        QName n = (QName) i.next();
                        addImport(null, n.getNamespaceURI(), n);
                    }
                }

                // Stops once no unresolved name produced a new document. Any remaining unresolved
                // names are reported by resolve().
                if (imports.size() == 0){
                    break;
                }
            }
        }
    }

    /**
     * This methods parses the schema from given DOM element. Some element
     * in the document are not fully referenced, but they are added to
     * unresolved queues.
     *
     * @param element the element which should be '/schema' element, but it
     *                maybe another yet known to the WSDL parser.
     * @param schemaLocation the url of the document from which the parsed element
     *                       is taken
     * @exception SchemaException if the parsing fails.
     */
    public void parse(Element element, Endpoint schemaLocation) throws SchemaException
    {
        parse(element, schemaLocation, null);
    }

    /**
     * This methods parses the schema from given DOM element. Some element
     * in the document are not fully referenced, but they are added to
     * unresolved queues.
     *
     * @param element the element which should be '/schema' element, but it
     *                maybe another yet known to the WSDL parser.
     * @param schemaLocation the url of the document from which the parsed element
     *                       is taken
     * @param aliasNamespace is an optional parameter specifying what namespace
     *                       should be used as target namespace.
     * @exception SchemaException if the parsing fails.
     */
    public void parse(Element element, Endpoint schemaLocation, String aliasNamespace)
        throws SchemaException
    {
        synchronized (schema)
        {
            initializeDefaultNamespaceLocationMap();
            // Holds the schema lock while parsing, so definitions and unresolved references from
            // one document are recorded together.
            SchemaElementParser.parse(element, this, schemaLocation,
                        aliasNamespace, schema);
        }
    }

    /**
     * Provides all the unresolved types.
     *
     * @return <code>Iterator</code> over the unresolved <code>Type</code> instances.
     */
    public Iterator getUnresolvedTypes()
    {
        // Copies the values under the lock, so callers can iterate while parsing continues.
        synchronized (schema)
        {
            Collection ut = unresolvedTypes.values();
            if (ut.size()>0)
                return
                    (new ArrayList(ut)).iterator();
        }

        return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Provides all the unresolved elements.
     *
     * @return <code>Iterator</code> over the unresolved <code>Member</code> instances.
     */
    public Iterator getUnresolvedElements()
    {
        synchronized (schema)
        {
            Collection ut = unresolvedElements.values();
            if (ut.size()>0)
                return
                    (new ArrayList(ut)).iterator();
        }

        return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Provides all the unresolved groups.
     *
     * @return <code>Iterator</code> over the unresolved group <code>Type</code> instances.
     */
    public Iterator getUnresolvedGroups()
    {
        synchronized (schema)
        {
            Collection ut = unresolvedGroups.values();
            if (ut.size()>0)
                return (new ArrayList(ut)).iterator();
        }
        return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Provides all the unresolved attributes.
     *
     * @return <code>Iterator</code> over the unresolved <code>Attribute</code> instances.
     */
    public Iterator getUnresolvedAttributes()
    {
        synchronized (schema)
        {
            Collection ut = unresolvedAttributes.values();
            if (ut.size()>0)
                return (new ArrayList(ut)).iterator();
        }
        return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Provides all the unresolved attribute groups.
     *
     * @return <code>Iterator</code> over the unresolved <code>AttributeGroup</code> instances.
     */
    public Iterator getUnresolvedAttributeGroups()
    {
        synchronized (schema)
        {
            Collection ut = unresolvedAttributeGroups.values();
            if (ut.size()>0)
                return (new ArrayList(ut)).iterator();
        }
        return Collections.EMPTY_LIST.iterator();
    }


    /**
     * Provides the names of all the unresolved substitution groups.
     *
     * @return <code>Iterator</code> over QNames.
     */
    public Iterator getUnresolvedSubstitutionGroups()
    {
        synchronized (schema)
        {
            // Unlike the other getters, this iterates the live key set without a copy. Modifying
            // the parser while iterating can throw ConcurrentModificationException.
            return unresolvedSubstitutionGroups.keySet().iterator();
        }
    }

    /**
     * Resolves remaining imports, types, groups, elements, attributes.
     * If there are any unresolved after this methods are done, the
     * types, groups, elements and attributes was not defined in the
     * imported documents.
     */
    public void resolve() throws SchemaException
    {
        synchronized (schema)
        {
            initializeDefaultNamespaceLocationMap();
            resolveImports();
            // Unresolved names are checked in a fixed order, and only the first non-empty category
            // is reported.
            if (unresolvedTypes.size()>0)
                throw new SchemaException("Unresolved types "+unresolvedTypes.keySet());
            if (unresolvedElements.size()>0)
                throw new SchemaException("Unresolved elements "+unresolvedElements.keySet());
            if (unresolvedGroups.size()>0)
                throw new SchemaException("Unresolved groups "+unresolvedGroups.keySet());
            if (unresolvedAttributes.size()>0)
                throw new SchemaException("Unresolved attributes "+unresolvedAttributes.keySet());
            if (unresolvedAttributeGroups.size()>0)
                throw new SchemaException("Unresolved attribute groups "+unresolvedAttributeGroups.keySet());
            if (unresolvedSubstitutionGroups.size()>0)
                throw new SchemaException("Unresolved substitution groups "+unresolvedSubstitutionGroups.keySet());

            // The simplification steps run only after every reference is resolved. They run in
            // this order: seq/all/choice first, then extensions, then restrictions. The first
            // three share simplifiedExtensionTypes, so each step sees the types the earlier ones
            // recorded.
            SchemaSimplification.simplifySeqAllChoices(schema, simplifiedExtensionTypes);
            SchemaSimplification.simplifyExtensions(schema, simplifiedExtensionTypes);
            SchemaSimplification.simplifyRestrictions(schema, simplifiedExtensionTypes);
            SchemaSimplification.enhanceSeqAllChoices(schema);
            SchemaSimplification.simplifyAttributeGroups(schema);
        }
    }

    /**
     * Lists only the unresolved type names, each formatted as " Type {name}". It returns an empty
     * string when there are none.
     */
    public String getUnresolved()
    {
        StringBuffer unresolved = new StringBuffer();

        if (unresolvedTypes.size()>0)
        {
             Iterator i = unresolvedTypes.keySet().iterator();
             while(i.hasNext())
             {
                QName name = (QName) i.next();
                unresolved.append(
                    " Type {"+name+"}");
             }
        }
        return unresolved.toString();
    }

    /**
     * Provides the schema information after parsing.
     *
     * @return the schema information
     */
    public Schema getSchema() throws SchemaException
    {
        // Every call runs resolve() first. The call throws if anything is still unresolved, and
        // the simplifications are applied again on each call.
        resolve();
        return schema;
    }

    /**
     * Provides the <code>Type</code> reference for
     * the type with given name.
     *
     * @param name the name of the type.
     * @param resolved has value '<code>true</code>' if the type specifies a
     *                 new type, '<code>false</code>' if it references a previously
     *                 defined.
     * @return a <code>Type</code>. If the resolved flag is set on, the
     *         <code>Type</code> will be complete, otherwise it is unresolved
     *         and needs to added to the list of unresolved types.
     */
    public Type getSchemaType(QName name, boolean resolved) throws SchemaException
    {
        // Returns the single Type object for a name. A reference (resolved false) to an unknown
        // name creates a placeholder and records it as unresolved. A later definition (resolved
        // true) moves that same object into the schema, so every earlier reference ends up
        // pointing at the definition.
        synchronized (schema)
        {
            Type type = schema.getSchemaType(name);
            if (type!=null)
            {
                // type is defined
                if (resolved) cat.error("Type "+name+
                    " already defined");
                return type;
            }

            type = (Type) unresolvedTypes.get(name);
            if (type!=null)
            {
                // type was once unresolved, but hope is not lost
                if (resolved)
                {
                    unresolvedTypes.remove(name);
                    schema.addSchemaType(type);
                }
                return type;
            }

            // all hope is lost, there is no type defined
            Type ret = new Type(name);
            if (!resolved)
                unresolvedTypes.put(name, ret);
            else
            {
                schema.addSchemaType(ret);
            }

            return ret;
        }
    }

    /**
     * Provides the <code>Member</code> reference of the element
     * with given name.
     *
     * @param name the name of the element.
     * @param resolved flag <code>true</code> if the element is not
     *                 allowed to be referenced, but only defined, or
     *                 <code>false</code> if the element specifies
     *                 a previously defined element.
     * @return the <code>Member</code> with given name.
     */
    public Member getSchemaElement(QName name, boolean resolved) throws SchemaException
    {
        synchronized (schema)
        {
            Member element = schema.getSchemaElement(name);
            if (element!=null)
            {
                // type is fully defined
                if (resolved) throw new SchemaException("Element "+name+
                    " already defined");
                return element;
            }

            element = (Member) unresolvedElements.get(name);
            if (element!=null)
            {
                // type was once unresolved, but hope is not lost
                if (resolved)
                {
                    unresolvedElements.remove(name);
                    // Defining an element also registers and clears any pending substitution group
                    // keyed by that name. That stops resolve() from reporting it.
                    List pending = (List) unresolvedSubstitutionGroups.remove(name);
                    if (pending != null) {
                        for (Iterator it = pending.iterator(); it.hasNext();) {
                            Member m = (Member) it.next();
                            element.getSubstitutionElements().put(m.getName(), m);
                        }
                    }
                    schema.addSchemaElement(element);
                }
                return element;
            }

            // all hope is lost, there is no element defined
            Member ret = new Member(name);
            if (!resolved)
            {
                unresolvedElements.put(name, ret);
            } else {
                schema.addSchemaElement(ret);
            }

            return ret;
        }
    }

    /**
     * Provides the <code>Group</code> reference for the group with given
     * name.
     *
     * @param name the name of the group.
     * @param resolved has value '<code>true</code>' if the group specifies a
     *                 new group, '<code>false</code>' if it references a previously
     *                 defined.
     * @return a <code>Type</code> instance which defines the requested
     *         group. If the resolved flag is set on, the group will be
     *         complete, otherwise it needs to be resolved.
     */
    public Type getSchemaGroup(QName name, boolean resolved) throws SchemaException
    {
        synchronized (schema)
        {
            Type group = schema.getSchemaGroup(name);
            if (group!=null)
            {
                // type is defined
                if (resolved)
                {
                    throw new SchemaException("Group "+name+
                        " already defined");
                }
                return group;
            }

            group = (Type) unresolvedGroups.get(name);
            if (group!=null)
            {
                // group was once unresolved, but hope is not lost
                if (resolved)
                {
                    unresolvedGroups.remove(name);
                    schema.addSchemaGroup(group);
                }
                return group;
            }

            // all hope is lost
            Type ret = new Type(name);
            if (!resolved)
                unresolvedGroups.put(name, ret);
            else
            {
                schema.addSchemaGroup(ret);
            }

            return ret;
        }
    }

    /**
     * Provides the <code>Attribute</code> for
     * the attributes with the specified name.
     *
     * @param name the name of the attribute c.
     * @param resolved has value '<code>true</code>' if the attribute specifies a
     *                 new attribute, '<code>false</code>' if it references a previously
     *                 defined one.
     * @return an attribute with given name. Attribute will be complete if resolved
     *         flag is set to '<code>true</code>', otherwise it will be added to
     *         unresolved attributes list.
     */
    public Attribute getAttribute(QName name, boolean resolved) throws SchemaException
    {
        synchronized (schema)
        {
            Attribute attribute = schema.getAttribute(name);
            if (attribute!=null)
            {
                // attribute is defined
                if (resolved)
                    throw new SchemaException("Attribute "+name+
                        " already defined");
                return attribute;
            }

            attribute = (Attribute) unresolvedAttributes.get(name);
            if (attribute!=null)
            {
                // attribute was once unresolved, but hope is not lost
                if (resolved)
                {
                    unresolvedAttributes.remove(name);
                    schema.addAttribute(attribute);
                }
                return attribute;
            }

            // all hope is lost
            Attribute ret = new Attribute(name);
            if (!resolved)
                unresolvedAttributes.put(name, ret);
            else
                schema.addAttribute(ret);

            return ret;
        }
    }

    /**
     * Provides the <code>AttributeGroup</code> reference
     * for the attribute group with given name.
     *
     * @param name the fully qualified name of the attribute group.
     * @param resolved has value '<code>true</code>' if the attribute group
     *                 is defined in this place, or '<code>false</code>' if
     *                 it a previously defined group.
     * @return an <code>AttributeGroup</code> instance.
     */
    public AttributeGroup getAttributeGroup(QName name, boolean resolved) throws SchemaException
    {
        synchronized (schema)
        {
            AttributeGroup attributeGroup = schema.getAttributeGroup(name);
            if (attributeGroup!=null)
            {
                // attribute is defined
                if (resolved)
                    throw new SchemaException("AttributeGroup "+name+
                        " already defined");
                return attributeGroup;
            }

            attributeGroup = (AttributeGroup) unresolvedAttributeGroups.get(name);
            if (attributeGroup!=null)
            {
                // attribute was once unresolved, but hope is not lost
                if (resolved)
                {
                    unresolvedAttributeGroups.remove(name);
                    schema.addAttributeGroup(attributeGroup);
                }
                return attributeGroup;
            }

            // all hope is lost
            AttributeGroup ret = new AttributeGroup(name);
            if (!resolved)
                unresolvedAttributeGroups.put(name, ret);
            else
                schema.addAttributeGroup(ret);

            return ret;

        }
    }

    /**
     * Provides the reference to another element for which the requested
     * element can be substituted.
     *
     * @param toSubstitute the name of the element to be substituted.
     * @param substitutionMember the substituting member.
     * @return the requested element (possibly still unresolved), or
     *         <code>null</code> if the type of the substitution member
     *         is not derived from the type of the requested element.
     */
    public Member getSubstitutionGroup(QName toSubstitute,
        Member substitutionMember) throws SchemaException
    {
        synchronized (schema)
        {
            Member element = schema.getSchemaElement(toSubstitute);
            if (element!=null)
            {
                // Are they on the same inheritance path?
                // Do they have one type in their path?
                if (!PolymorphismHelper.isExtendedFrom(substitutionMember.getType(), element.getType()))
                {
                    cat.error("SubstitutionGroup ERROR: Type "+substitutionMember.getType()+
                        " must be derived from "+toSubstitute+" element's type: "+element.getType());

                    // the member is not added to the substitution group
                    return null;
                }
                element.getSubstitutionElements().put(substitutionMember.getName(), substitutionMember);
                return element;
            }

            // The head element is not defined yet. The substituting member is recorded under the
            // head's name so that resolve() reports it if it never gets defined. The derivation
            // check is not performed on this path.
            List list = (List) unresolvedSubstitutionGroups.get(toSubstitute);
            if (list == null){
                list = new ArrayList();
                unresolvedSubstitutionGroups.put(toSubstitute, list);
            }

            // all hope is lost
            element = getSchemaElement(toSubstitute, false);
            list.add(substitutionMember);

            return element;
        }
    }

    /**
     * Checks if an element with given name was already defined or not.
     *
     * @param name the name of the element.
     * @returns <code>true</code> if the element was already defined,
     *          otherwise <code>false</code>.
     */
    public boolean isDefinedElement(QName name)
    {
        // These isDefined checks read the schema without the lock. Names that are only pending in
        // the unresolved maps count as undefined.
        return schema.getSchemaElement(name)!=null;
    }

    /**
     * Checks if an type with given name was already defined or not.
     *
     * @param name the name of the type.
     * @returns <code>true</code> if the type was already defined,
     *          otherwise <code>false</code>.
     */
    public boolean isDefinedType(QName name)
    {
        return schema.getSchemaType(name)!=null;
    }

    /**
     * Checks if an group with given name was already defined or not.
     *
     * @param name the name of the group.
     * @returns <code>true</code> if the group was already defined,
     *          otherwise <code>false</code>.
     */
    public boolean isDefinedGroup(QName name)
    {
        return schema.getSchemaGroup(name)!=null;
    }

    /**
     * Checks if an attribute with given name was already defined or not.
     *
     * @param name the checked attribute fully qualified name.
     * @returns <code>true</code> if the attribute was already defined,
     *          otherwise <code>false</code>.
     */
    public boolean isDefinedAttribute(QName name)
    {
        return schema.getAttribute(name)!=null;
    }

    /**
     * Checks if an attribute group with given name was already
     * defined or not.
     *
     * @param name the checked attribute fully qualified name.
     * @returns <code>true</code> if the attribute group was already defined,
     *          otherwise <code>false</code>.
     */
    public boolean isDefinedAttributeGroup(QName name)
    {
        return schema.getAttributeGroup(name)!=null;
    }

    /**
     * Add an external schema which must be loaded and parsed.
     *
     * @param importedDocument the endpoint where the schema
     *                         can be found. If this parameter is
     *                         null, the schema is referenced through
     *                         namespace.
     */
    public void addImport(Endpoint importedDocument, String namespaceURI) throws SchemaException
    {
        synchronized (schema)
        {
            addImport(importedDocument, namespaceURI, null);
        }
    }

    /**
     * Marks the normalized endpoint as processed.
     *
     * @return <code>true</code> if the endpoint was not processed before.
     */
    public boolean needsToBeParsed(Endpoint endpoint)
    {
        synchronized (schema)
        {
            initializeDefaultNamespaceLocationMap();
            endpoint = normalizeEndpoint(endpoint);
            // Set.add returns false for a URL that has already been recorded. The first call for a
            // location therefore both reports it and claims it.
            return alreadyProcessing.add(endpoint.toExternalForm());
        }
    }

    /**
     * Queues one schema document for loading. A location configured for namespaceURI takes
     * priority over importedDocument. typeName is used only to make the error message more
     * specific. A document whose normalized URL has already been seen is skipped silently.
     */
    private void addImport(Endpoint importedDocument, String namespaceURI, QName typeName)
        throws SchemaException
    {
        initializeDefaultNamespaceLocationMap();
        // if namespaceURI is not null, we must first look into namespace map
        // if the namespace is already defined
        Endpoint configured = importedDocument;
        // When a namespace is given, its configured location replaces importedDocument. Otherwise
        // importedDocument is used unchanged, and that may be null.
        if (namespaceURI!=null)
        {
            // derive current location of namespace's xsd from
            // the namespaces remapping. If the mapping is not present,
            // use the importedDocument endpoint as imports location;
            try
            {
                String location = (String) namespaceLocationMap.get(namespaceURI);
                if (location!=null){
                    configured = new Endpoint(location);
                }
            }
            catch(MalformedURLException mue)
            {
                throw new SchemaException(mue);
            }
        }

        if (configured==null){
            throw new SchemaException("Don't have schema location for "+
                (typeName!=null?typeName.toString():namespaceURI));
        }

        Endpoint normalized = normalizeEndpoint(configured);
        String importedDocumentExternalForm = normalized.toExternalForm();
        // Comparison uses the normalized external form. For example, "a\b/../c.xsd" and "a/c.xsd"
        // count as one document, so it is parsed only once. This also stops cyclic imports from
        // looping.
        if (alreadyProcessing.contains(importedDocumentExternalForm)) {
            return;
        }
        // Marked before the document is parsed. Any import reached again while this one is being
        // processed is therefore ignored.
        alreadyProcessing.add(importedDocumentExternalForm);

        // configured is always non-null at this point, because the null case threw above. Only the
        // first branch can run.
        if (configured!=null)
            imports.add(configured);
        else
        {
            if (typeName!=null)
                throw new SchemaException("Do not know where to find schema for '"
                    + typeName+"'. Please add the location of the schema into"+
                    " the configuration.");
            else
                throw new SchemaException("Do not know where to find schema for namespace '"
                    + namespaceURI+"'. Please add the location of the schema into"+
                    " the configuration.");
        }
    }

    /**
     * Fills the defaults first, so callers always receive a non-null map unless one was replaced
     * with null. The live map is returned, not a copy.
     */
    public Map getNamespaceLocationMap(){
        initializeDefaultNamespaceLocationMap();
        return namespaceLocationMap;
    }

    /**
     * A map set before first use replaces the repository defaults. If null is passed, the defaults
     * are filled in lazily again.
     */
    public void setNamespaceLocationMap(Map namespaceLocationMap){
        this.namespaceLocationMap = namespaceLocationMap;
    }

    /**
     * Registers the given schema type for the given Java type name.
     */
    public void addSchemaTypeToJavaTypeMapping(Type type, String javaType)
    {
        schema.addJavaSchemaTypeMapping(javaType, type);
    }

    /**
     * If set, parser will parse facet elements and store them in
     * restrictions.
     */
    public boolean isParsingFacets()
    {
        return parsingFacets;
    }

    /**
     * Sets the parsing facet status of the parser. If
     * set to '<code>true</code>', parser will parse
     * facets in restrictions elements.
     */
    public void setParsingFacets(boolean parsingFacets)
    {
        this.parsingFacets = parsingFacets;
    }

    /**
     * Normalizes the path of <code>Endpoint</code>.
     * First of all replaces all '\' with '/' and then normalizes
     * the path with <code>URIPathNormalizer</code>.
     */
    public Endpoint normalizeEndpoint(Endpoint endpoint)
    {
        // Turns backslash separators into slashes before normalization. This way Windows-style
        // paths compare equal to URL paths in alreadyProcessing.
        String path = endpoint.getPath().replace('\\', '/');
        path = URIPathNormalizer.normalize(path);
        return new Endpoint(
            endpoint.getScheme(),
            endpoint.getUserinfo(),
            endpoint.getHost(),
            endpoint.getPort(),
            endpoint.getContextPath(),
            path,
            endpoint.getFragment(),
            endpoint.getQuery()
        );
    }

    // Emulates statics

    private static Class schemaParserClass = null;
    static int cntr = 0;
    /**
     * Turns a missing class into an Error instead of a checked exception. The lock expressions
     * above can then call it inline.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError (e.getMessage());
        }
    }
}
