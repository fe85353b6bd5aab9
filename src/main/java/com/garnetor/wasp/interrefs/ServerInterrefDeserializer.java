package com.garnetor.wasp.interrefs;

/**
 * Interface reference deserializer used while a service processes a request: the reference
 * structure is read as on the client and turned into a proxy of the referenced service.
 */
public class ServerInterrefDeserializer extends ClientInterrefDeserializer {
}
