// Stand-in for the Build Forge client API: a project (job definition) and its steps.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Project implements Serializable {
	record Step(String name, String command, int seconds) implements Serializable {
	}

	String uuid;
	String name;
	String envUuid;
	String snapshotUuid;
	String buildClassUuid;
	final List<Step> steps = new ArrayList<>();

	Project() {
	}

	public static Project findByUuid(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.find(store.projects, uuid);
	}

	public static List<Project> findAll(APIClientConnection conn) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.all(store.projects);
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSnapshotUuid() {
		return snapshotUuid == null ? "!Snapshot" : snapshotUuid;
	}

	public String getEnvironmentUuid() {
		return envUuid;
	}

	public void setEnvironmentUuid(String envUuid) {
		this.envUuid = envUuid;
	}

	public String getBuildClassUuid() {
		return buildClassUuid;
	}

	public void update() throws IOException, ServiceException {
		Store store = Store.get();
		store.put(store.projects, uuid, this, false);
	}
}
