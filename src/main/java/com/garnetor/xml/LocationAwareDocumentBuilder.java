package com.garnetor.xml;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * LocationAwareDocumentBuilder adapts JAXP DocumentBuilder
 *
 */
public class LocationAwareDocumentBuilder extends DocumentBuilder {

  // Constants
  private static final Category log =
          Category.getCategory("com.garnetor.xml.LocationAwareDocumentBuilder");


  // Attributes
  private boolean isNamespaceAware = false;
  private boolean isValidating = false;
  private boolean locationAware = false;
  private EntityResolver entityResolver = null;
  private ErrorHandler errorHandler = null;

  private DocumentBuilder builder;
  private XMLReader xmlReader;
  private Transformer transformer;
  private Map locations;

  /**
   * JAXP platform specific constant for naming schema language
   */
  public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

  /**
   * W3C Datatypes (XMLSchema)
   */
  public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

  public static final String NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";

  public static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";


  // Constructors
  /**
   * Instantiates a new instance of LocationAwareDocumentBuilder.
   *
   * @param factory specifies if created DocumentBuilder will be aware of namespaces, validating and location aware.
   * @param newJAXPAttributes Map of attributes which are set to the parsers used by created DocumentBuilder.
   */
  public LocationAwareDocumentBuilder(DocumentBuilderFactory factory,
                                      HashMap newJAXPAttributes) throws SAXException,
                                                                        ParserConfigurationException,
                                                                        TransformerConfigurationException {
    // Flags are copied once, so later changes to the factory do not reach this builder.
    isValidating = factory.isValidating();
    isNamespaceAware = factory.isNamespaceAware();
    locationAware = factory.isLocationAware();
    if ( locationAware ) {
      // Any failure setting up the SAX parser or the identity transformer is caught. It clears
      // locationAware, and parse then uses the DOM builder instead.
      try {
        // try to use locationAware
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();

        saxFactory.setNamespaceAware( factory.isNamespaceAware() );
        // Reports xmlns attributes to the filter so the copied DOM keeps its namespace
        // declarations.
        saxFactory.setFeature( NAMESPACE_PREFIXES, true );
        saxFactory.setValidating( factory.isValidating() );

        SAXParser saxParser = saxFactory.newSAXParser();
        if ( newJAXPAttributes != null ) {
          Iterator iterator = newJAXPAttributes.keySet().iterator();
          while ( iterator.hasNext() ) {
            String property = (String)iterator.next();
            // An unrecognised property throws here and takes the DOM fallback.
            saxParser.setProperty( property, newJAXPAttributes.get( property ) );
          }
        }
        if ( isValidating ) {
          // Set after the caller's properties, so it overrides any value given for this key.
          saxParser.setProperty( JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA );
          this.setErrorHandler( new ErrorHandlerImpl() );
        }

        this.xmlReader = saxParser.getXMLReader();
        TransformerFactory transFactory = TransformerFactory.newInstance();
        // A transformer made without a stylesheet is an identity copy from SAX events into the DOM
        // result.
        transformer = transFactory.newTransformer();
      } catch ( Throwable t ) {
        // fall back to DOM parser
        locationAware = false;
      }
    }

    // Always built, even in location-aware mode, because parse needs it to create the empty target
    // Document.
    javax.xml.parsers.DocumentBuilderFactory builderFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    builderFactory.setNamespaceAware( factory.isNamespaceAware() );
    if ( newJAXPAttributes != null ) {
      Iterator iterator = newJAXPAttributes.keySet().iterator();
      while ( iterator.hasNext() ) {
        String property = (String)iterator.next();
        // Unlike the SAX branch, an unrecognised attribute is not caught here and fails the
        // constructor.
        builderFactory.setAttribute( property,
                                     newJAXPAttributes.get( property ) );
      }
    }

    if ( isValidating ) {
      builderFactory.setAttribute( JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA );
      builderFactory.setValidating( factory.isValidating() );
      this.setErrorHandler( new ErrorHandlerImpl() );
    }
    builder = builderFactory.newDocumentBuilder();
  }


  // implementation of abstract DocumentBuilder methods
  public Document parse(InputSource is) throws SAXException, IOException {
    return parse( is, null );
  }


  /**
   * Parse the content of the given InputSource into DOM document. If SAX-based 
   * location awareness is set to the builder, than location map is filled with 
   * SourceLocator instances for all elements with their path in the document 
   * hierarchy (using toString() method) as key. If underlying DocumentBuilder
   * is not aware, parse() is called only.
   *
   * @param is a valid InputSource - can't be null
   * @param locations Map in which SourceLocator instance will be referenced for each 
   * element in the document.
   * @return DOM Document
   */
  public Document parse(InputSource is, Map locations) throws SAXException, IOException {
    Document dom;
    if ( locationAware ) {
      // Only this branch checks for null; the other branch passes it to builder.parse.
      if ( is == null ) {
        throw new IllegalArgumentException( "InputSource cannot be null" );
      }
      LocationAwareXMLFilter xmlFilter = new LocationAwareXMLFilter( xmlReader,
                                                                     locations );
      if ( entityResolver != null ) {
        xmlFilter.setEntityResolver( entityResolver );
      }

      if ( errorHandler != null ) {
        xmlFilter.setErrorHandler( errorHandler );
      }
      SAXSource source = new SAXSource( xmlFilter,
                                        is );
      // The transform fills this empty document.
      dom = builder.newDocument();
      DOMResult result = new DOMResult( dom );
      try {
        transformer.transform( source,
                               result );
      } catch ( TransformerException e ) {
        // Unwrap SAXParseException if needed
        Throwable th = e.getException();
        // Rethrows the parser's own exception so callers keep its line and column. Otherwise the
        // new exception carries only the message, with no locator.
        if ( th != null && th instanceof SAXParseException ) {
          throw (SAXParseException)th;
        } else {
          throw new SAXParseException( e.getMessage(),
                                       null );
        }
      }
    } else {
      // Set on the shared builder at each parse, so the resolver and handler stay on it for later
      // calls.
      if ( entityResolver != null ) {
        builder.setEntityResolver( entityResolver );
      }
      if ( errorHandler != null ) {
        builder.setErrorHandler( errorHandler );
      }
      dom = builder.parse( is );
    }
    return dom;
  }


  public boolean isNamespaceAware() {
    return isNamespaceAware;
  }


  public boolean isValidating() {
    return isValidating;
  }


  /**
   * False when setup failed, even if the factory asked for location awareness.
   */
  public boolean isLocationAware() {
    return locationAware;
  }


  public void setEntityResolver(EntityResolver entityResolver) {
    this.entityResolver = entityResolver;
  }


  public void setErrorHandler(ErrorHandler errorHandler) {
    // Null is replaced by a DefaultHandler, which ignores warnings and errors but throws on fatal
    // errors. After any call, errorHandler is therefore never null.
    this.errorHandler = errorHandler == null ? new DefaultHandler() : errorHandler;
  }


  public Document newDocument() {
    return builder.newDocument();
  }


  public DOMImplementation getDOMImplementation() {
    return builder.getDOMImplementation();
  }

}
