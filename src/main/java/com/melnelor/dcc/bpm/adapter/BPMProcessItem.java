/*
 * Mutable bean for one item of a process model. isSubProcess decides whether the item calls
 * another process. parentTemplate ties the item to the model it sits in, and processTemplate ties
 * it to the model it calls.
 */
package com.melnelor.dcc.bpm.adapter;

/**
 * 流程模型中的一项 (开始, 结束, 网关, 活动); 调用其它流程的活动带有该流程的模板
 */
public class BPMProcessItem {

	/** 调用其它流程 (子流程) 的活动的 bpmn2TaskType */
	public static final String CALL_ACTIVITY = "CallActivity";

	private String itemId;
	private String itemName;
	private String itemType;
	private String bpmn2TaskType;
	private String snapshotId;
	private String branchId;
	//所调用流程的ID (poId)
	private String processId;
	//所在的流程模板
	private BPMProcessTemplate parentTemplate;
	//所调用流程的模板
	private BPMProcessTemplate processTemplate;

	/**
	 * True only for a CallActivity that names a called process. A CallActivity with a null or
	 * empty processId gives false, and so does any other task type even when it has a processId.
	 */
	public boolean isSubProcess() {
		// The constant is compared first, so a null bpmn2TaskType yields false instead of
		// throwing.
		return CALL_ACTIVITY.equals(bpmn2TaskType) && processId != null && processId.length() > 0;
	}

	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getItemType() {
		return itemType;
	}
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	public String getBpmn2TaskType() {
		return bpmn2TaskType;
	}
	public void setBpmn2TaskType(String bpmn2TaskType) {
		this.bpmn2TaskType = bpmn2TaskType;
	}
	public String getSnapshotId() {
		return snapshotId;
	}
	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}
	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}
	public String getProcessId() {
		return processId;
	}
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	public BPMProcessTemplate getParentTemplate() {
		return parentTemplate;
	}
	public void setParentTemplate(BPMProcessTemplate parentTemplate) {
		this.parentTemplate = parentTemplate;
	}
	public BPMProcessTemplate getProcessTemplate() {
		return processTemplate;
	}
	public void setProcessTemplate(BPMProcessTemplate processTemplate) {
		this.processTemplate = processTemplate;
	}
}
