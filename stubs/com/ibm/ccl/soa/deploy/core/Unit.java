// Replacement for the topology model: the base of all units.
package com.ibm.ccl.soa.deploy.core;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Unit extends EObject {
	void setInitInstallState(InstallState state);
	EList<EObject> getHostingOrAnyCapabilities();
	EList<ExtendedAttribute> getExtendedAttributes();
	String getName();
	void setName(String name);
	EList<HostingLink> getHostingLinks();
}
