package com.ibm.rational.test.lm.spi.bf.common;

/**
 * The Build Forge server can't be reached or the connection failed.
 */
public class BFAPIClientConnectionException extends BFAPIException {

	private static final long serialVersionUID = 1L;

	public BFAPIClientConnectionException(String message) {
		super(message);
	}
}
