/*
 * Stand-in for the partner utility library's JDBC helper (not served by any registry): statements
 * with parameters over a DataSource; an SQLException becomes an IllegalStateException.
 */
package com.adobe.sign.partner.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class JdbcAccess {

    /** Maps the current row of a result set. */
    public interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private final DataSource dataSource;

    public JdbcAccess(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Runs an update with the given parameters and answers the row count. */
    public int update(String sql, Object... params) {
        try (Connection con = dataSource.getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first row of the query, mapped, or null when there is none. */
    public <T> T queryForObject(String sql, RowMapper<T> mapper, Object... params) {
        try (Connection con = dataSource.getConnection(); PreparedStatement ps = prepare(con, sql, params);
                ResultSet rs = ps.executeQuery()) {
            return rs.next() ? mapper.map(rs) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
