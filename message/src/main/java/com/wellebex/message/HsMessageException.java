package com.wellebex.message;

/**
 * A frame or message that can't be read, such as a header of the wrong size or check byte.
 */
public class HsMessageException extends Exception {
	public HsMessageException(String message) {
		super(message);
	}
}
