package com.wellebex.message.interfaces;

import com.wellebex.message.HsCommMessage;

/**
 * Answer to one request: its result, and the answer, or the request itself on a timeout.
 */
public interface INetworkResponse {
	public void handleMessage(IH5Session.MessageErrors errors, HsCommMessage msg);
}
