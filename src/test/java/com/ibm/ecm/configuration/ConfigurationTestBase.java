/*
 * Before each test, builds a fresh H2 database in memory from the configuration.sql script on the
 * classpath and puts a DatabaseConfiguration over its CONFIGURATION table. It pairs that store
 * with empty in-memory defaults in a ConfigurationManager and installs the manager globally. Tests
 * then read TestConfig objects from the same store and build JSON input with json.
 */
package com.ibm.ecm.configuration;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.commons.configuration.Configuration;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;

import com.ibm.json.java.JSONObject;

/**
 * Joins the parts as a program does: a DatabaseConfiguration over a new in-memory H2 table made from
 * the shipped DDL, a default configuration, and a ConfigurationManager set in GlobalConfigHelper.
 */
public abstract class ConfigurationTestBase {

	/**
	 * Static because JUnit makes a new instance for every test, so only a shared counter keeps
	 * moving forward.
	 */
	private static int databases;
	protected DatabaseConfiguration store;
	protected InMemoryPropertiesConfiguration defaults;
	protected ConfigurationManager manager;

	@Before
	public void setUpStore() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// Each setup gets its own database name (test0, test1, ...), so no rows carry over between
		// tests. DB_CLOSE_DELAY=-1 keeps the tables alive after the try block closes its
		// connection.
		dataSource.setURL("jdbc:h2:mem:test" + databases++ + ";DB_CLOSE_DELAY=-1");
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("RUNSCRIPT FROM 'classpath:/configuration.sql'");
		}
		store = new DatabaseConfiguration(dataSource, "CONFIGURATION", "CONFIG_KEY", "CONFIG_VALUE");
		defaults = new InMemoryPropertiesConfiguration();
		manager = new ConfigurationManager(store, defaults);
		// Set last, once the manager is fully built; each setup replaces the previous test's
		// manager.
		GlobalConfigHelper.setConfigurationManager(manager);
	}

	protected TestConfig load(String id) {
		// Reads through the same store the manager wraps, with a null id prefix.
		return new TestConfig(store, null, id);
	}

	@SuppressWarnings("unchecked")
	protected JSONObject json(Object... namesAndValues) {
		JSONObject json = new JSONObject();
		// Arguments alternate name and value, so json("a", 1, "b", 2) gives {a=1, b=2}. An odd
		// count throws ArrayIndexOutOfBoundsException, and a repeated name keeps its later value.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			json.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return json;
	}

	/**
	 * A caller's subclass, stored under test.&lt;id&gt;.
	 */
	public static class TestConfig extends ConfigurationObject {

		private static final long serialVersionUID = 1L;
		private static final String NAME = "name";
		private static final String COUNT = "count";
		private static final String SIZE = "size";
		private static final String RATIO = "ratio";
		private static final String ENABLED = "enabled";
		private static final String TAGS = "tags";
		private static final String MODE = "mode";
		@Secret("test")
		private static final String PASSWORD = "password";

		public TestConfig(Configuration configuration, String idPrefix, String objectId) {
			super(configuration, idPrefix, objectId);
		}

		@Override
		public String getObjectType() {
			return "test";
		}

		@Override
		protected Class getDataType(String key) {
			// Keys outside this switch, such as mode and password, give null.
			switch (key) {
			case NAME:
				return String.class;
			case COUNT:
				return Integer.class;
			case SIZE:
				return Long.class;
			case RATIO:
				return Double.class;
			case ENABLED:
				return Boolean.class;
			case TAGS:
				return String[].class;
			default:
				return null;
			}
		}

		@Override
		protected void resetNonTenantSettings() {
			properties.remove(MODE);
		}
	}
}
