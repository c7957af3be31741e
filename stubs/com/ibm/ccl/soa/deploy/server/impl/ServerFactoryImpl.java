// Replacement for the topology model: the server package, its factory and classes.
package com.ibm.ccl.soa.deploy.server.impl;

import static com.ibm.ccl.soa.deploy.core.impl.DeployObjectImpl.cls;

import com.ibm.ccl.soa.deploy.core.impl.CoreFactoryImpl;
import com.ibm.ccl.soa.deploy.core.impl.DeployObjectImpl;
import com.ibm.ccl.soa.deploy.core.impl.UnitImpl;
import com.ibm.ccl.soa.deploy.server.Server;
import com.ibm.ccl.soa.deploy.server.ServerFactory;
import com.ibm.ccl.soa.deploy.server.ServerUnit;

import java.math.BigInteger;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class ServerFactoryImpl extends EFactoryImpl implements ServerFactory {

	public static final EPackage PACKAGE = DeployObjectImpl.pkg("server");
	public static final EClass SERVER_UNIT = cls(PACKAGE, "ServerUnit", CoreFactoryImpl.UNIT);
	public static final EClass SERVER = cls(PACKAGE, "Server", null, "name", "systemId", "cpuArchitecture",
			"cpuCount", "memorySize", "cpuManufacturer", "cpuSpeed", "cpuType");
	public static final ServerFactoryImpl INSTANCE = new ServerFactoryImpl();

	static {
		PACKAGE.setEFactoryInstance(INSTANCE);
	}

	public ServerUnit createServerUnit() { return new ServerUnitImpl(); }
	public Server createServer() { return new ServerImpl(); }

	static class ServerUnitImpl extends UnitImpl implements ServerUnit {
		ServerUnitImpl() { super(SERVER_UNIT); }
	}

	static class ServerImpl extends DeployObjectImpl implements Server {
		ServerImpl() { super(SERVER); }
		public void setName(String name) { set("name", name); }
		public void setSystemId(String systemId) { set("systemId", systemId); }
		public void setCpuArchitecture(String cpuArchitecture) { set("cpuArchitecture", cpuArchitecture); }
		/**
		 * The cpuCount, memorySize and cpuSpeed values are stored as text, so reading them back
		 * gives a String such as "4", not the BigInteger or int the public class keeps.
		 */
		public void setCpuCount(BigInteger cpuCount) { set("cpuCount", cpuCount); }
		public void setMemorySize(BigInteger memorySize) { set("memorySize", memorySize); }
		public void setCpuManufacturer(String cpuManufacturer) { set("cpuManufacturer", cpuManufacturer); }
		public void setCpuSpeed(int cpuSpeed) { set("cpuSpeed", cpuSpeed); }
		public void setCpuType(String cpuType) { set("cpuType", cpuType); }
	}
}
