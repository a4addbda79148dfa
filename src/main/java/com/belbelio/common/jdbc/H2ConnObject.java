/*
 * Bean that pairs a JDBC Connection with a Long connect time; nothing here opens, checks or closes
 * the connection.
 */
package com.belbelio.common.jdbc;

import java.sql.Connection;

public class H2ConnObject {
    private Long connectTime;
    private Connection h2Conn;

    public Long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(Long connectTime) {
        this.connectTime = connectTime;
    }

    public Connection getH2Conn() {
        return h2Conn;
    }

    public void setH2Conn(Connection h2Conn) {
        this.h2Conn = h2Conn;
    }
}
