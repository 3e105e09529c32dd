package com.vals.a2ios.sqlighter.intf;

/**
 * Stand-in for SQLighter's database interface (no registry serves it), written from the app's
 * calls. Parameters added with addParam bind, in order, to the "?" of the next statement or query
 * run, and are then cleared.
 */
public interface SQLighterDb {

    void addParam(Object value);

    SQLighterRs executeSelect(String sql) throws Exception;

    void executeChange(String sql) throws Exception;
}
