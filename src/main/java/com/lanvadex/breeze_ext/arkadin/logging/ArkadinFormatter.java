/*
 * Turns each log4j event into text such as "[14:05:09] - [Error] message", ending with CRLF. When
 * the event carries a throwable, its class name, message and every stack frame follow on lines
 * indented by three spaces.
 */
package com.lanvadex.breeze_ext.arkadin.logging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logging-Formatter to write messages.
 * 
 * 
 */
public class ArkadinFormatter extends Layout {

	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is only used inside the
	 * synchronized block in format.
	 */
	private static final DateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
	
	/* (non-Javadoc)
	 * Implements the logging-formatter.
	 */
	public String format(LoggingEvent event) {
		Date date = new Date(event.getTimeStamp());
		StringBuffer value = new StringBuffer();
		value.append("[");
		synchronized (ArkadinFormatter.timeFormatter) {
			value.append(ArkadinFormatter.timeFormatter.format(date));
		}
		value.append("]");
		value.append(" - ");
		value.append("[");
		value.append(event.getLevel().toString());
		value.append("]");
		value.append(" ");
		value.append(event.getMessage());
		if (event.getThrowableInformation() != null) {
			Throwable exception = event.getThrowableInformation().getThrowable();
			value.append("\r\n   ");
			value.append(exception.getClass().getName());
			value.append(": ");
			value.append(exception.getMessage());
			 // Only the top throwable's frames are written; causes are not printed.
			 for(StackTraceElement stackTraceElement : exception.getStackTrace()) {
			        value.append("\r\n   ");
			        value.append(stackTraceElement.toString());
			  } 
		}
		value.append("\r\n");
		return value.toString();
	}

	/* (non-Javadoc)
	 * Activates the option.
	 */
	public void activateOptions() {
		// NOT IMPLEMENTED BY DEFAULT
	}

	/* (non-Javadoc)
	 * Set if exception will be ignored by the format-method.
	 */
	public boolean ignoresThrowable() {
		// False tells log4j that format already writes the throwable, so appenders should not
		// append it a second time.
		return false;
	}
}
