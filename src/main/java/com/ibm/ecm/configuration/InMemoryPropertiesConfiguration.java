/*
 * Keeps configuration entries in memory with ';' splitting stored values, can take a snapshot of
 * the JVM system properties, and lays the entries under an object's key over that object's own
 * properties.
 */
package com.ibm.ecm.configuration;

import org.apache.commons.configuration.BaseConfiguration;

/**
 * A configuration held in memory, with ';' as its list delimiter so that a value may hold the
 * properties of a configuration object as name=value;name=value.
 */
public class InMemoryPropertiesConfiguration extends BaseConfiguration {

	/**
	 * Creates an empty configuration.
	 */
	public InMemoryPropertiesConfiguration() {
		setListDelimiter(';');
	}

	/**
	 * @return a configuration filled from the JVM's system properties as they are now
	 */
	public static InMemoryPropertiesConfiguration getJVMPropertiesConfiguration() {
		InMemoryPropertiesConfiguration configuration = new InMemoryPropertiesConfiguration();
		// Copies the properties as they are at this moment; a value containing ';' is added as a
		// list of its parts.
		for (String name : System.getProperties().stringPropertyNames()) {
			configuration.addProperty(name, System.getProperty(name));
		}
		return configuration;
	}

	/**
	 * Puts the properties stored under the key of a configuration object over its own.
	 * 
	 * @param configurationObject
	 *            the configuration object
	 */
	public void mergeProperties(ConfigurationObject configurationObject) {
		// Example: object properties name=stored and count=1, with name=jvm;mode=m under its key,
		// give name=jvm, count=1, mode=m; names found only in the object stay.
		configurationObject.properties.putAll(getProperties(configurationObject.getKey()));
	}
}
