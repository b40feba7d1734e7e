/*
 * Builds a JSON array from a string array, keeping the order.
 */
package com.ibm.ecm.util;

import java.util.Arrays;

import com.ibm.json.java.JSONArray;

/**
 * JSON helpers.
 */
public final class JSONUtils {

	private JSONUtils() {
	}

	/**
	 * Converts strings to a JSON array.
	 * 
	 * @param strings
	 *            the strings
	 * @return the JSON array holding the strings in their order
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray toJSONArray(String[] strings) {
		JSONArray array = new JSONArray();
		// Null elements are kept as nulls; a null array throws NullPointerException from
		// Arrays.asList.
		array.addAll(Arrays.asList(strings));
		return array;
	}
}
