package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Facet;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *
 *  <p/>
 *  <code>Helper</code> contains useful methods
 * used throughout library
 */
public class Helper {

    /**
     * Copy Facets from DOM to schema construct according to the parsing parameters
     *
     * @param element DOM element
     * @param fillTo  Schema constuct to store facets
     */
    public static void fillFacets(Element element, SchemaConstruct fillTo, boolean fillAllFacets) {
        NamedNodeMap attrs = element.getAttributes();
        int attrCount = attrs.getLength();

        Map facets = fillTo.getFacets();
        for (int i = 0; i < attrCount; i++) {
            Attr attr = (Attr) attrs.item(i);
            String locName = attr.getLocalName();
            if (locName == null) locName = attr.getName();

            QName facetName = new QName(attr.getNamespaceURI(), locName);
            if (fillAllFacets ||
                    facetName.equals(XMLSchemaUtil.SOAPENC_ARRAYTYPE) ||
                    facetName.equals(XMLSchemaUtil.WSDL_ARRAYTYPE)
                    ) {
                if (facets == null) {
                    // The initial map size only tunes capacity; small attribute sets get a smaller
                    // table.
                    if (attrCount < 5) facets = new HashMap(11);
                    else facets = new HashMap(23);
                    fillTo.setFacets(facets);
                }

                // TODO: what about other facets ?
                boolean setPrefix = false;
                // For wsdl:arrayType the value's prefix is looked up through ancestor elements and
                // copied onto this element, so the stored facet stays resolvable once detached
                // from its context.
                if ("http://schemas.xmlsoap.org/wsdl/".equals(attr.getNamespaceURI())) {
                    if ("arrayType".equals(attr.getLocalName())) {
                        setPrefix = true;
                    }
                }
                if (setPrefix) {
                    int index = attr.getValue().indexOf(':');
                    // An index of 0 or -1 means no usable prefix, so unprefixed or ":x" values are
                    // left alone.
                    if (index > 0) {
                        String prefix = "xmlns:" + attr.getValue().substring(0, index);
                        // notice, that prefix is attribute of [at least] current element
                        // if arrayType="this:longname"
                        // we are under <array arrayType="that:longname"
                        // we must get "that:longname"
                        for (Node node = element; node != null; node = node.getParentNode())
                            if (node instanceof Element) {
                                String prefixValue = ((Element) node).getAttribute(prefix);
                                    // Empty values and the XML namespace are skipped and the
                                    // search continues upward; the first other binding found wins.
                                    if (prefixValue != null) {
                                        if (
                                            prefixValue.length() > 0 &&
                                            !"http://www.w3.org/XML/1998/namespace".equals(prefixValue)) {
                                                element.setAttribute(prefix, prefixValue);
                                                break;
                                            }
                                    }
                            }

                    }
                }

                // Facets are keyed by attribute QName; when not filling all facets only the two
                // arrayType attributes are stored.
                facets.put(facetName, attr.getValue());

            }
        }
    }

    /**
     * Copy first appinfo entry from DOM to schema construct for future use.
     *
     * @param el Element containing DOM representation of the schema construct
     * @param fillTo Schema construct
     */
    public static void setAppInfo(Element el, SchemaConstruct fillTo) {
        // Annotation and appinfo are sought in the schema element's own namespace; only the first
        // appinfo is kept.
        String namespace = el.getNamespaceURI();
        Element annot = ElementHelper.getChildElementByTagName(el, namespace, "annotation");

        if (annot != null) {
            Element appinfo = ElementHelper.getChildElementByTagName(annot, namespace, "appinfo");
            if (appinfo != null)
                fillTo.setAppInfo(appinfo);
        }
    }

