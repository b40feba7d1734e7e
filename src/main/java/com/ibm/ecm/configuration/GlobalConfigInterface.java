package com.ibm.ecm.configuration;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * Gives the global configuration.
 */
public interface GlobalConfigInterface {

	/**
	 * @return the default configuration, or null when there is none
	 */
	AbstractConfiguration getDefaultConfiguration();
}
