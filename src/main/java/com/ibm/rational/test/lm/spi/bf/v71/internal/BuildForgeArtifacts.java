/*
 * Creates and updates the Build Forge objects through which the lab manager runs jobs on its
 * agents. An agent is a ServerAuth holding the login, plus a Server that points at that auth. The
 * auth is created or updated first, and its uuid is then stored on the server. Every server is
 * attached to the one collector named RTLM_Collector, which is created on first need with the
 * manifest properties. A selector carries a BF_NAME property whose value is the selector's own
 * name.
 */
package com.ibm.rational.test.lm.spi.bf.v71.internal;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.client.dbo.Collector;
import com.buildforge.services.client.dbo.Selector;
import com.buildforge.services.client.dbo.SelectorProperty;
import com.buildforge.services.client.dbo.Server;
import com.buildforge.services.client.dbo.ServerAuth;
import com.buildforge.services.common.ServiceException;
import com.buildforge.services.common.dbo.ServerDBO;

import java.io.IOException;

/**
 * The Build Forge objects the provider owns: the agents it adds (a server with its
 * authentication), the selectors that run a job on one server, and the RTLM collector.
 */
public class BuildForgeArtifacts {

	/**
	 * The one collector shared by all agents is looked up and created under this name.
	 */
	private static final String RTLM_COLLECTOR = "RTLM_Collector";
	private static final String SELECTOR_PROPERTY = "BF_NAME";
	/**
	 * An auth's name is this prefix plus the host name; for example, host lab01 gives
	 * ServerAuth_lab01.
	 */
	private static final String AUTH_PREFIX = "ServerAuth_";
	/** The access level of what the provider creates: the administrators' level. */
	private static final int RLM_ADMIN_ROLE_LEVEL = 1;
	/** The manifest properties that the topologies of the provider show. */
	private static final String[] MANIFEST_PROPERTIES = { "CPU_ARCH", "NUM_CPU", "MEM_TOTAL",
			"CPU_MANUFACTURER", "CPU_MODEL", "CPU_MHZ", "DISK_TOTAL", "DISK_FREE", "NET_FQDN",
			"OS_SYSNAME", "OS_RELEASE", "OS_VERSION", "WIN_SERVICEPACK", "NET_IPV", "NET_IPV4", "NET_IPV6" };

	public static int getRlmAdminRoleLevel() {
		return RLM_ADMIN_ROLE_LEVEL;
	}

	/**
	 * The auth is created before the server so that setServer can store its uuid. The result is
	 * the uuid of the new server.
	 */
	public String createRtlmAgent(APIClientConnection conn, String hostName, String ipAddress,
			String agentDir, String user, String password, String port) throws IOException, ServiceException {
		ServerAuth auth = new ServerAuth(conn);
		setAuth(auth, hostName, user, password);
		auth.create();
		Server server = new Server(conn);
		setServer(conn, server, auth, hostName, ipAddress, agentDir, port);
		server.create();
		return server.getUuid();
	}

	/**
	 * Keeps the server's existing auth when it still exists and rewrites its name, login and
	 * password. Otherwise it creates a new auth and rebinds the server to it.
	 */
	public String updateRtlmAgent(APIClientConnection conn, Server server, String hostName, String ipAddress,
			String agentDir, String user, String password, String port) throws IOException, ServiceException {
		ServerAuth auth = ServerAuth.findByUuid(conn, server.getAuthUuid());
		if (auth == null) {
			auth = new ServerAuth(conn);
			setAuth(auth, hostName, user, password);
			auth.create();
		} else {
			setAuth(auth, hostName, user, password);
			auth.update();
		}
		setServer(conn, server, auth, hostName, ipAddress, agentDir, port);
		server.update();
		return server.getUuid();
	}

	private void setAuth(ServerAuth auth, String hostName, String user, String password) {
		auth.setName(AUTH_PREFIX + hostName);
		auth.setLogin(user);
		auth.setPassword(password);
	}

	private void setServer(APIClientConnection conn, Server server, ServerAuth auth, String hostName,
			String ipAddress, String agentDir, String port) throws IOException, ServiceException {
		// the agent is addressed by its host name, or else by its IP address
		String host = hostName != null && hostName.length() > 0 ? hostName : ipAddress;
		server.setName(hostName);
		server.setHost(port != null && port.length() > 0 ? host + ":" + port : host);
		server.setPath(agentDir);
		server.setAuthUuid(auth.getUuid());
		// The collector is looked up by name on every call, so each agent ends up on the same
		// shared collector.
		server.setCollectorUuid(getRtlmCollector(conn).getUuid());
	}

	private Collector getRtlmCollector(APIClientConnection conn) throws IOException, ServiceException {
		Collector collector = Collector.findByName(conn, RTLM_COLLECTOR);
		if (collector == null) {
			collector = new Collector(conn);
			collector.setName(RTLM_COLLECTOR);
			for (String property : MANIFEST_PROPERTIES) {
				collector.addProperty(property);
			}
			collector.create();
		}
		return collector;
	}

	/** Makes the collector name every manifest property that the provider shows. */
	public void updateCollectorForDiscovery(APIClientConnection conn, String collectorUuid) throws IOException, ServiceException {
		// Adds only the properties that are missing, so none is listed twice. An unknown uuid
		// changes nothing.
		Collector collector = Collector.findByUuid(conn, collectorUuid);
		if (collector != null) {
			for (String property : MANIFEST_PROPERTIES) {
				if (!collector.getProperties().contains(property)) {
					collector.addProperty(property);
				}
			}
			collector.update();
		}
	}

	public Selector createRlmSelector(APIClientConnection conn, String selectorName) throws IOException, ServiceException {
		SelectorProperty property = new SelectorProperty(conn);
		property.setPropertyName(SELECTOR_PROPERTY);
		property.setPropertyValue(selectorName);
		Selector selector = new Selector(conn);
		selector.setName(selectorName);
		selector.addProperty(property);
		selector.create();
		return selector;
	}

	/**
	 * Rewrites an existing property in place and saves only that property.
	 */
	public void updateRlmSelector(SelectorProperty property, String selectorName) throws IOException, ServiceException {
		property.setPropertyName(SELECTOR_PROPERTY);
		property.setPropertyValue(selectorName);
		property.update();
	}

	/**
	 * Reuses a selector of that name, so repeated calls with one name yield a single selector.
	 */
	public Selector getRlmSelector(APIClientConnection conn, String selectorName) throws IOException, ServiceException {
		Selector selector = Selector.findByName(conn, selectorName);
		return selector != null ? selector : createRlmSelector(conn, selectorName);
	}

	/**
	 * The test call runs first because the error state read next comes from that test. The result
	 * is true only when the state is NO.
	 */
	public boolean isServerAlive(Server server, APIClientConnection conn) throws IOException, ServiceException {
		server.test();
		return server.getError() == ServerDBO.Error.NO;
	}
}
