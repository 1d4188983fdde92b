/*
 * Declares a statement that callers fill through the set methods and then run as an update, a
 * batch, a call or a query that yields a Row or Rows. Output parameters are declared with
 * registerOutParameter and read back by column through the get methods.
 */
package com.lanvadex.airspeed;

import java.sql.SQLXML;
import java.util.Date;

/**
 * Values are bound by column index through the set methods.
 */
public interface Statement {

    public void executeUpdate() throws Exception;

    /**
     * Unlike executeUpdate, this variant hands an int result back to the caller.
     */
    public int executeUpdates() throws Exception;

    public Row getRow() throws Exception;

    public Rows getRows() throws Exception;

    public Rows getUnlocalizedRows() throws Exception;

    public Rows getRows(String blobColumn) throws Exception;

    public void setBoolean(int column, boolean data) throws Exception;

    public void setDate(int column, Date data) throws Exception;

    public void setLong(int column, long data) throws Exception;

    /**
     * Overload that takes the long value as a String.
     */
    public void setLong(int column, String data) throws Exception;

    public void setId(int column, Id id) throws Exception;

    /**
     * A null carries no type of its own, so setNull takes an SQL type code besides the column
     * index.
     */
    public void setNull(int column, int sqlType) throws Exception;

    public void setString(int column, String data) throws Exception;

    public void setPassword(int column, String data) throws Exception;

    public void setSQLXml(int column, SQLXML data) throws Exception;

    /**
     * Declares java.sql.SQLException rather than the broad Exception used by most other methods
     * here.
     */
    public void close() throws java.sql.SQLException;

    /**
     * Pairs with executeBatch, which takes a count.
     */
    public void addBatch() throws Exception;

    public void executeBatch(int count) throws Exception;

    public int executeCall() throws Exception;

    public void profile();

    public void setObject(int column, Object data) throws Exception;

    public void setSensitiveString(int column, String data) throws Exception;

    /**
     * sqlType is an SQL type code, as for setNull.
     */
    public void registerOutParameter(int column, int sqlType) throws Exception;

    public boolean getBoolean(int column) throws Exception;

    public Date getDate(int column) throws Exception;

    public int getInt(int column) throws Exception;

    public long getLong(int column) throws Exception;

    public String getString(int column) throws Exception;

}
