/*
 * Base for calls to a process server's REST API. The server root, account name and password are
 * read lazily, from the setters or else from shared settings. Every request goes through http,
 * which turns any failure into a RuntimeException naming the URL and method. afterPropertiesSet
 * must run before getResturl: it strips slashes from the context path, and without it an unset
 * path becomes "null" in the URL. The query methods return raw response text, and
 * getProcessTemplate passes the model text to buildProcessTemplate. loadCoach posts a login form
 * before it fetches a task page.
 */
package com.melnelor.dcc.bpm.service;

import com.melnelor.bdf.util.code.CodeUtil;
import com.melnelor.bdf.util.format.Parse;
import com.melnelor.bdf.util.properties.GlobalProperties;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.dcc.bpm.adapter.BPMProcessItem;
import com.melnelor.dcc.bpm.adapter.BPMProcessTemplate;
import com.melnelor.dcc.bpm.adapter.BPMSnapshot;
import com.melnelor.dcc.bpm.helper.RestApiUserCheck;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.InitializingBean;

@Deprecated
abstract public class ProcessAdminServiceImpl implements InitializingBean {

    protected String server;

    protected String user;

    protected String pwd;

    protected  String restContextPath;

    /**
     * Holds the last URL built by getResturl; each call rebuilds it.
     */
    protected  String resturl;

    public String getResturl() {
        return resturl=getServer() + "/" + restContextPath;
    }

