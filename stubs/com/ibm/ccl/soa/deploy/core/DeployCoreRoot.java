// Replacement for the topology model: the document root holding the topology.
package com.ibm.ccl.soa.deploy.core;

import org.eclipse.emf.ecore.EObject;

public interface DeployCoreRoot extends EObject {
	void setTopology(Topology topology);
}
