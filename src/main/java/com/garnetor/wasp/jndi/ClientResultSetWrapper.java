/*
 * Presents a remote MultiResultSet as a java.sql.ResultSet on the client. rows() reads the remote
 * column names and string rows once, closes the remote set and copies the data into a CachedRowSet
 * whose columns are all VARCHAR. It caches that row set, and every ResultSet method delegates to
 * it. A wrapper built from a Reference waits until its first call to do this, while one built from
 * a MultiResultSet reads at construction. After the copy, no call reaches the remote side again.
 */
package com.garnetor.wasp.jndi;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.garnetor.wasp.serialization.Reference;

/**
 * Client side of a result set passed by reference: the rows of the remote MultiResultSet, read
 * once into a local read-only row set that answers the ResultSet calls.
 */
public class ClientResultSetWrapper implements ResultSet {

    /**
     * Source of the remote set for the deferred constructor; only rows() reads it, and only while
     * remote is null.
     */
    private Reference reference;
    /**
     * Set by the constructor or resolved from reference; rows() closes it once its data is copied.
     */
    private MultiResultSet remote;
    /**
     * The local copy; null until rows() succeeds, then fixed for the life of the wrapper.
     */
    private CachedRowSet rows;

    /**
     * Wraps a reference whose value (the remote result set) is set later.
     */
    public ClientResultSetWrapper(Reference reference) throws SQLException {
        // Nothing is fetched here; the reference may still be unresolved, which rows() checks on
        // first use.
        this.reference = reference;
    }

    public ClientResultSetWrapper(MultiResultSet remote) throws SQLException {
        this.remote = remote;
        // Reads eagerly, so a failing remote set shows up as an SQLException from the constructor.
        rows();
    }

    /**
     * Builds the local copy on first use and returns the cached one afterwards. A failed attempt
     * leaves rows null, so the next call tries again.
     */
    private CachedRowSet rows() throws SQLException {
        if (rows != null) {
            return rows;
        }
        if (remote == null) {
            // An unresolved reference gives an SQLException; because remote stays null, a later
            // call can retry once the value has been set.
            remote = (MultiResultSet) reference.getObjectValue();
            if (remote == null) {
                throw new SQLException("The result set reference is not resolved");
            }
        }
        try {
            String[] names = remote.getColumnNames();
            String[][] data = remote.getRows();
            // The remote set is closed as soon as the names and rows are in hand; from here on
            // only local data is used.
            remote.close();
            RowSetMetaDataImpl md = new RowSetMetaDataImpl();
            // Column indexes are 1-based, so name i goes to column i + 1; for example, names ID
            // and NAME become columns 1 and 2.
            md.setColumnCount(names.length);
            for (int i = 0; i < names.length; i++) {
                md.setColumnName(i + 1, names[i]);
                // The label equals the name, so label-based getters and findColumn find a column
                // by its remote name.
                md.setColumnLabel(i + 1, names[i]);
                // Every column is VARCHAR because the remote rows are strings; numeric or date
                // getters rely on the row set to convert them.
                md.setColumnType(i + 1, Types.VARCHAR);
            }
            CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
            crs.setMetaData(md);
            // A null or empty data array gives a row set with columns but no rows.
            for (int r = 0; data != null && r < data.length; r++) {
                // Before each insert the cursor moves past the last row, and moveToCurrentRow
                // below leaves the insert row again for the next pass.
                crs.afterLast();
                crs.moveToInsertRow();
                // Exactly names.length cells are read from each row; a shorter row throws an index
                // exception, which the RuntimeException branch turns into an SQLException.
                for (int c = 0; c < names.length; c++) {
                    crs.updateString(c + 1, data[r][c]);
                }
                crs.insertRow();
                crs.moveToCurrentRow();
            }
            // The copy is returned positioned before the first row, as a fresh result set is.
            crs.beforeFirst();
            crs.setReadOnly(true);
            // Cached only after the whole copy has succeeded.
            rows = crs;
            return rows;
        } catch (JNDIServiceException e) {
            throw new SQLException(e.getMessage());
        } catch (RuntimeException e) {
            throw new SQLException(e.toString());
        }
    }

