package com.ibm.ecm.configuration;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.configuration.crypto.CryptoHelper;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertyConverter;
import org.apache.commons.lang.StringUtils;

/**
 * Base class for all persisted configuration objects.
 */
public abstract class ConfigurationObject implements Serializable {

	private static final long serialVersionUID = -448701703923870159L;
	public static final String ERROR_MISSING_KEY = "missingKeyError";
	protected static final char ARRAY_DELIMITER = ',';
	protected static final char KEY_DELIMITER = '.';
	protected static final char LIST_ESC_CHAR = '\\';
	/**
	 * In Java source this is the six characters backslash, u, 0, 0, 3, B, not a semicolon.
	 * propertiesToString writes it in place of ';' inside values so that ';' only ever separates
	 * key=value pairs, and replaceListSeparators turns it back on load.
	 */
	protected static final String LIST_SEPARATOR = "\\u003B";
	/**
	 * Modifier bits add up to 2 + 8 + 16 = 26, and getPropertyNames compares with ==, so a field
	 * counts as a property name only when its modifiers are exactly private static final. Adding
	 * volatile or transient, or changing the access level, drops it from the list.
	 */
	protected static final int MODIFIER = Modifier.PRIVATE + Modifier.STATIC + Modifier.FINAL;
	public static final String PLACEHOLDER_SECRET = "**********";

	private static final Pattern ALLOWED_OBJECT_ID_PATTERN = Pattern.compile("^[a-zA-Z0-9.,\\-_/{}$]*$");

	protected transient Configuration configuration;
	protected Properties properties;
	private String objectId;
	private String idPrefix;
	/**
	 * When true, save writes nothing.
	 */
	protected boolean cloned = false;
	/**
	 * Set for tenant objects. save strips non-tenant settings, evicts the object from the cache,
	 * then clears this flag.
	 */
	protected boolean fromTenant = false;
	protected boolean returnCopyFromCache = false;
	/**
	 * Filled by subclasses. load copies each entry into properties for keys that are still absent,
	 * and the typed getters fall back to it when the stored value cannot be parsed.
	 */
	protected Map<String, String> DEFAULT_PROPERTY_VALUE_MAP = new HashMap<String, String>();
	private boolean isNewConfiguration = false;
	private Map<String, String> secretKeyIds = new HashMap<String, String>();

	/**
	 * @param configuration
	 *            the configuration storage implementation
	 * @param idPrefix
	 *            a first level identifier
	 * @param objectId
	 *            a second level identifier
	 */
	public ConfigurationObject(Configuration configuration, String idPrefix, String objectId) {
		this.configuration = configuration;
		this.objectId = objectId;
		this.idPrefix = idPrefix;
		// load runs before the secret key ids are gathered. Both run before any subclass
		// constructor body or field initializer, so overrides of load, getKey or getObjectType
		// must not rely on subclass instance state.
		load();
		loadSecretKeyIds();
	}

	/**
	 * Confirm objectId is valid.
	 */
	public void validateObjectId() {
		validateObjectId(objectId);
	}

	/**
	 * Validate that the parameter is a valid ID for this object type.
	 * 
	 * @param objectId
	 */
	void validateObjectId(String objectId) {
		try {
			// The pattern is anchored at both ends, so find() requires the whole id to match, and
			// an empty id passes. A null id makes matcher throw NullPointerException, which lands
			// in the generic catch below and is only logged.
			Matcher m = ALLOWED_OBJECT_ID_PATTERN.matcher(objectId);
			if (!m.find()) {
				throw new IllegalArgumentException("Invalid property key: " + objectId);
			}
		} catch (IllegalArgumentException e) {
			// Rethrown so that an invalid id reaches the caller instead of being logged by the
			// catch that follows.
			throw e;
		} catch (Exception e) {
			AdminLogger.logWarning(this, "validateObjectId", "Failed to validate the object Id: " + e);
		}
	}

	/**
	 * Validate the parameter as a key.
	 * 
	 * @param key
	 */
	void validateKey(String key) {
		if (null == key) {
			return;
		}
		// Keys declared as property constants are accepted as they are. Any other key must match
		// the object id pattern, otherwise IllegalArgumentException is thrown before anything is
		// stored.
		if (!getPropertyNames().containsKey(key)) {
			validateObjectId(key);
		}
	}

	/**
	 * Load all fields that apply to secrets.
	 */
	private void loadSecretKeyIds() {
		// Only fields declared on the runtime class itself are scanned, not inherited ones. Each
		// entry maps the field's String value, the property name, to the annotation value, which
		// setProperty and decryptSecretValue pass to CryptoHelper.cipher. This runs from the base
		// constructor, so only values already set at that point, such as static constants, are
		// seen.
		for (Field f : getClass().getDeclaredFields()) {
			// secret fields should have value
			if (f.isAnnotationPresent(Secret.class) && f.getType() == String.class) {
				try {
					f.setAccessible(true);
					// load key id
					secretKeyIds.put((String) f.get(this), f.getAnnotation(Secret.class).value());
				} catch (IllegalAccessException e) {
					AdminLogger.logWarning(this, "loadSecretKeyIds", e.toString()); //$NON-NLS-1$
				}
			}
		}
	}
	
	/**
	 * Return the underlying config.
	 * @return the full configuration
	 */
	public Configuration getConfigurationObject() {
		return configuration;
	}

	/**
	 * Returns the type of this configuration object.
	 * 
	 * @return the type string
	 */
	public abstract String getObjectType();

	/**
	 * Returns the name of this configuration object.
	 * 
	 * @return the name string
	 */
	public String getName() {
		return "";
	}

	/**
	 * Returns true to indicate the cached bject needs to return a copy
	 * of itself instead of the pointer to add thread safety to the usage
	 * of cached object
	 * 
	 * @return boolean or false by default
	 */
	public boolean returnCopyFromCache() {
		return returnCopyFromCache;
	}

