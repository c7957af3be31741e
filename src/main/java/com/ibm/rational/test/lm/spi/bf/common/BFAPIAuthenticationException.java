package com.ibm.rational.test.lm.spi.bf.common;

/**
 * The Build Forge server refused the login.
 */
public class BFAPIAuthenticationException extends BFAPIException {

	private static final long serialVersionUID = 1L;

	public BFAPIAuthenticationException(String message) {
		super(message);
	}
}
