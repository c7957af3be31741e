// Replacement for the topology model: the implementation shared by all units.
package com.ibm.ccl.soa.deploy.core.impl;

import com.ibm.ccl.soa.deploy.core.ExtendedAttribute;
import com.ibm.ccl.soa.deploy.core.HostingLink;
import com.ibm.ccl.soa.deploy.core.InstallState;
import com.ibm.ccl.soa.deploy.core.Unit;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public abstract class UnitImpl extends DeployObjectImpl implements Unit {

	protected UnitImpl(EClass eClass) {
		super(eClass);
	}

	public void setInitInstallState(InstallState state) { set("initInstallState", state); }
	public EList<EObject> getHostingOrAnyCapabilities() { return list("capabilities"); }
	public EList<ExtendedAttribute> getExtendedAttributes() { return list("extendedAttributes"); }
	public String getName() { return (String) get("name"); }
	public void setName(String name) { set("name", name); }
	public EList<HostingLink> getHostingLinks() { return list("hostingLinks"); }
}
