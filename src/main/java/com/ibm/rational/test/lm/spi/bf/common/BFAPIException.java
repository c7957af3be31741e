package com.ibm.rational.test.lm.spi.bf.common;

/**
 * A failure of the Build Forge API.
 */
public class BFAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public BFAPIException(String message) {
		super(message);
	}
}
