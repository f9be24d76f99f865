package com.opera.database;

/**
 * Interface for operating and providing attributes (both regarding SQL and internal)
 *
 */
public interface Attribute {
    /**
     * Used both as the column name in SQL and as the ContentValues key.
     */
    public String getSqlName();
    /**
     * Written after the name in CREATE TABLE.
     */
    public String getSqlType();
}
