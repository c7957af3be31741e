// Stand-in for the lab manager's provider SPI: a request failed.
package com.ibm.rational.test.lm.spi.common;

public class SPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public SPIException(String message) {
		super(message);
	}

	public SPIException(Throwable cause) {
		super(cause);
	}
}
