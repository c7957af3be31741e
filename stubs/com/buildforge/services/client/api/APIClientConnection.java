// Stand-in for the Build Forge client API: a connection to the (in-memory) Build Forge server.
package com.buildforge.services.client.api;

import com.buildforge.services.client.dbo.Store;
import com.buildforge.services.common.ServiceException;
import com.buildforge.services.common.api.APIException;
import com.buildforge.services.common.api.APIRequest;

import java.io.IOException;

public class APIClientConnection {
	private final Store store;

	public APIClientConnection(String host, int port) throws IOException {
		store = Store.connect(this, host, port);
	}

	public String authUser(String login, String password, String domain) throws IOException, ServiceException {
		return store.authUser(this, login, password);
	}

	public void authToken(String token) throws IOException, ServiceException {
		store.authToken(this, token);
	}

	public void setUserUuid(String userUuid, Object x) throws IOException, ServiceException {
		store.setUser(this, userUuid);
	}

	public void logout() throws IOException {
		store.logout(this);
	}

	public void close() throws IOException {
		store.close(this);
	}

	public void check() throws IOException {
		store.check(this);
	}

	public String ping(String text) throws IOException, ServiceException {
		store.check(this);
		return text;
	}

	public void request(int type) throws IOException, ServiceException {
		store.check(this);
	}

	public void writeEntry(String key, String value) throws IOException, ServiceException {
		store.check(this);
	}

	public APIRequest call() throws IOException, APIException {
		store.check(this);
		throw new APIException("The SYSTEM login is not offered by this server");
	}
}
