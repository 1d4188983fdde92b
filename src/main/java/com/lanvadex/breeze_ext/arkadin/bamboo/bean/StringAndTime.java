/*
 * Pairs a string with the time this holder was constructed; neither value can be changed
 * afterwards.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.bean;

import java.util.Date;

public final class StringAndTime {

	private String string;
	private Date date;

	public String getString() {
		return string;
	}

	public Date getDate() {
		return date;
	}

	public StringAndTime(String string) {
		super();
		this.string = string;
		date = new Date();
	}
}
