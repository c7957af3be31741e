// Replacement for the topology model: the server capability.
package com.ibm.ccl.soa.deploy.server;

import java.math.BigInteger;

import org.eclipse.emf.ecore.EObject;

public interface Server extends EObject {
	void setName(String name);
	void setSystemId(String systemId);
	void setCpuArchitecture(String cpuArchitecture);
	void setCpuCount(BigInteger cpuCount);
	void setMemorySize(BigInteger memorySize);
	void setCpuManufacturer(String cpuManufacturer);
	void setCpuSpeed(int cpuSpeed);
	void setCpuType(String cpuType);
}
