package com.ibm.ecm.configuration;

/**
 * Changes a configuration object inside a synchronized update.
 */
public interface SyncedUpdateHandlerInterface {

	/**
	 * Changes the freshly loaded object; it is saved afterwards.
	 * 
	 * @param configurationObject
	 *            the object to change
	 */
	void update(ConfigurationObject configurationObject);
}
