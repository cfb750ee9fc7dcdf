/*
 * Reads ProcessRevision and ProcessDocument rows through HibernateDao, either by primary key or by
 * process id and snapshot id.
 */
package com.melnelor.dcc.process.service;

import com.melnelor.bdf.base.data.HibernateDao;
import com.melnelor.dcc.process.entity.model.ProcessDocument;
import com.melnelor.dcc.process.entity.model.ProcessRevision;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 读取已存储的流程版本与流程文档
 */
@Service("processService")
public class ProcessService {

	@Autowired
	protected HibernateDao baseDao;

	public ProcessRevision getProcessRevision(Integer id) {
		return baseDao.get(ProcessRevision.class, id);
	}

	public ProcessDocument getProcessDocument(Integer id) {
		return baseDao.get(ProcessDocument.class, id);
	}

	/**
	 * 按流程ID与快照ID查找, 有多份时取最新存入的一份, 没有时返回 null
	 */
	public ProcessDocument getProcessDocument(String processId, String snapshotId) {
		// Sorting by id descending puts the most recently inserted document first, so list.get(0)
		// chooses it among duplicates.
		List<?> list = baseDao.find("from ProcessDocument where processId = ?1 and snapshotId = ?2 order by id desc",
				processId, snapshotId);
		return list.isEmpty() ? null : (ProcessDocument) list.get(0);
	}

	public String getProcessDocumentContent(Integer id) {
		// Hibernate's get returns null for an unknown id, so this call then throws
		// NullPointerException.
		return getProcessDocument(id).getContent();
	}
}
