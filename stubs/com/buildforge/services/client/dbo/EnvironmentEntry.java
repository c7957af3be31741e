// Stand-in for the Build Forge client API: one variable of an environment, or an included environment.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.dbo.EnvironmentEntryDBO;

import java.io.IOException;
import java.io.Serializable;

public class EnvironmentEntry implements Serializable {
	String uuid;
	String name;
	String value = "";
	EnvironmentEntryDBO.Action action = EnvironmentEntryDBO.Action.SET;
	EnvironmentEntryDBO.Mode mode = EnvironmentEntryDBO.Mode.DEFAULT;
	String includedEnvUuid;

	EnvironmentEntry() {
	}

	public EnvironmentEntry(APIClientConnection conn, Environment env) throws IOException {
		Store.open(conn);
		uuid = Store.newUuid();
	}

	public String getUuid() {
		return uuid;
	}

	public String getParameterName() {
		return name;
	}

	public void setParameterName(String name) {
		this.name = name;
	}

	public String getParameterValue() {
		return value;
	}

	public EnvironmentEntryDBO.Action getAction() {
		return action;
	}

	public EnvironmentEntryDBO.Mode getMode() {
		return mode;
	}

	public String getIncludedEnvUuid() {
		return includedEnvUuid;
	}
}
