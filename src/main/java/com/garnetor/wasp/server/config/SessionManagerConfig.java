/*
 * Holds a sweep interval and context TTL as primitive longs, and a default identity name and
 * password as strings, each with getter and setter.
 */
package com.garnetor.wasp.server.config;

public interface SessionManagerConfig {

    public long getSweepInterval();

    public void setSweepInterval(long value);

    public long getContextTTL();

    public void setContextTTL(long value);

    public String getDefaultIdentityName();

    public void setDefaultIdentityName(String value);

    public String getDefaultIdentityPassword();

    public void setDefaultIdentityPassword(String value);

}
