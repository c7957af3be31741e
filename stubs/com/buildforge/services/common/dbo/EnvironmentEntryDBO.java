// Stand-in for the Build Forge client API: the modes and actions of an environment entry.
package com.buildforge.services.common.dbo;

public final class EnvironmentEntryDBO {
	private EnvironmentEntryDBO() {
	}

	public enum Mode {
		DEFAULT, SUPPRESS_DISPLAY, READ_ONLY
	}

	public enum Action {
		SET, HIDDEN, MUST_CHANGE
	}
}
