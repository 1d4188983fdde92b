/*
 * Wraps an untyped command with the time this wrapper was created, read from the clock in the
 * constructor.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.bean;

import java.util.Date;

public final class CommandAndTime {

	private Object command;
	private Date date;

	public Object getCommand() {
		return command;
	}

	public Date getDate() {
		return date;
	}

	public CommandAndTime(Object command) {
		super();
		this.command = command;
		date = new Date();
	}
}
