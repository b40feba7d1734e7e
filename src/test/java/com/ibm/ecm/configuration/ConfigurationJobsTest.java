/*
 * Exercises each public job of ConfigurationObject on a TestConfig from the base class: loading,
 * saving, deleting, export, synced update, typed and list properties, secrets, JSON in and out,
 * the cached map, property names, keys and cloning. load gives a fresh object for an id with no
 * prefix, keyed test.<id>, so an assertion made after a store change sees the store as it is then.
 */
package com.ibm.ecm.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * One short test for each job that ConfigurationObject offers.
 */
@SuppressWarnings("unchecked")
public class ConfigurationJobsTest extends ConfigurationTestBase {

	@Test
	public void loadReadsTheStoredValue() {
		// Each load builds a new object that reads the store, so the entry set afterwards is seen
		// only by the second load.
		assertTrue(load("a").isNew());
		store.setProperty("test.a", "name=x;count=2");
		TestConfig config = load("a");
		assertFalse(config.isNew());
		assertFalse(config.isEmpty());
		assertEquals("x", config.getPropertyValue("name"));
		assertEquals("2", config.getPropertyValue("count"));
	}

	@Test
	public void saveWritesTheProperties() throws Exception {
		TestConfig config = load("a");
		config.setProperty("name", "a;b");
		config.save();
		// A ';' inside a value is written as a Unicode escape so that the ';' list delimiter does
		// not split it, and reading back turns it into ';' again.
		assertArrayEquals(new String[] { "name=a\\u003Bb" }, store.getStringArray("test.a"));
		assertFalse(config.isNew());
		assertEquals("a;b", load("a").getPropertyValue("name"));
	}

	@Test
	public void deleteRemovesTheStoredEntry() throws Exception {
		TestConfig config = load("a");
		config.setProperty("name", "x");
		config.save();
		// delete drops the stored entry but leaves the in-memory properties, so the object still
		// reads name=x while a fresh load is new.
		config.delete();
		assertFalse(store.containsKey("test.a"));
		assertTrue(load("a").isNew());
		assertEquals("x", config.getPropertyValue("name"));
	}

	@Test
	public void exportWritesOneLinePerObjectWithProperties() throws Exception {
		TestConfig config = load("a");
		config.setProperty("name", "x");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(bytes, "UTF-8");
		ConfigurationObject.writeConfigurationToFile(writer, Arrays.asList(config, load("empty")));
		writer.flush();
		// Each object with properties gives a line key = stored text; the empty object gives no
		// line.
		assertEquals("test.a = name=x\n", bytes.toString("UTF-8"));
	}

	@Test
	public void syncedUpdateReloadsUpdatesAndSaves() {
		TestConfig config = load("a");
		// The store changes behind the loaded object; because the update reloads first, count=5
		// survives next to the new name=y.
		store.setProperty("test.a", "count=5");
		config.performSyncedUpdate(object -> object.setProperty("name", "y"));
		TestConfig loaded = load("a");
		assertEquals("5", loaded.getPropertyValue("count"));
		assertEquals("y", loaded.getPropertyValue("name"));
	}

	@Test
	public void singlePropertiesAreSetAndRead() {
		TestConfig config = load("a");
		config.setProperty("custom.key", "v");
		config.setProperty("count", "12");
		// A null value leaves the name without a value, so the default d is returned; 12 reads as
		// int and, with a long default, as the long 12.
		config.setProperty("name", null);
		assertEquals("v", config.getPropertyValue("custom.key"));
		assertEquals(12, config.getIntPropertyValue("count"));
		assertEquals(12L, config.getPropertyValue("count", 1L));
		assertEquals("d", config.getPropertyValue("name", "d"));
		try {
			// A name that is not a declared constant must match the id pattern; the space rejects
			// it and nothing is stored.
			config.setProperty("bad key", "v");
			fail("an undeclared key must match the id pattern");
		} catch (IllegalArgumentException expected) {
			assertNull(config.getPropertyValue("bad key"));
		}
	}

	@Test
	public void secretsAreKeptEncrypted() throws Exception {
		TestConfig config = load("a");
		config.setProperty("password", "s3cret");
		config.save();
		String stored = store.getString("test.a");
		// The stored row and the in-memory property both hold ciphertext; getPropertyValue
		// decrypts it, and toJSON shows the placeholder instead.
		assertFalse(stored.contains("s3cret"));
		assertNotEquals("s3cret", config.properties.getProperty("password"));
		assertEquals("s3cret", config.getPropertyValue("password"));
		assertEquals(ConfigurationObject.PLACEHOLDER_SECRET, config.toJSON().get("password"));
	}

	@Test
	public void listsAreConvertedAndChanged() {
		TestConfig config = load("a");
		// Commas in elements are escaped and null elements dropped, so a,b then null then c gives
		// a\,b,c, and stringToArray splits only on unescaped commas.
		assertEquals("a\\,b,c", config.arrayToString(new String[] { "a,b", null, "c" }));
		assertEquals("a\\,b,c", config.arrayToString(Arrays.asList("a,b", null, "c")));
		assertArrayEquals(new String[] { "a,b", "c" }, config.stringToArray("a\\,b,c"));
		assertEquals(Arrays.asList("a,b", "c"), config.stringToList("a\\,b,c"));
		// addValueToList skips a value already present, so x, y, x gives x,y; removing x leaves y.
		config.addValueToList("tags", "x");
		config.addValueToList("tags", "y");
		config.addValueToList("tags", "x");
		assertEquals("x,y", config.getPropertyValue("tags"));
		config.removeValuesFromList("tags", Arrays.asList("x"));
		assertEquals("y", config.getPropertyValue("tags"));
	}

