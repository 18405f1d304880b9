package com.wellebex.message.interfaces;

import com.wellebex.message.HsCommMessage;

/**
 * Outcome of a user operation (login, registration, user info), as the dispatcher gives any
 * request.
 */
public interface IUserOperationCallback {
	public void onResult(IH5Session.MessageErrors errors, HsCommMessage response);
}
