package com.lanvadex.breeze_ext.arkadin.bamboo.constant;

/** State of a conference, as read from Bamboo's Arka_NotifyConferenceChange State attribute. */
public enum ConferenceState {
	RECORDING_STARTED("1"), RECORDING_STOPPED("2");

	private final String value;

	ConferenceState(String value) {
		this.value = value;
	}

	/** The state with this code, or null for an unknown code. */
	public static ConferenceState get(String value) {
		for (ConferenceState state : values()) {
			if (state.value.equals(value)) {
				return state;
			}
		}
		return null;
	}
}
