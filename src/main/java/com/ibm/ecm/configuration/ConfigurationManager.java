/*
 * Builds each configuration object once per class, prefix and id over a single store, keeps it in
 * a concurrent map and hands out either that shared instance or a clone. The same map also serves
 * as a general cache through get and add, so other values share its key space with the
 * configuration objects. getCache and both global interfaces return this one object.
 */
package com.ibm.ecm.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * Hands out the configuration objects of one store and caches them, with other values, in one map.
 * A program builds it at start and hands it to {@link GlobalConfigHelper#setConfigurationManager}.
 */
public class ConfigurationManager implements ConfigInterface, GlobalConfigInterface, CacheInterface {

	private final Configuration store;
	private final AbstractConfiguration defaultConfiguration;
	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	/**
	 * @param store
	 *            the store of the configuration objects, with ';' as its list delimiter
	 * @param defaultConfiguration
	 *            the default configuration, or null
	 */
	public ConfigurationManager(Configuration store, AbstractConfiguration defaultConfiguration) {
		this.store = store;
		this.defaultConfiguration = defaultConfiguration;
	}

	/** {@inheritDoc} */
	@Override
	public <V extends ConfigurationObject> V getConfiguration(Class<V> cls, String idPrefix, String id, boolean returnCopyFromCache)
			throws Exception {
		// Example: RepositoryConfig nested in ConfigurationExample, a null prefix and id main give
		// ConfigurationExample$RepositoryConfig:null:main, since a null prefix becomes the text
		// null.
		String key = cacheKey(cls, idPrefix, id);
		V config = cls.cast(cache.get(key));
		if (config == null) {
			// A class without a public (Configuration, String, String) constructor fails here with
			// NoSuchMethodException.
			config = cls.getConstructor(Configuration.class, String.class, String.class).newInstance(store, idPrefix, id);
			cache.put(key, config);
		}
		// A clone is returned when either the caller or the cached object asks for one, so changes
		// to it do not reach the cached instance.
		return (returnCopyFromCache || config.returnCopyFromCache()) ? cls.cast(config.clone()) : config;
	}

	/** {@inheritDoc} */
	@Override
	public void removeConfigurationFromCache(ConfigurationObject configurationObject) {
		// The key uses the object's runtime class, so only an entry created for that exact class
		// is evicted.
		cache.remove(cacheKey(configurationObject.getClass(), configurationObject.getIdPrefix(), configurationObject.getObjectId()));
	}

	/** {@inheritDoc} */
	@Override
	public CacheInterface getCache() {
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public AbstractConfiguration getDefaultConfiguration() {
		return defaultConfiguration;
	}

	/** {@inheritDoc} */
	@Override
	public Object get(String key) {
		return cache.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void add(String key, Object value) {
		// ConcurrentHashMap rejects null keys and values, so adding a null throws
		// NullPointerException.
		cache.put(key, value);
	}

	private static String cacheKey(Class<?> cls, String idPrefix, String id) {
		return cls.getName() + ':' + idPrefix + ':' + id;
	}
}
