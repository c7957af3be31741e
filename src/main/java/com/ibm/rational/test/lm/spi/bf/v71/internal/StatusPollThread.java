/*
 * Health-checks Build Forge servers in round-robin order. addStatusPollUnit enqueues a unit and
 * the run loop takes the head of the queue. statusPoll connects, finds the server by UUID and
 * calls test() on it, and the unit then goes back to the tail. Each unit is revisited in this way
 * until cancelStatusPollUnit removes it. One shared instance is created lazily, as in
 * DiscoveryThread, and must be started by its caller.
 */
package com.ibm.rational.test.lm.spi.bf.v71.internal;

import com.buildforge.services.client.dbo.Server;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIClientConnectionException;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIException;
import com.ibm.rational.test.lm.spi.common.SPIException;

import java.util.concurrent.LinkedBlockingQueue;

public class StatusPollThread extends Thread {

    private LinkedBlockingQueue<StatusPollUnit> statusPollUnits = new LinkedBlockingQueue<StatusPollUnit>();
    private static volatile StatusPollThread INSTANCE = null;
    private volatile boolean addNew = false;

    private StatusPollThread() {}
    
    public static StatusPollThread getInstance() {
    	if (INSTANCE == null) {
    		synchronized (StatusPollThread.class) {
    			if (INSTANCE == null) {
    				INSTANCE = new StatusPollThread();
    			}
    		}
    	}
    	return INSTANCE;
    }
    
    public void run() {
    	while(true) {
    		// Idles in one-second steps only when the queue is empty and nothing new was flagged.
    		if (!addNew && statusPollUnits.isEmpty()) {
    			try {
    				sleep(1000);
    			}
    			catch(InterruptedException e) {
    			}
    			continue;
    		}
    		if (!statusPollUnits.isEmpty()) {
    			addNew = false;
    			StatusPollUnit unit = null;
    			synchronized (statusPollUnits) {
    				unit = statusPollUnits.poll();
    			}
				try {
					if (unit != null) {
						// A failed poll is only printed and the unit is still requeued, so a
						// failing server keeps being tested.
						statusPoll(unit.getHostname(), unit.getPort(), unit.getServerId());
					}
				} catch (SPIException e1) {
					e1.printStackTrace();
				}
    			// Put the unit back at the tail of the queue
    			try {
    				synchronized (statusPollUnits) {
    					if (unit != null)
    						statusPollUnits.put(unit);
    				}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
			try {
				// This ten-second pause follows every poll, so with three queued units each server
				// is tested about every thirty seconds plus request time.
				sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
    
    public void addStatusPollUnit(StatusPollUnit unit) {
    	synchronized (statusPollUnits) {
    		statusPollUnits.add(unit);
    	}
    	if (!addNew) {
    		addNew = true;
    	}    	
    }
    
    /**
     * Removal goes by equals, so a freshly built unit with the same server id, host and port
     * removes the queued one.
     */
    public void cancelStatusPollUnit(StatusPollUnit unit) {
    	synchronized (statusPollUnits) {
			statusPollUnits.remove(unit);
    	}
    }
    
    private BFAPIClientConnection getBFAPIConnection(String provider_server_name, int provider_server_port) throws BFAPIException {
		BFAPIClientConnection BFAPIConn = ConnectionController.getSystemConnection(provider_server_name, provider_server_port);
		BFAPIConn.connect();
		return BFAPIConn;
	}
    
    /**
     * A missing server raises an SPIException inside the try, so it reaches handleAPIExceptions
     * like any connection error; the connection is closed either way.
     */
    public void statusPoll(String hostname, int port, String serverUuid) throws SPIException {
		BFAPIClientConnection connection = null;
		try {
			connection = getBFAPIConnection(hostname, port);
			Server server = Server.findByUuid(connection.getConnection(), serverUuid);
			if (server != null) {
				server.test();
			}
			else {
				throw new SPIException("Can't find out the Server: "+serverUuid+" in Build forge provider"+hostname+port);
			}
		}
		catch (Exception e) {
			APIExceptionHandle.handleAPIExceptions(e);
		}
		finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (BFAPIClientConnectionException e) {
			}
		}
	}
    
}
