// Stand-in for the Build Forge client API: the manifest (property values) a server's agent reported.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Manifest implements Serializable {
	final Map<String, String> values = new LinkedHashMap<>();

	Manifest() {
	}

	public Manifest(APIClientConnection conn) throws IOException {
		Store.open(conn);
	}

	public String getPropertyValue(String key) {
		return values.get(key);
	}
}
