/*
 * Turns the JSON text of a process definition into a BPMProcessTemplate. buildProcessTemplate
 * checks the status and copies the definition's id and name. It builds one BPMProcessItem per
 * entry in data.items, each with a back-reference to the template, and one BPMLine per entry in
 * data.links. It attaches both lists to the template at the end.
 */
package com.melnelor.dcc.bpm.helper;

import com.melnelor.dcc.bpm.adapter.BPMLine;
import com.melnelor.dcc.bpm.adapter.BPMProcessItem;
import com.melnelor.dcc.bpm.adapter.BPMProcessTemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BPMProcessTemplateUtil {

	public static BPMProcessTemplate buildProcessTemplate(String content){
		JSONObject jsonObject = new JSONObject(content);
		// Any status other than the string "200" aborts with the whole content in the message; a
		// missing required key makes org.json throw instead.
		if(!jsonObject.getString("status").equals("200")){
			throw new RuntimeException("parse processTemplate failed! [content:"+content+"]");
		}
		JSONObject data = jsonObject.getJSONObject("data");
		BPMProcessTemplate processTemplate = new BPMProcessTemplate();
		// The raw text is kept on the template alongside the parsed fields.
		processTemplate.setOriginalString(content);
		processTemplate.setBpdid(data.getString("id"));
		processTemplate.setProcessName(data.getString("name"));

		List<BPMProcessItem> itemList = new ArrayList<BPMProcessItem>();
		JSONArray itemArray =data.getJSONArray("items");
		for(int i=0;i<itemArray.length();i++){
			JSONObject item = itemArray.getJSONObject(i);
			BPMProcessItem processItem = new BPMProcessItem();
			processItem.setItemId(item.getString("id"));
			processItem.setItemName(item.getString("label"));
			processItem.setItemType(item.getString("type"));
			processItem.setParentTemplate(processTemplate);
			// These optional fields are copied only when present and not JSON null, so absent ones
			// keep BPMProcessItem's defaults.
			if(item.has("bpmn2TaskType") && !item.isNull("bpmn2TaskType")){
				processItem.setBpmn2TaskType(item.getString("bpmn2TaskType"));
			}
			if(item.has("snapshotId") && !item.isNull("snapshotId")){
				processItem.setSnapshotId(item.getString("snapshotId"));
			}
			if(item.has("branchId") && !item.isNull("branchId")){
				processItem.setBranchId(item.getString("branchId"));
			}
			if(item.has("poId") && !item.isNull("poId")){
				processItem.setProcessId(item.getString("poId"));
			}
			
			itemList.add(processItem);
			
		}
		List<BPMLine> linkList = new ArrayList<BPMLine>();
		JSONArray linkArray =data.getJSONArray("links");
		for(int i=0;i<linkArray.length();i++){
			JSONObject item = linkArray.getJSONObject(i);
			// Each link object is passed whole to BPMLine, which reads its own fields from it.
			linkList.add(new BPMLine(item));
		}

		// The lists are attached only after both loops finish, so a parse error in either loop
		// means no template is returned at all.
		processTemplate.setItems(itemList);
		processTemplate.setLines(linkList);
		return processTemplate;
		
	}
	
	
	
}
