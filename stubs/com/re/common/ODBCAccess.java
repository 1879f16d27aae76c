// Stand-in for the database access class of the com.re.common shared library, which no registry
// serves: one JDBC connection and its current prepared statement. No member throws a checked
// exception; a failure is logged.
package com.re.common;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ODBCAccess {
	private final LoggerI log = Log5jImp.getInstance();
	private final Connection connection;
	private PreparedStatement statement;

	ODBCAccess(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Replaces the current statement, closing the previous one.
	 */
	public void CreatePrepareStatement(String sql) {
		try {
			closeStatement();
			statement = connection.prepareStatement(sql);
		} catch (SQLException e) {
			log.exception(e, "ODBCAccess:: CreatePrepareStatement [%s]", sql);
		}
	}

	public void SetField(int index, Object value) {
		try {
			statement.setObject(index, value);
		} catch (SQLException e) {
			log.exception(e, "ODBCAccess:: SetField [%d]", index);
		}
	}

	/**
	 * Null when the query fails.
	 */
	public ResultSet Select() {
		try {
			return statement.executeQuery();
		} catch (SQLException e) {
			log.exception(e, "ODBCAccess:: Select");
			return null;
		}
	}

	public void InsertUpdate() {
		try {
			statement.executeUpdate();
		} catch (SQLException e) {
			log.exception(e, "ODBCAccess:: InsertUpdate");
		}
	}

	public void Disconnect() {
		try {
			closeStatement();
			connection.close();
		} catch (SQLException e) {
			log.exception(e, "ODBCAccess:: Disconnect");
		}
	}

	private void closeStatement() throws SQLException {
		if (statement != null)
			statement.close();
		statement = null;
	}
}
