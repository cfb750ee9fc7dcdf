/*
 * Works out which activities of a BPM process can follow a given activity in a process revision.
 * Process documents are parsed into templates and kept in a static cache keyed by process id and
 * snapshot id, and each sub-process item is linked to its own resolved template. listNextActivity
 * resolves the document first, then finds the activity across the root template and its
 * sub-processes. It then walks the outgoing flows to the next user tasks or end items, lifts
 * sub-process end items up to the flow after the owning sub-process activity, and converts the
 * result to DTOs. The lookups depend on resolveProcessDocument having filled the cache first.
 */
package com.melnelor.dcc.bpm.service;

import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.dcc.bpm.adapter.BPMProcessItem;
import com.melnelor.dcc.bpm.adapter.BPMProcessTemplate;
import com.melnelor.dcc.bpm.helper.BPMProcessTemplateUtil;
import com.melnelor.dcc.process.dto.WfActivityDTO;
import com.melnelor.dcc.process.entity.model.ProcessDocument;
import com.melnelor.dcc.process.entity.model.ProcessRevision;
import com.melnelor.dcc.process.service.ProcessResolveService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service("BPMProcessResolveService")
public class BPMProcessResolveService extends ProcessResolveService {
 
    // keyed by "processId@snapshotId"
    protected static Map<String, BPMProcessTemplate> processTemplateCache;
 
    static {
        // The map is shared by every instance and is read outside the synchronized resolver. The
        // only put in this class is in resolveProcessDocument, and nothing here removes entries,
        // so a template stays cached for the life of the class.
        processTemplateCache = new ConcurrentHashMap<>();
    }

    /**
     * Returns the user tasks and root-level end items that can follow wfactivityId. An empty list
     * means the document or the activity was not found.
     */
    public List<WfActivityDTO> listNextActivity(Integer processRevisionId, String wfactivityId) {
        ProcessRevision processRevision = processService.getProcessRevision(processRevisionId);
        ProcessDocument processDocument = processService.getProcessDocument(processRevision.getProcessDocumentId());
        
        // This must run before the cache lookups below, because it loads this template and every
        // sub-process template it reaches into the cache. For a null document it returns null, and
        // the check after it handles that case.
        resolveProcessDocument(processDocument);
        if(processDocument == null) {
            return new ArrayList<>();
        }
        
        // This uses the same key format as the cache: process id P1 and snapshot S2 give P1@S2.
        // This template is the root that sub-process end items are lifted back up to.
        String processKey = processDocument.getProcessId() + "@" + processDocument.getSnapshotId();
        BPMProcessTemplate rootProcess = processTemplateCache.get(processKey);
        BPMProcessItem processItem = getCurrentProcessItem(processDocument, wfactivityId);
        if(processItem == null) {
            return new ArrayList<>();
        }
        // Passing null starts a fresh map of visited items for this walk.
        List<BPMProcessItem> list = listNextBPMProcessItem(rootProcess, processItem, null);
        List<WfActivityDTO> result = convertList(list);
        
        return result;
    } 
    
    
    /**
     * Synchronized so two threads cannot parse and cache documents at the same time. On a cache
     * hit it returns the cached template without revisiting its sub-process links.
     */
    private synchronized BPMProcessTemplate resolveProcessDocument(ProcessDocument processDocument) {
        
        if(processDocument == null) {
            return null;
        }
        
        String processKey = processDocument.getProcessId() + "@" + processDocument.getSnapshotId();
        if(processTemplateCache.containsKey(processKey)) {
            return processTemplateCache.get(processKey);
        }
        String content = processService.getProcessDocumentContent(processDocument.getId());
        BPMProcessTemplate processTemplate = BPMProcessTemplateUtil.buildProcessTemplate(content);
        processTemplate.setProcessAppId(processDocument.getProcessAppId());
        processTemplate.setSnapshotId(processDocument.getSnapshotId());
        processTemplate.setBranchId(processDocument.getBranchId());
        processTemplate.setProcessId(processDocument.getProcessId());

        // The template is cached before its sub-processes are resolved. A sub-process that refers
        // back to this process and snapshot therefore hits the cache instead of recursing without
        // end.
        processTemplateCache.put(processKey, processTemplate);
        
        for(BPMProcessItem item : processTemplate.getItems()) {
            if(item.isSubProcess()){
                String snapshotId = item.getSnapshotId();
                // A sub-process item with no snapshot id is looked up in the snapshot of the
                // document that holds it.
                if(null == snapshotId || snapshotId.length() == 0) {
                    snapshotId = processDocument.getSnapshotId();
                }

                ProcessDocument subPd = processService.getProcessDocument(item.getProcessId(),snapshotId);
                // If no document is found, the null returned here is stored. Later steps then
                // treat that item as having no template.
                BPMProcessTemplate subProcessTemplate = resolveProcessDocument(subPd);
                item.setProcessTemplate(subProcessTemplate);
            } 
        }
         
        return processTemplate;
        
    }
    