    /**
     * Set minOccurs and maxOccurs based on attributes and defaults
     *
     * @param el DOM element representing schema construct
     * @param fillTo Schema construct
     * @param minOccursDefault Default minOccurs
     * @param maxOccursDefault Default maxOccurs
     */
    public static void setMinMaxOccurs(Element el,
                                       RepeatableSchemaConstruct fillTo,
                                       int minOccursDefault, int maxOccursDefault) {

        String minOccursString = ElementHelper.getAttribute(el, "minOccurs");
        // Non-numeric values make Integer.parseInt throw NumberFormatException; nothing catches it
        // here.
        if (minOccursString != null)
            fillTo.setMinOccurs(Integer.parseInt(minOccursString));
        else
            fillTo.setMinOccurs(minOccursDefault);

        String maxOccursString = ElementHelper.getAttribute(el, "maxOccurs");
        if (maxOccursString != null) {
            // "unbounded" is stored as -1, the sentinel the writer turns back into "unbounded".
            if ("unbounded".equals(maxOccursString))
                fillTo.setMaxOccurs(-1);
            else
                fillTo.setMaxOccurs(Integer.parseInt(maxOccursString));
        } else
            fillTo.setMaxOccurs(maxOccursDefault);

    }

    /**
     * Writes out the <code>SchemaConstruct</code> which could be either <code>Member</code> or <code>Type </code>
     *
     * @param writer         TokenWriter to write the construct into
     * @param construct      Construct to write out
     * @param importedNamespaces Set collecting the namespaces used by the written constructs
     * @param topLevel       flag whether construct is top-level or not
     */
    public static void writeConstruct(TokenWriter writer, SchemaConstruct construct, Set importedNamespaces, boolean topLevel) throws IOException, SchemaException {

        // Constructs that are neither TYPE nor MEMBER are silently skipped.
        if (construct.getConstructType() == SchemaConstruct.ConstructType.TYPE) {
            Type t = (Type) construct;
            // 36 = group kind
            if (t.getKind() == Type.KIND_GROUP) GroupParser.write(writer, t, importedNamespaces);
            else TypeParser.write(writer, t, importedNamespaces, topLevel);
        } else if (construct.getConstructType() == SchemaConstruct.ConstructType.MEMBER) {

            Member m = (Member) construct;
            ElementParser.write(writer, m, importedNamespaces);
        }

    }

    public static void writeNamespacesAndFacets(TokenWriter writer, SchemaConstruct construct, Set importedNamespaces) throws IOException {
        // The importedNamespaces argument is ignored by this overload, which always writes
        // namespaces and facets.
        writeNamespacesAndFacets(writer, construct, true);
    }

