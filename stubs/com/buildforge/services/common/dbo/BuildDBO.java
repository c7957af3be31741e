// Stand-in for the Build Forge client API: the states and results of a build.
package com.buildforge.services.common.dbo;

public final class BuildDBO {
	private BuildDBO() {
	}

	public enum State {
		PENDING, WAITING, RUNNING, COMPLETED, LOCKED, ARCHIVED
	}

	public enum Result {
		RUNNING, PASSED, FAILED, WARNING_FILTER, WARNING_FAILED_STEP
	}
}
