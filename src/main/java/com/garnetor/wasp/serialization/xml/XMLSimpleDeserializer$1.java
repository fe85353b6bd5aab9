/*
 * Empty package-private class with no members or behaviour.
 */
package com.garnetor.wasp.serialization.xml;

class XMLSimpleDeserializer$1 {}
