// Replacement for the topology model: the core package, its factory and classes.
package com.ibm.ccl.soa.deploy.core.impl;

import static com.ibm.ccl.soa.deploy.core.impl.DeployObjectImpl.cls;
import static com.ibm.ccl.soa.deploy.core.impl.DeployObjectImpl.ref;

import com.ibm.ccl.soa.deploy.core.CoreFactory;
import com.ibm.ccl.soa.deploy.core.DeployCoreRoot;
import com.ibm.ccl.soa.deploy.core.ExtendedAttribute;
import com.ibm.ccl.soa.deploy.core.HostingLink;
import com.ibm.ccl.soa.deploy.core.Topology;
import com.ibm.ccl.soa.deploy.core.Unit;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;

public class CoreFactoryImpl extends EFactoryImpl implements CoreFactory {

	public static final EPackage PACKAGE = DeployObjectImpl.pkg("core");
	public static final EClass UNIT = cls(PACKAGE, "Unit", null, "name", "initInstallState");
	public static final EClass TOPOLOGY = cls(PACKAGE, "Topology", null, "displayName");
	public static final EClass ROOT = cls(PACKAGE, "DeployCoreRoot", null);
	public static final EClass EXTENDED_ATTRIBUTE = cls(PACKAGE, "ExtendedAttribute", null, "name", "value");
	public static final EClass HOSTING_LINK = cls(PACKAGE, "HostingLink", null, "name");
	public static final CoreFactoryImpl INSTANCE;

	static {
		UNIT.setAbstract(true);
		ref(UNIT, "capabilities", EcorePackage.Literals.EOBJECT, true, true);
		ref(UNIT, "extendedAttributes", EXTENDED_ATTRIBUTE, true, true);
		ref(UNIT, "hostingLinks", HOSTING_LINK, true, true);
		ref(TOPOLOGY, "units", UNIT, true, true);
		ref(ROOT, "topology", TOPOLOGY, true, false);
		ref(HOSTING_LINK, "hosted", UNIT, false, false);
		INSTANCE = new CoreFactoryImpl();
		PACKAGE.setEFactoryInstance(INSTANCE);
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("extension", new XMLResourceFactoryImpl());
	}

	public Topology createTopology() { return new TopologyImpl(); }
	public ExtendedAttribute createExtendedAttribute() { return new ExtendedAttributeImpl(); }
	public HostingLink createHostingLink() { return new HostingLinkImpl(); }
	public DeployCoreRoot createDeployCoreRoot() { return new DeployCoreRootImpl(); }

	static class TopologyImpl extends DeployObjectImpl implements Topology {
		TopologyImpl() { super(TOPOLOGY); }
		public void setDisplayName(String displayName) { set("displayName", displayName); }
		public EList<Unit> getUnits() { return list("units"); }
	}

	static class DeployCoreRootImpl extends DeployObjectImpl implements DeployCoreRoot {
		DeployCoreRootImpl() { super(ROOT); }
		public void setTopology(Topology topology) { set("topology", topology); }
	}

	static class ExtendedAttributeImpl extends DeployObjectImpl implements ExtendedAttribute {
		ExtendedAttributeImpl() { super(EXTENDED_ATTRIBUTE); }
		public void setName(String name) { set("name", name); }
		public void setValue(Object value) { set("value", value); }
	}

	static class HostingLinkImpl extends DeployObjectImpl implements HostingLink {
		HostingLinkImpl() { super(HOSTING_LINK); }
		public void setHosted(Unit hosted) { set("hosted", hosted); }
		public void setName(String name) { set("name", name); }
	}
}
