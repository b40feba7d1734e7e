/*
 * Stand-in for the outside JSON library's class of the same name, which cannot be had here. It hands
 * on to json-simple, so it works as a list and prints as JSON text.
 */
package com.ibm.json.java;

/**
 * A JSON array: a list of values that prints as JSON text.
 */
public class JSONArray extends org.json.simple.JSONArray {

	private static final long serialVersionUID = 1L;
}
