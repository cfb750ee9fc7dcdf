/*
 * JPA entity holding one stored process model: the process app, process and snapshot it belongs
 * to, and the model JSON in a large-object column. ProcessService finds documents by id, or by
 * process id and snapshot id.
 */
package com.melnelor.dcc.process.entity.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * 流程文档: 一个流程快照的可视化模型 (BPM 返回的 JSON)
 */
@Entity
@Table(name = "process_document")
public class ProcessDocument {

	/**
	 * Generated when the document is saved; ProcessRevision refers to a document by this value.
	 */
	@Id
	@GeneratedValue
	private Integer id;

	private String processAppId;

	private String processId;

	private String snapshotId;

	private String branchId;

	@Lob
	@Column(name = "model_content")
	private String content;

	public Integer getId() {
		return id;
	}

	public String getProcessAppId() {
		return processAppId;
	}

	public void setProcessAppId(String processAppId) {
		this.processAppId = processAppId;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
