// Example host: does the lab manager's part for the provider, one request a line from standard input.
package com.ibm.rational.test.lm.spi.bf.example;

import com.ibm.rational.test.lm.spi.ITracer;
import com.ibm.rational.test.lm.spi.bf.v71.BFRestSPIImpl;
import com.ibm.rational.test.lm.spi.common.IRestResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Usage: ExampleHost providers.xml, then lines GET uri, DELETE uri or POST uri [body-file].
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		BFRestSPIImpl provider = new BFRestSPIImpl();
		// The tracer writes to standard error so that standard output carries only the answers to
		// requests.
		provider.init(Files.readString(Path.of(args[0])), new ITracer() {
			public void trace(TraceLevel level, String method, String message) {
				System.err.println(level + " " + method + ": " + message);
			}
		});
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			// An empty or blank line splits into one empty word, so the length check below skips
			// it.
			String[] words = line.trim().split("\\s+");
			if (words.length < 2) {
				continue;
			}
			try {
				URI uri = URI.create(words[1]);
				IRestResponse response;
				if (words[0].equalsIgnoreCase("GET")) {
					response = provider.get(uri);
				} else if (words[0].equalsIgnoreCase("DELETE")) {
					response = provider.delete(uri);
				} else if (words[0].equalsIgnoreCase("POST")) {
					// The body file is optional: without a third word the provider gets a null
					// body.
					response = provider.post(uri, words.length > 2 ? Files.readString(Path.of(words[2])) : null);
				} else {
					System.out.println("Expected: GET <uri>, DELETE <uri> or POST <uri> [<body file>]");
					continue;
				}
				System.out.println(response.getResponseCode());
				if (response.getXMLResponse() != null) {
					System.out.println(response.getXMLResponse());
				}
			} catch (Exception e) {
				// This also catches a malformed URI and an unreadable body file, so one bad line
				// does not end the loop.
				System.out.println("Request refused: " + e);
			}
		}
		// the provider's discovery and status poll threads never end by themselves
		System.exit(0);
	}
}
