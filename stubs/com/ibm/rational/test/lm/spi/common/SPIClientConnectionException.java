// Stand-in for the lab manager's provider SPI: the provider's server can't be reached.
package com.ibm.rational.test.lm.spi.common;

public class SPIClientConnectionException extends SPIException {

	private static final long serialVersionUID = 1L;

	public SPIClientConnectionException(String message) {
		super(message);
	}
}