    public String getServer() {
        // Resolved only while unset; the stored result is then reused, so later changes to the
        // shared root are not seen.
        if (server == null || server.length() == 0) {
            server = RestApiUserCheck.ServerRoot;
            server = server.trim();
            while (server.endsWith("/")) {
                server = server.substring(0, server.length() - 1);
            }
        }
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getUser() {
        // Falls back to an empty string, and an empty result means the lookup is repeated on the
        // next call.
        if(StringUtil.isEmpty(user)){
            user = GlobalProperties.getProperty("ibm.bpm.manager.name", "");
        }
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        if(StringUtil.isEmpty(pwd)){
            pwd = GlobalProperties.getProperty("ibm.bpm.manager.password", "");
        }
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getRestContextPath() {
        return restContextPath;
    }            

    public void setRestContextPath(String restContextPath) {
        this.restContextPath = restContextPath;
    }

    public void afterPropertiesSet() throws Exception {        
        // An empty path takes the default before the slash stripping below.
        if(StringUtil.isEmpty(restContextPath)){
            restContextPath = "/rest/bpm/wle/v1";
        }
        // Example: "/rest/bpm/wle/v1/" ends as "rest/bpm/wle/v1".
        while(restContextPath.endsWith("/")){
            restContextPath = restContextPath.substring(0, restContextPath.length()-1);
        }
        while(restContextPath.startsWith("/")){
            restContextPath = restContextPath.substring(1, restContextPath.length());
        }
    }

    protected Date getDate(String strDate) {
        return Parse.getDate(strDate, null);
    }

    /**
     * Get a list of process applications from the currently configured server.
     */

    public String getProcessApps() {
        return http(getResturl() + "/processApps", "GET");
    }

    /**
     * Get a list of process snapshots.
     */
    public String listSnapshot(String processAppId) {
        return http(getResturl() + "/project/" + processAppId + "/snapshots", "GET");
    }

    /**
     * Get a list of assets within a snapshot.
     */
    public String getSnapshotAssets(String snapshotId) {
        return http(getResturl() + "/assets?snapshotId=" + snapshotId, "GET");
    }
    /**
     * Get the visual model for a process or service.
     */

    public String getProcessModel(String processId,String snapshotId) {
        return http(getResturl() + "/visual/processModel/" + processId+"?snapshotId="+snapshotId, "GET");
    }

    protected BPMProcessTemplate getProcessTemplate(String processId, String snapshotId) {
        // The ids are set from the arguments after the build, not from the response body.
        String content = getProcessModel(processId,snapshotId);
        BPMProcessTemplate processTemplate = buildProcessTemplate(content);
        processTemplate.setProcessId(processId);
        processTemplate.setSnapshotId(snapshotId);
        return processTemplate;
    }

    protected String http(String url, String method) {
        String message = null;
        try {
            // A new request object is built for each call, using the current credentials.
            RestApiUserCheck restApiUserCheck = new RestApiUserCheck(url, method, getUser(), getPwd());
            message = restApiUserCheck.getResponseContent();
        }catch (Exception rte){
            // The original exception is kept as the cause.
            throw new RuntimeException("HTTP request failed! [url:"+url+"] [method:"+method+"] [errorMessage:"+rte.getMessage()+"]", rte);
        }

        return message;
    }

    protected BPMProcessTemplate buildProcessTemplate(String content) {
        JSONObject jsonObject = new JSONObject(content);
        // The status is compared as the string "200"; org.json's getString throws when the key is
        // missing.
        if (!jsonObject.getString("status").equals("200")) {
            throw new RuntimeException("parse processTemplate failed! [content:" + content + "]");
        }

        JSONObject data = jsonObject.getJSONObject("data");
        BPMProcessTemplate processTemplate = new BPMProcessTemplate();
        processTemplate.setOriginalString(content);
        // id, name and items are required here, and a missing one makes org.json throw, unlike the
        // optional fields below.
        processTemplate.setBpdid(data.getString("id"));
        processTemplate.setProcessName(data.getString("name"));

        List<BPMProcessItem> itemList = new ArrayList<BPMProcessItem>();
        JSONArray itemArray = data.getJSONArray("items");
        for(int i=0; i<itemArray.length(); i++){
            JSONObject item = itemArray.getJSONObject(i);
            BPMProcessItem processItem = new BPMProcessItem();
            processItem.setItemId(item.getString("id"));
            processItem.setItemName(item.getString("label"));
            processItem.setItemType(item.getString("type"));
            // Each item points back to the template that holds it.
            processItem.setParentTemplate(processTemplate);
            /*
             * 记录与调用外部流程关联信息
             * */
            if (item.has("bpmn2TaskType") && !item.isNull("bpmn2TaskType")) {
                processItem.setBpmn2TaskType(item.getString("bpmn2TaskType"));
            }
            if (item.has("snapshotId") && !item.isNull("snapshotId")) {
                processItem.setSnapshotId(item.getString("snapshotId"));
            }
            if (item.has("branchId") && !item.isNull("branchId")) {
                processItem.setBranchId(item.getString("branchId"));
            }
            if (item.has("poId") && !item.isNull("poId")) {
                // The response key poId is stored as the item's process id.
                processItem.setProcessId(item.getString("poId"));
            }
            itemList.add(processItem);
        }
        processTemplate.setItems(itemList);

        return processTemplate;
    }

    protected BPMSnapshot buildSnapshot(String content) {
        JSONObject jsonObject = new JSONObject(content);
        if (!jsonObject.getString("status").equals("200")) {
            throw new RuntimeException("parse snapshot failed! [content:" + content + "]");
        }

        JSONObject data = jsonObject.getJSONObject("data");
        BPMSnapshot snapshot = new BPMSnapshot();

        // Every snapshot field is optional, so a data object without these keys yields an empty
        // snapshot.
        if (data.has("snapshotId") && !data.isNull("snapshotId")) {
            snapshot.setId(data.getString("snapshotId"));
        }
        if (data.has("snapshotName") && !data.isNull("snapshotName")) {
            snapshot.setName(data.getString("snapshotName"));
        }
        if (data.has("branchId") && !data.isNull("branchId")) {
            snapshot.setBranchId(data.getString("branchId"));
        }
        if (data.has("projectId") && !data.isNull("projectId")) {
            snapshot.setProcessApplicationId(data.getString("projectId"));
        }

        return snapshot;
    }

    /**
     * Logs in through the server's security check, then loads the coach page of the given task.
     */

    public  Object loadCoach(Integer taskid) {

        String u = GlobalProperties.getProperty("ibm.bpm.ProcessingCoachURL") + taskid;
        URL url = null;
        try {
            url = new URL(u);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String home = url.getProtocol()+"://"+url.getAuthority()+"/"+url.getPath().split("/")[1];
        // Credentials are URL-encoded into a form body, and the login response is read and
        // discarded before the page request.
        new RestApiUserCheck(home + "/j_security_check", "POST", getUser(), getPwd(),
                String.format("j_username=%s&j_password=%s", CodeUtil.urlEncode(getUser()), CodeUtil.urlEncode(getPwd()))).getResponseContent();


        // The page URL is rebuilt from the same property and task id, so it matches the one parsed
        // above.
        return  http(GlobalProperties.getProperty("ibm.bpm.ProcessingCoachURL") + taskid, "GET");
    }


}
