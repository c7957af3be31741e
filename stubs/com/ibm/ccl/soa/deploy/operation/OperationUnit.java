// Replacement for the topology model: the operation unit.
package com.ibm.ccl.soa.deploy.operation;

import com.ibm.ccl.soa.deploy.core.Unit;

public interface OperationUnit extends Unit {
	Operation getOperation();
	void setExitStatus(ExitStatus exitStatus);
	void setOperationLog(String operationLog);
}
