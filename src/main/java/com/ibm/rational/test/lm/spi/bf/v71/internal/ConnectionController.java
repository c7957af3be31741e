package com.ibm.rational.test.lm.spi.bf.v71.internal;

import com.ibm.rational.test.lm.spi.bf.v71.BFRestSPIImpl;

/**
 * Hands out connections to a Build Forge server with the credentials that init stored for it.
 */
public class ConnectionController {

	public static BFAPIClientConnection getSystemConnection(String hostname, int port) {
		return new BFAPIClientConnection(hostname, port, null,
				BFRestSPIImpl.getUsername(hostname, port), BFRestSPIImpl.getPassword(hostname, port));
	}
}
