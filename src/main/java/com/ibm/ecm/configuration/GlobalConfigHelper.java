/*
 * Holds one ConfigurationManager in a static field and hands it out under its two interfaces;
 * setConfigurationManager must run before the getters, which return null until then.
 */
package com.ibm.ecm.configuration;

/**
 * Hands out the configuration manager that the program set at start.
 */
public final class GlobalConfigHelper {

	private static ConfigurationManager configurationManager;

	private GlobalConfigHelper() {
	}

	/**
	 * Sets the configuration manager that the getters hand out.
	 * 
	 * @param manager
	 *            the configuration manager
	 */
	public static void setConfigurationManager(ConfigurationManager manager) {
		// A later call replaces the manager for every caller.
		configurationManager = manager;
	}

	/**
	 * @return the configuration manager as the cache of configuration objects
	 */
	public static ConfigInterface getConfigInterface() {
		return configurationManager;
	}

	/**
	 * @return the configuration manager as the global configuration
	 */
	public static GlobalConfigInterface getGlobalConfigInterface() {
		return configurationManager;
	}
}
