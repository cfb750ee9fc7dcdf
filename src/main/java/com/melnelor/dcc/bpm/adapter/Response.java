/*
 * Typed accessors for the data of a BPM reply; BPMResponse implements them.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.List;

/**
 * BPM REST 调用的返回结果
 */
public interface Response {

	Task getTask();

	Target getTarget();

	List<ExposedItem> getExposedItemsList();

	ProcessInstance getProcessInstance();

	Group getGroup();

	ExecutionTree getExecutionTree();

	Diagram getDiagram();
}
