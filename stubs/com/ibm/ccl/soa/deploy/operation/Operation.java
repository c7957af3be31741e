// Replacement for the topology model: the operation of an operation unit.
package com.ibm.ccl.soa.deploy.operation;

import com.ibm.ccl.soa.deploy.core.Unit;

import org.eclipse.emf.ecore.EObject;

public interface Operation extends EObject {
	void setOperationName(String operationName);
	void setOperationId(String operationId);
	void setName(String name);
	void setParameterValue(String name, String value);
	Unit getParent();
}
