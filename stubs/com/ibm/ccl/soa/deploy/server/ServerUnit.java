// Replacement for the topology model: the server unit.
package com.ibm.ccl.soa.deploy.server;

import com.ibm.ccl.soa.deploy.core.Unit;

public interface ServerUnit extends Unit {
}
