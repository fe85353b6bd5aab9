/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garnetor.wasp.serialization.xml.msnet;

class XMLEnumIterDeserializerClosure
{
}
