/*
 * Turns XML Schema facet elements into Facet objects by their local name. A static map, filled
 * once when the class loads, links each supported facet name to a small factory object.
 * getFacetFor checks the name, picks that factory, reads the element's unqualified value attribute
 * (and, for most facets, the optional fixed flag), and builds the matching Facet. Factories are
 * shared by all callers.
 */
package com.garnetor.xml.schema;

import com.garnetor.util.ElementHelper;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.xml.schema.Facet;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class FacetFactory {
    /**
     * Keyed by facet local name (for example "maxLength"), valued by a FacetFactoryI; only the
     * static initializer below writes to it.
     */
    private static Map map = new HashMap();

    public static boolean isFacetSupported(String localName) {
        return map.containsKey(localName);
    }

    public static Facet getFacetFor(Type typ, Element facetElem) throws SchemaException {
        String localName = facetElem.getLocalName();

        // A name with no registered factory fails here; so does a null local name, as from a DOM
        // built without namespace awareness, since null is never a key.
        if (!FacetFactory.isFacetSupported(localName)) {
            throw new SchemaException("facet " + localName + " not supported");
        }

        try {
            // Any SchemaException from the factory, including a bad fixed flag, is rethrown with
            // the facet name in the message and the original kept as cause.
            return ((FacetFactoryI)map.get(localName)).getFacet(facetElem);
        } catch (SchemaException e) {
            throw new SchemaException("facet " + localName + " validation error, incorrect value", e);
        }
    }

    protected interface FacetFactoryI {
        public Facet getFacet(Element facetElem) throws SchemaException;
    }

    /**
     * Base for facets without a fixed flag: reads only the unqualified value attribute and passes
     * it on to the subclass.
     */
    private abstract static class PrivateFacetFactory implements FacetFactoryI {
        protected abstract Facet getFacet(String value) throws SchemaException;

        public Facet getFacet(Element facetElem) throws SchemaException {
            String value = ElementHelper.getAttributeNS(facetElem, null, "value");
            return getFacet(value);
        }
    }

    /**
     * Base for facets that allow a fixed flag; the flag defaults to false when the attribute is
     * absent.
     */
    private abstract static class PrivateFixableFacetFactory implements FacetFactoryI {
        protected abstract Facet getFacet(String value, boolean fixed) throws SchemaException;

        public Facet getFacet(Element facetElem) throws SchemaException {
            boolean fixed = false;

            if (facetElem.hasAttribute("fixed")) {
                String fixedValue = facetElem.getAttribute("fixed").trim();

                // The value is trimmed and matched case-insensitively for the words, so " TRUE "
                // gives true and "0" gives false.
                if ("true".equalsIgnoreCase(fixedValue) || "1".equals(fixedValue)) {
                    fixed = true;
                } else if ("false".equalsIgnoreCase(fixedValue) || "0".equals(fixedValue)) {
                    fixed = false;
                } else {
                    // Thrown before the value attribute is read, so no facet is built.
                    throw new SchemaException("invalid content of 'fixed' attribute, supported lexical values are: 'true','false','1','0'");
                }
            }

            String value = ElementHelper.getAttributeNS(facetElem, null, "value");
            return getFacet(value, fixed);
        }
    }

    private static class MinExclusive extends PrivateFixableFacetFactory {
        protected Facet getFacet(String value, boolean fixed) throws SchemaException {
            return new Facet.MinExclusive(value, fixed);
        }
    }

    private static class MinInclusive extends PrivateFixableFacetFactory {
        protected Facet getFacet(String value, boolean fixed) throws SchemaException {
            return new Facet.MinInclusive(value, fixed);
        }
    }

    private static class MaxExclusive extends PrivateFixableFacetFactory {
        protected Facet getFacet(String value, boolean fixed) throws SchemaException {
            return new Facet.MaxExclusive(value, fixed);
        }
    }

    private static class MaxInclusive extends PrivateFixableFacetFactory {
        protected Facet getFacet(String value, boolean fixed) throws SchemaException {
            return new Facet.MaxInclusive(value, fixed);
        }
    }

    private static class TotalDigits extends PrivateFixableFacetFactory {
        protected Facet getFacet(String value, boolean fixed) throws SchemaException {
            return new Facet.TotalDigits(value, fixed);
        }
    }

    private static class FractionDigits extends PrivateFixableFacetFactory {
        protected Facet getFacet(String value, boolean fixed) throws SchemaException {
            return new Facet.FractionDigits(value, fixed);
        }
    }

    private static class Length extends PrivateFixableFacetFactory {
        protected Facet getFacet(String value, boolean fixed) throws SchemaException {
            return new Facet.Length(value, fixed);
        }
    }

    private static class MinLength extends PrivateFixableFacetFactory {
        protected Facet getFacet(String value, boolean fixed) throws SchemaException {
            return new Facet.MinLength(value, fixed);
        }
    }

    private static class MaxLength extends PrivateFixableFacetFactory {
        protected Facet getFacet(String value, boolean fixed) throws SchemaException {
            return new Facet.MaxLength(value, fixed);
        }
    }

    /**
     * The java-field name is kept in a field set by the element overload and then read by the
     * string overload. The two calls must run in that order on the one shared instance.
     */
    private static class Enumeration extends PrivateFacetFactory {
        private String javaName;

        public Facet getFacet(Element facetElem) throws SchemaException {
            javaName = ElementHelper.getAttributeNS(facetElem, "http://ixretia.com/mapping/", "java-field");
            return super.getFacet(facetElem);
        }

        protected Facet getFacet(String value) throws SchemaException {
            // With no mapped name, the facet value is used for both, so value "red" yields Java
            // name "red".
            if (javaName == null) {
                javaName = value;
            }

            return new Facet.Enumeration(value, javaName);
        }
    }

    private static class WhiteSpace extends PrivateFixableFacetFactory {
        protected Facet getFacet(String value, boolean fixed) throws SchemaException {
            return new Facet.WhiteSpace(value, fixed);
        }
    }

    private static class Pattern extends PrivateFacetFactory {
        protected Facet getFacet(String value) throws SchemaException {
            return new Facet.Pattern(value);
        }
    }

    static {
        // Twelve facet names are registered, each with a new factory instance.
        map.put("minInclusive", new MinInclusive());
        map.put("maxInclusive", new MaxInclusive());
        map.put("minExclusive", new MinExclusive());
        map.put("maxExclusive", new MaxExclusive());
        map.put("totalDigits", new TotalDigits());
        map.put("fractionDigits", new FractionDigits());
        map.put("length", new Length());
        map.put("minLength", new MinLength());
        map.put("maxLength", new MaxLength());
        map.put("enumeration", new Enumeration());
        map.put("whiteSpace", new WhiteSpace());
        map.put("pattern", new Pattern());
    }
}
