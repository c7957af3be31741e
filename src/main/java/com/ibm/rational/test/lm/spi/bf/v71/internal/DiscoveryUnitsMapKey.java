/*
 * Value key that names one discovery operation by operation id, host and port. Its fields are set
 * only in the constructor, and equals and hashCode use all three with null-tolerant checks. Two
 * keys built separately from the same values therefore find the same DiscoveryThread map entry.
 */
package com.ibm.rational.test.lm.spi.bf.v71.internal;

import java.io.Serializable;

public final class DiscoveryUnitsMapKey implements Serializable {

	private static final long serialVersionUID = -8202340678465036496L;
	private String operationId;
	private String hostname;
    private int port;

    public DiscoveryUnitsMapKey(String operationId, String hostname, int port) {
    	this.operationId = operationId;
        this.hostname = hostname;
        this.port = port;
    }

	public String getOperationId() {
		return operationId;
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
    	else if (object instanceof DiscoveryUnitsMapKey) {
    		DiscoveryUnitsMapKey key = (DiscoveryUnitsMapKey)object;
    		// A null field matches only a null field; port is compared by value.
    		if (((key.getOperationId()!=null?key.getOperationId().equals(operationId):operationId==null)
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
        // Uses the usual multiply-by-31 scheme over the same three fields as equals, with null
        // counted as 0. Equal keys, including ones with null fields, thus always hash alike.
        result = prime * result + (operationId == null ? 0 : operationId.hashCode());
        result = prime * result + (hostname == null ? 0 : hostname.hashCode());
        result = prime * result + port;
        return result;
    }

}
