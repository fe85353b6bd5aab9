/*
 * Settings one schema document passes to every parser of its contents.
 */
package com.garnetor.xml.schema.parser;

public class SchemaParserParams
{

    public String targetNamespace;
    public String chameleonNamespace;
    public boolean elementFormDefault;
    public boolean attributeFormDefault;

    public SchemaParserParams()
    {
    }
}
