// Replacement for the topology model: the net package, its factory and classes.
package com.ibm.ccl.soa.deploy.net.impl;

import static com.ibm.ccl.soa.deploy.core.impl.DeployObjectImpl.cls;

import com.ibm.ccl.soa.deploy.core.impl.CoreFactoryImpl;
import com.ibm.ccl.soa.deploy.core.impl.DeployObjectImpl;
import com.ibm.ccl.soa.deploy.core.impl.UnitImpl;
import com.ibm.ccl.soa.deploy.net.IPv6AddressNotationType;
import com.ibm.ccl.soa.deploy.net.IpInterface;
import com.ibm.ccl.soa.deploy.net.IpInterfaceUnit;
import com.ibm.ccl.soa.deploy.net.NetFactory;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class NetFactoryImpl extends EFactoryImpl implements NetFactory {

	public static final EPackage PACKAGE = DeployObjectImpl.pkg("net");
	public static final EClass IP_UNIT = cls(PACKAGE, "IpInterfaceUnit", CoreFactoryImpl.UNIT);
	public static final EClass IP = cls(PACKAGE, "IpInterface", null, "ipV4Address", "ipV6Address", "ipv6NotationType");
	public static final NetFactoryImpl INSTANCE = new NetFactoryImpl();

	static {
		PACKAGE.setEFactoryInstance(INSTANCE);
	}

	public IpInterfaceUnit createIpInterfaceUnit() { return new IpInterfaceUnitImpl(); }
	public IpInterface createIpInterface() { return new IpInterfaceImpl(); }

	static class IpInterfaceUnitImpl extends UnitImpl implements IpInterfaceUnit {
		IpInterfaceUnitImpl() { super(IP_UNIT); }
	}

	static class IpInterfaceImpl extends DeployObjectImpl implements IpInterface {
		IpInterfaceImpl() { super(IP); }
		public void setIpV4Address(String address) { set("ipV4Address", address); }
		public void setIpV6Address(String address) { set("ipV6Address", address); }
		/**
		 * The enum is stored as its literal text, so reading this feature back gives a String and
		 * not the IPv6AddressNotationType value the public class keeps.
		 */
		public void setIpv6NotationType(IPv6AddressNotationType type) { set("ipv6NotationType", type); }
	}
}
