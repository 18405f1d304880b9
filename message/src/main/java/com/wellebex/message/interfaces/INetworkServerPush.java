package com.wellebex.message.interfaces;

import com.wellebex.message.HsCommMessage;

/**
 * A message that the server pushes, with the session it came to.
 */
public interface INetworkServerPush {
	public void handleMessage(IH5Session.MessageErrors errors, HsCommMessage msg, IH5Session session);
}
