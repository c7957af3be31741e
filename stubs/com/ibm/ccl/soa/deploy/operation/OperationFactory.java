// Replacement for the topology model: the factory of the operation package.
package com.ibm.ccl.soa.deploy.operation;

import com.ibm.ccl.soa.deploy.operation.impl.OperationFactoryImpl;

import org.eclipse.emf.ecore.EClassifier;

public interface OperationFactory {
	OperationFactory eINSTANCE = OperationFactoryImpl.INSTANCE;

	OperationUnit createOperationUnit(String name, EClassifier[] paramTypes, String[] paramNames, EClassifier returnType);
}
