/*
 * Turns an xsd:group DOM element into a Type of group kind and writes such a Type back out as
 * xsd:group. A group either refers to another named group or holds content that AllParser,
 * ChoiceParser or SequenceParser parse into the same Type. When writing, the content is wrapped in
 * a sequence, choice or all element chosen by the Type's kind, followed by its attributes and
 * attribute groups.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 *
 * <code>GroupParser</code> represents construct from XML Schema identified by &lt;group&gt; element
 */
public class GroupParser {
    
    /** Parse group 
     * @param parseInto Type object where result will be stored
     * @param el Element containing DOM representation of <xsd:group> element
     * @param parser Schema library
     */
    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        // The child all, choice and sequence elements are looked up in the group element's own
        // namespace.
        String ns = el.getNamespaceURI();
        
        // 36 = group kind
        parseInto.setKind(Type.KIND_GROUP);
        
        String ref = ElementHelper.getAttributeNS(el, null, "ref");
        
        // A reference group stores only the referenced group, its occurrence bounds and its
        // facets. It returns early, so java-field and namespace mappings are not read for it.
        if (ref != null) {
            QName refName = ElementHelper.getQName(el, ref);
            refName = ElementHelper.chameleonQName(refName, params.chameleonNamespace);
            
            Type refType = parser.getSchemaGroup(refName, false);
            parseInto.setReferencedConstruct(refType);
            
            Helper.setMinMaxOccurs(el, parseInto, 1, 1);
            

            
            Helper.fillFacets(el, parseInto, parser.isParsingFacets());

            return;
        }
        
        
        Element all = ElementHelper.getChildElementByTagName(el, ns, "all");
        Element choice = ElementHelper.getChildElementByTagName(el, ns, "choice");
        Element sequence = ElementHelper.getChildElementByTagName(el, ns, "sequence");
        
        // Each compositor that is present is parsed into the same parseInto, in the order all,
        // choice, sequence.
        if(all != null)
            AllParser.parse(parseInto, all, parser, params);
        
        if(choice != null)
            ChoiceParser.parse(parseInto, choice, parser, params);
        
        if(sequence != null)
            SequenceParser.parse(parseInto, sequence, parser, params);

        // The defaults are whatever bounds the compositor parsers left on parseInto. A minOccurs
        // or maxOccurs attribute on the group element itself overrides them.
        Helper.setMinMaxOccurs(el, parseInto, parseInto.getMinOccurs(), parseInto.getMaxOccurs());
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());

        String javaName = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");
        if (javaName != null) parseInto.setJavaName(javaName);

        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }

    public static void write(TokenWriter writer, Type m, Set importedNamespaces) throws IOException, SchemaException {
        QName name = m.getName();
        Type referencedConstruct = (Type) m.getReferencedConstruct();

        writer.enter("http://www.w3.org/2001/XMLSchema", "group");

        Helper.writeExtension(writer, m);


        // These attributes go onto the group element itself.
        Helper.writeNamespacesAndFacets(writer, m, importedNamespaces);

        if (referencedConstruct != null) {
            Helper.writeQNameAttribute(writer, null, "ref", referencedConstruct.getName());
            importedNamespaces.add(referencedConstruct.getName().getNamespaceURI());
        } else {

            // A null name writes a group with neither a name nor a ref.
            if (name != null) writer.writeAttribute(null, "name", name.getLocalPart());

            // 35 = sequence, 37 = all, 38 = choice
            switch (m.getKind()) {
                // A kind outside these three opens no compositor element, and the children below
                // are then written directly inside the group element.
                case Type.KIND_SEQUENCE: {
                    writer.enter("http://www.w3.org/2001/XMLSchema", "sequence");
                    Helper.writeExtension(writer, m);
                    break;
                }
                case Type.KIND_CHOICE: {
                    writer.enter("http://www.w3.org/2001/XMLSchema", "choice");
                    Helper.writeExtension(writer, m);
                    break;
                }
                case Type.KIND_ALL: {
                    writer.enter("http://www.w3.org/2001/XMLSchema", "all");
                    Helper.writeExtension(writer, m);
                    break;
                }
            }
            // The same namespaces, facets and occurrence bounds are written again on the
            // compositor element, or on the group element when no compositor was opened.
            Helper.writeNamespacesAndFacets(writer, m, importedNamespaces);
            SchemaConstruct[] subconstructs = m.getSubconstructs();
            if (subconstructs != null) {
              for (int i = 0; i < subconstructs.length; i++) {
                 // Each child is written through Helper.writeConstruct as a non-top-level
                 // construct, which may lead back here for nested groups.
                 Helper.writeConstruct(writer, subconstructs[i], importedNamespaces, false);
              }
            }

            // The compositor is closed only when one was opened, so every enter call above is
            // matched by a leave call.
            switch (m.getKind()) {
                case Type.KIND_SEQUENCE:
                case Type.KIND_CHOICE:
                case Type.KIND_ALL:
                    writer.leave();
            }
            // Attributes and attribute groups are written after the compositor is closed, directly
            // inside the group element.
            AttributeParser.write(writer, m.getAttributes(), importedNamespaces);
            AttributeGroupParser.write(writer, m.getAttributeGroups(), importedNamespaces);
        }

        // Closes the group element opened at the start for both the reference form and the named
        // form.
        writer.leave();

    }
}
