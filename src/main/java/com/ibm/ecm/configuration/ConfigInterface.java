package com.ibm.ecm.configuration;

/**
 * Hands out cached configuration objects.
 */
public interface ConfigInterface {

	/**
	 * Gets a configuration object from the cache, creating and caching it on the first request.
	 * 
	 * @param <V>
	 *            the type of configuration
	 * @param cls
	 *            the class of the configuration object
	 * @param idPrefix
	 *            a first level identifier
	 * @param id
	 *            a second level identifier
	 * @param returnCopyFromCache
	 *            whether to return a copy of the cached object
	 * @return the configuration object
	 * @throws Exception
	 *             when the object cannot be created or copied
	 */
	<V extends ConfigurationObject> V getConfiguration(Class<V> cls, String idPrefix, String id, boolean returnCopyFromCache)
			throws Exception;

	/**
	 * Evicts a configuration object from the cache.
	 * 
	 * @param configurationObject
	 *            the object to evict
	 */
	void removeConfigurationFromCache(ConfigurationObject configurationObject);

	/**
	 * @return the cache
	 */
	CacheInterface getCache();
}
