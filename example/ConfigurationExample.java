/*
 * Sets up the configuration layer end to end against an in-memory H2 database. It runs a schema
 * script, wraps the table in a DatabaseConfiguration store and registers a ConfigurationManager
 * over that store globally. It then fills a RepositoryConfig from JSON, saves it, reads it back
 * through getMap and prints it twice. The manager is registered before the object is built,
 * because getMap hands out objects cached by that manager.
 */
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.h2.jdbcx.JdbcDataSource;

import com.ibm.ecm.configuration.ConfigurationManager;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.DatabaseConfiguration;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.Secret;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Starts the configuration layer as a program does: a database store, a configuration manager, and
 * one configuration object set from JSON, saved, read back and shown.
 */
public class ConfigurationExample {

	/**
	 * A repository configuration, stored as repository.&lt;id&gt;.
	 */
	public static class RepositoryConfig extends ConfigurationObject {

		private static final long serialVersionUID = 1L;
		private static final String SERVER_URL = "serverUrl";
		private static final String TIMEOUT = "timeout";
		private static final String FOLDERS = "folders";
		@Secret("repository")
		private static final String PASSWORD = "password";

		/**
		 * ConfigurationManager builds objects reflectively through exactly this (Configuration,
		 * String, String) constructor, so a subclass must keep it public with these parameter
		 * types.
		 */
		public RepositoryConfig(Configuration configuration, String idPrefix, String objectId) {
			super(configuration, idPrefix, objectId);
		}

		@Override
		public String getObjectType() {
			return "repository";
		}

		@Override
		protected Class getDataType(String key) {
			// Only timeout and folders get a data type, Integer and String[]; every other name,
			// password included, gives null.
			return TIMEOUT.equals(key) ? Integer.class : FOLDERS.equals(key) ? String[].class : null;
		}
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the script's connection
		// closes; without it the tables would vanish before the store uses them.
		dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("RUNSCRIPT FROM 'classpath:/configuration.sql'");
		}
		DatabaseConfiguration store = new DatabaseConfiguration(dataSource, "CONFIGURATION", "CONFIG_KEY", "CONFIG_VALUE");
		GlobalConfigHelper.setConfigurationManager(new ConfigurationManager(store, null));

		JSONArray folders = new JSONArray();
		folders.add("/Finance");
		folders.add("/Legal");
		JSONObject json = new JSONObject();
		json.put("serverUrl", "https://ecm.example.com/repo");
		json.put("timeout", 30);
		json.put("folders", folders);
		json.put("password", "s3cret");
		RepositoryConfig config = new RepositoryConfig(store, null, "main");
		// Takes the declared names, joins the folder array into one list text and encrypts the
		// password under the key id repository given by @Secret.
		config.setValues(json);
		config.save();

		Map<String, RepositoryConfig> map = config.getMap(RepositoryConfig.class, null, new String[] { "main" });
		RepositoryConfig loaded = map.get("main");
		// toJSON shows the password as the placeholder, not its value.
		System.out.println(loaded.toJSON());
		OutputStreamWriter out = new OutputStreamWriter(System.out);
		loaded.dump(out);
		// The writer buffers, so without the flush the dump may never reach standard output; it is
		// not closed, so System.out stays open.
		out.flush();
	}
}
