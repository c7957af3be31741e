// Stand-in for the Build Forge client API: the result of one step of a build, with its log.
package com.buildforge.services.client.dbo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Result implements Serializable {
	final int stepId;
	final List<Log> logs = new ArrayList<>();

	Result(int stepId) {
		this.stepId = stepId;
	}

	public List<Log> getLogs() {
		return logs;
	}

	public int getResultStepId() {
		return stepId;
	}
}
