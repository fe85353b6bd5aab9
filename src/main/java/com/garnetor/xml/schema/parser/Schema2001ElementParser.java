/*
 * Turns a DOM schema root element into parsed definitions by handing each top-level child to its
 * matching top-level parser, then following include and import references. One SchemaParserParams
 * object is built from the root's attributes and the caller's default namespace. It carries the
 * target namespace, chameleon namespace and form defaults to every child parser. Included
 * documents are parsed at once through the SchemaParserImpl, while imports are only registered
 * with it.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.net.MalformedURLException;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Schema2001ElementParser
{

    public Schema2001ElementParser()
    {
    }

    public static void parse(Element schemaElement, SchemaParserImpl parser, Endpoint baseLocation, String defaultTargetNamespace)
        throws SchemaException
    {
        parse(schemaElement, parser, baseLocation, defaultTargetNamespace, null);
    }

    public static void parse(Element schemaElement, SchemaParserImpl parser, Endpoint baseLocation, String defaultTargetNamespace, Schema schema)
        throws SchemaException
    {
        // Only the local name is checked here, so a schema root in any namespace passes this test.
        if(!"schema".equals(schemaElement.getLocalName()))
            throw new SchemaException((new StringBuffer()).append("Parsed XML is not an XML Schema. <schema> element was expected, <").append(schemaElement.getLocalName()).append("> element was found").toString());
        String namespaceURI = schemaElement.getNamespaceURI();
        // A schema element with no namespace yields no definitions and no error.
        if(namespaceURI == null)
            return;
        SchemaParserParams params = new SchemaParserParams();
        params.targetNamespace = ElementHelper.getTargetNamespace(schemaElement, null);
        // A non-null default comes from an including document. The included schema may declare
        // that same target namespace or none at all, and either way the default becomes both its
        // target and its chameleon namespace. For example, including a no-namespace schema into
        // urn:a sets both fields to urn:a, while one declaring urn:b throws.
        if(defaultTargetNamespace != null)
        {
            if(params.targetNamespace != null && !defaultTargetNamespace.equals(params.targetNamespace))
                throw new SchemaException((new StringBuffer()).append("Can't include schema with target namespace '").append(params.targetNamespace).append("' into the different namespace - '").append(defaultTargetNamespace).append("'").toString());
            params.targetNamespace = defaultTargetNamespace;
            params.chameleonNamespace = defaultTargetNamespace;
        }
        Element types1999[] = ElementHelper.getChildrenElementsByTagName(schemaElement, namespaceURI, "type");
        Element datatypes1999[] = ElementHelper.getChildrenElementsByTagName(schemaElement, namespaceURI, "datatype");
        // Documents with top-level type or datatype children in the schema's namespace are left
        // unparsed and return without error.
        if(types1999.length > 0 || datatypes1999.length > 0)
            return;
        // Only the exact value qualified turns a form default on; a missing attribute or
        // unqualified leaves it false.
        params.elementFormDefault = "qualified".equals(ElementHelper.getAttribute(schemaElement, "elementFormDefault"));
        params.attributeFormDefault = "qualified".equals(ElementHelper.getAttribute(schemaElement, "attributeFormDefault"));
        Element simpleTypes[] = ElementHelper.getChildrenElementsByTagName(schemaElement, namespaceURI, "simpleType");
        Element complexTypes[] = ElementHelper.getChildrenElementsByTagName(schemaElement, namespaceURI, "complexType");
        Element elements[] = ElementHelper.getChildrenElementsByTagName(schemaElement, namespaceURI, "element");
        Element groups[] = ElementHelper.getChildrenElementsByTagName(schemaElement, namespaceURI, "group");
        Element attributes[] = ElementHelper.getChildrenElementsByTagName(schemaElement, namespaceURI, "attribute");
        Element attributeGroups[] = ElementHelper.getChildrenElementsByTagName(schemaElement, namespaceURI, "attributeGroup");
        Element includes[] = ElementHelper.getChildrenElementsByTagName(schemaElement, namespaceURI, "include");
        Element imports[] = ElementHelper.getChildrenElementsByTagName(schemaElement, namespaceURI, "import");
        // Collects each parsed top-level construct and, at the end, the prefix mappings in scope
        // for the schema.
        Type parent = new Type(null);
        int i = 0;
        // Children of one kind are parsed in document order, but the kinds run in a fixed order:
        // simple types, complex types, elements, groups, attributes, then attribute groups.
        do
        {
            if(i >= simpleTypes.length)
                break;
            parent.addSubconstruct(TopLevelSimpleTypeParser.parse(simpleTypes[i], parser, params));
            i++;
        } while(true);
        i = 0;
        do
        {
            if(i >= complexTypes.length)
                break;
            parent.addSubconstruct(TopLevelComplexTypeParser.parse(complexTypes[i], parser, params));
            i++;
        } while(true);
        i = 0;
        do
        {
            if(i >= elements.length)
                break;
            parent.addSubconstruct(TopLevelElementParser.parse(elements[i], parser, params));
            i++;
        } while(true);
        i = 0;
        do
        {
            if(i >= groups.length)
                break;
            parent.addSubconstruct(TopLevelGroupParser.parse(groups[i], parser, params));
            i++;
        } while(true);
        for(i = 0; i < attributes.length; i++)
            parent.addSubconstruct(TopLevelAttributeParser.parse(attributes[i], parser, params));

        i = 0;
        do
        {
            if(i >= attributeGroups.length)
                break;
            parent.addSubconstruct(TopLevelAttributeGroupParser.parse(attributeGroups[i], parser, params));
            i++;
        } while(true);
        // Includes and imports are handled only after all local top-level definitions have been
        // parsed.
        processIncludes(includes, parser, baseLocation, params);
        processImports(imports, parser, baseLocation, params);
        // Walks from the schema element up through its ancestors, folding each element's declared
        // namespaces into the mapping so that prefixes declared above the schema element count
        // too; non-element nodes such as the Document are passed over.
        Node e = schemaElement;
        do
        {
            if(e == null)
                break;
            if(e instanceof Element)
                parent.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces((Element)e, parent.getPrefixNamespaceMapping()));
            e = e.getParentNode();
        } while(true);
    }

    /**
     * Each include that has a schemaLocation is parsed right away, with this schema's target
     * namespace passed along; includes without one are ignored.
     */
    private static void processIncludes(Element includes[], SchemaParserImpl parser, Endpoint baseLocation, SchemaParserParams params)
        throws SchemaException
    {
        for(int i = 0; i < includes.length; i++)
        {
            String includedLocationString = ElementHelper.getAttribute(includes[i], "schemaLocation");
            if(includedLocationString == null)
                continue;
            try
            {
                // Backslashes become forward slashes before resolution, so sub\common.xsd is
                // treated as sub/common.xsd.
                includedLocationString = includedLocationString.replace('\\', '/');
                Endpoint includedSchemaLocation = createEndpoint(baseLocation, includedLocationString);
                if(parser.needsToBeParsed(includedSchemaLocation))
                    parser.parseImmediatelly(includedSchemaLocation, params.targetNamespace);
            }
            catch(MalformedURLException e)
            {
                throw new SchemaException((new StringBuffer()).append("Cannot create URL: ").append(e.getMessage()).toString());
            }
        }

    }

    /**
     * Each import that has a schemaLocation is registered with the parser together with its
     * namespace attribute, which may be null; unlike includes, nothing is parsed here. Imports
     * without a schemaLocation are skipped even when they name a namespace.
     */
    private static void processImports(Element imports[], SchemaParserImpl parser, Endpoint baseLocation, SchemaParserParams params)
        throws SchemaException
    {
        for(int i = 0; i < imports.length; i++)
        {
            String includedLocationString = ElementHelper.getAttribute(imports[i], "schemaLocation");
            String expectedNamespace = ElementHelper.getAttribute(imports[i], "namespace");
            Endpoint includedSchemaLocation = null;
            if(includedLocationString == null)
                continue;
            try
            {
                includedLocationString = includedLocationString.replace('\\', '/');
                includedSchemaLocation = createEndpoint(baseLocation, includedLocationString);
            }
            catch(MalformedURLException e)
            {
                throw new SchemaException((new StringBuffer()).append("Cannot create URL: ").append(e.getMessage()).toString());
            }
            parser.addImport(includedSchemaLocation, expectedNamespace);
        }

    }

    /**
     * With a base, the endpoint is built from the base and the location; without one, from the
     * location alone.
     */
    private static Endpoint createEndpoint(Endpoint context, String location)
        throws MalformedURLException
    {
        if(context == null)
        {
            // A location without any colon is taken as a file path and prefixed with file:, so
            // types.xsd becomes file:types.xsd. A location with a colon, such as C:/x.xsd, is used
            // unchanged.
            if(location.indexOf(':') < 0)
                location = (new StringBuffer()).append("file:").append(location).toString();
            return new Endpoint(location);
        } else
        {
            return new Endpoint(context, location);
        }
    }
}