	/**
	 * Returns the objectId to be used for a get call. This is the objectId
	 * passed into the constructor.
	 * 
	 * @return the aobjectId
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * Returns an alias for the object id, used as the id in the toJSON response.
	 * Subclasses may override it; by default it is the object id.
	 * 
	 * @return a string represents object id alias, default is object id
	 */
	public String getObjectIdAlias() {
		return getObjectId();
	}

	/**
	 * Returns the id prefix to be used for a get call. This is the optional
	 * idPrefix passed into the constructor.
	 * 
	 * @return the id prefix
	 */
	public String getIdPrefix() {
		return idPrefix;
	}

	/**
	 * Gets the full property key, that includes the optional idPrefix and objectId.
	 * 
	 * @return the property key
	 */
	public String getKey() {
		String key;
		// Example: type "desktop" and objectId "d1" give desktop.d1; with idPrefix "p1" the key is
		// desktop.p1.d1.
		if (idPrefix == null || idPrefix.length() == 0)
			key = getObjectType() + KEY_DELIMITER + objectId;
		else
			key = getObjectType() + KEY_DELIMITER + idPrefix + KEY_DELIMITER + objectId;
		return key;
	}

	/**
	 * Gets a collection from the configuration object.
	 * 
	 * @param type
	 *            the list type
	 * @param appName
	 *            the appName
	 * @param request
	 *            the HttpServletRequest
	 * @return the collection
	 */
	@SuppressWarnings("rawtypes")
	public Collection getList(String type, String appName, HttpServletRequest request) {
		return null;
	}

	/**
	 * Sets the underlying properties object
	 * 
	 * @param properties
	 *            the properties object
	 */
	protected void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Performs a synchronized update of the configuration.
	 */
	public void performSyncedUpdate(SyncedUpdateHandlerInterface handler) {
		try {
			// A DatabaseConfiguration does the load, update and save itself under the lock on the
			// configuration. Other stores are reloaded first so the handler sees the latest stored
			// values, and no lock is held.
			if (configuration instanceof DatabaseConfiguration) {
				synchronized (configuration) {
					((DatabaseConfiguration) configuration).performSyncedUpdate(this, handler);
				}
			} else {
				// reload, update and save right away
				load();
				handler.update(this);
				save();
			}
		} catch (Exception e) {
			// Any failure, including one thrown by save, is only logged and never reaches the
			// caller.
			AdminLogger.logError(ConfigurationObject.class, "load", "Error in getting configuration, key is " + getKey(), e);
		}

	}

	/**
	 * Loads the configuration object by loading the appropriate keys from the configuration object.
	 */
	public void load() {

		String key = null;
		try {
			AbstractConfiguration defaultConfig = GlobalConfigHelper.getGlobalConfigInterface().getDefaultConfiguration();

			key = getKey();

			// This key is tested first and reads only the stored configuration. It never falls
			// back to the default configuration.
			if (key.startsWith("icon.navigator.default")) {
				if (configuration != null && configuration.containsKey(key)) {
					synchronized (configuration) {
						properties = configuration.getProperties(key);
					}
				} else {
					properties = new Properties();
				}
			} else if (key.startsWith("iconStatus.navigator.") || key.startsWith("filetype.navigator")
					|| key.startsWith("interfaceText.navigator")) {
				// For these prefixes the stored value wins and the default configuration is only a
				// fallback, the reverse of the general rule below.
				if (configuration != null && configuration.containsKey(key)) {
					synchronized (configuration) {
						properties = configuration.getProperties(key);
					}
				} else if (defaultConfig != null && defaultConfig.containsKey(key)) {
					properties = defaultConfig.getProperties(key);
				} else {
					properties = new Properties();
				}
			} else {
				// the default configuration takes precedence over the stored configuration
				if (defaultConfig != null && defaultConfig.containsKey(key)) {
					properties = defaultConfig.getProperties(key);
				} else if (configuration != null) {
					synchronized (configuration) {
						properties = configuration.getProperties(key);
					}
				} else {
					properties = new Properties();
				}
			}

			// merge in JVM property values
			InMemoryPropertiesConfiguration.getJVMPropertiesConfiguration().mergeProperties(this);

			// JVM values were merged just above, so an object that exists only as JVM properties
			// is not treated as new. The defaults below are added after this test, so they never
			// make an empty object look loaded.
			if (properties.isEmpty()) {
				isNewConfiguration = true;
			} else {
				isNewConfiguration = false;
				replaceListSeparators(properties);
			}

			// ensure any default values are set
			for (Entry<String, String> entry : DEFAULT_PROPERTY_VALUE_MAP.entrySet()) {
				setDefaultValue(entry.getKey(), entry.getValue());
			}

		} catch (Exception e) {
			// On failure the error is only logged and properties keeps whatever it held before,
			// which is null when this runs from the constructor.
			AdminLogger.logError(ConfigurationObject.class, "load", e, "Error in getting configuration, key is: {0}", key);
		}
	}

	/**
	 * Put back delimiters in lists.
	 * 
	 * @param props
	 *            the properties
	 */
	void replaceListSeparators(Properties props) {
		Enumeration<?> e = props.keys();
		String keyValue = null;
		String value = null;
		while (e.hasMoreElements()) {
			keyValue = (String) e.nextElement();
			value = (String) props.get(keyValue);
			if (value.indexOf(LIST_SEPARATOR) != -1)
				props.put(keyValue, StringUtils.replace(value, LIST_SEPARATOR, String.valueOf(';')));
		}
	}

