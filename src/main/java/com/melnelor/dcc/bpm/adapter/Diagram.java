/*
 * Keeps a diagram's JSON as text, serialized once in the constructor, so later changes to the
 * JSONObject don't show.
 */
package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * BPM 流程视图
 */
public class Diagram {

	//原始字符串信息
	private final String originalString;

	public Diagram(JSONObject json) {
		originalString = json.toString();
	}

	public String getOriginalString() {
		return originalString;
	}
}
