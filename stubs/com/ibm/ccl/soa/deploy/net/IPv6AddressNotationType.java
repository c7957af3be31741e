// Replacement for the topology model: the IPv6 address notation enumerator.
package com.ibm.ccl.soa.deploy.net;

import org.eclipse.emf.common.util.Enumerator;

public enum IPv6AddressNotationType implements Enumerator {
	IPV6_COLON_NOTATION_LITERAL(0, "IPv6ColonNotation");

	private final int value;
	private final String literal;

	IPv6AddressNotationType(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	public int getValue() { return value; }
	public String getName() { return literal; }
	public String getLiteral() { return literal; }
}
