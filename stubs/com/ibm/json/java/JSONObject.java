/*
 * Stand-in for the outside JSON library's class of the same name, which cannot be had here. It hands
 * on to json-simple, so it works as a map and prints as JSON text.
 */
package com.ibm.json.java;

/**
 * A JSON object: a map from names to values that prints as JSON text.
 */
public class JSONObject extends org.json.simple.JSONObject {

	private static final long serialVersionUID = 1L;
}
