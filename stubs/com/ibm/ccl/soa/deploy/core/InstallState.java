// Replacement for the topology model: the install state enumerator.
package com.ibm.ccl.soa.deploy.core;

import org.eclipse.emf.common.util.Enumerator;

public enum InstallState implements Enumerator {
	UNKNOWN_LITERAL(0, "unknown");

	private final int value;
	private final String literal;

	InstallState(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	public int getValue() { return value; }
	public String getName() { return literal; }
	public String getLiteral() { return literal; }
}
