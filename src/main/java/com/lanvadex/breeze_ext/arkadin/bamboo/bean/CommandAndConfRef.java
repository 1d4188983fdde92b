/*
 * Pairs an untyped command object with the reference of the conference it targets. Both are fixed
 * at construction, and the constructor takes the reference first.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.bean;

public final class CommandAndConfRef {

	private Object command;
	private String conferenceReference;

	public Object getCommand() {
		return command;
	}

	public String getConferenceReference() {
		return conferenceReference;
	}

	public CommandAndConfRef(String conferenceReference, Object command) {
		super();
		this.command = command;
		this.conferenceReference = conferenceReference;
	}
}
