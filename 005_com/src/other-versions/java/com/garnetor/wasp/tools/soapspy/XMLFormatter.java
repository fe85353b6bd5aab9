package com.garnetor.wasp.tools.soapspy;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Formats XML MetaData. The class uses the formatting mechanism provided
 * by Xerces. This class is NOT thread safe.
 *   
 *
 */
public class XMLFormatter
{

    /**
     * One shared instance, so setLineWidth and setIndent change the formatting for every caller.
     */
    private static XMLFormatter defaultInstance = null;

    /**
     * Public and shared, so a change made here applies to all later serialize calls.
     */
    public OutputFormat outFormat = null;

    private XMLFormatter()
    {
        this.outFormat = new OutputFormat();
        // Indents by 4 spaces and wraps at 80 columns.
        outFormat.setIndent(4);
        outFormat.setStandalone(true);
        outFormat.setOmitComments(false);
        outFormat.setOmitDocumentType(false);
        outFormat.setOmitXMLDeclaration(false);
        // Whitespace in the input is not preserved, so the serializer is free to reflow it.
        outFormat.setPreserveSpace(false);

        outFormat.setLineWidth(80);
    }

    /**
     * Singleton.
     * 
     * @return
     */
    public static XMLFormatter getInstance()
    {
        // Lazy creation without synchronization, in line with the class not being thread safe.
        if (defaultInstance == null)
        {
            defaultInstance = new XMLFormatter();
        }
        return defaultInstance;
    }

    private static void serialize(Writer out, OutputFormat outForm, String xmlSource)
    {
        Document doc;

        // IOExceptions from writing are dropped. With the StringWriter used by serialize(String),
        // writes do not fail.
        try
        {
            try
            {
                // Construct the DocumentBuilderFactory
                DocumentBuilderFactory docBuildFact = DocumentBuilderFactory.newInstance();

                // enable namespace support
                docBuildFact.setNamespaceAware(true);

                // do not resolve external entities or load external DTDs
                try
                {
                    // Keeps the parser from fetching external entities or DTDs while formatting. A
                    // parser that rejects a feature keeps its default for it.
                    docBuildFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    docBuildFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    docBuildFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                }
                catch (ParserConfigurationException pce)
                {
                    // feature not supported by this parser
                }

                // Construct the Document
                DocumentBuilder docBuild = docBuildFact.newDocumentBuilder();
                doc = docBuild.parse(new InputSource(new StringReader(xmlSource)));
            }
            catch (Exception e)
            {
                // On any parse failure the input is written out unchanged, so malformed XML or
                // non-XML text comes back as it was.
                out.write(xmlSource);
                return;
            }

            // Construct the XMLSerializer
            XMLSerializer ser = new XMLSerializer(out, outForm);

            // Serialize to the output-stream
            ser.serialize(doc);

        }
        catch (IOException iox)
        {
            // A severe error occurred
            // NOOP
        }
    }

    public String serialize(String xmlSource)
    {

        return serialize(outFormat, xmlSource);
    }

    private static String serialize(OutputFormat outForm, String xmlSource)
    {
        StringWriter sw = new StringWriter();
        serialize(sw, outForm, xmlSource);

        return sw.toString();
    }

    /**
     * Change the line width used by the XMLFormatter.
     * 
     * @param width
     */
    public void setLineWidth(int width)
    {
        this.outFormat.setLineWidth(width);
    }

    /**
     * Change the indentation used by the XMLFormatter.
     * 
     * @param indent
     */
    public void setIndent(int indent)
    {
        this.outFormat.setIndent(indent);
    }
} //XMLFormatter
