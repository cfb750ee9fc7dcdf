/*
 * Holds one link of a process model read from JSON; getString throws JSONException if "start" or
 * "to" is missing.
 */
package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * 流程模型中的连接线: 从 start 项指向 to 项 (均为项的ID)
 */
public class BPMLine {

	private final String start;

	private final String to;

	public BPMLine(JSONObject link) {
		start = link.getString("start");
		to = link.getString("to");
	}

	public String getStart() {
		return start;
	}

	public String getTo() {
		return to;
	}
}