	/**
	 * Saves the configuration object by storing the appropriate keys from the configuration object.
	 */
	@SuppressSecurityTrace
	public void save() throws ConfigurationException {

		// A cloned object is never written back; save on it returns without touching the
		// configuration.
		if (!cloned) {
			if (fromTenant) {
				// Tenant objects drop their non-tenant settings before being turned into a string,
				// so the stored value never includes them.
				resetNonTenantSettings();
			}

			String errorValue = properties.getProperty(ERROR_MISSING_KEY);
			// The marker is removed before throwing, so a second save of the same object goes
			// ahead unless the marker is set again.
			if (errorValue != null && errorValue.equals("true")) {
				AdminLogger.logInfo(ConfigurationObject.class, "save", "error value = " + errorValue);
				properties.remove(ERROR_MISSING_KEY);
				throw new ConfigurationException("Missing property " + getKey());
			}

			String propertiesString = propertiesToString(properties);
			AdminLogger.logDebug(ConfigurationObject.class, "save", getKey() + ": " + propertiesString);

			synchronized (configuration) {
				try {
					configuration.setProperty(getKey(), propertiesString);
					isNewConfiguration = false;
				} catch (Exception e) {
					AdminLogger.logError(ConfigurationObject.class, "save",
							"Error in saving configuration, propertiesString is " + propertiesString, e);
					// try it a second time
					configuration.setProperty(getKey(), propertiesString);
					isNewConfiguration = false;
				} finally {
					// Runs even when both writes throw, so a tenant object is always evicted from
					// the cache and treated as non-tenant afterwards.
					if (fromTenant) {
						GlobalConfigHelper.getConfigInterface().removeConfigurationFromCache(this);
						fromTenant = false;
					}
				}
			}
		}

	}

	/**
	 * Writes the key and the properties of this object as one line.
	 * 
	 * @param osw
	 *            the output stream writer
	 */
	@SuppressSecurityTrace
	public void dump(OutputStreamWriter osw) throws IOException {
		String configString = propertiesToString(properties);
		configString = PropertyConverter.escapeDelimiters(configString, LIST_ESC_CHAR);
		osw.write(getKey() + " = " + configString + "\n");
	}

	/**
	 * Write the content of config objects from configList into output OutputStreamWriter (osw).
	 * 
	 * @param osw
	 *            the output stream writer
	 * @param configList
	 *            the list of config objects
	 * @throws IOException
	 *             the IO exception
	 * @throws FileNotFoundException
	 *             the exception
	 */
	public static <V extends ConfigurationObject> void writeConfigurationToFile(OutputStreamWriter osw,
			Collection<V> configList) throws IOException, FileNotFoundException {
		for (ConfigurationObject configObject : configList) {
			if (configObject.hasProperties()) {
				configObject.dump(osw);
			}
		}
	}

	/**
	 * Delete this configuration object.
	 */
	public void delete() {
		synchronized (configuration) {
			// Only the stored entry is removed. The properties in this object stay as they were,
			// so a later save writes them back.
			configuration.clearProperty(getKey());
		}
	}

	/**
	 * @return true if the configuration for this object was empty when loaded
	 */

	public boolean isEmpty() {
		// Reports the state from the last load or save, not whether properties is empty now.
		return (this.isNew());
	}

	/**
	 * @return true if the configuration for this object was just created
	 *         (as opposed to being loaded from the db)
	 */
	public boolean isNew() {
		return isNewConfiguration;
	}

	public boolean hasProperties() {
		return (properties != null && properties.entrySet() != null && properties.entrySet().size() > 0);
	}

	/**
	 * Converts a string to a list.
	 * 
	 * @param string
	 *            the string
	 * @return the list
	 */
	public List stringToList(String string) {
		return PropertyConverter.split(string, ARRAY_DELIMITER);
	}

	/**
	 * Converts a string to an array.
	 * 
	 * @param string
	 *            the string
	 * @return the array
	 */
	public String[] stringToArray(String string) {
		String[] array = null;
		// Null or empty input gives an empty array rather than one empty element. Example: a\,b,c
		// splits into "a,b" and "c".
		if (string == null || string.length() == 0) {
			array = new String[0];
		} else {
			List list = PropertyConverter.split(string, ARRAY_DELIMITER);
			array = new String[list.size()];
			list.toArray(array);
		}
		return array;
	}

