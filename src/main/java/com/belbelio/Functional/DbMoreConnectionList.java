/*
 * Callback contract that reads through two open JDBC connections and returns a list, allowed to
 * throw SQLException.
 */
package com.belbelio.Functional;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

@FunctionalInterface
public interface DbMoreConnectionList<T> {
    List<T> applyList(Connection conn, Connection conn1) throws SQLException;
}
