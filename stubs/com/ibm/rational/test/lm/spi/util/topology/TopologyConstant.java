// Stand-in for the lab manager's provider SPI: constants of its topologies.
package com.ibm.rational.test.lm.spi.util.topology;

public class TopologyConstant {

	public enum OperationStatus { Unknown, Unavailable, Available }
}
