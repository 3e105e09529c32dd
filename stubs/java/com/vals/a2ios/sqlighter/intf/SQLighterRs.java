package com.vals.a2ios.sqlighter.intf;

/**
 * Stand-in for SQLighter's result set (no registry serves it), written from the app's calls.
 * hasNext moves to the next row; the getters read its columns by position and give null for SQL
 * NULL.
 */
public interface SQLighterRs {

    boolean hasNext();

    String getString(int index);

    Integer getInt(int index);

    Long getLong(int index);

    Double getDouble(int index);

    void close();
}
