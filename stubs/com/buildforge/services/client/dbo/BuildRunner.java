// Stand-in for the Build Forge client API: runs a fired build's steps in the background.
package com.buildforge.services.client.dbo;

import com.buildforge.services.common.ServiceException;
import com.buildforge.services.common.dbo.BuildDBO;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BuildRunner implements Runnable {
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}|\\$([A-Za-z_][A-Za-z0-9_]*)");

	private final Store store;
	private final String buildUuid;
	private int lineId;

	BuildRunner(Store store, String buildUuid) {
		this.store = store;
		this.buildUuid = buildUuid;
	}

	@Override
	public void run() {
		try {
			boolean agent = false;
			for (String host : store.hostsFor(buildUuid)) {
				agent = agent || ThisMachine.names(host);
			}
			List<Project.Step> steps = agent ? store.start(buildUuid) : null;
			if (steps == null) {
				store.finish(buildUuid, BuildDBO.Result.FAILED, null);
				return;
			}
			Map<String, String> values = store.values(buildUuid);
			for (int n = 1; n <= steps.size(); n++) {
				Project.Step step = steps.get(n - 1);
				Result result = new Result(n);
				result.logs.add(line("STEP", step.name()));
				result.logs.add(line("EXEC", expand(step.command(), values)));
				if (!store.addResult(buildUuid, result, null) || !pause(step.seconds())
						|| !store.addResult(buildUuid, null, line("RESULT", step.name() + ": PASS"))) {
					return;
				}
			}
			store.finish(buildUuid, BuildDBO.Result.PASSED, null);
		} catch (ServiceException e) {
			// the build was canceled meanwhile
		}
	}

	private Log line(String type, String text) {
		return new Log(type, ++lineId, (int) Store.now(), text);
	}

	// waits in small slices so that a cancel is seen quickly; false once the build stopped running
	private boolean pause(int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		for (long left = seconds * 1000L; left > 0 && store.running(buildUuid); left = end - System.currentTimeMillis()) {
			try {
				Thread.sleep(Math.min(100L, left));
			} catch (InterruptedException e) {
				return false;
			}
		}
		return store.running(buildUuid);
	}

	// replaces $NAME and ${NAME} by the build environment's values; unknown names stay as they are
	private static String expand(String command, Map<String, String> values) {
		Matcher m = VARIABLE.matcher(command);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String value = values.get(m.group(1) != null ? m.group(1) : m.group(2));
			m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(out);
		return out.toString();
	}
}
