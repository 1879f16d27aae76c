package com.minonix.RulesEngine;

import com.re.common.TenantAccessManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Joins the service's classes as Main does, against the local SCIM database that db/setup.sh makes,
 * and empties its tables before each test. The rules files are those of src/test/resources.
 */
public abstract class RulesDatabase {
	/**
	 * Every table a test touches; a table left out keeps its rows between tests.
	 */
	static final String[] TABLES = { "sccconfig", "sociallisteners", "resources_type", "tenant_resources",
			"profiles", "dispositions", "attributes", "attributesvalues", "author", "socialitems",
			"socialitemsdata", "socialitemstags", "clusters", "itemsdispositions", "agentnextaction",
			"automatedrules", "itemsAttributes" };
	/**
	 * Absolute and ending in '/', the form in which getAccessPath returns it after loadSCCconfig.
	 */
	static final String RULES_FOLDER = new File("src/test/resources").getAbsolutePath() + "/";
	/**
	 * In seconds, like startTime; computed once so that item ages and every runRules call share
	 * one clock.
	 */
	static final long NOW = System.currentTimeMillis() / 1000;
	static Connection db;

	@BeforeClass
	public static void startAsMain() throws Exception {
		PropertyConfigurator.configure("config/log4jRules.properties");
		StartupProperties properties = StartupProperties.getInstance("config/rules.properties");
		TenantAccessManager.getInstance().setLocation(properties.getLocation());
		TenantAccessManager.getInstance().setConfigDataSourceInformation(properties.getPrimary_connection(),
				properties.getSecondary_connection(), properties.getPrimary_user(), properties.getPrimary_password());
		TenantAccessManager.getInstance().start();
		db = DriverManager.getConnection(properties.getPrimary_connection(), properties.getPrimary_user(),
				properties.getPrimary_password());
		emptyTables();
		properties.loadSCCconfig();
	}

	/**
	 * Leaves only the sccconfig row that points the access path at the test rules files.
	 */
	@Before
	public void emptyTablesBeforeEachTest() throws SQLException {
		emptyTables();
	}

	static void emptyTables() throws SQLException {
		// The table name is concatenated because a JDBC placeholder can't stand for a table name.
		for (String table : TABLES)
			sql("DELETE FROM " + table);
		sql("INSERT INTO sccconfig (ftpPath) VALUES (?)", RULES_FOLDER);
	}

	/**
	 * Values bind to the ? placeholders in order, and the statement is closed even when it fails.
	 */
	static void sql(String statement, Object... values) throws SQLException {
		try (PreparedStatement s = prepare(statement, values)) {
			s.executeUpdate();
		}
	}

	/**
	 * The first column of each row.
	 */
	static List<Object> column(String query, Object... values) throws SQLException {
		List<Object> result = new ArrayList<Object>();
		try (PreparedStatement s = prepare(query, values); ResultSet r = s.executeQuery()) {
			while (r.next())
				result.add(r.getObject(1));
		}
		return result;
	}

	private static PreparedStatement prepare(String statement, Object... values) throws SQLException {
		PreparedStatement s = db.prepareStatement(statement);
		for (int i = 0; i < values.length; i++)
			s.setObject(i + 1, values[i]);
		return s;
	}

	static void profile(long tenantId, long profileId, String rulesFile, String nbaFile) throws SQLException {
		sql("INSERT INTO profiles (id, tenantid, name, rulesFileName, nbaFileName) VALUES (?, ?, ?, ?, ?)",
				profileId, tenantId, "profile " + profileId, rulesFile, nbaFile);
	}

	/**
	 * An unanswered item of the profile, received the given seconds before NOW, with its tags row.
	 */
	static void item(long itemId, long tenantId, long profileId, String title, long age) throws SQLException {
		// Unset columns such as wasResponded keep their table defaults.
		sql("INSERT INTO socialitems (id, tenantid, profileId, title, startTime) VALUES (?, ?, ?, ?, ?)",
				itemId, tenantId, profileId, title, NOW - age);
		sql("INSERT INTO socialitemstags (socialItemId) VALUES (?)", itemId);
	}

	/**
	 * The items that the rules file's "every item is seen" rule tagged.
	 */
	static List<Object> taggedItems() throws SQLException {
		// DISTINCT folds an item tagged more than once into one id.
		return column("SELECT DISTINCT itemId FROM automatedrules ORDER BY itemId");
	}
}
