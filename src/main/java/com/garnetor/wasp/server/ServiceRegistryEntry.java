package com.garnetor.wasp.server;

/** Class storing service info. */
class ServiceRegistryEntry  {
    public String id;
    public Object implementationObject;
    /** The time to live of the instance in seconds. */
    public long ttl;
    /** When the ttl expires - the time is in UTC seconds. */
     public long expireTime;
}
