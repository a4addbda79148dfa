/*
 * Callback contract producing one value from two JDBC connections, allowed to throw SQLException.
 */
package com.belbelio.Functional;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
public interface DbMoreOrm<T> {
    T apply(Connection conn, Connection conn1) throws SQLException;
}
