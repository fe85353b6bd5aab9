/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garnetor.wasp.serialization;

class SerializationRepositoryImpl$1
{
}
