package com.lanvadex.breeze_ext.arkadin.bamboo.constant;

/** State of a participant, as read from Bamboo's Arka_NotifyUserChange State attribute. */
public enum UserState {
	MUTED("1"), UNMUTED("2"), HOLD_ON("3"), HOLD_OFF("4"), IN_SUB_CONFERENCE("5"), IN_MAIN_CONFERENCE("6");

	private final String value;

	UserState(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
