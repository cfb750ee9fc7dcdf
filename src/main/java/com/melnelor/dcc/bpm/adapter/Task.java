/*
 * Keeps a task's JSON as text, together with its name, activity id, state and status read from it.
 */
package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * BPM 任务
 */
public class Task {

	//原始字符串信息
	private final String originalString;

	private final String name;

	private final String activityId;

	private final String state;

	private final String status;

	public Task(JSONObject json) {
		originalString = json.toString();
		// A field whose key is absent stays null, so compare with the constant on the left.
		name = json.optString("name", null);
		activityId = json.optString("activityId", null);
		state = json.optString("state", null);
		status = json.optString("status", null);
	}

	public String getOriginalString() {
		return originalString;
	}

	public String getName() {
		return name;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getState() {
		return state;
	}

	public String getStatus() {
		return status;
	}
}