	/**
	 * Converts an array to a string.
	 * 
	 * @param array
	 *            the array
	 * @return the string
	 */
	public String arrayToString(String[] array) {
		// A null array gives null and an empty one gives "", and null elements are dropped.
		// Example: {"a,b", null, "c"} becomes a\,b,c, which stringToArray splits back into "a,b"
		// and "c".
		if (array == null) {
			return null;
		}

		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				continue;
			}
			if (stringBuffer.length() > 0) {
				stringBuffer.append(ARRAY_DELIMITER);
			}
			String escapedValue = PropertyConverter.escapeDelimiters(array[i], ARRAY_DELIMITER);
			stringBuffer.append(escapedValue);
		}
		return stringBuffer.toString();
	}

	/**
	 * Converts a list to a string.
	 * 
	 * @param list
	 *            the list
	 * @return the string
	 */
	public String arrayToString(List<String> list) {
		// Same rules as the array form.
		if (list == null)
			return null;

		StringBuffer stringBuffer = new StringBuffer();
		for (String entry : list) {
			if (entry == null) {
				continue;
			}
			if (stringBuffer.length() > 0) {
				stringBuffer.append(ARRAY_DELIMITER);
			}
			String escapedValue = PropertyConverter.escapeDelimiters(entry, ARRAY_DELIMITER);
			stringBuffer.append(escapedValue);
		}
		return stringBuffer.toString();
	}

	/**
	 * Callback indicating that a property with this key will not be saved.
	 * 
	 * @param key
	 *            the property key
	 * @return true if skipped when saving
	 */
	protected boolean skipThisPropertyWhenSaving(String key) {
		return false;
	}

	/**
	 * Returns the properties as a single string.
	 * 
	 * @param properties
	 *            the properties
	 * @return the single string
	 */
	protected String propertiesToString(Properties properties) {
		// write the properties to a single string
		StringBuffer stringBuffer = new StringBuffer();
		Enumeration enumeration = properties.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			if (skipThisPropertyWhenSaving(key))
				continue;
			// The first pair always adds at least the key and '=', so a length above one means a
			// separator is needed before the next pair.
			if (stringBuffer.length() > 1) {
				stringBuffer.append(';');
			}
			String value = properties.getProperty(key);
			stringBuffer.append(key);
			stringBuffer.append("=");
			if (value != null && value.indexOf(';') != -1)
				value = StringUtils.replace(value, String.valueOf(';'), LIST_SEPARATOR);
			stringBuffer.append(value);
		}
		return stringBuffer.toString();
	}

	public String covertEmptyStringtoNull(String value) {
		if (value != null) {
			return value.length() == 0 ? null : value;
		} else {
			return null;
		}
	}

	/**
	 * Loads all the keyed configurations of the same type and returns them as a map.
	 * 
	 * @param <V>
	 *            the type of configuration
	 * @param idPrefix
	 *            a first level identifier
	 * @param ids
	 *            the list of ids of configuration objects to return
	 * @param returnCopyFromCache
	 *            return a copy of the objects from cache
	 * @return the map with key of appName and value being the configuration
	 */
	public <V extends ConfigurationObject> Map<String, V> getMap(Class<V> cls, String idPrefix, String[] ids,
			boolean... returnCopyFromCache) {

		boolean rtnCopy = false;
		// An omitted flag means false; only the first flag is read.
		if (returnCopyFromCache != null && returnCopyFromCache.length > 0) {
			rtnCopy = returnCopyFromCache[0];
		}

		return getConfiguration(cls, idPrefix, ids, rtnCopy);
	}

	/**
	 * Gets the keyed configuration of the same type and returns them as a map.
	 * 
	 * @param <V>
	 *            the type of configuration
	 * @param idPrefix
	 *            a first level identifier
	 * @param ids
	 *            the list of ids of configuration objects to return
	 * @param returnCopyFromCache
	 *            return copies of objects from the cache
	 * @return the map with key of appName and value being the configuration
	 */
	private <V extends ConfigurationObject> LinkedHashMap<String, V> getConfiguration(Class<V> cls, String idPrefix,
			String[] ids, boolean... returnCopyFromCache) {
		LinkedHashMap<String, V> map = new LinkedHashMap<String, V>();

		boolean rtnCopy = false;
		if (returnCopyFromCache != null && returnCopyFromCache.length > 0) {
			rtnCopy = returnCopyFromCache[0];
		}

		try {
			synchronized (map) {
				ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
				// Ids keep their order in the LinkedHashMap, null or empty ids are skipped, and a
				// repeated id keeps one entry at its first position. An exception ends the loop,
				// and the entries gathered so far are returned.
				for (String id : ids) {
					if (id != null && id.length() > 0) {
						V config = configInterface.getConfiguration(cls, idPrefix, id, rtnCopy);
						map.put(id, config);
					}
				}
			}
		} catch (Exception e) {
			AdminLogger.logError(ConfigurationObject.class, "LinkedHasMap", "Error in getting configuration", e);
		}
		return map;
	}

	/*
	 * Returns the value of the named property converted to the Java type
	 * reported by getDataType.
	 * 
	 * @param field The name of the configuration property
	 * 
	 * @return the converted value
	 */
	public Object getDataTypeValue(String field) {
		Class datatype = getDataType(field);
		String value = getPropertyValue(field);
		Object returnVal = null;

		try {
			if (datatype == null && !secretKeyIds.containsKey(field)) {

				// no data type known: infer it from the value
				if (value.equals("true")) {
					returnVal = Boolean.TRUE;
				} else if (value.equals("false")) {
					returnVal = Boolean.FALSE;
				} else if (value.indexOf(",") > -1) {
					String[] values = value.split(",");
					JSONArray jsonArray = new JSONArray();
					for (String element : values) {
						jsonArray.add(element);
					}
					returnVal = jsonArray;
				} else {
					returnVal = value;
				}
			} else if (datatype == String.class || datatype == null) {
				// A set secret, typed String or untyped, is replaced by the placeholder so toJSON
				// never shows the decrypted text. setValues treats the placeholder coming back as
				// leaving the stored secret unchanged.
				returnVal = (value != null && !value.isEmpty() && secretKeyIds.containsKey(field)) ? PLACEHOLDER_SECRET : value;
			} else if (datatype == Boolean.class) {
				returnVal = Boolean.valueOf(getBooleanPropertyValue(field));
			} else if (datatype == Integer.class) {
				// The literal NaN is returned as text instead of going through the numeric getter.
				// That getter parses the raw, undecrypted property and falls back to the default
				// map or zero.
				if (value.equals("NaN")) {
					returnVal = value;
				} else {
					returnVal = Integer.valueOf(getIntPropertyValue(field));
				}
			} else if (datatype == Long.class) {
				if (value.equals("NaN")) {
					returnVal = value;
				} else {
					returnVal = Long.valueOf(getLongPropertyValue(field));
				}
			} else if (datatype == Double.class) {
				if (value.equals("NaN")) {
					returnVal = value;
				} else {
					returnVal = Double.valueOf(getDoublePropertyValue(field));
				}
			} else if (datatype == String[].class) {
				// Example: a\,b,c gives the JSON array ["a,b","c"].
				returnVal = JSONUtils.toJSONArray(this.stringToArray(value));
			}
		} catch (Exception e) {
			AdminLogger.logError(ConfigurationObject.class, "getDataTypeValue", "error converting property " + field + " value " + value + ": "
					+ e.getMessage());
			returnVal = value;
		}
		return returnVal;
	}

	/**
	 * Get the properties and turns them into one JSONObject.
	 * 
	 * @return the JSONObject
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// Properties methods lock on the object itself, so holding its lock keeps other threads
		// from changing it during the iteration.
		synchronized (properties) {
			Set<Entry<Object, Object>> keys = properties.entrySet();
			for (Entry<Object, Object> entry : keys) {
				String key = entry.getKey().toString();
				if (entry.getValue() instanceof String) {
					json.put(key, getDataTypeValue(key));
				} else if (entry.getValue() instanceof ConfigurationObject) {
					ConfigurationObject configObj = (ConfigurationObject) entry.getValue();
					json.put(key, configObj.toJSON());
				} else {
					json.put(key, entry.getValue());
				}
			}
		}

		String id = getObjectIdAlias();
		if (id != null) {
			// Added after the properties, so it replaces any property named id.
			json.put("id", id);
		}

		return json;
	}

	/**
	 * Get the properties and turns them into one JSONObject without datatype conversion.
	 * 
	 * @return the JSONObject
	 */
	JSONObject toRawJSON() {
		// Values are copied exactly as stored: no type conversion, no decryption and no
		// placeholder. The id is the object id, not the alias. fromRawJSON stores these values
		// back without encrypting them again.
		JSONObject json = new JSONObject();
		Set<Entry<Object, Object>> keys = properties.entrySet();
		for (Entry<Object, Object> entry : keys) {
			String key = entry.getKey().toString();
			if (entry.getValue() instanceof ConfigurationObject) {
				ConfigurationObject configObj = (ConfigurationObject) entry.getValue();
				json.put(key, configObj.toRawJSON());
			} else {
				json.put(key, entry.getValue());
			}
		}

		if (getObjectId() != null) {
			json.put("id", getObjectId());
		}

		return json;
	}

	/**
	 * Get JSON model data returned to the client.
	 * <code>ConfigurationObject</code> by default returns an empty JSONObject. If a <code>ConfigurationObject</code> needs
	 * a different list of properties sent back to the client UI, it must override this method with its own implementation.
	 * 
	 * @return the <code>JSONObject</code> to return to the client representing this object.
	 */
	public JSONObject toJSONModel() {
		return new JSONObject();
	}

	/**
	 * Utility method for a subclass to create a generic field, such as a checkbox field or an input field without any
	 * validation.
	 *
	 * @param value
	 *            The value to assign to the field property of the model.
	 * @param readOnly
	 *            Indicate if the field is read only.
	 * @param disabled
	 *            Indicate if the field is disabled.
	 * @return A JSONObject representation of the field to return to the client.
	 */
	protected JSONObject createJSONModelField(Object value, boolean readOnly, boolean disabled) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("value", value);
		jsonObject.put("readOnly", readOnly);
		jsonObject.put("disabled", disabled);
		return jsonObject;
	}

	/**
	 * Utility method for a subclass to create a field for validation.
	 * 
	 * @param value
	 *            The value to assign to the field property of the model
	 * @param readOnly
	 *            Indicate if the field is read only.
	 * @param disabled
	 *            Indicate if the field is disabled.
	 * @param required
	 *            Indicate if the field is mandatory.
	 * @param pattern
	 *            The validation pattern.
	 * @return A JSONObject representation of the field.
	 */
	protected JSONObject createJSONModelValidationField(Object value, boolean readOnly, boolean disabled, boolean required,
			String pattern) {
		JSONObject jsonObject = createJSONModelField(value, readOnly, disabled);
		jsonObject.put("required", required);
		jsonObject.put("pattern", pattern);
		return jsonObject;
	}

	/**
	 * Utility method for a subclass to create a field for a checkbox.
	 * 
	 * @param value
	 *            The value to assign to the field property of the model
	 * @param readOnly
	 *            Indicate if the field is read only.
	 * @param disabled
	 *            Indicate if the field is disabled.
	 * @param checked
	 *            The checked state of the field.
	 * @return A JSONObject representation of the field.
	 */
	protected JSONObject createJSONModelToggleField(Object value, boolean readOnly, boolean disabled, boolean checked) {
		JSONObject jsonObject = createJSONModelField(value, readOnly, disabled);
		jsonObject.put("checked", checked);
		return jsonObject;
	}

	/**
	 * Utility method for a subclass to add common fields to the model such as id, type, and name.
	 * 
	 * @param model
	 *            The object to add the common fields to.
	 * @param readOnly
	 *            Indicate if the common fields are read only.
	 */
	protected void addIdNameToJSONModel(JSONObject model, boolean readOnly) {
		model.put("type", this.getClass().getSimpleName());
		model.put("id", createJSONModelValidationField(getObjectId(), readOnly, false, true, "([a-zA-Z0-9])*"));
		model.put("name", createJSONModelValidationField(getName(), readOnly, false, true, "([^\"*|<>?:\\\\/])*"));
	}

	/**
	 * Returns a data type of property names as a class type.
	 * 
	 * @param key
	 *            the property name
	 * @return Class object
	 */
	protected Class getDataType(String key) {
		// This method is normally overridden
		return null;
	}

	/**
	 * Sets a property.
	 * 
	 * @param key
	 *            the property name
	 * @param value
	 *            the property value
	 */
	@SuppressSecurityTrace
	public void setProperty(String key, String value) {
		// A null key or value changes nothing and is only logged at debug level.
		if (key != null && value != null) {
			validateKey(key);// validate info for error reporting
			// Secret values are kept encrypted in properties and decrypted only on read. If
			// encrypt returns null, the empty string is stored.
			if (secretKeyIds.containsKey(key)) {
				// encrypt before setting
				String encrypted = CryptoHelper.cipher(secretKeyIds.get(key)).encrypt(value);
				properties.setProperty(key, (encrypted != null) ? encrypted : StringUtils.EMPTY);
			} else {
				properties.setProperty(key, value);
			}
		} else {
			AdminLogger.logDebug(this, "setProperty", "key = " + key + ", value = " + value);
		}
	}

	/**
	 * Gets a property.
	 * 
	 * @param key
	 *            the property name
	 * @return the property value
	 */
	public String getPropertyValue(String key) {
		// Decrypted only for keys registered as secret. If decryption fails, the stored text is
		// returned as it is.
		return decryptSecretValue(key, properties.getProperty(key));
	}

	/**
	 * Decrypt the value for a secret field.
	 * 
	 * @param key
	 *            the name of the field
	 * @param value
	 *            the field value
	 * @return the decrypted value
	 */
	private String decryptSecretValue(String key, String value) {
		if (secretKeyIds.containsKey(key)) {
			try {
				return CryptoHelper.cipher(secretKeyIds.get(key)).decrypt(value);
			} catch (Exception e) {
				AdminLogger.logError(this, "decryptSecretValue", e, "failed to decrypt secret: {0}", key);
				return value;
			}
		}
		return value;
	}

	/*
	 * @return the boolean field value; false if the field isn't set
	 */
	public boolean getBooleanPropertyValue(String key) {
		boolean value;
		try {
			String stringValue = properties.getProperty(key);
			// parseBoolean does not throw, so a missing or unrecognised value yields false and the
			// default map below is never consulted.
			value = Boolean.parseBoolean(stringValue);
		} catch (Throwable e) {
			try {
				value = Boolean.parseBoolean(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			} catch (Throwable e2) {
				value = false;
			}
		}
		return value;
	}

	/*
	 * @return field value. If the field isn't found, return the default. If
	 * the default is not set, return zero
	 */
	public int getIntPropertyValue(String key) {
		int value;
		try {
			String stringValue = properties.getProperty(key);
			// Example: stored "abc" with a default of "5" gives 5, and no usable value in either
			// place gives 0. An out-of-range value such as 3000000000 also falls back. The stored
			// text is parsed without decryption.
			value = Integer.parseInt(stringValue);
		} catch (Throwable e) {
			try {
				value = Integer.parseInt(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			} catch (Throwable e2) {
				value = 0;
			}
		}
		return value;
	}

	/*
	 * @return field value. If the field isn't found, return the default. If
	 * the default is not set, return zero
	 */
	public long getLongPropertyValue(String key) {
		long value;
		try {
			String stringValue = properties.getProperty(key);
			// Same fallback order as getIntPropertyValue: stored value, then the default map, then
			// zero.
			value = Long.parseLong(stringValue);
		} catch (Throwable e) {
			try {
				value = Long.parseLong(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			} catch (Throwable e2) {
				value = 0;
			}
		}
		return value;
	}

	/*
	 * @return field value. If the field isn't found, return the default. If
	 * the default is not set, return zero
	 */
	public double getDoublePropertyValue(String key) {
		double value;
		try {
			String stringValue = properties.getProperty(key);
			// Same fallback order as getIntPropertyValue: stored value, then the default map, then
			// zero.
			value = Double.parseDouble(stringValue);
		} catch (Throwable e) {
			try {
				value = Double.parseDouble(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			} catch (Throwable e2) {
				value = 0;
			}
		}
		return value;
	}

	/**
	 * Gets a property. If the property value is empty or null, the default value is returned.
	 * 
	 * @param key
	 *            the property name
	 * @param defaultValue
	 *            the default property value
	 * @return the property value
	 */
	public String getPropertyValue(String key, String defaultValue) {
		String value = properties.getProperty(key);
		// An empty stored value counts as missing and yields the default without any decryption.
		return (value == null || value.isEmpty()) ? defaultValue : decryptSecretValue(key, value);
	}

	/**
	 * Gets an integer property. If the property value is empty, null, or not an integer, the default value is returned.
	 * 
	 * @param key
	 *            the property name
	 * @param defaultValue
	 *            the default property value
	 * @return the property value
	 */
	public int getPropertyValue(String key, int defaultValue) {
		// Unlike getIntPropertyValue, this ignores DEFAULT_PROPERTY_VALUE_MAP and uses only the
		// given default.
		int returnValue = defaultValue;
		String value = properties.getProperty(key);
		if (value == null || value.isEmpty()) {
			returnValue = defaultValue;
		} else {
			try {
				returnValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// keep the default value
			}
		}
		return returnValue;
	}

	/**
	 * Gets a long property. If the property value is empty, null, or not a long, the default value is returned.
	 * 
	 * @param key
	 *            the property name
	 * @param defaultValue
	 *            the default property value
	 * @return the property value
	 */
	public long getPropertyValue(String key, long defaultValue) {
		String value = properties.getProperty(key);
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Get the property names.
	 * 
	 * @return the property names
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, String> getPropertyNames() {

		// Cached under one key per subclass name, so the reflection scan runs once per class while
		// the cache keeps the entry. If the cache cannot be reached, the map is rebuilt on every
		// call.
		String key = this.getClass().getName() + ".getConstants.";
		CacheInterface myCache = null;
		Map<String, String> constants = null;

		try {
			myCache = GlobalConfigHelper.getConfigInterface().getCache();
			constants = (Map<String, String>) myCache.get(key);
		} catch (Exception ex) {
			AdminLogger.logError(this, "getPropertyNames", "Key is: " + key, ex);
		}

		if (constants == null) {
			constants = new LinkedHashMap<String, String>();
			try {
				synchronized (constants) {
					for (Field f : this.getClass().getDeclaredFields()) {
						// Check only for private static final String constants
						if (!f.isEnumConstant() && ConfigurationObject.MODIFIER == f.getModifiers()
								&& f.getType() == String.class) {
							f.setAccessible(true);
							// Key and value are both the constant's value. The instance argument
							// has no effect because the fields are static.
							constants.put((String) f.get(this), (String) f.get(this));
						}
					}
				}
			} catch (Exception e) {
				AdminLogger.logError(ConfigurationObject.class, "getPropertyNames", "Key is: " + key, e);
			}

			if (myCache != null) {
				myCache.add(key, constants);
			}
		}

		return constants;
	}

	/**
	 * Sets the property values based on the key/value pairs in the JSONObject. The key must match one of the property constants, ie
	 * {@link Constants} for the particular subclass.
	 * 
	 * @param json
	 *            the JSONObject to set on this configuration object.
	 */
	public void setValues(JSONObject json) {
		setValues(json, false, false);
	}

	/**
	 * Sets the property values based on the key/value pairs in the JSONObject. If forceUpdate is true the keys may be custom
	 * properties and therefore won't match one of the property constants, ie {@link Constants} for the particular subclass. If
	 * forceUpdate is false setValues will validate that the key matches one of the subclass property constants and won't update
	 * properties for keys that can't be found.
	 * 
	 * @param json
	 *            the JSONObject to set on this configuration object.
	 * @param forceUpdate
	 *            whether to set properties whose keys are not among the subclass property constants
	 */
	public void setValues(JSONObject json, boolean forceUpdate) {
		setValues(json, forceUpdate, false);
	}

	/**
	 * Sets the property values based on the key/value pairs in the JSONObject. If forceUpdate is true the keys may be custom
	 * properties and therefore won't match one of the property constants, ie {@link Constants} for the particular subclass. If
	 * forceUpdate is false setValues will validate that the key matches one of the subclass property constants and won't update
	 * properties for keys that can't be found. If isJSONModel is true this json should be formatted like the output of {@link
	 * ConfigurationObject#toJSONModel()}.
	 * 
	 * @param json
	 *            the JSONObject to set on this configuration object.
	 * @param forceUpdate
	 *            whether to set properties whose keys are not among the subclass property constants
	 * @param isJSONModel
	 *            whether the json is in the JSON model format
	 */
	public void setValues(JSONObject json, boolean forceUpdate, boolean isJSONModel) {
		setValues(json, forceUpdate, false, isJSONModel);
	}

	/**
	 * Sets the property values based on the key/value pairs in the JSONObject. If forceUpdate is true the keys may be custom
	 * properties and therefore won't match one of the property constants, ie {@link Constants} for the particular subclass. If
	 * forceUpdate is false setValues will validate that the key matches one of the subclass property constants and won't update
	 * properties for keys that can't be found. If isJSONModel is true this json should be formatted like the output of {@link
	 * ConfigurationObject#toJSONModel()}.
	 * 
	 * @param json
	 *            the JSONObject to set on this configuration object.
	 * @param forceUpdate
	 *            whether to set properties whose keys are not among the subclass property constants
	 * @param skipEncoding
	 *            whether to skip encoding for the string received from server side
	 * @param isJSONModel
	 *            whether the json is in the JSON model format
	 */
	public void setValues(JSONObject json, boolean forceUpdate, boolean skipEncoding, boolean isJSONModel) {
		if (!isJSONModel) {
			Map<String, String> names = getPropertyNames();
			Set<Entry<Object, Object>> keys = json.entrySet();
			for (Entry<Object, Object> entry : keys) {
				String key = (String) entry.getKey();
				// Without forceUpdate, keys that are not declared property constants are dropped
				// without notice.
				if (!forceUpdate && !names.containsKey(key)) {
					continue;
				}

				String sValue = this.convertObjectValueToStringValue(entry.getValue(), skipEncoding);
				// keep existing secret value if place holder string is passed back
				if (sValue.equals(PLACEHOLDER_SECRET) && secretKeyIds.containsKey(key)) {
					continue;
				}
				setProperty(key, sValue);
			}
		} else {
			fromJSONModel(json, forceUpdate, skipEncoding);
		}
	}

	private String convertObjectValueToStringValue(Object value, boolean skipEncoding) {
		String sValue;
		// Example: ["a,b", "c\d"] becomes a\,b,c\\d. Backslashes are doubled unless skipEncoding
		// is set, then commas are escaped. A null value becomes "", and other types use toString.
		if (value instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) value;
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < jsonArray.size(); i++) {
				if (i > 0) {
					buffer.append(ARRAY_DELIMITER);
				}
				Object obj = jsonArray.get(i);
				String elementValue;
				if (obj instanceof String) {
					elementValue = (String) obj;
				} else {
					// convert integer, boolean etc. to string
					elementValue = obj.toString();
				}
				if (!skipEncoding) {
					// encode the "\" to "\\" to avoid the PropertyConverter.escapeListDelimiter()
					// unescape them
					elementValue = elementValue.replace("\\", "\\\\");
				}
				// escape the "," so the list split keeps it
				elementValue = PropertyConverter.escapeListDelimiter(elementValue, ARRAY_DELIMITER);
				buffer.append(elementValue);
			}
			sValue = buffer.toString();
		} else {
			// convert integer, boolean etc. to String if not already a String type
			sValue = (null != value) ? value.toString() : "";
			if (!skipEncoding) {
				// encode the value as well
				// encode the "\" to "\\" to avoid the PropertyConverter.escapeListDelimiter()
				// unescape them
				sValue = sValue.replace("\\", "\\\\");
			}
		}
		return sValue;
	}

	/**
	 * Sets the property values based on the key/value pairs in the JSONObject. If forceUpdate is true the keys may be custom
	 * properties and therefore won't match one of the property constants, ie {@link Constants} for the particular subclass. If
	 * forceUpdate is false setValues will validate that the key matches one of the subclass property constants and won't update
	 * properties for keys that can't be found. This json should be formatted like the output of {@link
	 * ConfigurationObject#toJSONModel()}.
	 * 
	 * @param jsonObj
	 *            the JSONModel to set on this configuration object.
	 * @param forceUpdate
	 *            whether to set properties whose keys are not among the subclass property constants
	 * @param skipEncoding
	 *            whether to skip encoding for the string received from server side
	 */
	public void fromJSONModel(JSONObject jsonObj, boolean forceUpdate, boolean skipEncoding) {
		if (jsonObj != null && jsonObj.size() > 0) {
			Set<String> keys = jsonObj.keySet();
			Map<String, String> names = getPropertyNames();
			for (String key : keys) {
				Object value = jsonObj.get(key);
				String sValue = null;
				if (!forceUpdate && !names.containsKey(key)) {
					continue;
				}

				if (value instanceof JSONArray) {
					JSONArray jsonArray = (JSONArray) value;
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < jsonArray.size(); i++) {
						if (i > 0) {
							buffer.append(ARRAY_DELIMITER);
						}
						Object obj = jsonArray.get(i);
						if (obj instanceof String) {
							sValue = (String) obj;
						} else if (obj instanceof JSONObject) {
							// In the model form, each field is an object whose "value" entry
							// carries the data.
							sValue = ((JSONObject) obj).get("value").toString();
						} else {
							// convert integer, boolean etc. to string
							sValue = obj.toString();
						}
						if (!skipEncoding) {
							// encode the "\" to "\\" to avoid the PropertyConverter.escapeListDelimiter()
							// unescape them
							sValue = sValue.replace("\\", "\\\\");
						}
						// escape the "," so the list split keeps it
						sValue = PropertyConverter.escapeListDelimiter(sValue, ARRAY_DELIMITER);
						buffer.append(sValue);
					}
					sValue = buffer.toString();
				} else if (value instanceof JSONObject) {
					// Same model form: only the "value" entry of the field object is stored.
					sValue = ((JSONObject) value).get("value").toString();
					if (!skipEncoding) {
						// encode the "\" to "\\" to avoid the PropertyConverter.escapeListDelimiter()
						// unescape them
						sValue = sValue.replace("\\", "\\\\");
					}
				} else {
					// convert integer, boolean etc. to String if not already a String type
					sValue = (null != value) ? value.toString() : "";
					if (!skipEncoding) {
						// encode the value as well
						// encode the "\" to "\\" to avoid the PropertyConverter.escapeListDelimiter()
						// unescape them
						sValue = sValue.replace("\\", "\\\\");
					}
				}
				// keep existing secret value if place holder string is passed back
				if (sValue.equals(PLACEHOLDER_SECRET) && secretKeyIds.containsKey(key)) {
					continue;
				}
				setProperty(key, sValue);
			}
		}
	}

	/**
	 * Set values based on raw JSON input. Properties are set only if they are part of the property keys returned from
	 * getPropertyNames().
	 * 
	 * @param json
	 *            the raw JSON input.
	 */
	void fromRawJSON(JSONObject json) {
		Map<String, String> names = getPropertyNames();
		Set<Entry<Object, Object>> keys = json.entrySet();
		for (Entry<Object, Object> entry : keys) {
			String key = (String) entry.getKey();
			if (names.containsKey(key)) {
				// Written straight to properties, bypassing setProperty, so there is no key check
				// and no encryption because the values are already in stored form. skipEncoding is
				// true, so backslashes are not doubled.
				properties.setProperty(key, convertObjectValueToStringValue(entry.getValue(), true));
			}
		}
	}

	/**
	 * Removes value the deleteList from a property array string.
	 * 
	 * @param key
	 *            the property name
	 * @param deleteValues
	 *            the list of values to delete
	 */
	public void removeValuesFromList(String key, List<String> deleteValues) {
		removeValuesFromList(key, deleteValues, properties);
	}

	/**
	 * Removes value the deleteList from a property array string.
	 * 
	 * @param key
	 *            the property name
	 * @param deleteValues
	 *            the list of values to delete
	 * @param props
	 *            the properties to update
	 */
	protected void removeValuesFromList(String key, List<String> deleteValues, Properties props) {

		String[] array = stringToArray(props.getProperty(key));

		boolean removed = false;

		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			String val = array[i];

			// if the value is in the delete list don't add it
			if (!isInList(deleteValues, val)) {
				if (stringBuffer.length() > 0) {
					stringBuffer.append(ARRAY_DELIMITER);
				}
				String escapedValue = PropertyConverter.escapeDelimiters(val, ARRAY_DELIMITER);
				stringBuffer.append(escapedValue);
			} else {
				removed = true;
			}
		}

		if (removed) {
			props.setProperty(key, stringBuffer.toString());
		}
	}

	boolean isInList(List<String> keys, String key) {
		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i).equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets a property. If the property already has a value the new value is appended onto the existing list.
	 * 
	 * @param key
	 *            the property name
	 * @param value
	 *            the property value
	 */
	@SuppressSecurityTrace
	public void addValueToList(String key, String value) {
		if (key != null && value != null) {
			validateKey(key);
			// parse array string into array list
			String[] array = stringToArray(properties.getProperty(key));
			List<String> arrayOfKeys = Arrays.asList(array);
			if (!arrayOfKeys.contains(value)) {
				String newArray[] = new String[array.length + 1];
				for (int i = 0; i < array.length; i++) {
					newArray[i] = array[i];
				}
				newArray[array.length] = value;
				properties.setProperty(key, arrayToString(newArray));
			}
		} else {
			AdminLogger.logDebug(this, "setProperty", "key = " + key + ", value = " + value);
		}
	}

	/**
	 * Sets the value on the properties if the property is not currently present and default value is not
	 * null.
	 *
	 * @param propertyName the property key
	 * @param defaultValue the default value
	 */
	protected void setDefaultValue(String propertyName, String defaultValue) {
		// Only absent keys get filled; a key that is present with an empty value keeps it.
		if (!properties.containsKey(propertyName) && (defaultValue != null)) {
			properties.setProperty(propertyName, defaultValue);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getObjectId();
	}

	/**
	 * Clone the object using serialization
	 * @return the copy
	 * @throws CloneNotSupportedException
	 */
	@Override
	@SuppressSecurityTrace	
	public Object clone() throws CloneNotSupportedException {
		
		// Deep copy through Java serialization, so every value reachable from this object must be
		// Serializable or CloneNotSupportedException is thrown. The cloned and fromTenant flags
		// are copied as they are.
		try {
			ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(byteArrayOut);
			objectOut.writeObject(this);
			objectOut.close();
			byteArrayOut.close();

			ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(byteArrayOut.toByteArray());
			ObjectInputStream objectIn = new ObjectInputStream(byteArrayIn);
			ConfigurationObject config = (ConfigurationObject) objectIn.readObject();
			objectIn.close();
			byteArrayIn.close();

			// configuration is transient and comes back null, so it is set again here and shared
			// with the original.
			config.configuration = this.configuration;
			
			return config;
		} catch (Exception e) {
			throw new CloneNotSupportedException();
		}
	}


	/**
	 * Subclasses override to remove specific non-tenant settings.
	 *
	 * @throws ConfigurationException
	 */
	protected void resetNonTenantSettings() throws ConfigurationException {
	}

}
