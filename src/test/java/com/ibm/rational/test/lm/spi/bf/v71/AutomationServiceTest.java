/*
 * Tests the automation side of the provider: listing job definitions with their parameters,
 * starting jobs from topology bodies, polling them to completion with awaitJob, cancelling them
 * and reading their logs. Each test starts from the init that the base class's @Before runs, with
 * log types STEP, EXEC and RESULT. Only answersTheLogOfTheConfiguredTypes calls init again, to
 * change those types. Answers are checked as text with attribute and extendedAttribute, not parsed
 * as XML, so they depend on attribute order and spelling.
 */
package com.ibm.rational.test.lm.spi.bf.v71;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rational.test.lm.spi.bf.common.messages.Messages;
import com.ibm.rational.test.lm.spi.common.IRestResponse;

import org.junit.Test;

public class AutomationServiceTest extends ProviderTestSupport {

	/**
	 * Name and value pairs in the order jobRequest reads them: TARGET=dist, RELEASE_LABEL=R2,
	 * SIGNING_KEY=*****. An odd count would make jobRequest read past the end of the array.
	 */
	private static final String[] RELEASE_PARAMETERS = { "TARGET", "dist", "RELEASE_LABEL", "R2", "SIGNING_KEY", "*****" };

	/**
	 * Finds the value as a parameters element writes it: the name, then type String, then value.
	 * Another attribute order or type gives null.
	 */
	private static String parameter(String xml, String name) {
		return attribute(xml, "parameters name=\"" + name + "\" type=\"String\" value");
	}

	/**
	 * The list names both job definitions. Asking for one by id answers only that one, with SUITE
	 * at its default, quick.
	 */
	@Test
	public void listsTheJobDefinitions() {
		String all = ok(get("jobDefinition"));
		assertTrue(all.contains("operationName=\"Release Build\" operationId=\"proj-release\""));
		assertTrue(all.contains("operationName=\"Smoke Test\" operationId=\"proj-smoke\""));

		String smoke = ok(get("jobDefinition/proj-smoke"));
		assertEquals("quick", parameter(smoke, "SUITE"));
		assertFalse(smoke.contains("proj-release"));
	}

	/**
	 * A definition shows its parameters with their defaults and SIGNING_KEY only masked. It leaves
	 * out BF_WORK_DIR and BUILD_TOOL, and the snapshot R1 is listed as a definition of its own.
	 */
	@Test
	public void showsOnlyTheVisibleParameters() {
		String release = ok(get("jobDefinition/proj-release"));
		assertEquals("all", parameter(release, "TARGET"));
		assertEquals("*****", parameter(release, "SIGNING_KEY"));
		assertEquals("info", parameter(release, "LOG_LEVEL"));
		assertFalse(release.contains("BF_WORK_DIR"));
		assertFalse(release.contains("BUILD_TOOL"));

		assertTrue(ok(get("jobDefinition")).contains("operationName=\"Release Build_Snapshot_R1\" operationId=\"proj-release-r1\""));
	}

	/**
	 * The POST answers at once with exitStatus waiting and the new job id. The log then shows the
	 * posted TARGET and RELEASE_LABEL in the EXEC lines, beside a JAVA_HOME that the request did
	 * not post.
	 */
	@Test
	public void runsAJobWithThePostedValues() throws Exception {
		String answer = ok(post("jobExecution", jobRequest("proj-release", "srv-local", RELEASE_PARAMETERS)));
		assertEquals("waiting", attribute(answer, "exitStatus"));
		String jobId = extendedAttribute(answer, "JobId");
		awaitJob(jobId);
		String log = ok(get("jobExecution/" + jobId + "/log"));
		assertTrue(log.contains("EXEC make dist JAVA_HOME=/usr/lib/jvm/default-java"));
		assertTrue(log.contains("EXEC tag R2"));
	}

	/**
	 * Once awaitJob sees CurrentRunState 2, the details carry exitStatus success, the same JobId
	 * and the job definition as operationId.
	 */
	@Test
	public void answersTheStateAndResultOfAJob() throws Exception {
		String jobId = runJob("proj-release", "srv-local", RELEASE_PARAMETERS);
		String details = awaitJob(jobId);
		assertEquals("success", attribute(details, "exitStatus"));
		assertEquals(jobId, extendedAttribute(details, "JobId"));
		assertEquals("proj-release", attribute(details, "operationId"));
	}

