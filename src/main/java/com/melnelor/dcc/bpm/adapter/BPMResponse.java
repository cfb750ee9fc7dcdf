/*
 * Checks the status of a BPM REST reply once, in the constructor, and keeps its "data" object.
 * Each getter then wraps either the whole data object (task, process instance, group) or one named
 * member of it in the matching adapter type.
 */
package com.melnelor.dcc.bpm.adapter;

import com.melnelor.dcc.bpm.helper.BPMException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析 BPM 返回的 {"status":"200","data":{...}}; status 不是 "200" 时抛出 BPMException,
 * 消息为服务器的 errorMessage
 */
public class BPMResponse implements Response {

	private final JSONObject data;

	public BPMResponse(String content) {
		JSONObject json = new JSONObject(content);
		if (!"200".equals(json.optString("status"))) {
			JSONObject error = json.optJSONObject("Data");
			throw new BPMException(error == null ? content : error.optString("errorMessage"));
		}
		// getJSONObject throws JSONException if a successful reply has no "data" object, so no
		// BPMResponse exists without one.
		data = json.getJSONObject("data");
	}

	public Task getTask() {
		return new Task(data);
	}

	/**
	 * getData 的结果在 data.resultMap 中; 任务没有目标时返回 null
	 */
	public Target getTarget() {
		JSONObject target = data.getJSONObject("resultMap").optJSONObject("target");
		return target == null ? null : new Target(target);
	}

	public List<ExposedItem> getExposedItemsList() {
		// Throws JSONException when the list is absent; an empty array gives an empty list.
		JSONArray array = data.getJSONArray("exposedItemsList");
		List<ExposedItem> list = new ArrayList<ExposedItem>();
		for (int i = 0; i < array.length(); i++) {
			list.add(new ExposedItem(array.getJSONObject(i)));
		}
		return list;
	}

	public ProcessInstance getProcessInstance() {
		return new ProcessInstance(data);
	}

	public Group getGroup() {
		return new Group(data);
	}

	public ExecutionTree getExecutionTree() {
		// Like getDiagram, this throws JSONException when the member is missing instead of
		// returning null.
		return new ExecutionTree(data.getJSONObject("executionTree"));
	}

	public Diagram getDiagram() {
		return new Diagram(data.getJSONObject("diagram"));
	}
}
