// Stand-in for the Build Forge client API: a collector, naming the manifest properties an agent reports.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Collector implements Serializable {
	String uuid;
	String name;
	final List<String> properties = new ArrayList<>();

	Collector() {
	}

	public Collector(APIClientConnection conn) throws IOException {
		Store.open(conn);
		uuid = Store.newUuid();
	}

	public static Collector findByName(APIClientConnection conn, String name) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.first(store.collectors, c -> c.name != null && c.name.equals(name));
	}

	public static Collector findByUuid(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.find(store.collectors, uuid);
	}

	public String getUuid() {
		return uuid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getProperties() {
		return properties;
	}

	public void addProperty(String property) {
		properties.add(property);
	}

	public void create() throws IOException, ServiceException {
		Store store = Store.get();
		store.put(store.collectors, uuid, this, true);
	}

	public void update() throws IOException, ServiceException {
		Store store = Store.get();
		store.put(store.collectors, uuid, this, false);
	}
}
