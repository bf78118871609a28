/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * Base of the DAOs: runs a query on the database whose connection settings
 * stand under a key prefix ("centreon" or "centreon_storage") in the context.
 */
public abstract class JdbcDao {

	/**
	 * Maps the current row of a result set.
	 */
	protected interface RowMapper<T> {
		T map(ResultSet rs) throws SQLException;
	}

	@Autowired
	private Environment environment;

	private final String prefix;

	protected JdbcDao(final String prefix) {
		this.prefix = prefix;
	}

	protected <T> List<T> query(final String sql, final RowMapper<T> mapper) {
		final List<T> rows = new ArrayList<T>();
		try (Connection conn = DriverManager.getConnection(
				environment.getProperty(prefix + ".connection.url"),
				environment.getProperty(prefix + ".connection.username"),
				environment.getProperty(prefix + ".connection.password"));
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				rows.add(mapper.map(rs));
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("Query failed : " + sql, e);
		}
		return rows;
	}
}
