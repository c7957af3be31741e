// Stand-in for the lab manager's provider SPI: the automation side a provider implements.
package com.ibm.rational.test.lm.spi;

import com.ibm.rational.test.lm.spi.common.IRestResponse;

import java.net.URI;

public interface IAutomationSPI {

	void init(String initXml, ITracer tracer) throws Exception;

	IRestResponse get(URI uri);

	IRestResponse post(URI uri, String xmlBody);

	IRestResponse delete(URI uri);
}
