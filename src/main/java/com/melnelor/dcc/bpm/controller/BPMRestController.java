/*
 * Exposes BPM queries as Spring MVC endpoints under /bpm/ibm/rest. The three read endpoints pass
 * their request parameter straight to restService and write its result as JSON. The two task
 * endpoints first fetch the logged-in user through the inherited getUser. They then hand that
 * user's login data to bpmRestService and write the outcome with writeOk. No endpoint checks or
 * transforms the data itself.
 */
package com.melnelor.dcc.bpm.controller;

import com.melnelor.bdf.base.controller.LoggedinController;
import com.melnelor.dcc.bpm.service.BPMRestService;
import com.melnelor.dcc.bpm.service.RestServiceImpl;
import com.melnelor.dcc.security.api.account.UserDTO;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("ibmpRest")
@RequestMapping("/bpm/ibm/rest")
public class BPMRestController extends LoggedinController {

    /**
     * Both services are injected by bean name; restService is typed as the concrete
     * RestServiceImpl rather than an interface.
     */
    @Autowired
    @Qualifier("ibpmRestService")
    private RestServiceImpl restService;
    
    @Autowired
	@Qualifier("bpmRestService")
    private BPMRestService bpmRestService;


    /**
     * 取得流程应用列表
     */
    @RequestMapping(value = "/processApps")
    public void getProcessApps(HttpServletResponse response) throws IOException {
        writeJson(response, this.restService.getProcessApps());
    }

    /**
     * 取得流程应用的快照列表
     *
     * @param processAppId 流程应用包ID
     */
    @RequestMapping(value = "/snapshots")
    public void listSnapshot(@RequestParam("processAppId") String processAppId, HttpServletResponse response) throws IOException {
        // processAppId is a required parameter, so Spring rejects a request without it before this
        // method runs.
        writeJson(response, this.restService.listSnapshot(processAppId));
    }

    /**
     * 取得快照中的资源
     *
     * @param snapshotId 快照ID
     */
    @RequestMapping(value = "/snapshotAssets")
    public void getSnapshotAssets(@RequestParam("snapshotId") String snapshotId, HttpServletResponse response) throws IOException {
        writeJson(response, this.restService.getSnapshotAssets(snapshotId));
    }

    @RequestMapping(value = "/loadCoachTest")
	public void loadCoachTest(@RequestParam(value="taskid") Integer taskid,HttpServletRequest request,HttpServletResponse response) throws IOException{
    	// The current user's login name and password are passed on, so loadCoach acts as that user
    	// rather than as the admin.
    	UserDTO userDTO=getUser(request);
		writeOk(response,this.bpmRestService.loadCoach(taskid,userDTO.getLoginName(),userDTO.getLoginPwd()));
	}
	@RequestMapping(value = "/finishTaskByJS")
	public void finishTaskByJS(@RequestParam(value="taskid") Integer taskid,@RequestParam("ppid")Integer ppid,HttpServletRequest request,HttpServletResponse response) throws IOException{
    	UserDTO userDTO=getUser(request);
		// ppid goes first in this call although taskid is declared first in the signature; only
		// the login name is passed, not the password.
		writeOk(response,this.bpmRestService.finishTaskByJS(ppid,taskid,userDTO.getLoginName()));
	}
}
