/*
 * JPA entity that points at a ProcessDocument through a plain integer id, not an entity relation.
 * The document must therefore be saved first, so that its generated id exists when the revision is
 * created.
 */
package com.melnelor.dcc.process.entity.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 流程版本: 指向其流程文档
 */
@Entity
@Table(name = "process_revision")
public class ProcessRevision {

	@Id
	@GeneratedValue
	private Integer id;

	private Integer processDocumentId;

	public Integer getId() {
		return id;
	}

	public Integer getProcessDocumentId() {
		return processDocumentId;
	}

	public void setProcessDocumentId(Integer processDocumentId) {
		this.processDocumentId = processDocumentId;
	}
}
