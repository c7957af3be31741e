// Stand-in for the Build Forge client API: the error state of a server (its agent).
package com.buildforge.services.common.dbo;

public final class ServerDBO {
	private ServerDBO() {
	}

	public enum Error {
		NO, YES, PROCESSING, TESTING
	}
}
