/*
 * Tests the inventory side of the provider: the credentials init stores and checks, agents listed
 * and described as assets, agents added, updated and deleted, discovery runs and status polling.
 * Several tests open their own Build Forge connection through buildForge and read Server,
 * ServerAuth and Selector records to check what the provider wrote. Long operations are polled:
 * awaitDiscovery until CurrentRunState leaves 1, awaitStatus until the wanted state shows.
 * srv-local answers and srv-remote does not, which lets the tests reach both outcomes.
 */
package com.ibm.rational.test.lm.spi.bf.v71;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.client.dbo.Selector;
import com.buildforge.services.client.dbo.Server;
import com.buildforge.services.client.dbo.ServerAuth;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIAuthenticationException;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIException;
import com.ibm.rational.test.lm.spi.bf.v71.internal.BFAPIClientConnection;
import com.ibm.rational.test.lm.spi.common.SPIAuthenticationException;
import com.ibm.rational.test.lm.spi.common.SPIClientConnectionException;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class InventoryServiceTest extends ProviderTestSupport {

	/**
	 * Builds a POST asset body as TopologyParser.parseToServerAgent reads it. The ServerUnit
	 * carries a systemId only when one is given, which makes it an update rather than a new agent.
	 * It has the AgentPath, UserName and Port extended attributes, plus Password when that is not
	 * null. A separate OperatingSystemUnit holds the hostname.
	 */
	private static String agentRequest(String serverId, String hostname, String password) {
		return topology("<units xsi:type=\"server:ServerUnit\"><capabilities xsi:type=\"server:Server\""
				+ (serverId == null ? "" : " systemId=\"" + serverId + "\"") + "/>"
				+ "<extendedAttributes name=\"AgentPath\" value=\"/opt/agent\"/><extendedAttributes name=\"UserName\" value=\"builder\"/>"
				+ (password == null ? "" : "<extendedAttributes name=\"Password\" value=\"" + password + "\"/>")
				+ "<extendedAttributes name=\"Port\" value=\"5555\"/></units>"
				+ "<units xsi:type=\"os:OperatingSystemUnit\"><capabilities xsi:type=\"os:OperatingSystem\" hostname=\"" + hostname + "\"/></units>");
	}

	/**
	 * Logs in as rtlm outside the provider, so tests can look at Build Forge records directly;
	 * callers close the connection.
	 */
	private static APIClientConnection buildForge() throws Exception {
		APIClientConnection conn = new APIClientConnection("localhost", 3966);
		conn.authUser("rtlm", "rtlm-secret", null);
		return conn;
	}

	/**
	 * Polls up to 600 times at 100 ms, about a minute. On timeout it answers the last state seen
	 * instead of failing, so the caller's assertEquals shows what the state was.
	 */
	private String awaitStatus(String serverId, String state) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			if (state.equals(extendedAttribute(ok(get("assetStatus/" + serverId)), "CurrentRunState"))) {
				return state;
			}
			Thread.sleep(100);
		}
		return extendedAttribute(ok(get("assetStatus/" + serverId)), "CurrentRunState");
	}

	/**
	 * Answers the first state other than 1, or 1 after 300 polls at 100 ms, about 30 seconds.
	 */
	private String awaitDiscovery(String operationId) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			String state = extendedAttribute(ok(get("discoveryControl/" + operationId)), "CurrentRunState");
			if (!"1".equals(state)) {
				return state;
			}
			Thread.sleep(100);
		}
		return "1";
	}

	@Test
	public void initStoresTheCredentials() {
		assertEquals("rtlm", BFRestSPIImpl.getUsername("localhost", 3966));
		assertEquals("rtlm-secret", BFRestSPIImpl.getPassword("localhost", 3966));
	}

	/**
	 * A wrong password must surface from init as SPIAuthenticationException, and a host that can't
	 * be reached as SPIClientConnectionException.
	 */
	@Test
	public void initChecksTheLogin() throws Exception {
		try {
			init("builder", "wrong", "localhost", "");
			fail("a wrong password was accepted");
		} catch (SPIAuthenticationException e) {
		}
		try {
			init("rtlm", "rtlm-secret", "nobuildforge.example.com", "");
			fail("a server the data doesn't serve was reached");
		} catch (SPIClientConnectionException e) {
		}

		// a failed login keeps no connection: trying again fails again
		BFAPIClientConnection user = new BFAPIClientConnection("localhost", 3966, null, "rtlm", "wrong");
		// This connection has no username; its connect is expected to fail with some
		// BFAPIException, not only the authentication subclass.
		BFAPIClientConnection system = new BFAPIClientConnection("localhost", 3966, null, "system-secret");
		for (int attempt = 0; attempt < 2; attempt++) {
			try {
				user.connect();
				fail("a wrong password was accepted");
			} catch (BFAPIAuthenticationException e) {
			}
			try {
				system.connect();
				fail("the system login was accepted");
			} catch (BFAPIException e) {
			}
		}
	}

	@Test
	public void listsTheAssetIds() {
		String xml = ok(get("asset"));
		assertTrue(xml.contains("systemId=\"srv-local\""));
		assertTrue(xml.contains("systemId=\"srv-remote\""));
	}

	@Test
	public void answersTheInventoryOfTheAgents() throws Exception {
		String one = ok(get("asset/srv-local"));
		assertTrue(one.contains("xsi:type=\"os:OperatingSystemUnit\""));
		assertTrue(one.contains("xsi:type=\"net:IpInterfaceUnit\""));
		assertTrue(one.contains("name=\"local-agent\" systemId=\"srv-local\" cpuArchitecture=\"" + System.getProperty("os.arch") + "\" cpuCount=\""
				+ Runtime.getRuntime().availableProcessors() + "\""));
		assertTrue(one.contains("osType=\"" + System.getProperty("os.name") + "\""));
		assertEquals("Available", extendedAttribute(one, "opStatus"));
		assertTrue(one.contains("hosted=\"//@topology/@units.1\""));

		// the agent elsewhere doesn't answer: listed with an empty manifest, refused alone
		String all = ok(get("asset/*"));
		assertTrue(all.contains("name=\"local-agent\" systemId=\"srv-local\" cpuArchitecture"));
		// The agent that doesn't answer gives -1 as its CPU count.
		assertTrue(all.contains("name=\"remote-agent\" systemId=\"srv-remote\" cpuCount=\"-1\""));
		assertEquals(500, get("asset/srv-remote").getResponseCode());

		// requests on several threads at once don't share a connection
		final AtomicInteger failures = new AtomicInteger();
		// Eight threads send 100 requests each, 800 in all. Any answer other than 200 is counted,
		// because a failed assert on another thread would not fail the test.
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 100; i++) {
						if (get("asset/*").getResponseCode() != 200) {
							failures.incrementAndGet();
						}
					}
				}
			};
			threads[t].start();
		}
		// join waits for all 800 requests before the count is read.
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(0, failures.get());
	}

	@Test
	public void addsAndUpdatesAnAgent() throws Exception {
		// A POST without systemId creates a server in Build Forge with its own authentication
		// record. It also creates a selector named after the hostname, whose first property is
		// that hostname.
		String xml = ok(post("asset", agentRequest(null, "localhost", "agent-secret")));
		String serverId = attribute(xml, "systemId");
		assertTrue(xml.contains("name=\"localhost\" systemId=\"" + serverId + "\" cpuArchitecture=\"" + System.getProperty("os.arch")));
		APIClientConnection conn = buildForge();
		Server server = Server.findByUuid(conn, serverId);
		assertNotNull(ServerAuth.findByUuid(conn, server.getAuthUuid()));
		assertEquals("localhost", Selector.findByName(conn, "localhost").getProperties().iterator().next().getPropertyValue());

		// Posting again with the returned systemId updates that server, so the server count stays
		// the same and the id is unchanged.
		int servers = Server.findAll(conn).size();
		assertEquals(serverId, attribute(ok(post("asset", agentRequest(serverId, "localhost", "new-secret"))), "systemId"));
		assertEquals(servers, Server.findAll(conn).size());
		conn.close();

		// A new agent without a Password attribute is refused with 500.
		assertEquals(500, post("asset", agentRequest(null, "localhost", null)).getResponseCode());
	}

	/**
	 * Deleting the agent removes its server, its authentication record and its selector. The test
	 * reads their ids before the DELETE so it can look for each afterwards.
	 */
	@Test
	public void deletesAnAgentWithItsAuthenticationAndSelector() throws Exception {
		String hostname = InetAddress.getLocalHost().getHostName();
		String serverId = attribute(ok(post("asset", agentRequest(null, hostname, "agent-secret"))), "systemId");
		APIClientConnection conn = buildForge();
		String authId = Server.findByUuid(conn, serverId).getAuthUuid();
		assertNotNull(Selector.findByName(conn, hostname));

		ok(delete("asset/" + serverId));
		assertNull(Server.findByUuid(conn, serverId));
		assertNull(ServerAuth.findByUuid(conn, authId));
		assertNull(Selector.findByName(conn, hostname));
		conn.close();
	}

	/**
	 * Discovery of all agents (*) and of one agent each end in state 2, after which srv-local's
	 * manifest has a memory size other than -1. An unknown server id answers 500.
	 */
	@Test
	public void discoversTheAgents() throws Exception {
		String operationId = attribute(ok(post("discoveryControl/*", null)), "operationId");
		assertEquals("2", awaitDiscovery(operationId));
		assertFalse(ok(get("asset/srv-local")).contains("memorySize=\"-1\""));

		assertEquals("2", awaitDiscovery(attribute(ok(post("discoveryControl/srv-local", null)), "operationId")));
		assertEquals(500, post("discoveryControl/no-such-server", null).getResponseCode());
	}

	@Test
	public void cancelsADiscovery() throws Exception {
		// A DELETE right after the POST must leave the run in state 5 straight away, so a single
		// GET with no waiting checks it.
		String operationId = attribute(ok(post("discoveryControl/*", null)), "operationId");
		ok(delete("discoveryControl/" + operationId));
		assertEquals("5", extendedAttribute(ok(get("discoveryControl/" + operationId)), "CurrentRunState"));
	}

	@Test
	public void pollsTheStatusOfAnAgent() throws Exception {
		// POST starts polling an agent: srv-local then shows running, while srv-remote, whose
		// asset request fails, shows stopped.
		assertEquals("srv-local", attribute(ok(post("assetStatus/srv-local", null)), "systemId"));
		String status = ok(get("assetStatus/srv-local"));
		assertEquals("srv-local", attribute(status, "systemId"));
		assertEquals("running", extendedAttribute(status, "CurrentRunState"));

		assertEquals(500, get("asset/srv-remote").getResponseCode());
		assertEquals("stopped", extendedAttribute(ok(get("assetStatus/srv-remote")), "CurrentRunState"));

		// a new agent is tested by every poll, not only the first
		APIClientConnection conn = buildForge();
		// A server created directly in Build Forge shows waiting before any poll. After the POST
		// it turns stopped on its first host, then running once its host becomes localhost, which
		// shows that later polls test it again. DELETE ends the polling before the connection
		// closes.
		Server server = new Server(conn);
		server.setName("polled-agent");
		server.setHost("agent9.example.com");
		server.create();
		String serverId = server.getUuid();
		assertEquals("waiting", extendedAttribute(ok(get("assetStatus/" + serverId)), "CurrentRunState"));
		ok(post("assetStatus/" + serverId, null));
		assertEquals("stopped", awaitStatus(serverId, "stopped"));
		server.setHost("localhost");
		server.update();
		assertEquals("running", awaitStatus(serverId, "running"));
		ok(delete("assetStatus/" + serverId));
		conn.close();
	}

	/**
	 * Stopping the poll of an agent that doesn't answer still answers 200.
	 */
	@Test
	public void stopsPollingTheStatus() {
		ok(post("assetStatus/srv-remote", null));
		assertEquals(200, delete("assetStatus/srv-remote").getResponseCode());
	}

	/**
	 * Each of these needs an id in the path, and without one the answer is 400.
	 */
	@Test
	public void refusesRequestsWithoutTheIdTheyNeed() {
		assertEquals(400, get("discoveryControl").getResponseCode());
		assertEquals(400, delete("discoveryControl").getResponseCode());
		assertEquals(400, post("assetStatus", null).getResponseCode());
		assertEquals(400, delete("assetStatus").getResponseCode());
		assertEquals(400, delete("asset").getResponseCode());
	}
}
