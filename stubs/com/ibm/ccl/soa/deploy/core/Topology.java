// Replacement for the topology model: the topology, holding the units.
package com.ibm.ccl.soa.deploy.core;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Topology extends EObject {
	void setDisplayName(String displayName);
	EList<Unit> getUnits();
}