	@Test
	public void toJSONConvertsByDataType() {
		TestConfig config = load("a");
		config.setProperty("count", "3");
		config.setProperty("tags", "a\\,b,c");
		JSONObject json = config.toJSON();
		// count is declared as an int, so JSON gets the number 3; tags becomes a JSON array with
		// the escape removed, and the object's id is added as id.
		assertEquals(3, json.get("count"));
		assertEquals(Arrays.asList("a,b", "c"), json.get("tags"));
		assertEquals("a", json.get("id"));
		assertTrue(json.toString().contains("\"tags\":[\"a,b\",\"c\"]"));
	}

	@Test
	public void setValuesTakesDeclaredProperties() {
		TestConfig config = load("a");
		JSONArray tags = new JSONArray();
		tags.add("a,b");
		tags.add("c");
		// Only declared names are taken: the array is joined with escaped commas, the number 4 is
		// stored as the text 4, and undeclared is dropped.
		config.setValues(json("tags", tags, "count", 4, "undeclared", "x"));
		assertEquals("a\\,b,c", config.getPropertyValue("tags"));
		assertEquals("4", config.getPropertyValue("count"));
		assertFalse(config.properties.containsKey("undeclared"));
	}

	@Test
	public void jsonModelHelpersBuildFields() {
		TestConfig config = load("a");
		assertTrue(config.toJSONModel().isEmpty());
		// A toggle field holds the four arguments in order: value, readOnly, disabled, checked.
		JSONObject toggle = config.createJSONModelToggleField("v", true, false, true);
		assertEquals(Arrays.asList("v", true, false, true),
				Arrays.asList(toggle.get("value"), toggle.get("readOnly"), toggle.get("disabled"), toggle.get("checked")));
		JSONObject model = new JSONObject();
		// With true the id field is read-only and required and carries the allowed id pattern, and
		// type is the class's simple name.
		config.addIdNameToJSONModel(model, true);
		assertEquals("TestConfig", model.get("type"));
		JSONObject id = (JSONObject) model.get("id");
		assertEquals(Arrays.asList("a", true, true, "([a-zA-Z0-9])*"),
				Arrays.asList(id.get("value"), id.get("readOnly"), id.get("required"), id.get("pattern")));
		assertEquals("", ((JSONObject) model.get("name")).get("value"));
	}

	@Test
	public void getMapGivesCachedObjectsInIdOrder() throws Exception {
		// getMap skips null and empty ids and keeps the requested order, b then a.
		load("a").setProperty("name", "ignored");
		TestConfig b = load("b");
		b.setProperty("name", "bee");
		b.save();
		Map<String, TestConfig> map = b.getMap(TestConfig.class, null, new String[] { "b", null, "", "a" });
		assertEquals(new ArrayList<String>(Arrays.asList("b", "a")), new ArrayList<String>(map.keySet()));
		assertEquals("bee", map.get("b").getPropertyValue("name"));
		// Without the copy flag both calls return the cached instance; with true they return a
		// separate copy holding the same values.
		assertSame(map.get("b"), b.getMap(TestConfig.class, null, new String[] { "b" }).get("b"));
		TestConfig copy = b.getMap(TestConfig.class, null, new String[] { "b" }, true).get("b");
		assertNotSame(map.get("b"), copy);
		assertEquals("bee", copy.getPropertyValue("name"));
	}

	@Test
	public void propertyNamesAreTheConstantsCachedOnce() {
		Map<String, String> names = load("a").getPropertyNames();
		// Names follow the declaration order of the property constants and are cached once per
		// class in the manager under the class name plus .getConstants., so a second object gets
		// the same map.
		assertEquals(Arrays.asList("name", "count", "size", "ratio", "enabled", "tags", "mode", "password"),
				new ArrayList<String>(names.keySet()));
		assertSame(names, manager.get(TestConfig.class.getName() + ".getConstants."));
		assertSame(names, load("b").getPropertyNames());
	}

	@Test
	public void idsAndKeys() {
		TestConfig config = new TestConfig(store, "p", "a");
		// The key is type.prefix.id, or type.id when there is no prefix.
		assertEquals("test.p.a", config.getKey());
		assertEquals("test.a", load("a").getKey());
		// Braces, dot, slash, dollar, comma, dash and underscore are allowed, as are empty and
		// null ids; a space is not.
		config.validateObjectId("{a}.b/c$d,e-f_g");
		config.validateObjectId("");
		config.validateObjectId(null);
		try {
			config.validateObjectId("a b");
			fail("a space is not allowed in an id");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void cloneIsADeepCopySharingTheStore() throws Exception {
		TestConfig config = load("a");
		config.setProperty("name", "x");
		// The copy has its own properties, so changing it leaves the original at x, but both use
		// the same store.
		TestConfig copy = (TestConfig) config.clone();
		copy.setProperty("name", "y");
		assertEquals("x", config.getPropertyValue("name"));
		assertSame(store, copy.getConfigurationObject());
	}
}