    private BPMProcessItem getCurrentProcessItem(ProcessDocument processDocument, String wfactivityId){
        if(processDocument == null) {
            return null;
        }
        
        // Each lookup gets its own set of searched keys, so templates visited in one call do not
        // block the next.
        return getCurrentProcessItem(processDocument.getSnapshotId(), processDocument.getProcessId(), wfactivityId, new HashSet<String>());
        
    }
    
    /**
     * Searches this template's own items first, then sub-processes depth first. The first match
     * wins, and the activity id is compared without regard to case. A template already searched
     * is skipped, so a sub-process that leads back to it ends the search.
     */
    private BPMProcessItem getCurrentProcessItem(String snapshotId, String processId, String wfactivityId, Set<String> searched){
        
        String processKey = processId + "@" + snapshotId;
        // Stops on a key that was never resolved into the cache, and on one already in searched,
        // which add reports by returning false.
        if(!processTemplateCache.containsKey(processKey) || !searched.add(processKey)) {
            return null;
        }
        
        BPMProcessTemplate processTemplate = processTemplateCache.get(processKey);
        
        for( BPMProcessItem item :processTemplate.getItems()){
            // A null wfactivityId never matches, since equalsIgnoreCase returns false for null, so
            // the search then ends with null.
            if(item.getItemId().equalsIgnoreCase(wfactivityId)) {
                return item;
            }
        }
        for( BPMProcessItem item :processTemplate.getItems()){
            if(item.isSubProcess()) {
                String subSid = item.getSnapshotId();
                // Uses the same fallback as resolveProcessDocument, so the key matches the one
                // the template was cached under.
                if(null == subSid || subSid.length() == 0) {
                    subSid = processTemplate.getSnapshotId();
                }
                // searched is shared across the recursion, so each template is examined at most
                // once per lookup.
                BPMProcessItem result = getCurrentProcessItem(subSid,item.getProcessId(),  wfactivityId, searched);
                if(result != null) {
                    return result;
                }
            }
        }
        
        return null;
    }
    

    /**
     * Walks from the outgoing items of processItem in its own template, which may be a
     * sub-process, to the next user tasks and end items. outProcessItemMap serves as the visited
     * pool for every walk. It is seeded with all direct outgoing items, so a walk starting at one
     * of them does not pass back through another.
     */
    private List<BPMProcessItem> listNextBPMProcessItem(BPMProcessTemplate rootProcess, BPMProcessItem processItem, Map<String, BPMProcessItem> outProcessItemMap){
        List<BPMProcessItem> list = new ArrayList<>();
        List<BPMProcessItem> outProcessItemList = processItem.getParentTemplate().listOutActivity(processItem);
        
        if(outProcessItemMap == null) {
            outProcessItemMap = new HashMap<>();
        }
        
        for (BPMProcessItem item : outProcessItemList) {
            outProcessItemMap.put(item.getItemId(), item);
        }
        
        for (BPMProcessItem item : outProcessItemList) {
            list.addAll(listRealBPMProcessItem(item, outProcessItemMap));
        }
        
        
        // replace end items of sub processes with the activities following the sub process
        boolean hasSubEnd = true;
        // Repeats because the items after a sub-process may themselves end an outer sub-process.
        // Example: the current activity is in sub-process S, held by item X of the root, and flows
        // only to the end E of S. The first pass replaces E with user task B after X, and the
        // second pass finds no end outside the root and stops with [B].
        while(hasSubEnd){
            List<BPMProcessItem> endItemList = new ArrayList<>();
            List<BPMProcessItem> resultList = new ArrayList<>();
            for (BPMProcessItem item : list) {
                // End items of the root template are kept; only end items of nested templates are
                // lifted up.
                if("end".equals(item.getItemType()) && item.getParentTemplate() != rootProcess) {
                    endItemList.add(item);
                    BPMProcessItem parentItem = findParentItem(rootProcess, item, new HashSet<BPMProcessTemplate>());
                    List<BPMProcessItem> nextList = parentItem.getParentTemplate().listOutActivity(parentItem);
                    for(BPMProcessItem nextItem : nextList){
                        resultList.addAll(listRealBPMProcessItem(nextItem, outProcessItemMap));
                    }
                }else{
                    // Kept items are added once each, compared with equals.
                    if(!resultList.contains(item))
                        resultList.add(item);
                }
            }
            
            // The list is still replaced on the final pass, so that pass's duplicate removal
            // applies to the returned list.
            if(endItemList.size() == 0)
                hasSubEnd = false;
            list = resultList;
        }

        return list;
    } 
    
