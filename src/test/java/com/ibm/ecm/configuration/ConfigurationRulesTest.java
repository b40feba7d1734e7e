/*
 * Checks the rules behind ConfigurationObject that its jobs rest on. These cover which source wins
 * on load (default configuration, store, JVM properties, default value map) and when save throws,
 * writes nothing or evicts. They also cover synced updates away from the database store and how
 * JSON, typed getters and secrets convert in each branch. Tests share the base class's store,
 * defaults and manager, and load gives a fresh object for an id with no prefix.
 */
package com.ibm.ecm.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
@SuppressWarnings("unchecked")
public class ConfigurationRulesTest extends ConfigurationTestBase {

	/**
	 * Builds an object with prefix navigator whose type is the argument, so its key is
	 * <type>.navigator.<id>; the anonymous subclass is needed because the type comes from
	 * getObjectType.
	 */
	private TestConfig navigator(final String type, String id) {
		return new TestConfig(store, "navigator", id) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getObjectType() {
				return type;
			}
		};
	}

	// load

	@Test
	public void loadPrefersTheDefaultConfigurationForOrdinaryKeys() {
		store.setProperty("test.a", "name=stored");
		defaults.addProperty("test.a", "name=default");
		// For an ordinary key the default configuration wins over the store.
		assertEquals("default", load("a").getPropertyValue("name"));
	}

	@Test
	public void loadPrefersTheStoreForTheThreePrefixes() {
		// For these three types the order flips: the store wins when it has the key (a), and the
		// default is used only when it has not (b).
		for (String type : new String[] { "iconStatus", "filetype", "interfaceText" }) {
			store.setProperty(type + ".navigator.a", "name=stored");
			defaults.addProperty(type + ".navigator.a", "name=default");
			defaults.addProperty(type + ".navigator.b", "name=default");
			assertEquals(type, "stored", navigator(type, "a").getPropertyValue("name"));
			assertEquals(type, "default", navigator(type, "b").getPropertyValue("name"));
		}
	}

	@Test
	public void loadReadsOnlyTheStoreForTheIconDefaultPrefix() {
		// icon.navigator.default ignores the default configuration, so the object is new until the
		// store holds the key.
		defaults.addProperty("icon.navigator.default", "name=default");
		assertTrue(navigator("icon", "default").isNew());
		store.setProperty("icon.navigator.default", "name=stored");
		assertEquals("stored", navigator("icon", "default").getPropertyValue("name"));
	}

	@Test
	public void loadMergesJVMPropertiesOverTheStore() {
		// JVM properties lie over the store name by name: name=jvm replaces stored, count=1 stays
		// and mode=m is added; a key present only as a JVM property also makes the object not new.
		store.setProperty("test.jvm", "name=stored;count=1");
		System.setProperty("test.jvm", "name=jvm;mode=m");
		System.setProperty("test.jvmOnly", "name=jvm");
		try {
			TestConfig config = load("jvm");
			assertEquals(Arrays.asList("jvm", "1", "m"),
					Arrays.asList(config.getPropertyValue("name"), config.getPropertyValue("count"), config.getPropertyValue("mode")));
			assertFalse(load("jvmOnly").isNew());
		} finally {
			// Clearing in finally keeps these properties, which are global to the JVM, from
			// reaching other tests.
			System.clearProperty("test.jvm");
			System.clearProperty("test.jvmOnly");
		}
	}

	@Test
	public void loadFillsAbsentNamesFromTheDefaultValueMap() {
		store.setProperty("test.a", "name=stored");
		TestConfig config = load("a");
		// Values from DEFAULT_PROPERTY_VALUE_MAP apply on the next load and only to absent names:
		// the stored name wins and mode comes from the map. An object with nothing stored stays
		// new even after defaults are filled.
		config.DEFAULT_PROPERTY_VALUE_MAP.put("name", "default");
		config.DEFAULT_PROPERTY_VALUE_MAP.put("mode", "m");
		config.load();
		assertEquals("stored", config.getPropertyValue("name"));
		assertEquals("m", config.getPropertyValue("mode"));
		TestConfig empty = load("empty");
		empty.DEFAULT_PROPERTY_VALUE_MAP.put("mode", "m");
		empty.load();
		assertTrue(empty.isNew());
		assertEquals("m", empty.getPropertyValue("mode"));
	}

	// save

	@Test
	public void saveThrowsOnceForTheMissingKeyMarker() throws Exception {
		TestConfig config = load("a");
		config.setProperty("name", "x");
		// The marker makes the first save throw before anything is written; the second save
		// succeeds and stores only name=x, so the marker itself is not written.
		config.setProperty(ConfigurationObject.ERROR_MISSING_KEY, "true");
		try {
			config.save();
			fail("the missing-key marker must make save throw");
		} catch (ConfigurationException expected) {
			assertFalse(store.containsKey("test.a"));
		}
		config.save();
		assertArrayEquals(new String[] { "name=x" }, store.getStringArray("test.a"));
	}

	@Test
	public void saveWritesNothingForACloneMarkedCloned() throws Exception {
		TestConfig config = load("a");
		config.setProperty("name", "x");
		// An object flagged cloned saves nothing.
		config.cloned = true;
		config.save();
		assertFalse(store.containsKey("test.a"));
	}

	@Test
	public void saveResetsAndEvictsATenantObject() throws Exception {
		TestConfig cached = manager.getConfiguration(TestConfig.class, null, "a", false);
		cached.setProperty("name", "x");
		cached.setProperty("mode", "m");
		cached.fromTenant = true;
		// Saving an object flagged fromTenant stores only name=x although mode was set, clears the
		// flag and evicts the object, so the manager builds a new instance next time.
		cached.save();
		assertArrayEquals(new String[] { "name=x" }, store.getStringArray("test.a"));
		assertFalse(cached.fromTenant);
		assertNotSame(cached, manager.getConfiguration(TestConfig.class, null, "a", false));
	}

	// synced update and cached copies

	@Test
	public void syncedUpdateRunsDirectlyOnOtherStoresAndLogsFailures() {
		// On an in-memory store the synced update still reloads before the handler, so count=5
		// read from memory survives and name=y is written.
		InMemoryPropertiesConfiguration memory = new InMemoryPropertiesConfiguration();
		TestConfig config = new TestConfig(memory, null, "a");
		memory.setProperty("test.a", "count=5");
		config.performSyncedUpdate(object -> object.setProperty("name", "y"));
		assertEquals("y", new TestConfig(memory, null, "a").getPropertyValue("name"));
		assertEquals("5", config.getPropertyValue("count"));
		// The handler's exception does not reach the test, and nothing is saved for b.
		load("b").performSyncedUpdate(object -> {
			throw new IllegalStateException("handler failed");
		});
		assertFalse(store.containsKey("test.b"));
	}

	@Test
	public void getMapCopiesAnObjectThatAsksForCopies() throws Exception {
		TestConfig cached = manager.getConfiguration(TestConfig.class, null, "a", false);
		// The cached object's own returnCopyFromCache, without the caller's flag, is enough for
		// getMap to hand back a copy.
		cached.returnCopyFromCache = true;
		TestConfig copy = cached.getMap(TestConfig.class, null, new String[] { "a" }).get("a");
		assertNotSame(cached, copy);
	}

	// JSON out

	@Test
	public void toJSONConvertsEachBranch() {
		TestConfig config = load("a");
		TestConfig child = load("child");
		child.setProperty("name", "c");
		config.setProperty("name", "text,with,commas");
		config.setProperty("enabled", "yes");
		config.setProperty("size", "5");
		config.setProperty("ratio", "NaN");
		config.setProperty("count", "NaN");
		config.setProperty("mode", "true");
		config.setProperty("list", "a,b");
		config.setProperty("plain", "text");
		config.setProperty("password", "s3cret");
		config.properties.put("child", child);
		// Each name converts by its data type: the comma text stays one string, enabled yes
		// becomes false, size 5 the long 5, ratio and count NaN stay text, and mode true becomes
		// Boolean true. The undeclared list a,b becomes an array and plain stays text. The secret
		// becomes the placeholder, and a nested configuration object becomes a nested JSON object
		// with its own id.
		JSONObject json = config.toJSON();
		assertEquals("text,with,commas", json.get("name"));
		assertEquals(Boolean.FALSE, json.get("enabled"));
		assertEquals(5L, json.get("size"));
		assertEquals("NaN", json.get("ratio"));
		assertEquals("NaN", json.get("count"));
		assertEquals(Boolean.TRUE, json.get("mode"));
		assertEquals(Arrays.asList("a", "b"), json.get("list"));
		assertEquals("text", json.get("plain"));
		assertEquals(ConfigurationObject.PLACEHOLDER_SECRET, json.get("password"));
		assertEquals("c", ((JSONObject) json.get("child")).get("name"));
		assertEquals("child", ((JSONObject) json.get("child")).get("id"));
	}

	@Test
	public void rawJSONCopiesStoredValuesBothWays() {
		TestConfig config = load("a");
		config.setProperty("password", "s3cret");
		config.setProperty("count", "3");
		// Raw JSON copies the stored text unconverted, ciphertext included, and adds the id.
		// fromRawJSON takes it back unchanged, so the password decrypts under the same key id, the
		// escaped tags stay escaped, and id does not become a property.
		JSONObject raw = config.toRawJSON();
		String encrypted = config.properties.getProperty("password");
		assertEquals(encrypted, raw.get("password"));
		assertEquals("3", raw.get("count"));
		assertEquals("a", raw.get("id"));
		TestConfig other = load("b");
		raw.put("tags", "a\\,b");
		other.fromRawJSON(raw);
		assertEquals("s3cret", other.getPropertyValue("password"));
		assertEquals("a\\,b", other.getPropertyValue("tags"));
		assertNull(other.getPropertyValue("id"));
	}

	// JSON in

	@Test
	public void setValuesKeepsTheSecretForThePlaceholder() {
		TestConfig config = load("a");
		config.setProperty("password", "s3cret");
		// The placeholder, sent directly or as a model field's value, leaves the stored secret
		// unchanged; any other value replaces it.
		config.setValues(json("password", ConfigurationObject.PLACEHOLDER_SECRET));
		assertEquals("s3cret", config.getPropertyValue("password"));
		config.fromJSONModel(json("password", json("value", ConfigurationObject.PLACEHOLDER_SECRET)), false, false);
		assertEquals("s3cret", config.getPropertyValue("password"));
		config.setValues(json("password", "new"));
		assertEquals("new", config.getPropertyValue("password"));
	}

	@Test
	public void setValuesForcesUndeclaredKeysAndEncodesBackslashes() {
		TestConfig config = load("a");
		// With force the undeclared custom.key is stored, and by default a backslash is doubled;
		// the four-argument call as made here stores it unchanged.
		config.setValues(json("custom.key", "x", "name", "a\\b"), true);
		assertEquals("x", config.getPropertyValue("custom.key"));
		assertEquals("a\\\\b", config.getPropertyValue("name"));
		config.setValues(json("name", "a\\b"), false, true, false);
		assertEquals("a\\b", config.getPropertyValue("name"));
		JSONArray tags = new JSONArray();
		tags.add("a,b");
		tags.add("c\\d");
		tags.add(2);
		config.setValues(json("tags", tags));
		// Array elements are escaped one by one and joined, so a,b, c\d and the number 2 give
		// a\,b,c\\d,2.
		assertEquals("a\\,b,c\\\\d,2", config.getPropertyValue("tags"));
	}

	@Test
	public void setValuesHandsTheModelFormToFromJSONModel() {
		TestConfig config = load("a");
		JSONArray tags = new JSONArray();
		tags.add(json("value", "x,y"));
		tags.add("z");
		// With the model flag each object of the form value: ... is unwrapped, in arrays too, so
		// name becomes n and tags x\,y,z; the undeclared other is still dropped.
		config.setValues(json("name", json("value", "n"), "tags", tags, "other", json("value", "o")), false, true);
		assertEquals("n", config.getPropertyValue("name"));
		assertEquals("x\\,y,z", config.getPropertyValue("tags"));
		assertFalse(config.properties.containsKey("other"));
	}

	// getters and secrets

	@Test
	public void typedGettersFallBackToTheDefaultValueMapThenZero() {
		TestConfig config = load("a");
		config.setProperty("count", "abc");
		config.setProperty("size", "x");
		config.setProperty("ratio", "x");
		config.setProperty("mode", "3000000000");
		config.DEFAULT_PROPERTY_VALUE_MAP.put("count", "5");
		config.DEFAULT_PROPERTY_VALUE_MAP.put("size", "6");
		config.DEFAULT_PROPERTY_VALUE_MAP.put("ratio", "1.5");
		// Unparseable values fall back to DEFAULT_PROPERTY_VALUE_MAP, giving count 5, size 6 and
		// ratio 1.5.
		assertEquals(5, config.getIntPropertyValue("count"));
		assertEquals(6L, config.getLongPropertyValue("size"));
		assertEquals(1.5, config.getDoublePropertyValue("ratio"), 0);
		// 3000000000 is above the int maximum 2147483647 and has no map default, so the int getter
		// gives 0 while the long getter reads it; an absent name gives 0.0, and abc reads as
		// false.
		assertEquals(0, config.getIntPropertyValue("mode"));
		assertEquals(3000000000L, config.getLongPropertyValue("mode"));
		assertEquals(0, config.getDoublePropertyValue("name"), 0);
		assertFalse(config.getBooleanPropertyValue("count"));
		// The form with an explicit default returns that default for unparseable text and does not
		// consult the map.
		assertEquals(9, config.getPropertyValue("count", 9));
		assertEquals(9L, config.getPropertyValue("size", 9L));
	}

	@Test
	public void secretsSurviveAReloadAndUndecryptableValuesStayAsTheyAre() throws Exception {
		TestConfig config = load("a");
		config.setProperty("password", "s;cret");
		config.save();
		// A ';' inside a secret survives encryption, escaping and a reload.
		assertEquals("s;cret", load("a").getPropertyValue("password"));
		store.setProperty("test.b", "password=plain");
		// A stored value that is not ciphertext fails to decrypt and is returned as it is, even
		// when a default is given.
		assertEquals("plain", load("b").getPropertyValue("password"));
		assertEquals("plain", load("b").getPropertyValue("password", "d"));
	}
}
