// Replacement for the topology model: the factory of the server package.
package com.ibm.ccl.soa.deploy.server;

import com.ibm.ccl.soa.deploy.server.impl.ServerFactoryImpl;

public interface ServerFactory {
	ServerFactory eINSTANCE = ServerFactoryImpl.INSTANCE;

	ServerUnit createServerUnit();
	Server createServer();
}
