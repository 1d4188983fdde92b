/*
 * Carries a BambooErrorCode along with the usual message or cause, so a catcher can tell an
 * authentication failure from a send failure or an internal error.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.exception;

import com.lanvadex.breeze_ext.arkadin.bamboo.constant.BambooErrorCode;

/** A failed exchange with Bamboo. */
public class BambooException extends Exception {
	private final BambooErrorCode errorCode;

	public BambooException(BambooErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public BambooException(BambooErrorCode errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public BambooErrorCode getErrorCode() {
		return errorCode;
	}
}
