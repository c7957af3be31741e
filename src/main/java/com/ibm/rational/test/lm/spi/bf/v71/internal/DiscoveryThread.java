/*
 * Runs background discovery jobs for Build Forge servers. Callers register a DiscoveryUnit under a
 * key of operation id, host and port with addDiscoveryUnit, which raises a flag. While the flag is
 * down the run loop checks once a second; once it is up, the loop walks the shared map and
 * discovers each unit that is neither canceled nor completed. For each of the unit's servers,
 * executeDiscovery opens a connection, sets or updates its collector, refreshes the manifest if
 * the server is alive, and advances the unit's count. Callers then poll the status or fetch
 * partial results after a cancel, and both calls remove the entry once it reaches that end state.
 */
package com.ibm.rational.test.lm.spi.bf.v71.internal;

import com.buildforge.services.client.dbo.Collector;
import com.buildforge.services.client.dbo.Server;
import com.ibm.rational.test.lm.spi.ITracer;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIClientConnectionException;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIException;
import com.ibm.rational.test.lm.spi.bf.v71.BFRestSPIImpl;
import com.ibm.rational.test.lm.spi.common.SPIException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DiscoveryThread extends Thread {

    /**
     * Shared by callers and the run loop, and keyed by operation, host and port; an entry stays
     * here after discovery ends until a status call sees it completed or a canceled-result call
     * fetches it.
     */
    private ConcurrentHashMap<DiscoveryUnitsMapKey, DiscoveryUnit> discoveryUnitsMap = new ConcurrentHashMap<DiscoveryUnitsMapKey, DiscoveryUnit>();
    /**
     * Must be volatile so the double-checked creation in getInstance never hands out a half-built
     * object.
     */
    private static volatile DiscoveryThread INSTANCE = null;
    /**
     * Set by addDiscoveryUnit and cleared by the loop before each pass, so a unit added during a
     * pass sets it again and causes another pass.
     */
    private volatile boolean addNew = false;

    private DiscoveryThread() {}
    
    /**
     * Lazily creates the one shared instance but does not start it; the thread only runs once a
     * caller starts it.
     */
    public static DiscoveryThread getInstance() {
    	if (INSTANCE == null) {
    		synchronized (DiscoveryThread.class) {
    			if (INSTANCE == null) {
    				INSTANCE = new DiscoveryThread();
    			}
    		}
    	}
    	return INSTANCE;
    }
    
    public void run() {
    	while(true) {
    		// Nothing new has been added, so the loop idles in one-second steps; interruptions are
    		// ignored.
    		if (!addNew) {
    			try {
    				sleep(1000);
    			}
    			catch(InterruptedException e) {
    			}
    			continue;
    		}
    		if (!discoveryUnitsMap.isEmpty()) {
    			// Cleared before iterating rather than after, so an addition made during this pass
    			// is not lost.
    			addNew = false;
    			Set<DiscoveryUnitsMapKey> keys = null;
    			synchronized (discoveryUnitsMap) {
    				keys = discoveryUnitsMap.keySet();
    			}
    			// A ConcurrentHashMap key set is a live view whose iterator does not throw on
    			// concurrent puts or removes, so callers may change the map during the pass.
    			Iterator<DiscoveryUnitsMapKey> itr = keys.iterator();
				while(itr.hasNext()) {
					DiscoveryUnitsMapKey key = itr.next();
					DiscoveryUnit unit = null;
					synchronized (discoveryUnitsMap) {
						unit = discoveryUnitsMap.get(key);
    				}
					// Skipping finished and canceled units keeps the units that stay in the map
					// from being rediscovered on later passes.
					if (unit != null && !unit.isCanceled() && !unit.isCompleted()) {
						executeDiscovery(key.getHostname(), key.getPort(), unit);
					}
    			}
    		}
    		else {
    			try {
    				sleep(1000);
				} catch (InterruptedException e) {
				}
    		}
    	}
    }
    
    public void addDiscoveryUnit(DiscoveryUnitsMapKey key, DiscoveryUnit unit) {
    	synchronized (discoveryUnitsMap) {
    		discoveryUnitsMap.put(key, unit);
    	}
    	if (!addNew) {
    		addNew = true;
    	}    	
    }
    
    /**
     * Only flags the unit and keeps the entry. The loop checks the flag before each server, so the
     * server in progress still finishes.
     */
    public void cancelDiscoveryUnit(DiscoveryUnitsMapKey key) {
    	DiscoveryUnit unit = null;
    	synchronized (discoveryUnitsMap) {
    		unit = discoveryUnitsMap.get(key);
    	}
		if (unit != null) {
			unit.setCanceled(true);
		}
    }
    
    // Status codes: 5 canceled, 2 completed, 1 running, 0 not found
    public Integer getDiscoveryUnitStatus(DiscoveryUnitsMapKey key) {
    	DiscoveryUnit unit = null;
    	synchronized (discoveryUnitsMap) {
    		unit = discoveryUnitsMap.get(key);
    	}
		if (unit != null) {
			if (unit.isCanceled()) {
				return 5;
			}
			else if (unit.isCompleted()) {
				// Removing the entry on completion makes the answer one-shot: the first call
				// returns 2 and any later call returns 0.
				synchronized (discoveryUnitsMap) {
					discoveryUnitsMap.remove(key);
				}
				return 2;
			}
			else {
				return 1;
			}
		}
		else {
			return 0;
		}
    }
    
    /**
     * Returns an empty array unless the unit exists and is canceled. Otherwise it returns the
     * UUIDs of the servers already attempted, failures included, and drops the entry. Example:
     * five servers, canceled after two were attempted, gives the first two UUIDs.
     */
    public String[] getDiscoveredServerExIdsOnCanceled(DiscoveryUnitsMapKey key) {
    	List<String> externalIds = new ArrayList<String>();
		DiscoveryUnit unit = null;
		synchronized (discoveryUnitsMap) {
			unit = discoveryUnitsMap.get(key);
		}
		if (unit != null && unit.isCanceled()) {
			int discoveredNum = unit.getDiscoveredNum();
			List<Server> servers = unit.getServers();
			for (int index=0; index<discoveredNum; index++) {
				String serverUuid = servers.get(index).getUuid();
				externalIds.add(serverUuid);
			}
			synchronized (discoveryUnitsMap) {
				discoveryUnitsMap.remove(key);
			}
		}
		return externalIds.toArray(new String[externalIds.size()]);
    }
    
    /**
     * Opens a fresh connection on every call; the caller must close it.
     */
    private BFAPIClientConnection getBFAPIConnection(String provider_server_name, int provider_server_port) throws BFAPIException {
		BFAPIClientConnection BFAPIConn = ConnectionController.getSystemConnection(provider_server_name, provider_server_port);
		BFAPIConn.connect();
		return BFAPIConn;
	}
    
    private void executeDiscovery(String hostname, int port, DiscoveryUnit unit) {
        List<Server> servers = unit.getServers();
		int discoveredNum = unit.getDiscoveredNum();
		for (Server server:servers) {
			// Checked before each server, so after a cancel the count covers only servers already
			// attempted.
			if (unit.isCanceled()) {
				break;
			}
			try {
				// A failure is only logged, so one unreachable server does not stop the rest of
				// the list.
				discoverManifest(hostname, port, server);
			} catch (Exception e) {
				BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "executeDiscovery",
						"cannot discover server "+server.getUuid()+", exception:"+e.toString());
			}
			// counted either way: the count is the position in the list of servers
			discoveredNum++;
			unit.setDiscoveredNum(discoveredNum);
		}
		// Set even when the loop stopped on a cancel; the status check tests canceled first, so
		// such a unit still reports 5.
		unit.setCompleted(true);
    }
    
	private void discoverManifest(String hostname, int port, Server server) throws SPIException {
		BFAPIClientConnection connection = null;
		try {
			connection = getBFAPIConnection(hostname, port);
			BuildForgeArtifacts bfArtifacts = new BuildForgeArtifacts();
			String collectorUuid = server.getCollectorUuid();
			// A server that already has a collector gets it updated; otherwise it is given the
			// collector named RTLM_Collector and saved with update().
			if (collectorUuid!=null && collectorUuid.length()>0) {
				bfArtifacts.updateCollectorForDiscovery(connection.getConnection(), collectorUuid);
			}
			else {
				server.setCollectorUuid(Collector.findByName(connection.getConnection(), "RTLM_Collector").getUuid());
				server.update();
			}
			// The manifest is refreshed only for a server that answers as alive; a dead server is
			// skipped without an error.
			if (bfArtifacts.isServerAlive(server, connection.getConnection())) {
				server.refreshManifest(30000);
			}
		}
		catch (Exception e) {
			APIExceptionHandle.handleAPIExceptions(e);
		}
		finally {
			// The connection is closed whether or not discovery failed, and an error on close is
			// dropped.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (BFAPIClientConnectionException e) {
			}
		}
	}
    
}
