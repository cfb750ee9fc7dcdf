/*
 * Carries an activity's id and name; the resolve tests print each result as "id=name".
 */
package com.melnelor.dcc.process.dto;

/**
 * 流程活动
 */
public class WfActivityDTO {

	private String wfActivityId;

	private String wfactivityName;

	public String getWfActivityId() {
		return wfActivityId;
	}

	public void setWfActivityId(String wfActivityId) {
		this.wfActivityId = wfActivityId;
	}

	public String getWfactivityName() {
		return wfactivityName;
	}

	public void setWfactivityName(String wfactivityName) {
		this.wfactivityName = wfactivityName;
	}
}
