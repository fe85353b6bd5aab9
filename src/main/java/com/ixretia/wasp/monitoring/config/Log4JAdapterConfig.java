package com.ixretia.wasp.monitoring.config;

/**
 * Settings read by Log4JAdapter.init; a null category name there means the log4j root category is
 * used.
 */
public interface Log4JAdapterConfig extends EventListenerConfig {
    /** Returns the defauly log4j category name. */
    public String getDefaultCategoryName();
    /** Sets the defauly log4j category name. */
    public void setDefaultCategoryName(String defaultCategoryName);
    /** Returns the error log4j category name. */
    public String getDefaultErrorCategoryName();
    /** Sets the error log4j category name. */
    public void setDefaultErrorCategoryName(String defaultErrorCategoryName);
    /** Returns the true for writing stack traces, otherwise false.*/
    public boolean isWriteStackTraces();
    /** false for no writing stack traces.*/
    public void setWriteStackTraces(boolean writeStackTraces);
    /** Returns the path to log4j property file */
    public String getInitLog4jFromFile();
    /** Sets the path to log4j property file */
    public void setInitLog4jFromFile(String initLog4jFromFile);
}
