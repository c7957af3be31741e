// Stand-in for the Build Forge client API: one variable of a build environment, or an included one.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;
import com.buildforge.services.common.dbo.EnvironmentEntryDBO;

import java.io.IOException;
import java.io.Serializable;

public class BuildEnvironmentEntry implements Serializable {
	String uuid;
	String name;
	String value;
	String copiedValue; // the value it was copied with from the project's environment
	EnvironmentEntryDBO.Action action = EnvironmentEntryDBO.Action.SET;
	String includedBuildEnvUuid;

	BuildEnvironmentEntry() {
	}

	public static BuildEnvironmentEntry findByUuid(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		return Store.user(conn).findBuildEnvEntry(uuid);
	}

	public String getUuid() {
		return uuid;
	}

	public EnvironmentEntryDBO.Action getAction() {
		return action;
	}

	public String getParameterValue() {
		return value;
	}

	public String getIncludedBuildEnvUuid() {
		return includedBuildEnvUuid;
	}
}
