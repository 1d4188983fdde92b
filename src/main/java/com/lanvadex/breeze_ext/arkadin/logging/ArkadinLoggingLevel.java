package com.lanvadex.breeze_ext.arkadin.logging;

import org.apache.log4j.Level;

/**
 * Logging-Levels for log4j.
 * 
 * 
 */
public class ArkadinLoggingLevel extends Level {
		
	private static final long serialVersionUID = 4193743159787710702L;
	public static final Level ERROR = new ArkadinLoggingLevel("Error", 40000);
	public static final Level VERBOSE = new ArkadinLoggingLevel("Verbose", Level.DEBUG_INT);
	public static final Level INFO = new ArkadinLoggingLevel("Info", 20000);
	public static final Level WARNING = new ArkadinLoggingLevel("Warning", 30000);
	
	/**
	 * Constructor to create a new logging-level.
	 * @param name Name of the level.
	 * @param level Numeric-value of the level.
	 */
	protected ArkadinLoggingLevel(String name, int level) {
		super(level, name, 0);
	}
}
