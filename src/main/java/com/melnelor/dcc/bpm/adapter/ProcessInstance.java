/*
 * Keeps the instance JSON as text and pulls out its snapshot and process app ids; toString returns
 * the same text.
 */
package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * BPM 流程实例
 */
public class ProcessInstance {

	//原始字符串信息
	private final String originalString;

	private final String snapshotID;

	private final String processAppID;

	public ProcessInstance(JSONObject json) {
		originalString = json.toString();
		// optString with a null default leaves the field null when the key is absent, rather than
		// using "".
		snapshotID = json.optString("snapshotID", null);
		processAppID = json.optString("processAppID", null);
	}

	public String getOriginalString() {
		return originalString;
	}

	public String getSnapshotID() {
		return snapshotID;
	}

	public String getProcessAppID() {
		return processAppID;
	}

	@Override
	public String toString() {
		return originalString;
	}
}
