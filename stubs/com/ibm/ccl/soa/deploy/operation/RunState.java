// Replacement for the topology model: the run state enumerator.
package com.ibm.ccl.soa.deploy.operation;

import org.eclipse.emf.common.util.Enumerator;

public enum RunState implements Enumerator {
	RUNNING_LITERAL(1, "running"),
	STOPPED_LITERAL(2, "stopped"),
	WAITING_LITERAL(3, "waiting");

	private final int value;
	private final String literal;

	RunState(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	public int getValue() { return value; }
	public String getName() { return literal; }
	public String getLiteral() { return literal; }
}
