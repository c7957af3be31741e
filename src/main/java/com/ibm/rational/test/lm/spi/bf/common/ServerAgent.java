/*
 * Holds the connection data of one agent as TopologyParser reads it from a topology. The
 * constructor sets every field once and the getters only read them, and any field may be null when
 * the topology lacks that value.
 */
package com.ibm.rational.test.lm.spi.bf.common;

/**
 * A Build Forge server agent as the lab manager describes it in a topology.
 */
public class ServerAgent {

	/**
	 * Null when the server unit carries no system id, which is the case for an agent that is still
	 * to be added.
	 */
	private String serverId;
	private String hostname;
	private String ipAddress;
	private String path;
	private String username;
	private String password;
	private String port;

	public ServerAgent(String serverId, String hostname, String ipAddress, String path,
			String username, String password, String port) {
		this.serverId = serverId;
		this.hostname = hostname;
		this.ipAddress = ipAddress;
		this.path = path;
		this.username = username;
		this.password = password;
		this.port = port;
	}

	public String getServerId() {
		return serverId;
	}

	public String getHostname() {
		return hostname;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getPath() {
		return path;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getPort() {
		return port;
	}
}
