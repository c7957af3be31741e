// Replacement for the topology model: the operating system capability.
package com.ibm.ccl.soa.deploy.os;

import org.eclipse.emf.ecore.EObject;

public interface OperatingSystem extends EObject {
	void setHostname(String hostname);
	void setOsDistribution(String osDistribution);
	void setOsServicepack(String osServicepack);
	void setOsType(String osType);
	void setOsVersion(String osVersion);
	void setFqdn(String fqdn);
}
