package com.garnetor.wasp.jndi;

/**
 * Interface of the JNDI connector endpoint: the JNDI service and the result sets it passes to
 * clients by reference (instances of the endpoint), read as column names and rows in text.
 */
public interface MultiResultSet extends JNDIService {

    /**
     * Labels of the columns, in order.
     */
    String[] getColumnNames() throws JNDIServiceException;

    /**
     * The rows not read yet, each as the text of its columns (null for SQL NULL).
     */
    String[][] getRows() throws JNDIServiceException;

    /**
     * Closes the result set on the server.
     */
    void close() throws JNDIServiceException;
}
