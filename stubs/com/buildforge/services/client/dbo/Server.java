// Stand-in for the Build Forge client API: a server, i.e. a Build Forge agent a build can run on.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;
import com.buildforge.services.common.api.APIException;
import com.buildforge.services.common.dbo.ServerDBO;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class Server implements Serializable {
	String uuid;
	String name;
	String host;
	String path;
	String authUuid;
	String collectorUuid;
	boolean active = true;
	ServerDBO.Error error = ServerDBO.Error.TESTING;
	Manifest manifest;

	Server() {
	}

	public Server(APIClientConnection conn) throws IOException {
		Store.open(conn);
		uuid = Store.newUuid();
	}

	public static Server findByUuid(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.find(store.servers, uuid);
	}

	public static List<Server> findAll(APIClientConnection conn) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.all(store.servers);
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

	public void setHost(String host) {
		this.host = host;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAuthUuid() {
		return authUuid;
	}

	public void setAuthUuid(String authUuid) {
		this.authUuid = authUuid;
	}

	public String getCollectorUuid() {
		return collectorUuid;
	}

	public void setCollectorUuid(String collectorUuid) {
		this.collectorUuid = collectorUuid;
	}

	public ServerDBO.Error getError() {
		return error;
	}

	public boolean getActive() {
		return active;
	}

	public Manifest getManifest() {
		return manifest;
	}

	public void create() throws IOException, ServiceException {
		Store store = Store.get();
		store.put(store.servers, uuid, this, true);
	}

	public void update() throws IOException, ServiceException {
		Store store = Store.get();
		store.put(store.servers, uuid, this, false);
	}

	public void delete() throws IOException, ServiceException {
		Store store = Store.get();
		store.remove(store.servers, uuid);
	}

	// asks the agent whether it answers: error NO or YES
	public void test() throws IOException, ServiceException {
		// Unlike Build Forge, where the engine contacts the agent on its host, no agent is reached
		// here: the test passes only when the host names this machine.
		error = ThisMachine.names(host) ? ServerDBO.Error.NO : ServerDBO.Error.YES;
		Store.get().serverChecked(uuid, error, null);
	}

	// asks the agent for the values its collector names; nothing is sent over a network, so the timeout is unused
	public void refreshManifest(int timeoutMs) throws IOException, ServiceException {
		Store store = Store.get();
		if (!ThisMachine.names(host)) {
			error = ServerDBO.Error.YES;
			store.serverChecked(uuid, error, null);
			throw new APIException("The agent of server " + name + " at " + host + " does not answer");
		}
		Collector collector = store.find(store.collectors, collectorUuid);
		Manifest fresh = new Manifest();
		for (String property : collector == null ? List.<String>of() : collector.properties) {
			// Values come from the machine running this code, not from an agent on the server's
			// host as in Build Forge.
			String value = ThisMachine.value(property);
			if (value != null) {
				fresh.values.put(property, value);
			}
		}
		error = ServerDBO.Error.NO;
		manifest = fresh;
		store.serverChecked(uuid, error, fresh);
	}
}