    /**
     * From here on, each method calls rows() first and passes its arguments on unchanged, so the
     * first call of any kind, even a getter, triggers the remote read.
     */
    public boolean absolute(int row) throws SQLException { return rows().absolute(row); }
    /**
     * Cursor moves work on the local copy only; scrolling backwards or to absolute positions needs
     * no new remote access.
     */
    public void afterLast() throws SQLException { rows().afterLast(); }
    public void beforeFirst() throws SQLException { rows().beforeFirst(); }
    public void cancelRowUpdates() throws SQLException { rows().cancelRowUpdates(); }
    public void clearWarnings() throws SQLException { rows().clearWarnings(); }
    /**
     * On a deferred wrapper that has not been used yet, close() first fetches and copies the
     * remote rows and then closes the local copy; an unresolved reference makes close() throw.
     */
    public void close() throws SQLException { rows().close(); }
    public void deleteRow() throws SQLException { rows().deleteRow(); }
    /**
     * Matches against the labels set in rows(), which equal the remote column names.
     */
    public int findColumn(String columnLabel) throws SQLException { return rows().findColumn(columnLabel); }
    public boolean first() throws SQLException { return rows().first(); }
    /**
     * Array, stream, Blob and Clob getters hand the VARCHAR column to the row set; whatever it
     * returns or throws for such a column reaches the caller.
     */
    public Array getArray(String columnLabel) throws SQLException { return rows().getArray(columnLabel); }
    public Array getArray(int columnIndex) throws SQLException { return rows().getArray(columnIndex); }
    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException { return rows().getAsciiStream(columnLabel); }
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException { return rows().getAsciiStream(columnIndex); }
    /**
     * Overloads that take a scale or a Calendar pass those values through untouched.
     */
    public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return rows().getBigDecimal(columnLabel, scale); }
    public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException { return rows().getBigDecimal(columnLabel); }
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return rows().getBigDecimal(columnIndex, scale); }
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException { return rows().getBigDecimal(columnIndex); }
    public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException { return rows().getBinaryStream(columnLabel); }
    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException { return rows().getBinaryStream(columnIndex); }
    public Blob getBlob(String columnLabel) throws SQLException { return rows().getBlob(columnLabel); }
    public Blob getBlob(int columnIndex) throws SQLException { return rows().getBlob(columnIndex); }
    /**
     * For a label, the row set resolves the column as findColumn does; for an index, valid columns
     * run from 1 to the remote column count.
     */
    public boolean getBoolean(String columnLabel) throws SQLException { return rows().getBoolean(columnLabel); }
    public boolean getBoolean(int columnIndex) throws SQLException { return rows().getBoolean(columnIndex); }
    public byte getByte(String columnLabel) throws SQLException { return rows().getByte(columnLabel); }
    public byte getByte(int columnIndex) throws SQLException { return rows().getByte(columnIndex); }
    public byte[] getBytes(String columnLabel) throws SQLException { return rows().getBytes(columnLabel); }
    public byte[] getBytes(int columnIndex) throws SQLException { return rows().getBytes(columnIndex); }
    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException { return rows().getCharacterStream(columnLabel); }
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException { return rows().getCharacterStream(columnIndex); }
    public Clob getClob(String columnLabel) throws SQLException { return rows().getClob(columnLabel); }
    public Clob getClob(int columnIndex) throws SQLException { return rows().getClob(columnIndex); }
    /**
     * Concurrency, holdability and cursor name are those of the CachedRowSet, not of the remote
     * set.
     */
    public int getConcurrency() throws SQLException { return rows().getConcurrency(); }
    public String getCursorName() throws SQLException { return rows().getCursorName(); }
    /**
     * Date, time and timestamp values come from the stored string through the row set; the
     * Calendar variants pass the calendar along.
     */
    public Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException { return rows().getDate(columnLabel, cal); }
    public Date getDate(String columnLabel) throws SQLException { return rows().getDate(columnLabel); }
    public Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException { return rows().getDate(columnIndex, cal); }
    public Date getDate(int columnIndex) throws SQLException { return rows().getDate(columnIndex); }
    public double getDouble(String columnLabel) throws SQLException { return rows().getDouble(columnLabel); }
    public double getDouble(int columnIndex) throws SQLException { return rows().getDouble(columnIndex); }
    /**
     * Fetch settings change nothing about how rows arrive, since rows() has already copied every
     * row.
     */
    public int getFetchDirection() throws SQLException { return rows().getFetchDirection(); }
    public int getFetchSize() throws SQLException { return rows().getFetchSize(); }
    public float getFloat(String columnLabel) throws SQLException { return rows().getFloat(columnLabel); }
    public float getFloat(int columnIndex) throws SQLException { return rows().getFloat(columnIndex); }
    public int getHoldability() throws SQLException { return rows().getHoldability(); }
    /**
     * Because the columns hold strings, getInt on a cell holding 42 depends on the row set parsing
     * that string to 42.
     */
    public int getInt(String columnLabel) throws SQLException { return rows().getInt(columnLabel); }
    public int getInt(int columnIndex) throws SQLException { return rows().getInt(columnIndex); }
    public long getLong(String columnLabel) throws SQLException { return rows().getLong(columnLabel); }
    public long getLong(int columnIndex) throws SQLException { return rows().getLong(columnIndex); }
    /**
     * Returns the RowSetMetaDataImpl filled in rows(), which has only the column count, names,
     * labels and VARCHAR types.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return rows().getMetaData(); }
    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException { return rows().getNCharacterStream(columnLabel); }
    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException { return rows().getNCharacterStream(columnIndex); }
    public NClob getNClob(String columnLabel) throws SQLException { return rows().getNClob(columnLabel); }
    public NClob getNClob(int columnIndex) throws SQLException { return rows().getNClob(columnIndex); }
    public String getNString(String columnLabel) throws SQLException { return rows().getNString(columnLabel); }
    public String getNString(int columnIndex) throws SQLException { return rows().getNString(columnIndex); }
    /**
     * The typed and map overloads also go straight to the row set, with no mapping of their own.
     */
    public Object getObject(String columnLabel, Class type) throws SQLException { return rows().getObject(columnLabel, type); }
    public Object getObject(String columnLabel, java.util.Map map) throws SQLException { return rows().getObject(columnLabel, map); }
    public Object getObject(String columnLabel) throws SQLException { return rows().getObject(columnLabel); }
    public Object getObject(int columnIndex, Class type) throws SQLException { return rows().getObject(columnIndex, type); }
    public Object getObject(int columnIndex, java.util.Map map) throws SQLException { return rows().getObject(columnIndex, map); }
    /**
     * Returns what the row set holds for the column, which was stored through updateString.
     */
    public Object getObject(int columnIndex) throws SQLException { return rows().getObject(columnIndex); }
    public Ref getRef(String columnLabel) throws SQLException { return rows().getRef(columnLabel); }
    public Ref getRef(int columnIndex) throws SQLException { return rows().getRef(columnIndex); }
    public RowId getRowId(String columnLabel) throws SQLException { return rows().getRowId(columnLabel); }
    public RowId getRowId(int columnIndex) throws SQLException { return rows().getRowId(columnIndex); }
    /**
     * Row numbers count within the local copy, starting at 1 for the first remote row.
     */
    public int getRow() throws SQLException { return rows().getRow(); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { return rows().getSQLXML(columnLabel); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { return rows().getSQLXML(columnIndex); }
    public short getShort(String columnLabel) throws SQLException { return rows().getShort(columnLabel); }
    public short getShort(int columnIndex) throws SQLException { return rows().getShort(columnIndex); }
    public Statement getStatement() throws SQLException { return rows().getStatement(); }
    /**
     * All columns are VARCHAR, so this reads a cell as it was copied, with no type conversion in
     * between.
     */
    public String getString(String columnLabel) throws SQLException { return rows().getString(columnLabel); }
    public String getString(int columnIndex) throws SQLException { return rows().getString(columnIndex); }
    public Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException { return rows().getTime(columnLabel, cal); }
    public Time getTime(String columnLabel) throws SQLException { return rows().getTime(columnLabel); }
    public Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException { return rows().getTime(columnIndex, cal); }
    public Time getTime(int columnIndex) throws SQLException { return rows().getTime(columnIndex); }
    public Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException { return rows().getTimestamp(columnLabel, cal); }
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return rows().getTimestamp(columnLabel); }
    public Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException { return rows().getTimestamp(columnIndex, cal); }
    public Timestamp getTimestamp(int columnIndex) throws SQLException { return rows().getTimestamp(columnIndex); }
    /**
     * The result set type is that of the CachedRowSet, so scrolling does not depend on how the
     * remote set was read.
     */
    public int getType() throws SQLException { return rows().getType(); }
    public java.net.URL getURL(String columnLabel) throws SQLException { return rows().getURL(columnLabel); }
    public java.net.URL getURL(int columnIndex) throws SQLException { return rows().getURL(columnIndex); }
    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException { return rows().getUnicodeStream(columnLabel); }
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException { return rows().getUnicodeStream(columnIndex); }
    /**
     * Warnings, like clearWarnings above, concern only the local row set.
     */
    public SQLWarning getWarnings() throws SQLException { return rows().getWarnings(); }
    /**
     * Row inserts, updates and deletes touch only the local copy; the remote set is already closed
     * and this class sends nothing back.
     */
    public void insertRow() throws SQLException { rows().insertRow(); }
    public boolean isAfterLast() throws SQLException { return rows().isAfterLast(); }
    public boolean isBeforeFirst() throws SQLException { return rows().isBeforeFirst(); }
    /**
     * This also calls rows(), so asking a deferred wrapper that has never been read whether it is
     * closed performs the remote read.
     */
    public boolean isClosed() throws SQLException { return rows().isClosed(); }
    public boolean isFirst() throws SQLException { return rows().isFirst(); }
    public boolean isLast() throws SQLException { return rows().isLast(); }
    /**
     * isWrapperFor and unwrap answer for the CachedRowSet, not for this wrapper class.
     */
    public boolean isWrapperFor(Class iface) throws SQLException { return rows().isWrapperFor(iface); }
    public boolean last() throws SQLException { return rows().last(); }
    public void moveToCurrentRow() throws SQLException { rows().moveToCurrentRow(); }
    public void moveToInsertRow() throws SQLException { rows().moveToInsertRow(); }
    /**
     * After rows() the cursor sits before the first row, so the first next() returns true only
     * when data held at least one row.
     */
    public boolean next() throws SQLException { return rows().next(); }
    public boolean previous() throws SQLException { return rows().previous(); }
    public void refreshRow() throws SQLException { rows().refreshRow(); }
    /**
     * Relative moves are counted in local rows; for example, relative(-1) from row 3 goes to row
     * 2.
     */
    public boolean relative(int offset) throws SQLException { return rows().relative(offset); }
    public boolean rowDeleted() throws SQLException { return rows().rowDeleted(); }
    public boolean rowInserted() throws SQLException { return rows().rowInserted(); }
    public boolean rowUpdated() throws SQLException { return rows().rowUpdated(); }
    public void setFetchDirection(int direction) throws SQLException { rows().setFetchDirection(direction); }
    public void setFetchSize(int fetchSize) throws SQLException { rows().setFetchSize(fetchSize); }
    public Object unwrap(Class iface) throws SQLException { return rows().unwrap(iface); }
    /**
     * The update methods below change the current row or the insert row of the local copy; the
     * column types set in rows() stay VARCHAR.
     */
    public void updateArray(String columnLabel, Array x) throws SQLException { rows().updateArray(columnLabel, x); }
    public void updateArray(int columnIndex, Array x) throws SQLException { rows().updateArray(columnIndex, x); }
    /**
     * The int and long length overloads are kept apart so that each reaches the matching row set
     * method.
     */
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { rows().updateAsciiStream(columnLabel, x, length); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { rows().updateAsciiStream(columnLabel, x, length); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException { rows().updateAsciiStream(columnLabel, x); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { rows().updateAsciiStream(columnIndex, x, length); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { rows().updateAsciiStream(columnIndex, x, length); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException { rows().updateAsciiStream(columnIndex, x); }
    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException { rows().updateBigDecimal(columnLabel, x); }
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException { rows().updateBigDecimal(columnIndex, x); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { rows().updateBinaryStream(columnLabel, x, length); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { rows().updateBinaryStream(columnLabel, x, length); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException { rows().updateBinaryStream(columnLabel, x); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { rows().updateBinaryStream(columnIndex, x, length); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { rows().updateBinaryStream(columnIndex, x, length); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException { rows().updateBinaryStream(columnIndex, x); }
    /**
     * Stream-based updates read the given stream through the row set; this class neither reads nor
     * closes it.
     */
    public void updateBlob(String columnLabel, java.io.InputStream x, long length) throws SQLException { rows().updateBlob(columnLabel, x, length); }
    public void updateBlob(String columnLabel, java.io.InputStream x) throws SQLException { rows().updateBlob(columnLabel, x); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { rows().updateBlob(columnLabel, x); }
    public void updateBlob(int columnIndex, java.io.InputStream x, long length) throws SQLException { rows().updateBlob(columnIndex, x, length); }
    public void updateBlob(int columnIndex, java.io.InputStream x) throws SQLException { rows().updateBlob(columnIndex, x); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { rows().updateBlob(columnIndex, x); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { rows().updateBoolean(columnLabel, x); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { rows().updateBoolean(columnIndex, x); }
    public void updateByte(String columnLabel, byte x) throws SQLException { rows().updateByte(columnLabel, x); }
    public void updateByte(int columnIndex, byte x) throws SQLException { rows().updateByte(columnIndex, x); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { rows().updateBytes(columnLabel, x); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { rows().updateBytes(columnIndex, x); }
    public void updateCharacterStream(String columnLabel, java.io.Reader x, int length) throws SQLException { rows().updateCharacterStream(columnLabel, x, length); }
    public void updateCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException { rows().updateCharacterStream(columnLabel, x, length); }
    public void updateCharacterStream(String columnLabel, java.io.Reader x) throws SQLException { rows().updateCharacterStream(columnLabel, x); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException { rows().updateCharacterStream(columnIndex, x, length); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { rows().updateCharacterStream(columnIndex, x, length); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { rows().updateCharacterStream(columnIndex, x); }
    public void updateClob(String columnLabel, java.io.Reader x, long length) throws SQLException { rows().updateClob(columnLabel, x, length); }
    public void updateClob(String columnLabel, java.io.Reader x) throws SQLException { rows().updateClob(columnLabel, x); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { rows().updateClob(columnLabel, x); }
    public void updateClob(int columnIndex, java.io.Reader x, long length) throws SQLException { rows().updateClob(columnIndex, x, length); }
    public void updateClob(int columnIndex, java.io.Reader x) throws SQLException { rows().updateClob(columnIndex, x); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { rows().updateClob(columnIndex, x); }
    /**
     * Typed updates store into a VARCHAR column; how the value is kept is up to the row set.
     */
    public void updateDate(String columnLabel, Date x) throws SQLException { rows().updateDate(columnLabel, x); }
    public void updateDate(int columnIndex, Date x) throws SQLException { rows().updateDate(columnIndex, x); }
    public void updateDouble(String columnLabel, double x) throws SQLException { rows().updateDouble(columnLabel, x); }
    public void updateDouble(int columnIndex, double x) throws SQLException { rows().updateDouble(columnIndex, x); }
    public void updateFloat(String columnLabel, float x) throws SQLException { rows().updateFloat(columnLabel, x); }
    public void updateFloat(int columnIndex, float x) throws SQLException { rows().updateFloat(columnIndex, x); }
    public void updateInt(String columnLabel, int x) throws SQLException { rows().updateInt(columnLabel, x); }
    public void updateInt(int columnIndex, int x) throws SQLException { rows().updateInt(columnIndex, x); }
    public void updateLong(String columnLabel, long x) throws SQLException { rows().updateLong(columnLabel, x); }
    public void updateLong(int columnIndex, long x) throws SQLException { rows().updateLong(columnIndex, x); }
    public void updateNCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException { rows().updateNCharacterStream(columnLabel, x, length); }
    public void updateNCharacterStream(String columnLabel, java.io.Reader x) throws SQLException { rows().updateNCharacterStream(columnLabel, x); }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { rows().updateNCharacterStream(columnIndex, x, length); }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { rows().updateNCharacterStream(columnIndex, x); }
    public void updateNClob(String columnLabel, java.io.Reader x, long length) throws SQLException { rows().updateNClob(columnLabel, x, length); }
    public void updateNClob(String columnLabel, java.io.Reader x) throws SQLException { rows().updateNClob(columnLabel, x); }
    public void updateNClob(String columnLabel, NClob x) throws SQLException { rows().updateNClob(columnLabel, x); }
    public void updateNClob(int columnIndex, java.io.Reader x, long length) throws SQLException { rows().updateNClob(columnIndex, x, length); }
    public void updateNClob(int columnIndex, java.io.Reader x) throws SQLException { rows().updateNClob(columnIndex, x); }
    public void updateNClob(int columnIndex, NClob x) throws SQLException { rows().updateNClob(columnIndex, x); }
    public void updateNString(String columnLabel, String x) throws SQLException { rows().updateNString(columnLabel, x); }
    public void updateNString(int columnIndex, String x) throws SQLException { rows().updateNString(columnIndex, x); }
    /**
     * Clears the cell of the current row or the insert row in the local copy.
     */
    public void updateNull(String columnLabel) throws SQLException { rows().updateNull(columnLabel); }
    public void updateNull(int columnIndex) throws SQLException { rows().updateNull(columnIndex); }
    /**
     * scaleOrLength is handed on unchanged.
     */
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { rows().updateObject(columnLabel, x, scaleOrLength); }
    public void updateObject(String columnLabel, Object x) throws SQLException { rows().updateObject(columnLabel, x); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { rows().updateObject(columnIndex, x, scaleOrLength); }
    public void updateObject(int columnIndex, Object x) throws SQLException { rows().updateObject(columnIndex, x); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { rows().updateRef(columnLabel, x); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { rows().updateRef(columnIndex, x); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { rows().updateRowId(columnLabel, x); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { rows().updateRowId(columnIndex, x); }
    /**
     * Commits pending updates of the current row into the local copy only.
     */
    public void updateRow() throws SQLException { rows().updateRow(); }
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { rows().updateSQLXML(columnLabel, x); }
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { rows().updateSQLXML(columnIndex, x); }
    public void updateShort(String columnLabel, short x) throws SQLException { rows().updateShort(columnLabel, x); }
    public void updateShort(int columnIndex, short x) throws SQLException { rows().updateShort(columnIndex, x); }
    /**
     * The same call rows() used to fill the copy, here applied by the caller to the current row or
     * the insert row.
     */
    public void updateString(String columnLabel, String x) throws SQLException { rows().updateString(columnLabel, x); }
    public void updateString(int columnIndex, String x) throws SQLException { rows().updateString(columnIndex, x); }
    public void updateTime(String columnLabel, Time x) throws SQLException { rows().updateTime(columnLabel, x); }
    public void updateTime(int columnIndex, Time x) throws SQLException { rows().updateTime(columnIndex, x); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { rows().updateTimestamp(columnLabel, x); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { rows().updateTimestamp(columnIndex, x); }
    /**
     * Reports whether the last getter on the row set read an SQL NULL. Every getter goes to that
     * same cached row set, so the answer matches the last getter called on this wrapper.
     */
    public boolean wasNull() throws SQLException { return rows().wasNull(); }
}
