package org.garnetor.xml.schema;

/**
 * Represents the internal structure of simpleContent, simpleContentModification,
 * complexContent or complexContentModification element in XML Schema.
 * 
 */
public abstract class Extension {
}
