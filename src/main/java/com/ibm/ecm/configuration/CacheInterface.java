package com.ibm.ecm.configuration;

/**
 * A cache of values by key.
 */
public interface CacheInterface {

	/**
	 * @param key
	 *            the key
	 * @return the cached value, or null
	 */
	Object get(String key);

	/**
	 * Caches a value.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void add(String key, Object value);
}
