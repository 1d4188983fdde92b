package com.lanvadex.breeze_ext.arkadin.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Gateway to log4j... 
 * 
 *
 */
public final class ArkadinLogger {
	
	/**
	 * Logs a message with the verbose-level.
	 * @param adobeID ID of the Adobe-system.
	 * @param message Log-Message.
	 */
	public static void verbose(String adobeID, String message) {
		ArkadinLogger.write(ArkadinLoggingLevel.VERBOSE, adobeID, message);
	}
	
	/**
	 * Logs a message with the info-level.
	 * @param adobeID ID of the Adobe-system.
	 * @param message Log-Message.
	 */
	public static void info(String adobeID, String message) {
		ArkadinLogger.write(ArkadinLoggingLevel.INFO, adobeID, message);
	}
	
	/**
	 * Logs a message with the warning-level.
	 * @param adobeID ID of the Adobe-system.
	 * @param message Log-Message.
	 */
	public static void warning(String adobeID, String message) {
		ArkadinLogger.write(ArkadinLoggingLevel.WARNING, adobeID, message);
	}
	
	/**
	 * Logs a message with the error-level.
	 * @param adobeID ID of the Adobe-system.
	 * @param message Log-Message.
	 */
	public static void error(String adobeID, String message) {
		ArkadinLogger.write(ArkadinLoggingLevel.ERROR, adobeID, message);
	}
	
	////////////////////////////////////////////
	// Tool-enhanced methods.
	////////////////////////////////////////////
	
	/**
	 * Loggs a message. 
	 * @param level Level to use.
	 * @param adobeID ID of the Adobe-system.
	 * @param message The message.
	 */
	private static void write(Level level, String adobeID, String message) {
		ArkadinLogger.logger.log(level, "[" + (adobeID == null ? "" : adobeID) + "] " + message);
	}
	
	////////////////////////////////////////////
	// Misc-methods
	////////////////////////////////////////////

	/**
	 * Logs an exception with the error-level.
	 * @param adobeID ID of the Adobe-system.
	 * @param e Exception to use...
	 * @param message Message to set.
	 */
	public static void exception(String adobeID, Exception e, String message) {
		ArkadinLogger.logger.log(ArkadinLoggingLevel.ERROR, "[" + (adobeID == null ? "" : adobeID) + "] " + message, e);
	}
	
	/**
	 * Defines the logger.
	 */
	private static Logger logger = Logger.getLogger(ArkadinLogger.class.getName());
}
