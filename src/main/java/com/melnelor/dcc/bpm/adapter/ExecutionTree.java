/*
 * Keeps an execution tree's JSON as text, fixed at construction; later changes to the JSONObject
 * don't affect it.
 */
package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * BPM 流程执行树
 */
public class ExecutionTree {

	//原始字符串信息
	private final String originalString;

	public ExecutionTree(JSONObject json) {
		originalString = json.toString();
	}

	public String getOriginalString() {
		return originalString;
	}
}
