// Replacement for the topology model: a named extra value of a unit.
package com.ibm.ccl.soa.deploy.core;

import org.eclipse.emf.ecore.EObject;

public interface ExtendedAttribute extends EObject {
	void setName(String name);
	void setValue(Object value);
}
