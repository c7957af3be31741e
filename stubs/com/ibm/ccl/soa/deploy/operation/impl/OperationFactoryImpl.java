// Replacement for the topology model: the operation package, its factory and classes.
package com.ibm.ccl.soa.deploy.operation.impl;

import static com.ibm.ccl.soa.deploy.core.impl.DeployObjectImpl.cls;
import static com.ibm.ccl.soa.deploy.core.impl.DeployObjectImpl.ref;

import com.ibm.ccl.soa.deploy.core.Unit;
import com.ibm.ccl.soa.deploy.core.impl.CoreFactoryImpl;
import com.ibm.ccl.soa.deploy.core.impl.DeployObjectImpl;
import com.ibm.ccl.soa.deploy.core.impl.UnitImpl;
import com.ibm.ccl.soa.deploy.operation.ExitStatus;
import com.ibm.ccl.soa.deploy.operation.Operation;
import com.ibm.ccl.soa.deploy.operation.OperationFactory;
import com.ibm.ccl.soa.deploy.operation.OperationUnit;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class OperationFactoryImpl extends EFactoryImpl implements OperationFactory {

	public static final EPackage PACKAGE = DeployObjectImpl.pkg("operation");
	public static final EClass OPERATION_UNIT = cls(PACKAGE, "OperationUnit", CoreFactoryImpl.UNIT, "exitStatus", "operationLog");
	public static final EClass OPERATION = cls(PACKAGE, "Operation", null, "name", "operationName", "operationId", "returnType");
	public static final EClass PARAMETER = cls(PACKAGE, "Parameter", null, "name", "type", "value");
	public static final OperationFactoryImpl INSTANCE;

	static {
		ref(OPERATION_UNIT, "operation", OPERATION, true, false);
		ref(OPERATION, "parameters", PARAMETER, true, true);
		INSTANCE = new OperationFactoryImpl();
		PACKAGE.setEFactoryInstance(INSTANCE);
	}

	public OperationUnit createOperationUnit(String name, EClassifier[] paramTypes, String[] paramNames, EClassifier returnType) {
		OperationUnitImpl unit = new OperationUnitImpl();
		unit.setName(name);
		OperationImpl op = new OperationImpl();
		for (int i = 0; i < paramNames.length; i++) {
			ParameterImpl p = op.parameter(paramNames[i]);
			p.set("type", paramTypes[i] == null ? null : paramTypes[i].getName());
		}
		op.set("returnType", returnType == null ? null : returnType.getName());
		unit.set("operation", op);
		return unit;
	}

	static class OperationUnitImpl extends UnitImpl implements OperationUnit {
		OperationUnitImpl() { super(OPERATION_UNIT); }
		public Operation getOperation() { return (Operation) get("operation"); }
		public void setExitStatus(ExitStatus exitStatus) { set("exitStatus", exitStatus); }
		public void setOperationLog(String operationLog) { set("operationLog", operationLog); }
	}

	static class OperationImpl extends DeployObjectImpl implements Operation {
		OperationImpl() { super(OPERATION); }
		public void setOperationName(String operationName) { set("operationName", operationName); }
		public void setOperationId(String operationId) { set("operationId", operationId); }
		public void setName(String name) { set("name", name); }
		public void setParameterValue(String name, String value) { parameter(name).set("value", value); }
		public Unit getParent() { return (Unit) eContainer(); }

		/** The parameter of that name, added if missing. */
		ParameterImpl parameter(String name) {
			EList<ParameterImpl> params = list("parameters");
			for (ParameterImpl p : params)
				if (name == null ? p.get("name") == null : name.equals(p.get("name")))
					return p;
			ParameterImpl p = new ParameterImpl();
			p.set("name", name);
			params.add(p);
			return p;
		}
	}

	static class ParameterImpl extends DeployObjectImpl {
		ParameterImpl() { super(PARAMETER); }
	}
}
