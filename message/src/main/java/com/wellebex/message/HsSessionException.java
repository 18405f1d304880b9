package com.wellebex.message;

/**
 * A session that can't be created, such as one without an id.
 */
public class HsSessionException extends Exception {
	public HsSessionException(String message) {
		super(message);
	}
}
