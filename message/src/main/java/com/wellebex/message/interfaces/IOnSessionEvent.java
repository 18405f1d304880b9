package com.wellebex.message.interfaces;

/**
 * Session lifecycle events, such as the end of initiate().
 */
public interface IOnSessionEvent {
	public void onEvent(IH5Session.SessionEvents event, IH5Session.SessionErrors error, IH5Session session);
}
