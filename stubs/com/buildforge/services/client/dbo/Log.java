// Stand-in for the Build Forge client API: one log line of a build step.
package com.buildforge.services.client.dbo;

import java.io.Serializable;

public class Log implements Serializable {
	final String type;
	final int lineId;
	final int stamp;
	final String text;

	Log(String type, int lineId, int stamp, String text) {
		this.type = type;
		this.lineId = lineId;
		this.stamp = stamp;
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public int getLineId() {
		return lineId;
	}

	public int getStamp() {
		return stamp;
	}

	public String getMessageText() {
		return text;
	}
}
