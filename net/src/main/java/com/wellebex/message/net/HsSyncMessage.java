/*
 * Pairs an HsCommMessage with an IH5Session.MessageErrors value in one mutable holder; both fields
 * start null and are set only through the setters, which accept any value unchecked.
 */
package com.wellebex.message.net;

import com.wellebex.message.HsCommMessage;
import com.wellebex.message.interfaces.IH5Session;

/**
 * 同步消息对象
 * 
 * */
public class HsSyncMessage {
	
	private HsCommMessage mMessage;
	private IH5Session.MessageErrors mErrors;
	
	public HsCommMessage getMessage() {
		return mMessage;
	}
	public void setMessage(HsCommMessage message) {
		this.mMessage = message;
	}
	public IH5Session.MessageErrors getErrors() {
		return mErrors;
	}
	public void setErrors(IH5Session.MessageErrors errors) {
		this.mErrors = errors;
	}
}
