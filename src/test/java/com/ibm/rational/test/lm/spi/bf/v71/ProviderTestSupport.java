package com.ibm.rational.test.lm.spi.bf.v71;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.rational.test.lm.spi.ITracer;
import com.ibm.rational.test.lm.spi.common.IRestResponse;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;

/**
 * Calls the provider as the lab manager does, against the Build Forge server of stubs/buildforge.xml.
 */
public abstract class ProviderTestSupport {

	/**
	 * Every request URI starts with this; paths are appended without a leading slash.
	 */
	protected static final String BF = "bf://localhost:3966/";
	/**
	 * JUnit makes a new instance for each test, so each test gets its own provider, set up again
	 * by initProvider.
	 */
	protected final BFRestSPIImpl provider = new BFRestSPIImpl();

	@Before
	public void initProvider() throws Exception {
		// By default all three log types are shown; tests that narrow them call init again.
		init("rtlm", "rtlm-secret", "localhost", "STEP, EXEC, RESULT");
	}

	protected void init(String username, String password, String hostname, String logTypes) throws Exception {
		// The arguments go into the XML as they are, so they must not contain markup characters
		// such as < or &.
		provider.init("<providers><instance><hostname>" + hostname + "</hostname><port>3966</port>"
				+ "<credential><username>" + username + "</username><password>" + password + "</password></credential>"
				+ "<logtypes>" + logTypes + "</logtypes></instance></providers>", new ITracer() {
					public void trace(TraceLevel level, String method, String message) {
					}
				});
	}

	protected IRestResponse get(String path) {
		return provider.get(URI.create(BF + path));
	}

	protected IRestResponse post(String path, String body) {
		return provider.post(URI.create(BF + path), body);
	}

	protected IRestResponse delete(String path) {
		return provider.delete(URI.create(BF + path));
	}

	/** The XML of a response that must answer 200. */
	protected static String ok(IRestResponse response) {
		// A failed check shows the response body as its message.
		assertEquals(response.getXMLResponse(), 200, response.getResponseCode());
		return response.getXMLResponse();
	}

	/** The first value of an XML attribute, or null. */
	protected static String attribute(String xml, String name) {
		// The \b keeps a name from matching at the end of a longer one, so "Id" does not match
		// inside systemId="...".
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** The value of an extended attribute, or null. */
	protected static String extendedAttribute(String xml, String name) {
		// Extended attributes are written as name="N" value="V", so this matches only that exact
		// order.
		return attribute(xml, "name=\"" + name + "\" value");
	}

	/** A topology as the lab manager sends it. */
	protected static String topology(String units) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><core:DeployCoreRoot xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:core=\"http://www.ibm.com/ccl/soa/deploy/core/1.0.0/\" xmlns:os=\"http://www.ibm.com/ccl/soa/deploy/os/1.0.0/\""
				+ " xmlns:server=\"http://www.ibm.com/ccl/soa/deploy/server/1.0.0/\""
				+ " xmlns:operation=\"http://www.ibm.com/ccl/soa/deploy/operation/1.0.0/\"><topology>" + units + "</topology></core:DeployCoreRoot>";
	}

	/** The body of POST jobExecution: the job definition with parameter names and values, and the server. */
	protected static String jobRequest(String jobDefId, String serverId, String... parameters) {
		StringBuilder units = new StringBuilder("<units xsi:type=\"operation:OperationUnit\"><operation operationId=\"" + jobDefId + "\">");
		// The parameters alternate name and value; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2) {
			units.append("<parameters name=\"" + parameters[i] + "\" type=\"String\" value=\"" + parameters[i + 1] + "\"/>");
		}
		units.append("</operation></units><units xsi:type=\"server:ServerUnit\"><capabilities xsi:type=\"server:Server\" systemId=\""
				+ serverId + "\"/></units>");
		return topology(units.toString());
	}

	/** Runs a job definition on a server and answers the job id. */
	protected String runJob(String jobDefId, String serverId, String... parameters) {
		// This answers null when the response carries no JobId.
		return extendedAttribute(ok(post("jobExecution", jobRequest(jobDefId, serverId, parameters))), "JobId");
	}

	/** Waits until the job completed and answers its details. */
	protected String awaitJob(String jobId) throws InterruptedException {
		// Tries 300 times at 100 ms, about 30 s; CurrentRunState 2 counts as completed.
		for (int i = 0; i < 300; i++) {
			String details = ok(get("jobExecution/" + jobId));
			if ("2".equals(extendedAttribute(details, "CurrentRunState"))) {
				return details;
			}
			Thread.sleep(100);
		}
		fail("job " + jobId + " did not complete");
		// fail always throws, so this return is never reached.
		return null;
	}
}
