// Replacement for the topology model: the factory of the os package.
package com.ibm.ccl.soa.deploy.os;

import com.ibm.ccl.soa.deploy.os.impl.OsFactoryImpl;

public interface OsFactory {
	OsFactory eINSTANCE = OsFactoryImpl.INSTANCE;

	OperatingSystem createOperatingSystem();
	OperatingSystemUnit createOperatingSystemUnit();
}
