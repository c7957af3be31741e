// Replacement for the topology model: the IP interface capability.
package com.ibm.ccl.soa.deploy.net;

import org.eclipse.emf.ecore.EObject;

public interface IpInterface extends EObject {
	void setIpV4Address(String address);
	void setIpV6Address(String address);
	void setIpv6NotationType(IPv6AddressNotationType type);
}
