// Stand-in for the Build Forge client API: an environment (named variables) of projects.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Environment implements Serializable {
	String uuid;
	String name;
	int level;
	final List<EnvironmentEntry> entries = new ArrayList<>();

	Environment() {
	}

	public Environment(APIClientConnection conn) throws IOException {
		Store.open(conn);
		uuid = Store.newUuid();
	}

	public static Environment findByUuid(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.find(store.envs, uuid);
	}

	public String getUuid() {
		return uuid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public List<EnvironmentEntry> getEntries() {
		return entries;
	}

	// an entry of this environment itself (not of those it includes), or null
	public EnvironmentEntry getEntry(String name) {
		for (EnvironmentEntry entry : entries) {
			if (entry.includedEnvUuid == null && entry.name != null && entry.name.equals(name)) {
				return entry;
			}
		}
		return null;
	}

	public void addEntry(EnvironmentEntry entry) {
		entries.add(entry);
	}

	public void create() throws IOException, ServiceException {
		Store store = Store.get();
		store.put(store.envs, uuid, this, true);
	}

	public void update() throws IOException, ServiceException {
		Store store = Store.get();
		store.put(store.envs, uuid, this, false);
	}
}
