/*
 * Wraps the BPM REST endpoints under rest/bpm/wle/v1 as typed Java calls, plus a writer for
 * call-log rows. Most methods build a relative URL and query string, pass it with an HTTP verb
 * (and sometimes credentials or a form body) to a new RestApiUserCheck, and unwrap its Response
 * into a Task, ProcessInstance, Target, Group, Diagram, ExecutionTree or raw body. Lookups chain
 * into shared helpers: getTask into getTaskDetail, getTarget into getTaskData, the snapshot and
 * app-id lookups into getProcessInstanceState, and finishTaskByJS into executeProcessJS. Besides
 * the injected baseDao, which only saveLog uses, the service holds no state between calls.
 */
package com.melnelor.dcc.bpm.service;

import com.melnelor.bdf.base.data.HibernateDao;
import com.melnelor.bdf.util.code.CodeUtil;
import com.melnelor.bdf.util.format.JSONUtil;
import com.melnelor.bdf.util.format.Parse;
import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.properties.GlobalProperties;
import com.melnelor.bdf.util.security.EncoderUtil;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.dcc.bpm.adapter.Diagram;
import com.melnelor.dcc.bpm.adapter.ExecutionTree;
import com.melnelor.dcc.bpm.adapter.ExposedItem;
import com.melnelor.dcc.bpm.adapter.Group;
import com.melnelor.dcc.bpm.adapter.ProcessInstance;
import com.melnelor.dcc.bpm.adapter.Response;
import com.melnelor.dcc.bpm.adapter.Target;
import com.melnelor.dcc.bpm.adapter.Task;
import com.melnelor.dcc.bpm.entity.instance.BPMRestLogEntity;
import com.melnelor.dcc.bpm.helper.BPMException;
import com.melnelor.dcc.bpm.helper.RestApiUserCheck;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateFormatUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * @tag BPMRestService.bean
 *      IBM REST api service
 *      封装rest调用
 */
@Component("bpmRestService")
public class BPMRestService {
	/**
	 * Injected Hibernate DAO; the only member state, and read only by saveLog to persist the log
	 * entity.
	 */
	@Autowired
	protected HibernateDao baseDao;
	
	/**
	 * Spring suspends any active caller transaction for this method's duration and runs it
	 * non-transactionally.
	 */
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public void saveLog(RestApiUserCheck restApiUserCheck){
		// Copies one call record from the RestApiUserCheck into a new log row.
		BPMRestLogEntity bpmRestLogEntity = new BPMRestLogEntity();
		bpmRestLogEntity.setUsername(restApiUserCheck.getUserName());
		bpmRestLogEntity.setCreatetime(new Date());
		try {
			// The address recorded is this server's local host address. On UnknownHostException
			// the stack trace is printed, ip stays unset and the row is still saved.
			bpmRestLogEntity.setIp(InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		bpmRestLogEntity.setMethod(restApiUserCheck.getMethod());
		// The URL is trimmed to its first 512 characters and the param and content fields to 1024,
		// so a 600-character URL keeps only characters 0 to 511.
		bpmRestLogEntity.setUrl(StringUtil.substring(restApiUserCheck.getUrlString(),0,512));
		bpmRestLogEntity.setParam(StringUtil.substring(restApiUserCheck.getParam(),0,1024));
		bpmRestLogEntity.setMethod(restApiUserCheck.getMethod());
		bpmRestLogEntity.setResponseCode(restApiUserCheck.getResponseCode());
		// Elapsed milliseconds from the call's start to now. For example, a start at 1000 ms and
		// now at 1350 ms store 350. getStart() must not be null.
		bpmRestLogEntity.setTimespan(new Date().getTime()-restApiUserCheck.getStart().getTime());
		bpmRestLogEntity.setContent(StringUtil.substring(restApiUserCheck.getContent(),0,1024));
		baseDao.save(bpmRestLogEntity);

	}
	
    /**
	 * @tag BPMRestService.rest.back.taskAssignBack
     * rest回退
     * @param taskId 任务id
     * @return 返回任务(task)
     */
	public Task taskAssignBack(String taskId) {
		// The task id goes straight into the path. Passing action=assign with back=true and
		// parts=none makes this a PUT that asks for no extra parts.
		String url = "rest/bpm/wle/v1/task/"+ taskId
				+ "?action=assign&back=true&parts=none";
		url = String.format(url, taskId);
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"PUT");
		
		Response result = restApiUserCheck.getResult();
		return result.getTask();
		
	}
	
	/**
	 * @tag BPMRestService.rest.task.getTask
     * rest获取任务对象(Task)
     * @param taskId 任务id
     * @return 返回任务(task)
     */
	public Task getTask(String taskId) {
		// Uses the header-only variant, so the returned Task carries no data section.
		return getTaskDetail(taskId, false);
	}
	
	/**
     * @tag BPMRestService.rest.task.getTask
     * @param taskId 任务id
     * @return 返回任务(task)
     */
	public Task getTask(Integer taskId) {
		// Integer overload that converts the id to text. A null id throws NullPointerException on
		// toString().
		return getTask(taskId.toString());
	}
	
	/**
	 * @tag BPMRestService.rest.task.getTaskDetail
     * rest获取任务对象(Task)
     * @param taskId 任务id
     * @param getdata 是否获取data
     * @return 返回任务(task)
     */
	public Task getTaskDetail(String taskId, boolean getdata) {
		String url="rest/bpm/wle/v1/task/%s";
		
		// Picks the parts value: false gives parts=none and true gives parts=all. For example,
		// taskId "42" with getdata true yields rest/bpm/wle/v1/task/42?parts=all.
		if(getdata==false){
			url=url+"?parts=none";
		}else{
			
			url=url+"?parts=all";
		}
		
		url = String.format(url, taskId);
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"GET");
		Response result = restApiUserCheck.getResult();
		return result.getTask();
	}

