// Stand-in for the lab manager's provider SPI: a resource of the request does not exist.
package com.ibm.rational.test.lm.spi.common;

public class SPIResourceNotFoundException extends SPIException {

	private static final long serialVersionUID = 1L;

	public SPIResourceNotFoundException(String message) {
		super(message);
	}
}
