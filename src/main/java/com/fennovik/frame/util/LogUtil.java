/*
 * Writes the given message to a java.util.logging logger named after this class at SEVERE level.
 */
package com.fennovik.frame.util;

import java.util.logging.Logger;

public class LogUtil {
	private static final Logger LOGGER = Logger.getLogger(LogUtil.class.getName());

	public static void error(String message) {
		LOGGER.severe(message);
	}
}
