/*
 * Keeps a task target's JSON as text, serialized once when the object is built.
 */
package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * BPM 任务目标
 */
public class Target {

	//原始字符串信息
	private final String originalString;

	public Target(JSONObject json) {
		originalString = json.toString();
	}

	public String getOriginalString() {
		return originalString;
	}
}
