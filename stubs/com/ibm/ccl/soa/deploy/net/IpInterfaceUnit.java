// Replacement for the topology model: the IP interface unit.
package com.ibm.ccl.soa.deploy.net;

import com.ibm.ccl.soa.deploy.core.Unit;

public interface IpInterfaceUnit extends Unit {
}
