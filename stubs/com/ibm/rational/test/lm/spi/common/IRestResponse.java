// Stand-in for the lab manager's provider SPI: the answer to one request.
package com.ibm.rational.test.lm.spi.common;

public interface IRestResponse {

	int getResponseCode();

	String getXMLResponse();
}
