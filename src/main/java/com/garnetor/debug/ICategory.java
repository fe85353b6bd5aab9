package com.garnetor.debug;

/**
 * A logging back end behind Category (CategoryLog4J is the one the program uses).
 */
public interface ICategory {

    void debug(Object message);

    void debug(String message, Throwable t);

    void info(Object message);

    void info(String message, Throwable t);

    void warn(Object message);

    void warn(String message, Throwable t);

    void error(Object message);

    void error(String message, Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    /**
     * Lets callers skip building a debug message that would be dropped; IndentCategory checks it
     * before indenting.
     */
    void assertLog(boolean assertion, String msg);

    String getName();
}
