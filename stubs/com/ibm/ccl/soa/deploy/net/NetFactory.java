// Replacement for the topology model: the factory of the net package.
package com.ibm.ccl.soa.deploy.net;

import com.ibm.ccl.soa.deploy.net.impl.NetFactoryImpl;

public interface NetFactory {
	NetFactory eINSTANCE = NetFactoryImpl.INSTANCE;

	IpInterfaceUnit createIpInterfaceUnit();
	IpInterface createIpInterface();
}
