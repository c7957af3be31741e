/*
 * Value object that names one server to health-check by server UUID, host and port. equals and
 * hashCode cover all three fields with null-tolerant checks. cancelStatusPollUnit can therefore
 * remove a queued unit by passing a newly built one with the same values.
 */
package com.ibm.rational.test.lm.spi.bf.v71.internal;

import java.io.Serializable;

public final class StatusPollUnit implements Serializable {

	private static final long serialVersionUID = -8202340678465036496L;
	private String serverId;
	private String hostname;
    private int port;

    public StatusPollUnit(String serverId, String hostname, int port) {
    	this.serverId = serverId;
        this.hostname = hostname;
        this.port = port;
    }

	public String getServerId() {
		return serverId;
	}

	public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }
    
    @Override
    public boolean equals(Object object) {
    	if (object == this) {
            return true;
        }
    	else if (object instanceof StatusPollUnit) {
    		StatusPollUnit key = (StatusPollUnit)object;
    		// A null field matches only a null field; port is compared by value.
    		if (((key.getServerId()!=null?key.getServerId().equals(serverId):serverId==null)
    			  && (key.getHostname()!=null?key.getHostname().equals(hostname):hostname==null)
    			  && (key.getPort()==port))) {
    				return true;
    		}
    		else {
    			return false;
    		}
    	}
    	else {
    		return false;
    	}
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same three fields as equals, with null counted as 0, so units that compare
        // equal always hash alike.
        result = prime * result + (serverId == null ? 0 : serverId.hashCode());
        result = prime * result + (hostname == null ? 0 : hostname.hashCode());
        result = prime * result + port;
        return result;
    }

}
