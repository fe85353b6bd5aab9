/*
 * Wraps one JDBC result set and hands its column labels and rows to clients as plain strings,
 * wrapping every SQLException in a JNDIServiceException. getRows advances the shared cursor to the
 * end, so a second call returns only rows read since, usually none. lookup and narrow always
 * throw.
 */
package com.garnetor.wasp.jndi;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Server side of a result set passed by reference: reads the wrapped result set for clients; as
 * an instance of the JNDI endpoint it looks nothing up.
 */
public class ServerResultSetWrapper implements MultiResultSet {

    /**
     * The one cursor behind every read and close; its position carries over between getRows calls.
     */
    private ResultSet resultSet;

    public ServerResultSetWrapper(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public Object lookup(String name) throws JNDIServiceException {
        throw new JNDIServiceException("A result set looks nothing up");
    }

    public Object narrow(Object o, String className) throws JNDIServiceException {
        throw new JNDIServiceException("A result set narrows nothing");
    }

    public String[] getColumnNames() throws JNDIServiceException {
        try {
            ResultSetMetaData md = resultSet.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                // JDBC numbers columns from 1, so slot i holds column i + 1; the label shows an
                // SQL alias where one is given.
                names[i] = md.getColumnLabel(i + 1);
            }
            return names;
        } catch (SQLException e) {
            throw new JNDIServiceException(e);
        }
    }

    public String[][] getRows() throws JNDIServiceException {
        try {
            // The column count is read once and fixes the length of every row array.
            int columns = resultSet.getMetaData().getColumnCount();
            List rows = new ArrayList();
            // Stops when next() returns false, so an empty or already consumed result set gives a
            // zero-length array, not null.
            while (resultSet.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    // getString gives null for SQL NULL, so entries of a row may be null.
                    row[i] = resultSet.getString(i + 1);
                }
                rows.add(row);
            }
            // The raw list is copied into a typed array so the cast to String[][] holds.
            return (String[][]) rows.toArray(new String[rows.size()][]);
        } catch (SQLException e) {
            throw new JNDIServiceException(e);
        }
    }

    public void close() throws JNDIServiceException {
        try {
            // After this, further reads fail with a wrapped SQLException from the driver.
            resultSet.close();
        } catch (SQLException e) {
            throw new JNDIServiceException(e);
        }
    }
}
