// Stand-in for the Build Forge client API: a note on a build.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class Note implements Serializable {
	String text;

	Note() {
	}

	public static List<Note> findByTarget(APIClientConnection conn, String targetUuid) throws IOException, ServiceException {
		return Store.user(conn).notes(targetUuid);
	}

	public String getDataText() {
		return text;
	}
}
