package com.ibm.rational.test.lm.spi.bf.v71.internal;

import com.buildforge.services.client.dbo.Server;

import java.util.List;

/**
 * One discovery run: the servers to discover and how far it got. The discovery thread
 * reads it while a request may cancel it.
 */
public class DiscoveryUnit {

	private final List<Server> servers;
	private volatile boolean canceled = false;
	private volatile boolean completed = false;
	private volatile int discoveredNum = 0;

	public DiscoveryUnit(List<Server> servers) {
		this.servers = servers;
	}

	public List<Server> getServers() {
		return servers;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public int getDiscoveredNum() {
		return discoveredNum;
	}

	public void setDiscoveredNum(int discoveredNum) {
		this.discoveredNum = discoveredNum;
	}
}
