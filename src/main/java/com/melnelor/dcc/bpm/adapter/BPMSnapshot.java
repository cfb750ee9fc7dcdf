/*
 * Plain holder for a snapshot's id, name, process application id and branch id; it offers setters
 * only.
 */
package com.melnelor.dcc.bpm.adapter;

/**
 * 流程应用快照
 */
public class BPMSnapshot {

	private String id;

	private String name;

	private String processApplicationId;

	private String branchId;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProcessApplicationId(String processApplicationId) {
		this.processApplicationId = processApplicationId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}
}