	/**
	 * @tag BPMRestService.rest.task.getTaskData
     * rest获取任务data
     * @param taskId 任务id
     * @param fields 字段 (payload/variables/target)
     * @return 返回结果
     */
	protected Response getTaskData(String taskId, String fields) {
		// Both values are inserted unencoded. For example, taskId "42" and fields "target" give
		// task/42?action=getData&fields=target.
		String url = "rest/bpm/wle/v1/task/%s?action=getData&fields=%s";
		url = String.format(url, taskId, fields);
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"GET");
		return restApiUserCheck.getResult();
	}

	/**
	 * @tag BPMRestService.rest.task.getTarget
     * rest获取任务目标
     * @param taskId 任务id
     * @return 返回目标
     */
	public Target getTarget(String taskId) {
		// Requests only the target field and returns the Target parsed from the Response.
		Response response = getTaskData(taskId, "target");
		return response.getTarget();
	}

	/**
	 * @tag BPMRestService.rest.task.getTaskActivityName
     * rest获取任务环节名称
     * @param taskId 任务id
     * @return 返回结果
     */
	public String getTaskActivityName(String taskId) {
		Task task = getTask(taskId);
		// Only this lookup guards a null Task and returns null.
		if (task == null) {
			return null;
		} else {
			return task.getName();
		}
	}
	
	/**
	 * @tag BPMRestService.rest.task.getActivityIdByTaskId
     * 通过taskId获取ActivityId
     * @param taskId 任务id
     * @return 返回结果
     */
	public String getActivityIdByTaskId(String taskId) {
		// Reads the activity id from the header-only task. The result of getTaskDetail is
		// dereferenced directly here.
		Task task =getTaskDetail(taskId, false);
		return task.getActivityId();
	}

	/**
	 * @tag BPMRestService.rest.task.getTaskState
     * 通过taskId获取任务状态
     * @param taskId 任务id
     * @return 返回结果
     */
	public String getTaskState(String taskId) {
		// Same header-only fetch as getActivityIdByTaskId, reading the task state instead.
		Task task = getTaskDetail(taskId, false);
		return task.getState();
	}
	
	
	/**
	 * @tag BPMRestService.rest.task.getTaskStatus
     * 通过taskId获取任务加工状态(挂起标志)
     * @param taskId 任务id
     * @return 返回结果
     */
	public String getTaskStatus(String taskId) {
		// Reads the status value of the header-only task.
		Task task = getTaskDetail(taskId, false);
		return task.getStatus();
	}

	/**
	 * @tag BPMRestService.rest.exposed.getExposedItem
     * 获取流程列表	
	 * @return 返回 流程列表
     */
	public List<ExposedItem> getExposedItem() throws JSONException {
		// GET on the exposed-process list, returned as parsed ExposedItem entries.
		String url = "rest/bpm/wle/v1/exposed/process";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"GET");
		Response result = restApiUserCheck.getResult();
		return result.getExposedItemsList();
	}
	
    /**
     * @tag BPMRestService.rest.process.process.startProcess1
     * 通过参数列表动态启动流程，参数序列化为json并做url编码
     * @param userName
     * @param password
     * @param processAppId 流程应用编号
     * @param processId 流程id 
     * @param snapshotId 快照Id
     * @param params 参数列表
     * @return 流程处理结果
     */
	public ProcessInstance startProcess(String userName, String password,
			String processAppId, String processId,String snapshotId, Map<String, Object> params){
		// Starts as an empty string, so a null or empty map sends no params. Otherwise the map is
		// serialized to JSON and then URL-encoded. If encoding throws, the unencoded JSON is kept
		// and the trace is printed.
		String strParams = StringUtil.getEmpty();
		if (params != null && params.size() > 0) {
			strParams = JSONUtil.serialize(params);
			try {
				strParams = EncoderUtil.urlEncode(strParams);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Delegates with no branch and with only the header part requested.
		return startProcess(userName,password, processAppId,processId,snapshotId, null,strParams, "header");
	}
	
	/**
	 * @tag BPMRestService.rest.process.process.startProcess2
     * 启动流程处理
     * 通过流程参数列表 {"参数名":"值"}
     * @param userName
     * @param password
     * @param processAppId 流程应用编号
     * @param processId 流程id 
     * @param snapshotId 快照id
     * @param branchId 分支id
     * @param params 参数列表
     * @param parts 获取数据的范围,参数取值范围
     *    all，none，diagram，header，executionTree。
     * @return 返回流程实例
     */
	public ProcessInstance startProcess(String userName, String password,
			String processAppId, String processId, String snapshotId,
			String branchId, String params, String... parts){
		StringBuffer sb = new StringBuffer(
				"rest/bpm/wle/v1/process?action=start");

		// Validation happens while the URL is assembled, so a missing app id or process id throws
		// BPMException before any request object exists.
		if (StringUtil.isEmpty(processAppId)) {
			throw new BPMException("processAppId is empty!");
		}

		sb.append("&processAppId=" + processAppId);
		
		if (StringUtil.isEmpty(processId)) {
			throw new BPMException("processId is empty!");
		}
		
		sb.append("&bpdId=" + processId);

		// Snapshot, branch and params are appended only when non-empty. params is appended as
		// given, so the caller must already have URL-encoded it, as the map overload does.
		if (StringUtil.isNotEmpty(snapshotId)) {
			sb.append("&snapshotId=" + snapshotId);
		}
		if (StringUtil.isNotEmpty(branchId)) {
			sb.append("&branchId=" + branchId);
		}
		if (StringUtil.isNotEmpty(params)) {
			sb.append("&params=" + params);
		}
		// No parts gives none. Exactly four entries become all, whatever those entries are. Any
		// other count is joined with "|", so {"header","diagram"} gives parts=header|diagram.
		if (parts == null || parts.length == 0) {
			sb.append("&parts=none");
		} else {
			if (parts.length == 4) {
				sb.append("&parts=all");
			} else {
				sb.append("&parts=" + Parse.join("|", parts));
			}
		}

		// Unlike most calls here, this request is built with explicit userName and password.
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(sb.toString(),"POST",userName,password);
		ProcessInstance result = restApiUserCheck.getResult().getProcessInstance();
		
		// The URL and result are logged only after a request that did not throw.
		Loggers.info(this, sb.toString());
		Loggers.info(this, result);
		return result;
		
	}
	
	/**
	 * @tag BPMRestService.rest.process.process.suspendProcess
     * 挂起流程
     * @param piid 流程实例ID
     * @return 返回流程实例
     */
	public ProcessInstance suspendProcess(String piid){
		// POST with action=suspend that returns the full instance (parts=all).
		String url = "rest/bpm/wle/v1/process/" + piid
				+ "?action=suspend&parts=all";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"POST");
		return restApiUserCheck.getResult().getProcessInstance();
	}
	
	/**
	 * @tag BPMRestService.rest.process.process.activeProcess
     * 激活流程  
     * @param piid 流程实例ID
     * @return 返回流程实例信息
     */
	public ProcessInstance activeProcess(String piid){
		// Resume counterpart of suspendProcess, with the same URL shape and verb.
		String url = "rest/bpm/wle/v1/process/" + piid
				+ "?action=resume&parts=all";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"POST");
		return restApiUserCheck.getResult().getProcessInstance();
	}
	
	/**
	 * @tag BPMRestService.rest.process.process.terminateProcess
     * 终结流程 
     * @param piid 流程实例ID
     * @return 流程实例
     */
	public ProcessInstance terminateProcess(String piid){
		// Terminates the instance and returns it with all parts.
		String url = "rest/bpm/wle/v1/process/" +piid+ "?action=terminate&parts=all";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"POST");
		return restApiUserCheck.getResult().getProcessInstance();
	}
	
	/**
	 * @tag BPMRestService.rest.process.process.updateProcessDueDate
     * 更新流程到期时间
     * @param processinstanceid 流程实例ID
     * @param date 到期时间
     * @return 返回结果
     */
	public String updateProcessDueDate(String processinstanceid,Date date){
		// ZZ prints the zone offset with a colon. DateFormatUtils uses the JVM default zone.
		String pattern= "yyyy-MM-dd'T'HH:mm:ss.SSSZZ"; 
		// When the offset comes out as +08:00, that text is swapped for -00:00. Any other offset
		// passes through unchanged.
		String dateString = DateFormatUtils.format(date, pattern).replace("+08:00","-00:00");
		// The formatted date is appended raw to the query string.
		String url ="rest/bpm/wle/v1/process/"+processinstanceid+"?action=update&parts=all&dueDate="+dateString;
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"PUT");
		// Returns the raw response body instead of a parsed Response.
		String result = restApiUserCheck.getResponseContent();
		return result;
	}
	
	/**
	 * @tag BPMRestService.rest.process.process.getProcessInstanceState
     * 获取流程实例
     * @param processInstanceId
     * @param diagram
     * @param header
     * @param data
     * @param executionTree
     * @return 流程实例
     */
	public ProcessInstance getProcessInstanceState(String processInstanceId,
			boolean diagram, boolean header, boolean data, boolean executionTree) {
		String parts = "?parts=";
		// All four flags give all, and none of them gives none. A mix appends each chosen part
		// followed by "|".
		if (diagram && header && data && executionTree) {
			parts = parts + "all";
		} else if (!diagram && !header && !data && !executionTree) {
			parts = parts + "none";
		} else {
			if (diagram) {
				parts = parts + "diagram|";
			}
			if (header) {
				parts = parts + "header|";
			}
			if (data) {
				parts = parts + "data|";
			}
			if (executionTree) {
				parts = parts + "executionTree|";
			}
			// This branch runs only when at least one flag is set, so there is always a trailing
			// "|" to strip. For example, header alone builds "?parts=header|", which becomes
			// "?parts=header", and diagram with data gives "?parts=diagram|data".
			parts = parts.substring(0, parts.length() - 1);
		}
		String url = "rest/bpm/wle/v1/process/" + processInstanceId + parts;
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"GET");
		ProcessInstance result = restApiUserCheck.getResult().getProcessInstance();
		return result;
	}
	
	/**
	 * @tag BPMRestService.rest.process.process.getSnapIdByProcessInstanceId
     * 通过流程实例ID获取SnapshotId(快照)
     * @param processInstanceId 流程实例Id
     */
	public String getSnapIdByProcessInstanceId(String processInstanceId) {
		// Asks only for the header, which is enough to read the snapshot id.
		ProcessInstance processInstanceStateInfo = getProcessInstanceState(
				processInstanceId, false, true, false, false);
		return processInstanceStateInfo.getSnapshotID();
	}

	/**
	 * @tag BPMRestService.rest.process.process.getProcessAppIdByProcessInstanceId
     * 
     * @param processInstanceId
     * @return 返回流程应用ID
     */
	public String getProcessAppIdByProcessInstanceId(String processInstanceId) {
		// Same header-only fetch, reading the process app id.
		ProcessInstance processInstanceStateInfo = getProcessInstanceState(
				processInstanceId, false, true, false, false);
		return processInstanceStateInfo.getProcessAppID();
	}
	
	
	/**
	 * @tag BPMRestService.rest.job.updateBPMData
     * 执行rest更新方法, 用于更新任务, 流程变量
	 * @param json json对象 {"参数名":"值"}
     * @param taskId 任务ID
     * @return 返回结果
     */
	public  String updateBPMData(JSONObject json, String taskId){
		String jsonStr="";
		// A null json or JSONObject.NULL leaves params empty. An encoding failure also leaves it
		// empty, because the assignment never happens.
		if(json!=null && JSONObject.NULL!=json){
			try {
				jsonStr = EncoderUtil.urlEncode(json.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Targets the service path, not the task path, with the given id.
		String url="rest/bpm/wle/v1/service/"+taskId;
		String param="action=setData&params="+jsonStr;
		Loggers.info("执行bpm更新的url地址："+url);
		Loggers.info("参数："+param);
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"POST");
		// The action and params travel through setParam rather than in the URL.
		restApiUserCheck.setParam(param);
		String result = restApiUserCheck.getResponseContent();
		return result;
	}
	
	
	/**
	 * @tag BPMRestService.rest.db.getGroupByName
     * 通过组名获取组信息Group
     * @param groupName 组名
     * @return 返回组信息
     */
	public  Group getGroupByName(String groupName){
		// The name is URL-encoded first, and any space encoded as "+" then becomes "%20" for use
		// in the path. For example, "Sales Team" becomes "Sales+Team" and then "Sales%20Team".
		groupName = CodeUtil.urlEncode(groupName);
		groupName = groupName.replace("+", "%20");
		String url="rest/bpm/wle/v1/group/"+groupName+"?includeDeleted=false&parts=all";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"GET");
		Response bpmResult = restApiUserCheck.getResult();
		return bpmResult.getGroup();
	}
	/**
	 * @tag BPMRestService.rest.process.process.moveToken
     * 将token移动到目标节点，令流程跳转到目标节点。
     * @param instanceId 流程实例Id
     * @param tokenId token编号
     * @param stepId bpd中目标节点的id
     * @return 返回流程实例
	 * @throws JSONException 
     */
	public ProcessInstance moveToken(String instanceId, String tokenId,
			String stepId) throws JSONException {
		// %7C is an encoded "|", so this asks for diagram, header and executionTree. resume=true
		// is sent along with the move.
		String url = "/rest/bpm/wle/v1/process/"+instanceId+"?action=moveToken&tokenId="
				+ tokenId
				+ "&target="
				+ stepId
				+ "&resume=true&parts=diagram%7Cheader%7CexecutionTree";
		 
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"POST");
		ProcessInstance result = restApiUserCheck.getResult().getProcessInstance();
		return result;
	}
	

    /**
	 * @tag BPMRestService.rest.task.assignTask
     * 重新分配任务
     * @param taskId 任务ID
     * @param toUser 执行用户
     * @return 返回任务(task)
     * @throws JSONException
     */
	public Task assignTask(String taskId, String toUser) throws JSONException {
		// Only toUser is URL-encoded, while taskId is inserted as given.
		String url = "/rest/bpm/wle/v1/task/" + taskId
				+ "?action=assign&toUser="+CodeUtil.urlEncode(toUser)+"&parts=none";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"PUT");
		Task result = restApiUserCheck.getResult().getTask();
		return result;
	}

	/**
	 * @tag BPMRestService.rest.task.assignTask
     * 通过流程js脚本重新分配任务
     * @param taskId 任务ID
     * @param toUser 执行用户
     * @param piid 流程实例ID
     * @return 成功返回"success",失败返回错误信息
     */
	public String assignTask(String taskId, String toUser, String piid) throws JSONException {
		// Reassigns the task by posting a server-side script against process instance piid.
		String currentUrl = "/rest/bpm/wle/v1/process/" + piid;

		StringBuffer strJS = new StringBuffer();  
		// Both values sit inside single-quoted JS literals, so they are escaped. For example, a'b
		// becomes a\'b.
		strJS.append(" tw.system.findTaskByID('" + escapeJsString(taskId) + "').reassignTo('" + escapeJsString(toUser) + "') "); 
		String param = "action=js&script=" + CodeUtil.urlEncode(strJS.toString()) + "&parts=none";  
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(currentUrl, "POST", param); 
		String content = restApiUserCheck.getResponseContent(); 
		Loggers.info(content);  
        
		// Throws JSONException if the body is not a JSON object.
		JSONObject jsonObject = new JSONObject(content);
		// A missing status or any value other than "error" counts as success. An error returns
		// errorMessage plus programmersDetails from Data (empty when absent) plus a note naming
		// toUser. getJSONObject throws if Data itself is missing.
		if(jsonObject.has("status")){
			String status = jsonObject.getString("status");
			if(status.equals("error")){
				return jsonObject.getJSONObject("Data").optString("errorMessage") + jsonObject.getJSONObject("Data").optString("programmersDetails") + "分配任务给：[" + toUser + "]出错！";
			} else {
				return "success";
			}
		} else {
			return "success";
		}

	}
	
	
	/**
	 * @tag BPMRestService.rest.process.process.queryInstanceInfo
     * 查询流程实例信息，包括流程的流程图
     * @param instanceID 流程实例id
     * @return ProcessInstance 流程实例对象
	 * @throws JSONException 
     */
	public ProcessInstance queryInstanceInfo(String instanceID) throws JSONException {
		// Requests the diagram, header and executionTree parts together.
		String url = "/rest/bpm/wle/v1/process/" + instanceID
				+ "?parts=diagram%7Cheader%7CexecutionTree";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"GET");
		ProcessInstance result = restApiUserCheck.getResult().getProcessInstance();
		return result;
	}
	
	/**
	 * @tag BPMRestService.rest.process.process.getExecutionTree
     * 查询流程执行树
     * @param instanceID 流程实例id
     * @return ExecutionTree 流程执行树
	 * @throws JSONException 
     */
	public ExecutionTree getExecutionTree(String instanceID)
			throws JSONException {
		// Requests only the execution tree part.
		String url = "/rest/bpm/wle/v1/process/" + instanceID
				+ "?parts=executionTree";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"GET");
		ExecutionTree result = restApiUserCheck.getResult().getExecutionTree();
		return result;
	}
	
	/**
	 * @tag BPMRestService.rest.process.process.getDiagram
     * 通过流程实例ID,获取流程视图(Diagram对象)
     * @param instanceID 流程实例Id
	 * @return Diagram对象
	 * @throws JSONException 
     */
	public Diagram getDiagram(String instanceID) throws JSONException {
		// Requests only the diagram of a running instance.
		String url = "/rest/bpm/wle/v1/process/" + instanceID
				+ "?parts=diagram";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"GET");
		Diagram result = restApiUserCheck.getResult().getDiagram();
		return result;
	}
	
	/**
	 * @tag BPMRestService.rest.process.process.getInstanceHeader
     * 查询流程实例元数据信息
     * @param instanceID 流程实例id
	 * @return ProcessInstance 流程实例元数据信息
	 * @throws JSONException 
     */
	public ProcessInstance getInstanceHeader(String instanceID)
			throws JSONException {
		// Header-only fetch that returns the instance metadata.
		String url = "rest/bpm/wle/v1/process/" + instanceID + "?parts=header";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"GET");
		ProcessInstance result = restApiUserCheck.getResult().getProcessInstance();
		return result;
	}

	/**
	 * @tag BPMRestService.rest.process.processModel.getDiagram
     * 获得特定流程流程图
     * @param bpdId 流程ID
     * @param snapshotId 快照Id
     * @return Diagram 流程视图
	 * @throws JSONException 
     */
	public Diagram getDiagram(String bpdId, String snapshotId)
			throws JSONException {
		// Reads the model diagram of a process at a given snapshot. Both values are appended
		// unencoded.
		String url = "/rest/bpm/wle/v1/processModel/" + bpdId
				+ "?snapshotId=" + snapshotId + "&parts=diagram";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"GET");
		Diagram result = restApiUserCheck.getResult().getDiagram();
		return result;
	}
	
	/**
	 * @tag BPMRestService.rest.task.finishTask
     * 完成已签收任务
     * @param finishTaskId 任务id
     * @return 返回完成操作结果(task对象)
	 * @throws JSONException 
     */
	public Task finishTask(String finishTaskId) throws JSONException{
		// PUT with action=complete that returns the completed Task.
		String url = "/rest/bpm/wle/v1/task/" + finishTaskId
				+ "?action=complete&parts=none";
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url,"PUT");
		Response result = restApiUserCheck.getResult();
		return result.getTask();
	}
	
	/**
	 * @tag BPMRestService.rest.coach.loadCoach
     * 审批弹出登陆
     * @param taskid 任务id
     * @param userName 用户名称
     * @param password 密码
     * @return 返回结果
     */
	public String loadCoach(Integer taskid,String userName,String password)
	{
		// The configured coach URL with the task id appended.
		String u = GlobalProperties.getProperty("ibm.bpm.ProcessingCoachURL")+taskid;
		URL url=null;
		try {
			url = new URL(u);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		String home = url.getProtocol()+"://"+url.getAuthority()+"/"+url.getPath().split("/")[1];  
		
		// j_security_check with j_username and j_password is the standard servlet form-login
		// endpoint and field set.
		String loginUrl=home+"/j_security_check";
		
		// Login request with both the credentials and a URL-encoded form body.
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(loginUrl,"POST",userName,password,
				String.format("j_username=%s&j_password=%s", CodeUtil.urlEncode(userName), CodeUtil.urlEncode(password)));
		String message = restApiUserCheck.getResponseContent();
		// A body containing "cannot" is treated as a failed login. The method returns a message
		// prefixed with the login name and does not fetch the coach.
		if(message.contains("cannot")){
			message = String.format("LoginName:%s,response:%s", userName,message);
			Loggers.info(this,message);
			return message;
		}
		
		String coachUrl = GlobalProperties.getProperty("ibm.bpm.ProcessingCoachURL")+taskid;
		// The same request object is reused after login: the form body is cleared and the URL is
		// switched to the coach page, so login must come first.
		restApiUserCheck.setParam("");
		restApiUserCheck.setUrlString(coachUrl);
		message = restApiUserCheck.getResponseContent();
		// tm_task_not_owned only changes the text and logs it. The message is returned in either
		// case.
		if(message.contains("tm_task_not_owned")){

			message = String.format("LoginName:%s,taskid:%s,response:%s", userName,taskid,message);
			Loggers.info(this,message);
		}
		return message;
	
	}
	
	/**
	 * @tag BPMRestService.rest.process.process.executeProcessJS
     * 执行流程js脚本
     * @param piid 流程实例Id
     * @param scriptStr js脚本
     * @return 脚本执行结果
	 * @throws JSONException 
     */
	public String executeProcessJS(Integer piid, String scriptStr)
			throws JSONException {
		String currentUrl = "/rest/bpm/wle/v1/process/" + piid;
		// The script is URL-encoded into the request body. Callers must still escape any values they
		// build into its JS literals, as finishTaskByJS and assignTask do.
		String param = "action=js&script=" + CodeUtil.urlEncode(scriptStr) + "&parts=none";  
		// Three-argument form that sends the encoded script as the request parameter.
		RestApiUserCheck restApiUserCheck = new RestApiUserCheck(currentUrl, "POST", param); 
		String content = restApiUserCheck.getResponseContent();
        
		// Same status handling as assignTask, but an error returns only errorMessage plus
		// programmersDetails, with no user note.
		JSONObject jsonObject = new JSONObject(content);
		if (jsonObject.has("status")) {
			String status = jsonObject.getString("status");
			if (status.equals("error")) {
				return jsonObject.getJSONObject("Data").optString(
						"errorMessage")
						+ jsonObject.getJSONObject("Data").optString(
								"programmersDetails");
			} else {
				return "success";
			}
		} else {
			return "success";
		}

	}
	
	/**使用js脚本完成任务
	 * @tag BPMRestService.finishTask
	 * @param processInstanceId 流程实例ID
	 * @param finishTaskId 要完成的任务
	 * @param finishUser 完成任务用户
	 * @return 脚本执行结果
	 * @throws JSONException 
	 * */
	public String finishTaskByJS(Integer processInstanceId, Integer finishTaskId,String finishUser) throws JSONException{
		// An empty user falls back to the configured manager name.
		if (StringUtil.isEmpty(finishUser)) {
			finishUser = GlobalProperties.getProperty("ibm.bpm.manager.name");//设置默认用户
		}

		// finishTaskId is an Integer, so it is inserted unquoted. The user is escaped for both the
		// single-quoted and the double-quoted literal. The script's last expression, "success", is
		// its value.
		String js = "var task=tw.system.findTaskByID(" + finishTaskId + ");" + "task.reassignTo('" + escapeJsString(finishUser) +"');" + "task.complete(tw.system.org.findUserByName(\""+escapeJsString(finishUser)+"\")" + ",new tw.object.Map());" + "\"success\";";

		return executeProcessJS(processInstanceId, js);


	}
	
	/**
	 * 转义js字符串字面量中的特殊字符, null原样返回
	 */
	private static String escapeJsString(String value) {
		// Returns null unchanged.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the escapes added afterward are not doubled again. For
		// example, a\b becomes a\\b and it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}
	
}
