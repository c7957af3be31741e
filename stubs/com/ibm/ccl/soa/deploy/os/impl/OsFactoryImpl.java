// Replacement for the topology model: the os package, its factory and classes.
package com.ibm.ccl.soa.deploy.os.impl;

import static com.ibm.ccl.soa.deploy.core.impl.DeployObjectImpl.cls;

import com.ibm.ccl.soa.deploy.core.impl.CoreFactoryImpl;
import com.ibm.ccl.soa.deploy.core.impl.DeployObjectImpl;
import com.ibm.ccl.soa.deploy.core.impl.UnitImpl;
import com.ibm.ccl.soa.deploy.os.OperatingSystem;
import com.ibm.ccl.soa.deploy.os.OperatingSystemUnit;
import com.ibm.ccl.soa.deploy.os.OsFactory;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class OsFactoryImpl extends EFactoryImpl implements OsFactory {

	public static final EPackage PACKAGE = DeployObjectImpl.pkg("os");
	public static final EClass OS_UNIT = cls(PACKAGE, "OperatingSystemUnit", CoreFactoryImpl.UNIT);
	public static final EClass OS = cls(PACKAGE, "OperatingSystem", null, "hostname", "osDistribution",
			"osServicepack", "osType", "osVersion", "fqdn");
	public static final OsFactoryImpl INSTANCE = new OsFactoryImpl();

	static {
		PACKAGE.setEFactoryInstance(INSTANCE);
	}

	public OperatingSystem createOperatingSystem() { return new OperatingSystemImpl(); }
	public OperatingSystemUnit createOperatingSystemUnit() { return new OperatingSystemUnitImpl(); }

	static class OperatingSystemUnitImpl extends UnitImpl implements OperatingSystemUnit {
		OperatingSystemUnitImpl() { super(OS_UNIT); }
	}

	static class OperatingSystemImpl extends DeployObjectImpl implements OperatingSystem {
		OperatingSystemImpl() { super(OS); }
		public void setHostname(String hostname) { set("hostname", hostname); }
		public void setOsDistribution(String osDistribution) { set("osDistribution", osDistribution); }
		public void setOsServicepack(String osServicepack) { set("osServicepack", osServicepack); }
		public void setOsType(String osType) { set("osType", osType); }
		public void setOsVersion(String osVersion) { set("osVersion", osVersion); }
		public void setFqdn(String fqdn) { set("fqdn", fqdn); }
	}
}
