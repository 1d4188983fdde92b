package com.lanvadex.breeze_ext.arkadin.utils;

import java.util.Date;

/**
 * Helper class to save important data from conferences.
 * 
 * 
 */
public final class ConferenceData {

	/**
	 * Shows the current state. True: conference-service was started once.
	 */
	boolean started;
	
	/**
	 * Shows the current state. True: conference-service should start automatically.
	 */
	boolean autoStart;
	
	/**
	 * Returns the value of the started-property. True: conference-service was started once.
	 * @return Value of the started-property. True: conference-service was started once.
	 */
	public boolean isStarted() {
		return this.started;
	}
	
	
	/**
	 * Sets the value of the started-property.
	 * @param started Value of the started-property. True: conference-service was started once.
	 */
	public void setStarted(boolean started) {
		this.started = started;
	}
	
	
	/**
	 * Returns the value of the autoStart-property. True: conference-service should start automatically.
	 * @return Value of the autoStart-property. True: conference-service should start automatically.
	 */
	public boolean isAutoStart() {
		return this.autoStart;
	}
	
	
	/**
	 * Sets the value of the autoStart-property.
	 * @param started Value of the autoStart-property. True: conference-service should start automatically.
	 */
	public void setAutoStart(boolean started) {
		this.autoStart = started;
	}
	
	/**
	 * Backing-field for the pinCode-property.
	 */
	private String pinCode;
	
	/**
	 * Returns the value of the pinCode-property.
	 * @return Value of the pinCode-property.
	 */
	public String getPinCode() {
		return this.pinCode;
	}
	
	/**
	 * Backing-field for the date-Property.
	 */
	private Date date;
	
	/**
	 * Returns the value of the date-property.
	 * @return Value of the date-property.
	 */
	public Date getDate() {
		return this.date;
	}
	
	/**
	 * Creates a new helper-object.
	 */
	public ConferenceData(String pinCode) {
		this.pinCode = pinCode;
		this.date = new Date();
	}
}
