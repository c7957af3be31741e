// Stand-in for the Build Forge client API: a build (job execution) of a project.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;
import com.buildforge.services.common.dbo.BuildDBO;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class Build implements Serializable {
	public static class Request {
		final Project project;
		String selectorUuid;
		String buildClassUuid;
		int level;

		public Request(Project project) {
			this.project = project;
		}

		public void setSelectorUuid(String selectorUuid) {
			this.selectorUuid = selectorUuid;
		}

		public void setBuildClassUuid(String buildClassUuid) {
			this.buildClassUuid = buildClassUuid;
		}

		public void setLevel(int level) {
			this.level = level;
		}
	}

	String uuid;
	String projectUuid;
	String selectorUuid;
	String buildEnvUuid;
	BuildDBO.State state = BuildDBO.State.PENDING;
	BuildDBO.Result result = BuildDBO.Result.RUNNING;
	boolean cancellation;
	long fired;
	long duration;
	String readBy; // login of the connection this copy was read through (null on the stored build)

	Build() {
	}

	public static Build create(Build.Request request) throws IOException, ServiceException {
		return Store.get().createBuild(request);
	}

	public static Build findByUuid(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		String login = Store.login(conn);
		Store store = Store.get();
		Build build = store.find(store.builds, uuid);
		if (build != null) {
			build.readBy = login;
		}
		return build;
	}

	public static Build fireBuild(APIClientConnection conn, String uuid) throws IOException, ServiceException {
		String login = Store.login(conn);
		Build build = Store.get().fire(uuid);
		build.readBy = login;
		return build;
	}

	public void cancel() throws IOException, ServiceException {
		Build done = Store.get().finish(uuid, BuildDBO.Result.FAILED, readBy == null ? "an unknown user" : readBy);
		state = done.state;
		result = done.result;
		cancellation = done.cancellation;
		duration = done.duration;
	}

	public void updateBuildEnvEntryValue(String entryUuid, String value) throws IOException, ServiceException {
		Store.get().setBuildEnvValue(uuid, entryUuid, value);
	}

	public List<Result> getResults() throws IOException, ServiceException {
		return Store.get().results(uuid);
	}

	public String getUuid() {
		return uuid;
	}

	public String getTargetUuid() {
		return projectUuid;
	}

	public String getBuildEnvironmentUuid() {
		return buildEnvUuid;
	}

	public BuildDBO.State getState() {
		return state;
	}

	public BuildDBO.Result getResult() {
		return result;
	}

	public boolean getCancellation() {
		return cancellation;
	}

	public long getFired() {
		return fired;
	}

	// seconds run: up to now while waiting or running, else final
	public long getDuration() {
		if (state == BuildDBO.State.WAITING || state == BuildDBO.State.RUNNING) {
			return Math.max(0L, Store.now() - fired);
		}
		return duration;
	}
}
