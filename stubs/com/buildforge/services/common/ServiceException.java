// Stand-in for the Build Forge client API: the checked exception of a request the server refuses.
package com.buildforge.services.common;

public class ServiceException extends Exception {
	private final transient Object messageObject;

	public ServiceException(Object messageObject) {
		super(String.valueOf(messageObject));
		this.messageObject = messageObject;
	}

	public Object getMessageObject() {
		return messageObject;
	}
}
