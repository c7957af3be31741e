// Stand-in for the Build Forge client API: a snapshot of projects.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.io.Serializable;

public class Snapshot implements Serializable {
	String uuid;
	String name;

	Snapshot() {
	}

	public static Snapshot findByUuid(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.find(store.snapshots, uuid);
	}

	public String getName() {
		return name;
	}
}
