// Stand-in for the Build Forge client API: a user of the Build Forge server.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.io.Serializable;

public class User implements Serializable {
	String uuid;
	String login;
	transient String password; // kept by the server only, never copied out

	User() {
	}

	public static User findByLogin(APIClientConnection conn, String login) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.first(store.users, u -> u.login.equals(login));
	}

	public String getUuid() {
		return uuid;
	}
}