	/**
	 * A job cancelled by DELETE ends as canceled, and its log names rtlm, the login that init
	 * used. A second DELETE of the ended job answers 500 with Can't Cancel.
	 */
	@Test
	public void cancelsARunningJob() throws Exception {
		String jobId = runJob("proj-smoke", "srv-local");
		ok(delete("jobExecution/" + jobId));
		assertEquals("canceled", attribute(awaitJob(jobId), "exitStatus"));
		assertTrue(ok(get("jobExecution/" + jobId + "/log")).contains("rtlm"));

		IRestResponse again = delete("jobExecution/" + jobId);
		assertEquals(500, again.getResponseCode());
		assertTrue(again.getXMLResponse().contains("Can't Cancel"));
	}

	@Test
	public void setsTheParametersOfARun() throws Exception {
		// Posted values replace the defaults, and NIGHTLY, which the definition lacked, is added
		// to it. The posted value *****-rc must reach the run as k3y-0042-rc.
		String jobId = runJob("proj-release", "srv-local", "RELEASE_LABEL", "R3", "SIGNING_KEY", "*****-rc", "NIGHTLY", "yes");
		awaitJob(jobId);
		assertTrue(ok(get("jobExecution/" + jobId + "/log")).contains("EXEC sign --key k3y-0042-rc"));
		assertTrue(ok(get("jobDefinition/proj-release")).contains("parameters name=\"NIGHTLY\""));

		// RELEASE_LABEL left at CHANGE_ME is refused, and the answer is that exact text rather
		// than XML.
		IRestResponse unchanged = post("jobExecution", jobRequest("proj-release", "srv-local", "RELEASE_LABEL", "CHANGE_ME"));
		assertEquals(500, unchanged.getResponseCode());
		assertEquals("One of the automation parameters must be changed", unchanged.getXMLResponse());

		// An unknown job definition or server answers 404. A body that isn't XML answers 500 with
		// TopologyParser's can't be read message.
		assertEquals(404, post("jobExecution", jobRequest("no-such-job", "srv-local")).getResponseCode());
		assertEquals(404, post("jobExecution", jobRequest("proj-smoke", "no-such-server")).getResponseCode());
		IRestResponse unreadable = post("jobExecution", "<topology");
		assertEquals(500, unreadable.getResponseCode());
		assertTrue(unreadable.getXMLResponse().contains("can't be read"));
	}

	@Test
	public void answersTheLogOfTheConfiguredTypes() throws Exception {
		String jobId = runJob("proj-release", "srv-local", RELEASE_PARAMETERS);
		awaitJob(jobId);
		String log = ok(get("jobExecution/" + jobId + "/log"));
		assertTrue(log.contains("STEP Compile"));
		assertTrue(log.contains("RESULT Label: PASS"));

		// init on the same provider replaces the log types, and the job id still finds the earlier
		// job. With STEP alone, no EXEC line remains.
		init("rtlm", "rtlm-secret", "localhost", "STEP");
		log = ok(get("jobExecution/" + jobId + "/log"));
		assertTrue(log.contains("STEP Label"));
		assertFalse(log.contains("EXEC"));

		// A type that isn't defined is named in the answer, while the defined STEP still serves.
		init("rtlm", "rtlm-secret", "localhost", "STEP, BOGUS");
		assertTrue(ok(get("jobExecution/" + jobId + "/log")).contains("Unable To Display Undefined Log Types: BOGUS"));

		init("rtlm", "rtlm-secret", "localhost", "STEP");
		// srv-remote doesn't answer, so a job sent there completes without running and its log
		// holds Messages.NO_SERVERS.
		String unserved = runJob("proj-smoke", "srv-remote");
		awaitJob(unserved);
		assertTrue(ok(get("jobExecution/" + unserved + "/log")).contains(Messages.NO_SERVERS));
	}

	/**
	 * An id-less GET of jobExecution, and POST or DELETE of jobDefinition, answer 400 rather than
	 * 404 or 500.
	 */
	@Test
	public void refusesJobRequestsItDoesNotServe() {
		assertEquals(400, get("jobExecution").getResponseCode());
		assertEquals(400, post("jobDefinition", null).getResponseCode());
		assertEquals(400, delete("jobDefinition").getResponseCode());
	}
}