    /**
     * Writes Facets and namespace declarations (if facetAndSpaces parameter is true) and occurences facets
     * of the <code>SchemaConstruct</code>
     *
     *
     * @param writer         TokenWriter to write the construct into
     * @param construct      Construct to write out
     * @param facetsAndSpaces determine, whether non-occurences facets and namespaces should be written too
     */
    public static void writeNamespacesAndFacets(TokenWriter writer, SchemaConstruct construct, boolean facetsAndSpaces) throws IOException {

        if (facetsAndSpaces) {
            Map prefix2ns = construct.getPrefixNamespaceMapping();
            if (prefix2ns != null) {
                for (Iterator i = prefix2ns.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry) i.next();
                    String prefix = (String) entry.getKey();
                    String ns = (String) entry.getValue();

                    if (prefix != null) {
                        // A prefix is rebound only when the writer maps the namespace differently;
                        // a null prefix is applied only when the namespace already has a prefix.
                        if (!prefix.equals(writer.getPrefixForNamespace(ns))) writer.setPrefixForNamespace(prefix, ns);
                    } else if (writer.getPrefixForNamespace(ns) != null) writer.setPrefixForNamespace(prefix, ns);
                }

            }

            Map facets = construct.getFacets();
            if (facets != null) {
                for (Iterator i = facets.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry) i.next();
                    QName name = (QName) entry.getKey();
                    Object objectValue = entry.getValue();
                    if (objectValue instanceof String) {
                        String value = (String) objectValue;

                        String localPart = name.getLocalPart();
                        // base, type and ref are skipped because their QName values are written
                        // separately through writeQNameAttribute.
                        if (!localPart.equals("base") && !localPart.equals("type") && !localPart.equals("ref"))
                            writer.writeAttribute(name.getNamespaceURI(), localPart, value);
                    }
                }
            }
        }

        if (construct instanceof RepeatableSchemaConstruct) {
            RepeatableSchemaConstruct rsc = (RepeatableSchemaConstruct) construct;

            // Values equal to the schema default of 1 are omitted; -1 prints as "unbounded".
            if (rsc.getMaxOccurs() == -1) writer.writeAttribute(null, "maxOccurs", "unbounded");
            else if (rsc.getMaxOccurs() != 1) {
                writer.writeAttribute(null, "maxOccurs", String.valueOf(rsc.getMaxOccurs()));
            }
            if (rsc.getMinOccurs() != 1) {
                writer.writeAttribute(null, "minOccurs", String.valueOf(rsc.getMinOccurs()));
            }
        }


    }

    /**
     * Writes attribute with QName value. The value qname's namespace URI is either bound to prefix in
     * the writer's namespace context, or the localname only is used.
     *
     *
     * @param writer Token writer to write the attribute using
     * @param namespaceURI URI of attribute namespace
     * @param localName Local name of the atribute
     * @param value QName value of the attribute
     * @throws IOException If output stream threw  IOException
     */
    public static void writeQNameAttribute(TokenWriter writer, String namespaceURI, String localName, QName value) throws IOException {
        // A null value writes nothing, so the attribute is simply absent.
        if (value == null) return;
        String namespace = value.getNamespaceURI();
        String prefix = writer.getPrefixForNamespace(namespace);
        // When no prefix is bound, or it is the default one, only the local part is written and
        // the namespace is lost in the output.
        if (prefix == null || prefix.length() == 0) {
            writer.writeAttribute(namespaceURI, localName, value.getLocalPart());
        } else
            writer.writeAttribute(namespaceURI, localName, prefix + ":" + value.getLocalPart());
    }


    /**
     * Parses Java type from DOM to schema type using &lt;java-type&gt; element from ixretia mapping namespace.
     *
     * @param el Element containing DOM representation of &lt;xsd:complexType&gt; element
     * @param parseInto parse result will be stored are stored in already existing SchemaType
     * @param parser Schema library
     */
    public static void fillJavaType(Element el, Type parseInto, SchemaParserImpl parser) throws SchemaException {
        String ns = el.getNamespaceURI();

        Element annotation = ElementHelper.getChildElementByTagName(el, ns, "annotation");

        if (annotation == null) return;

        Element[] appinfos = ElementHelper.getChildrenElementsByTagName(annotation, ns, "appinfo");

        for (int i = 0; i < appinfos.length; i++) {
            Element javaType = ElementHelper.getChildElementByTagName(appinfos[i], "http://ixretia.com/mapping/", "java-type");

            if (javaType != null) {
                String javaName = ElementHelper.getAttribute(javaType, "name");
                if (javaName == null)
                    throw new SchemaException("Missing attribute <name> in element <java-type>. Context: " +
                            ElementHelper.getFullPath(javaType));
                // A second java-type across appinfos throws, so each type maps to at most one Java
                // name.
                if (parseInto.getJavaTypeName() != null)
                    throw new SchemaException("Duplicated <java-type name=''> declaration. Context: " +
                            ElementHelper.getFullPath(javaType));
                parseInto.setJavaTypeName(javaName);
                // Besides storing the name, the parser registers the reverse lookup from the Java
                // name to this schema type.
                parser.addSchemaTypeToJavaTypeMapping(parseInto, javaName);
            }
        }

    }

    public static void writeExtension(TokenWriter writer, SchemaConstruct schemaConstruct)
            throws IOException {
        // java-field is written in the mapping namespace only when a Java name is set, matching
        // what parse reads back.
        if (schemaConstruct.getJavaName()!=null) writer.writeAttribute("http://ixretia.com/mapping/",
                                 "java-field" ,schemaConstruct.getJavaName());
    }

    public static void writeFacets(TokenWriter writer, Facet[] facets) throws IOException {
        for (int i = 0; i < facets.length; i++) {
            facets[i].writeAsXML(writer);
        }
    }
}
