package com.lanvadex.breeze_ext.arkadin.bamboo.constant;

/** Result codes of Bamboo responses (0 is success), plus the bridge's own failures. */
public enum BambooErrorCode {
	Internal_Error(1), Authentication_Error(2), Command_Send_Failure(3);

	private final int value;

	BambooErrorCode(int value) {
		this.value = value;
	}

	/** An unknown result code counts as an internal error. */
	public static BambooErrorCode fromValue(int value) {
		for (BambooErrorCode code : values()) {
			if (code.value == value) {
				return code;
			}
		}
		return Internal_Error;
	}
}
