// Stand-in for the lab manager's provider SPI: the tracer the host hands to init.
package com.ibm.rational.test.lm.spi;

public interface ITracer {

	enum TraceLevel { ERROR, INFO }

	void trace(TraceLevel level, String method, String message);
}
