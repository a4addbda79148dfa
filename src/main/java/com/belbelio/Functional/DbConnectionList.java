/*
 * Callback contract that turns one open JDBC connection into a list, allowed to throw
 * SQLException.
 */
package com.belbelio.Functional;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

@FunctionalInterface
public interface DbConnectionList<T> {
    List<T> applyList(Connection conn) throws SQLException;
}
