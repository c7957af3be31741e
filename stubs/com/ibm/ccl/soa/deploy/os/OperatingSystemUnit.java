// Replacement for the topology model: the operating system unit.
package com.ibm.ccl.soa.deploy.os;

import com.ibm.ccl.soa.deploy.core.Unit;

public interface OperatingSystemUnit extends Unit {
}
