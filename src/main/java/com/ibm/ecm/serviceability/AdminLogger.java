/*
 * Routes warning, info, debug and error messages to java.util.logging through one private method,
 * mapping them to WARNING, INFO, FINE and SEVERE. Both the logger and the reported source class
 * are named from the caller-supplied source: a Class is used as is, and any other object by its
 * runtime class.
 */
package com.ibm.ecm.serviceability;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the administration log over java.util.logging. The source of each message is a class or an
 * instance of it, and names the logger.
 */
public final class AdminLogger {

	private AdminLogger() {
	}

	/**
	 * Logs a warning.
	 * 
	 * @param source
	 *            the class or object that logs
	 * @param method
	 *            the method that logs
	 * @param message
	 *            the message
	 */
	public static void logWarning(Object source, String method, String message) {
		log(Level.WARNING, source, method, message, null);
	}

	/**
	 * Logs an informational message.
	 * 
	 * @param source
	 *            the class or object that logs
	 * @param method
	 *            the method that logs
	 * @param message
	 *            the message
	 */
	public static void logInfo(Object source, String method, String message) {
		log(Level.INFO, source, method, message, null);
	}

	/**
	 * Logs a debug message.
	 * 
	 * @param source
	 *            the class or object that logs
	 * @param method
	 *            the method that logs
	 * @param message
	 *            the message
	 */
	public static void logDebug(Object source, String method, String message) {
		// FINE sits below INFO, the level the default java.util.logging configuration prints, so
		// debug messages stay hidden unless the level is lowered.
		log(Level.FINE, source, method, message, null);
	}

	/**
	 * Logs an error.
	 * 
	 * @param source
	 *            the class or object that logs
	 * @param method
	 *            the method that logs
	 * @param message
	 *            the message
	 */
	public static void logError(Object source, String method, String message) {
		log(Level.SEVERE, source, method, message, null);
	}

	/**
	 * Logs an error with its cause.
	 * 
	 * @param source
	 *            the class or object that logs
	 * @param method
	 *            the method that logs
	 * @param message
	 *            the message
	 * @param thrown
	 *            the cause
	 */
	public static void logError(Object source, String method, String message, Throwable thrown) {
		log(Level.SEVERE, source, method, message, thrown);
	}

	/**
	 * Logs an error with its cause, the message formatted by {@link MessageFormat}.
	 * 
	 * @param source
	 *            the class or object that logs
	 * @param method
	 *            the method that logs
	 * @param thrown
	 *            the cause
	 * @param pattern
	 *            the message pattern
	 * @param args
	 *            the arguments of the pattern
	 */
	public static void logError(Object source, String method, Throwable thrown, String pattern, Object... args) {
		// The message is formatted even when SEVERE is filtered out; in MessageFormat a single
		// quote escapes, so the pattern Can''t read {0} with argument x gives Can't read x.
		log(Level.SEVERE, source, method, MessageFormat.format(pattern, args), thrown);
	}

	private static void log(Level level, Object source, String method, String message, Throwable thrown) {
		// A null source throws NullPointerException here; a subclass instance logs under the
		// subclass name, not under the declaring class.
		String name = (source instanceof Class ? (Class<?>) source : source.getClass()).getName();
		// logp passes the class and method names explicitly, so the record does not depend on
		// inferring the caller from the stack.
		Logger.getLogger(name).logp(level, name, method, message, thrown);
	}
}
