package com.lanvadex.breeze_ext.arkadin.bamboo.constant;

/** Talk status of a participant in Bamboo's Arka_NotifyTalkInd Status list. */
public enum TalkIndicatorUserStatusCode {
	ACTIVE_SPEAKER("1");

	private final String value;

	TalkIndicatorUserStatusCode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
