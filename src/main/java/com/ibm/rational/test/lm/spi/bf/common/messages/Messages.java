package com.ibm.rational.test.lm.spi.bf.common.messages;

/**
 * Texts of the job log.
 */
public class Messages {

	/** A note on the job; {0} is the note's text. */
	public static String NOTE = "Note: {0}";

	/** The job completed without a server to run on. */
	public static String NO_SERVERS = "The job completed without running: no server of its selector was available.";

	/** The job has no log yet. */
	public static String NO_LOG = "The job has no log yet.";
}
