// Stand-in for the Build Forge client API: the answer to a raw API request.
package com.buildforge.services.common.api;

public interface APIRequest {
	String getString(String key);
}