    /**
     * Returns the user-task activities and end items reachable from processItem, stepping through
     * everything else. checkedPool maps each item id to the item last walked under that id and is
     * shared across the recursion. The identity check before each step lets items with the same id
     * in different templates each be walked.
     */
    private List<BPMProcessItem> listRealBPMProcessItem(BPMProcessItem processItem, Map<String, BPMProcessItem> checkedPool){
        List<BPMProcessItem> list = new ArrayList<>();
        
        if(checkedPool == null) {
            checkedPool = new HashMap<>();
        }
        checkedPool.put(processItem.getItemId(), processItem);
         
        String itemType = processItem.getItemType();
        // A sub-process activity is expanded into the items its own start items lead to. One whose
        // template did not resolve falls through to the later branches.
        if("activity".equals(itemType) && processItem.isSubProcess() && processItem.getProcessTemplate() != null){
            List<BPMProcessItem> startList = processItem.getProcessTemplate().listStartItem();
            List<BPMProcessItem> subProcessList = new ArrayList<>();
            for(BPMProcessItem item : startList){
                subProcessList.addAll(listRealBPMProcessItem(item, checkedPool));
            }
            
            boolean hasEnd = false;
            // End items of the sub-process are not returned from this branch.
            for(BPMProcessItem item : subProcessList){
                if("end".equals(item.getItemType()))
                    hasEnd = true;
                else
                    list.add(item);
            }
            
            // Reaching an end means the sub-process can finish without a user task, so the walk
            // continues after the sub-process activity in the parent template.
            if(hasEnd) {
                List<BPMProcessItem> nextList = processItem.getParentTemplate().listOutActivity(processItem);
                for(BPMProcessItem item : nextList){
                    if(checkedPool.get(item.getItemId()) != item)
                        list.addAll(listRealBPMProcessItem(item, checkedPool));
                }
            }
        }else if("activity".equals(itemType) && "UserTask".equals(processItem.getBpmn2TaskType())) {
            list.add(processItem);
        }else if("end".equals(itemType)){
            // End items are returned as found; listNextBPMProcessItem decides whether they belong
            // to a sub-process.
            list.add(processItem);
        } else {
            // Start items, gateways and activities that are not user tasks are passed through to
            // their outgoing items. An item already in checkedPool is not walked again, so a flow that
            // loops back ends there.
            List<BPMProcessItem> nextList = processItem.getParentTemplate().listOutActivity(processItem);
            for(BPMProcessItem item : nextList){
                if(checkedPool.get(item.getItemId()) != item)
                    list.addAll(listRealBPMProcessItem(item, checkedPool));
            }
        }
        
        return list;
    } 

    /**
     * Matches the sub-process item whose processId and snapshotId equal those of the template that
     * owns processItem, searching nested templates depth first and each template once. Returns null
     * when no item matches.
     */
    private BPMProcessItem findParentItem(BPMProcessTemplate processTemplate, BPMProcessItem processItem, Set<BPMProcessTemplate> searched){
        // Each template is searched once, so templates that contain each other cannot recurse
        // forever.
        if(!searched.add(processTemplate)) {
            return null;
        }
        for(BPMProcessItem item : processTemplate.getItems()) {
            if(!item.isSubProcess() || item.getProcessTemplate() == null) {
                continue;
            }
            // A sub-process item without a snapshot id uses the snapshot of the template holding it.
            String subSid = StringUtil.isEmpty(item.getSnapshotId()) ? processTemplate.getSnapshotId() : item.getSnapshotId();
            if(item.getProcessId().equals(processItem.getParentTemplate().getProcessId())
                    && subSid.equals(processItem.getParentTemplate().getSnapshotId())) {
                return item;
            }else {
                // Descends into the nested template only when this item does not match.
                BPMProcessItem result = findParentItem(item.getProcessTemplate(), processItem, searched);
                if(result != null) {
                    return result;
                }
            }
        }
        
        return null;
    } 

    /**
     * Copies only the item id and name; a null list yields an empty one.
     */
    private List<WfActivityDTO> convertList(List<BPMProcessItem> list){
        List<WfActivityDTO> result = new ArrayList<>();
        if(list != null){
            for(BPMProcessItem item : list) {
                WfActivityDTO activity = new WfActivityDTO();
                activity.setWfActivityId(item.getItemId());
                activity.setWfactivityName(item.getItemName());
                
                result.add(activity);
            }
        }
        return result;
    } 
    
}
