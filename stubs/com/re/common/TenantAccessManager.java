// Stand-in for the tenant access manager of the com.re.common shared library, which no registry
// serves: every tenant's connection, read or write, is the configuration database, since the
// service's SQL names the SCIM tables for both.
package com.re.common;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.DriverManager;
import java.sql.SQLException;

public class TenantAccessManager {
	public static final int READ_CONNECTION = 0;
	public static final int WRITE_CONNECTION = 1;

	private static final TenantAccessManager instance = new TenantAccessManager();
	private final LoggerI log = Log5jImp.getInstance();
	private String location;
	private String primary;
	private String secondary;
	private String user;
	private String password;
	private boolean started = false;

	public static TenantAccessManager getInstance() {
		return instance;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setConfigDataSourceInformation(String primary, String secondary, String user, String password) {
		this.primary = primary;
		this.secondary = secondary;
		this.user = user;
		this.password = password;
	}

	/**
	 * No connection is handed out before this is called.
	 */
	public void start() {
		started = true;
		log.debug("TenantAccessManager:: started, location [%s]", location);
	}

	/**
	 * Connects to the primary connection, or to the secondary when the primary can't be reached;
	 * null when neither can. The caller owns the connection and must call Disconnect.
	 */
	public ODBCAccess getODBCAccess(Long tenantId, int type) {
		if (!started)
			return null;
		for (String url : new String[] { primary, secondary }) {
			if (url == null || url.isEmpty())
				continue;
			try {
				return new ODBCAccess(DriverManager.getConnection(url, user, password));
			} catch (SQLException e) {
				log.exception(e, "TenantAccessManager:: tenant [%s] can't connect to [%s]", tenantId, url);
			}
		}
		return null;
	}
}
