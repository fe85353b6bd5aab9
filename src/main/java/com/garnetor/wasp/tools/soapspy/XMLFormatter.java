/*
 * Pretty-prints XML with the Xerces XMLSerializer, using a shared OutputFormat set to a four-space
 * indent and 80-column lines. Overloads that take source text first pass it through dequoteToXML
 * and then quoteToXML. They then parse it with a namespace-aware DOM builder that has external
 * entity loading turned off, and serialize the resulting document. Document and Element overloads
 * serialize directly, writing to a stream or writer or gathering into a StringWriter and returning
 * the text. Parse and I/O errors are swallowed, so a failed source parse writes nothing and the
 * String overloads return an empty string.
 */
package com.garnetor.wasp.tools.soapspy;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLFormatter {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static XMLFormatter defaultInstance = null;

    /**
     * Public and shared by every caller of the default instance. setIndent, setLineWidth or direct
     * changes here alter the output of all default-format overloads.
     */
    public OutputFormat outFormat = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private XMLFormatter() {
        this.outFormat = new OutputFormat();
        this.outFormat.setIndent(4);
        this.outFormat.setStandalone(true);
        this.outFormat.setOmitComments(false);
        this.outFormat.setOmitDocumentType(false);
        this.outFormat.setOmitXMLDeclaration(false);
        this.outFormat.setPreserveSpace(false);
        this.outFormat.setLineWidth(80);
    }

    public static XMLFormatter getInstance() {
        if (defaultInstance == null) {
            defaultInstance = new XMLFormatter();
        }

        return defaultInstance;
    }

    /**
     * Treats text as already formatted when it holds at least two newline characters. For example,
     * "a\nb" gives false and "a\nb\nc" gives true. A newline as the last character ends the check
     * early and gives false. A null argument throws NullPointerException.
     */
    public static boolean isFormatted(String in) {
        int newlineIndex = in.indexOf('\n');

        if (newlineIndex == -1) {
            return false;
        }

        if ((newlineIndex + 1) < in.length()) {
            return ((in.indexOf('\n', (newlineIndex + 1))) != -1);
        }

        return false;
    }

    /**
     * Keeps the parser from loading external entities and DTDs; features the
     * parser does not know are skipped.
     */
    private static void disableExternalEntities(DocumentBuilderFactory docBuildFact) {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };

        for (int i = 0; i < features.length; i++) {
            try {
                // A parser that rejects a feature throws ParserConfigurationException, and a
                // factory built against an older JAXP can raise AbstractMethodError. Both are
                // ignored so the remaining features are still tried.
                docBuildFact.setFeature(features[i], false);
            } catch (ParserConfigurationException pce) {
            } catch (AbstractMethodError ame) {
            }
        }
    }

    public void serialize(OutputStream out, String xmlSource) {
        serialize(out, this.outFormat, xmlSource);
    }

    /**
     * Before parsing, this overload tries through reflection to stop the parser ignoring
     * element-content whitespace. It looks first for setIgnoreElementContentWhitespace and then
     * for setIgnoringElementContentWhitespace. getDeclaredMethod searches only the factory's own
     * runtime class, not its superclasses. If neither method is declared there, or the call fails,
     * the step is skipped and the factory keeps its default.
     */
    public void serialize(OutputStream out, OutputFormat outForm, String xmlSource) {
        try {
            DocumentBuilderFactory docBuildFact = DocumentBuilderFactory.newInstance();
            Method method = null;

            try {
                try {
                    method = docBuildFact.getClass().getDeclaredMethod(
                        "setIgnoreElementContentWhitespace", new Class[] {boolean.class});
                } catch (NoSuchMethodException ex) {
                    method = docBuildFact.getClass().getDeclaredMethod(
                        "setIgnoringElementContentWhitespace", new Class[] {boolean.class});
                }

                method.invoke(docBuildFact, new Object[] {new Boolean(false)});
            } catch (NoSuchMethodException noe) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }

            docBuildFact.setNamespaceAware(true);
            disableExternalEntities(docBuildFact);

            DocumentBuilder docBuild = docBuildFact.newDocumentBuilder();
            // Dequoting and then quoting leaves every ampersand written as &amp;: "a &amp;amp; b &
            // c" becomes "a & b & c" and then "a &amp; b &amp; c". Other entity references are
            // escaped as well, so "&lt;" in the source is parsed as the literal text "&lt;".
            Document doc = docBuild.parse(
                new InputSource(new StringReader(quoteToXML(dequoteToXML(xmlSource)))));
            // The serializer is created only after a successful parse, so a parse error writes
            // nothing to out.
            XMLSerializer ser = new XMLSerializer(out, outForm);
            ser.serialize(doc);
        } catch (ParserConfigurationException pce) {
        } catch (IOException ioe) {
        } catch (SAXException se) {
        }
    }

    /**
     * Serializes an already built document without parsing. An IOException ends the write without
     * any sign to the caller.
     */
    public void serialize(OutputStream out, OutputFormat outForm, Document doc) {
        try {
            XMLSerializer ser = new XMLSerializer(out, outForm);
            ser.serialize(doc);
        } catch (IOException ioe) {
        }
    }

    public void serialize(OutputStream out, Document doc) {
        serialize(out, this.outFormat, doc);
    }

    public void serialize(OutputStream out, OutputFormat outForm, Element el) {
        try {
            XMLSerializer ser = new XMLSerializer(out, outForm);
            ser.serialize(el);
        } catch (IOException ioe) {
        }
    }

    public void serialize(OutputStream out, Element el) {
        serialize(out, this.outFormat, el);
    }

    // ****************
    // Serialize to Writer
    // ****************

    /**
     * Serialize xmlSource document to out writer using default OutputFormat.
     */
    public void serialize(Writer out, String xmlSource) {
        serialize(out, this.outFormat, xmlSource);
    }

    /**
     * Repeatedly replaces the "&amp;amp;" entity with a bare ampersand.
     */
    public String dequoteToXML(String s) {
        // Each pass removes one "amp;", so "&amp;amp;amp;" takes three passes to become "&". Null
        // yields an empty string.
        if (s == null) {
            return "";
        }

        String result = s;
        int lastIndex = result.indexOf("&amp;");

        while (lastIndex != -1) {
            StringBuffer sb = new StringBuffer(result);
            // Five is the length of "&amp;", and replacing it with "&" keeps the ampersand while
            // dropping "amp;". The next search starts again from the beginning because the result
            // can form a new match at the same index.
            sb.replace(lastIndex, lastIndex + 5, "&");
            result = sb.toString();
            lastIndex = result.indexOf("&amp;");
        }

        return result;
    }

    /**
     * Escapes only ampersands. The characters <, > and quotes pass through unchanged because the
     * result is parsed as markup. Null yields an empty string.
     */
    public String quoteToXML(String s) {
        if (s == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        int len = s.length();

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);

            switch (c) {
            case '&':
                sb.append("&amp;");

                break;

            default:
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Serialize xmlSource document to out writer using outForm OutputFormat.
     */
    public void serialize(Writer out, OutputFormat outForm, String xmlSource) {
        // Works like the stream overload except that the whitespace reflection step is not done
        // here. Parse and configuration errors leave out untouched, and I/O errors are swallowed.
        try {
            DocumentBuilderFactory docBuildFact = DocumentBuilderFactory.newInstance();
            docBuildFact.setNamespaceAware(true);
            disableExternalEntities(docBuildFact);

            DocumentBuilder docBuild = docBuildFact.newDocumentBuilder();
            Document doc = docBuild.parse(
                new InputSource(new StringReader(quoteToXML(dequoteToXML(xmlSource)))));
            XMLSerializer ser = new XMLSerializer(out, outForm);
            ser.serialize(doc);
        } catch (ParserConfigurationException pce) {
        } catch (IOException ioe) {
        } catch (SAXException se) {
        }
    }

    /**
     * Serialize document to out writer.
     */
    public void serialize(Writer out, OutputFormat outForm, Document doc) {
        try {
            XMLSerializer ser = new XMLSerializer(out, outForm);
            ser.serialize(doc);
        } catch (IOException ioe) {
        }
    }

    /**
     * Serialize document to out writer using default OutputFormat.
     */
    public void serialize(Writer out, Document doc) {
        serialize(out, this.outFormat, doc);
    }

    // ****************
    // Serialize to String
    // ****************

    /**
     * Serialize document with outForm OutputFormat to String object.
     */
    public String serialize(OutputFormat outForm, Document doc) {
        // Errors inside are swallowed, so the caller gets whatever reached sw, possibly an empty
        // string.
        StringWriter sw = new StringWriter();
        serialize(sw, outForm, doc);

        return sw.toString();
    }

    /**
     * Serialize document to String object.
     */
    public String serialize(Document doc) {
        return serialize(this.outFormat, doc);
    }

    /**
     * Serialize element with outForm OutputFormat to out writer.
     */
    public void serialize(Writer out, OutputFormat outForm, Element el) {
        try {
            XMLSerializer ser = new XMLSerializer(out, outForm);
            ser.serialize(el);
        } catch (IOException ioe) {
        }
    }

    /**
     * Serialize element to out writer.
     */
    public void serialize(Writer out, Element el) {
        serialize(out, this.outFormat, el);
    }

    // ****************
    // Serialize to String
    // ****************

    /**
     * Serialize element with outForm OutputFormat to String object.
     */
    public String serialize(OutputFormat outForm, Element el) {
        StringWriter sw = new StringWriter();
        serialize(sw, outForm, el);

        return sw.toString();
    }

    /**
     * Serialize element to String object.
     */
    public String serialize(Element el) {
        return serialize(this.outFormat, el);
    }

    /**
     * Serialize xmlSource document with default OutputFormat to String object.
     */
    public String serialize(String xmlSource) {
        return (serialize(this.outFormat, xmlSource));
    }

    /**
     * Serialize xmlSource document with outForm OutputFormat to String object.
     */
    public String serialize(OutputFormat outForm, String xmlSource) {
        StringWriter sw = new StringWriter();
        // A source that fails to parse writes nothing, so this returns an empty string.
        serialize(sw, outForm, xmlSource);

        return sw.toString();
    }

    /**
     * Serialize xmlSource document to String object.
     */
    public String serialize(StringBuffer buffer) {
        // A null buffer throws NullPointerException from toString.
        return (serialize(this.outFormat, buffer.toString()));
    }

    public String serialize(OutputFormat outForm, StringBuffer buffer) {
        return (serialize(outForm, buffer.toString()));
    }

    /**
     * Changes the shared default format, which affects every later default-format call on the
     * instance.
     */
    public void setLineWidth(int width) {
        this.outFormat.setLineWidth(width);
    }

    public void setIndent(int indent) {
        this.outFormat.setIndent(indent);
    }
}
