/*
 * JAXP factory that bypasses provider lookup: newInstance returns this class directly, and each
 * builder it makes receives the factory itself plus its attributes. Attributes and features are
 * kept in maps, and the location-aware flag is off unless set.
 */
package com.garnetor.xml;

import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

/**
 * JAXP DocumentBuilderFactory whose builders are LocationAwareDocumentBuilders; when location
 * aware, they record where each element was found.
 */
public class DocumentBuilderFactory extends javax.xml.parsers.DocumentBuilderFactory {

    private boolean locationAware;
    private final HashMap attributes = new HashMap();
    private final HashMap features = new HashMap();

    public static javax.xml.parsers.DocumentBuilderFactory newInstance() {
        return new DocumentBuilderFactory();
    }

    public boolean isLocationAware() {
        return locationAware;
    }

    public void setLocationAware(boolean locationAware) {
        this.locationAware = locationAware;
    }

    public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        try {
            // An empty attribute map is passed as null, so the builder receives null when no
            // attribute was set.
            return new LocationAwareDocumentBuilder(this, attributes.isEmpty() ? null : attributes);
        } catch (ParserConfigurationException e) {
            throw e;
        } catch (Exception e) {
            // Other failures while building are wrapped so callers only handle
            // ParserConfigurationException, with the original kept as cause.
            ParserConfigurationException pce = new ParserConfigurationException(e.getMessage());
            pce.initCause(e);
            throw pce;
        }
    }

    /** JAXP properties handed to the parsers of the builders */
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setFeature(String name, boolean value) {
        features.put(name, Boolean.valueOf(value));
    }

    public boolean getFeature(String name) {
        // A feature that was never set reads as false.
        return Boolean.TRUE.equals(features.get(name));
    }
}
