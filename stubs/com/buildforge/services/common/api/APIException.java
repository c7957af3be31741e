// Stand-in for the Build Forge client API: a request the API itself cannot answer.
package com.buildforge.services.common.api;

import com.buildforge.services.common.ServiceException;

public class APIException extends ServiceException {
	public APIException(Object messageObject) {
		super(messageObject);
	}

	public static APIException missing(String field) {
		return new APIException("The answer lacks the field " + field);
	}
}
