package com.lanvadex.breeze_ext.arkadin.bamboo.constant;

/** Recording state of a conference, as read from Bamboo's RecordingState attribute. */
public enum ConferenceRecordingState {
	STOP("0"), RECORDING("1");

	private final String value;

	ConferenceRecordingState(String value) {
		this.value = value;
	}

	/** The state with this code, or null for an unknown code. */
	public static ConferenceRecordingState get(String value) {
		for (ConferenceRecordingState state : values()) {
			if (state.value.equals(value)) {
				return state;
			}
		}
		return null;
	}
}
