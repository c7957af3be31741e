// Stand-in for the lab manager's provider SPI: a request URI, <scheme>://<host>:<port>/<type>[/<id>[/<subtype>]].
package com.ibm.rational.test.lm.spi.common;

import java.net.URI;

public class SPIURI {

	private final String providerHostname;
	private final int providerPort;
	private final URIResourceType resourceType;
	private final String resourceID;
	private final URIResourceType subResourceType;

	private SPIURI(URI uri, String[] segments) {
		providerHostname = uri.getHost();
		providerPort = uri.getPort();
		resourceType = URIResourceType.valueOf(segments[0]);
		resourceID = segments.length > 1 ? segments[1] : null;
		subResourceType = segments.length > 2 ? URIResourceType.valueOf(segments[2]) : null;
	}

	/** An unknown resource type is an IllegalArgumentException. */
	public static SPIURI parse(URI uri) {
		String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "");
		return new SPIURI(uri, path.split("/+"));
	}

	public String getProviderHostname() {
		return providerHostname;
	}

	public int getProviderPort() {
		return providerPort;
	}

	public URIResourceType getResourceType() {
		return resourceType;
	}

	public String getResourceID() {
		return resourceID;
	}

	public URIResourceType getSubResourceType() {
		return subResourceType;
	}
}
