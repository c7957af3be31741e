// Stand-in for the lab manager's provider SPI: the provider's login was refused.
package com.ibm.rational.test.lm.spi.common;

public class SPIAuthenticationException extends SPIException {

	private static final long serialVersionUID = 1L;

	public SPIAuthenticationException(String message) {
		super(message);
	}
}
