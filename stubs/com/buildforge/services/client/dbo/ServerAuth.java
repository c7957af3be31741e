// Stand-in for the Build Forge client API: the login a server's agent is reached with.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.io.Serializable;

public class ServerAuth implements Serializable {
	String uuid;
	String name;
	String login;
	String password;

	ServerAuth() {
	}

	public ServerAuth(APIClientConnection conn) throws IOException {
		Store.open(conn);
		uuid = Store.newUuid();
	}

	public static ServerAuth findByUuid(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.find(store.auths, uuid);
	}

	public static void deleteByUuid(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		Store store = Store.user(conn);
		store.remove(store.auths, uuid);
	}

	public String getUuid() {
		return uuid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void create() throws IOException, ServiceException {
		Store store = Store.get();
		store.put(store.auths, uuid, this, true);
	}

	public void update() throws IOException, ServiceException {
		Store store = Store.get();
		store.put(store.auths, uuid, this, false);
	}
}
