/*
 * Models one BPM process definition as a graph, with items as nodes and lines as directed edges
 * between item ids, and answers simple traversal questions on it. listOutLine keeps the lines
 * whose start equals an item's id. listOutActivity resolves the targets of those lines back to
 * items through an id map. listStartItem picks the items typed "start". Items and lines are filled
 * in from outside, as BPMProcessTemplateUtil does after parsing a definition.
 */
package com.melnelor.dcc.bpm.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BPMProcessTemplate{

	private String bpdid;

	private String branchId ;
	private String snapshotId ;
    //流程应用ID
	private String processAppId;
	//流程应用名称
	private String processAppName;
	//流程ID
	private String processId;
	//原始流程名称
	private String processName;
	//原始字符串信息
	private String originalString ;

	/**
	 * Nodes of the graph; listOutActivity and listStartItem scan this list, and listStartItem
	 * needs it to be set before it is called.
	 */
	private List<BPMProcessItem> items;
	/**
	 * Edges; each line links two items through getStart and getTo, which hold item ids.
	 */
	private List<BPMLine> lines;
	
	
	
	
	public String getBpdid() {
		return bpdid;
	}
	public void setBpdid(String bpdid) {
		this.bpdid = bpdid;
	}
	public String getBranchId() {
		return branchId;
	}
	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}
	public String getSnapshotId() {
		return snapshotId;
	}
	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}
	public String getProcessAppId() {
		return processAppId;
	}
	public void setProcessAppId(String processAppId) {
		this.processAppId = processAppId;
	}
	public String getProcessAppName() {
		return processAppName;
	}
	public void setProcessAppName(String processAppName) {
		this.processAppName = processAppName;
	}
	public String getProcessId() {
		return processId;
	}
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}
	public String getOriginalString() {
		return originalString;
	}
	public void setOriginalString(String originalString) {
		this.originalString = originalString;
	}
	public List<BPMProcessItem> getItems() {
		return items;
	}
	public void setItems(List<BPMProcessItem> items) {
		this.items = items;
	}
	public List<BPMLine> getLines() {
		return lines;
	}
	public void setLines(List<BPMLine> lines) {
		this.lines = lines;
	}

	public List<BPMLine> listOutLine(BPMProcessItem processItem){
		// A new empty list comes back rather than null when there is no item or no lines, so
		// callers can iterate the result directly.
		if(processItem==null || lines==null||lines.size()==0)return new ArrayList<BPMLine>();
		List<BPMLine> lineList = new ArrayList<BPMLine>();
		for(BPMLine line:lines){
			// Every line starting at the item is kept in list order, so two parallel lines give
			// two entries.
			if(line.getStart().equals(processItem.getItemId())){
				lineList.add(line);
			}
		}
		return lineList;
	}
	/**
	 * 查询连接线指向的下一项流程活动
	 * @param  processItem
	 */
	public List<BPMProcessItem> listOutActivity(BPMProcessItem processItem){
		if(processItem==null|| items==null||items.size()==0)return new ArrayList<BPMProcessItem>();
		// The id map is rebuilt on each call; if two items share an id, the later one in the list
		// wins.
		Map<String,BPMProcessItem> map = new HashMap<String, BPMProcessItem>();
		for(BPMProcessItem item:items){
			map.put(item.getItemId(),item);
		}
		List<BPMLine> lineList = listOutLine(processItem);
		List<BPMProcessItem> itemList = new ArrayList<BPMProcessItem>();
		for(BPMLine line:lineList){
			// Targets with no matching item are skipped: with lines A→B and A→X and items A and B,
			// the result is [B].
			if(!map.containsKey(line.getTo()))continue;
			itemList.add(map.get(line.getTo()));
		}
		return itemList;
	}
	/**
	 * 流程开始项
	 */
	public List<BPMProcessItem> listStartItem(){
		List<BPMProcessItem> list = new ArrayList<BPMProcessItem>();
		for(BPMProcessItem item:items){
			// The type match is exact and case-sensitive, so an item typed "Start" would not be
			// returned.
			if("start".equals(item.getItemType())){
				list.add(item);
			}
		}
		return list;
	}
	
	
}
