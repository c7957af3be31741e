// Stand-in for the Build Forge client API: the environment of one build, copied from its project's.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BuildEnvironment implements Serializable {
	String uuid;
	final List<BuildEnvironmentEntry> entries = new ArrayList<>();

	BuildEnvironment() {
	}

	public static BuildEnvironment findByUuid(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.find(store.buildEnvs, uuid);
	}

	// an entry of this build environment itself (not of those it includes), or null
	public BuildEnvironmentEntry getEntry(String name) {
		for (BuildEnvironmentEntry entry : entries) {
			if (entry.name != null && entry.name.equals(name)) {
				return entry;
			}
		}
		return null;
	}

	public List<BuildEnvironmentEntry> getEntries() {
		return entries;
	}
}
