// Replacement for the topology model: the exit status enumerator.
package com.ibm.ccl.soa.deploy.operation;

import org.eclipse.emf.common.util.Enumerator;

public enum ExitStatus implements Enumerator {
	UNKNOWN_LITERAL(0, "unknown"),
	WAITING_LITERAL(1, "waiting"),
	SUCCESS_LITERAL(2, "success"),
	FAILED_LITERAL(3, "failed"),
	CANCELED_LITERAL(4, "canceled");

	private final int value;
	private final String literal;

	ExitStatus(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	public int getValue() { return value; }
	public String getName() { return literal; }
	public String getLiteral() { return literal; }
}
