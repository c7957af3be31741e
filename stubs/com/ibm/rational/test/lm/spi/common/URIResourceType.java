// Stand-in for the lab manager's provider SPI: the resource types of a request URI.
package com.ibm.rational.test.lm.spi.common;

public enum URIResourceType {
	asset, discoveryControl, assetStatus, jobDefinition, jobExecution, log
}
