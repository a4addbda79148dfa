/*
 * Callback contract producing one value from one JDBC connection, allowed to throw SQLException.
 */
package com.belbelio.Functional;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
public interface DbOrm<T> {
    T apply(Connection conn) throws SQLException;
}
