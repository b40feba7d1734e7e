/*
 * Keeps each configuration object as one table row and offers an update that re-reads the row
 * before changing and writing it. With ';' as list delimiter, the stored name=value;name=value
 * text comes back as one element per property.
 */
package com.ibm.ecm.configuration;

import javax.sql.DataSource;

import org.apache.commons.configuration.ConfigurationException;

/**
 * The configuration store in a database table, one row per configuration object. A stored object is
 * name=value;name=value, so ';' is the list delimiter. src/main/resources/configuration.sql creates
 * the table.
 */
public class DatabaseConfiguration extends org.apache.commons.configuration.DatabaseConfiguration {

	/**
	 * @param datasource
	 *            the data source of the database
	 * @param table
	 *            the table
	 * @param keyColumn
	 *            the column of the keys
	 * @param valueColumn
	 *            the column of the values
	 */
	public DatabaseConfiguration(DataSource datasource, String table, String keyColumn, String valueColumn) {
		super(datasource, table, keyColumn, valueColumn);
		// Set after the superclass constructor; a value such as name=x;count=2 then reads as two
		// elements.
		setListDelimiter(';');
	}

	/**
	 * Loads the object, lets the handler update it and saves it.
	 * 
	 * @param configurationObject
	 *            the object to update
	 * @param handler
	 *            the handler that changes it
	 * @throws ConfigurationException
	 *             when the object cannot be saved
	 */
	public void performSyncedUpdate(ConfigurationObject configurationObject, SyncedUpdateHandlerInterface handler)
			throws ConfigurationException {
		// Reloading first makes the handler work on the row as stored now, not on older in-memory
		// values; if the handler throws, save is skipped and the exception propagates.
		configurationObject.load();
		handler.update(configurationObject);
		configurationObject.save();
	}
}
