// Replacement for the topology model: a link from a host unit to a hosted unit.
package com.ibm.ccl.soa.deploy.core;

import org.eclipse.emf.ecore.EObject;

public interface HostingLink extends EObject {
	void setHosted(Unit hosted);
	void setName(String name);
}
