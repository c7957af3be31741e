// Replacement for the topology model: the factory of the core package.
package com.ibm.ccl.soa.deploy.core;

import com.ibm.ccl.soa.deploy.core.impl.CoreFactoryImpl;

public interface CoreFactory {
	CoreFactory eINSTANCE = CoreFactoryImpl.INSTANCE;

	Topology createTopology();
	ExtendedAttribute createExtendedAttribute();
	HostingLink createHostingLink();
	DeployCoreRoot createDeployCoreRoot();
}
