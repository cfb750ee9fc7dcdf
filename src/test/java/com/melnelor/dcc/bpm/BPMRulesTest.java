/*
 * Runs RestApiUserCheck and BPMRestService against the BPMServerStandIn that BPMTestSupport starts
 * on port 9080, and checks the text, status codes and URLs that come back. Many checks read
 * lastLog() straight after the call they test, so they rely on that call having written the newest
 * BPMRestLogEntity row. The server keeps its state in memory for the whole run, so login cookies
 * and instances created by one test are still there for the others.
 */
package com.melnelor.dcc.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnelor.dcc.bpm.adapter.ProcessInstance;
import com.melnelor.dcc.bpm.helper.BPMException;
import com.melnelor.dcc.bpm.helper.RestApiUserCheck;
import com.melnelor.dcc.bpm.service.BPMRestService;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The rules that the service calls rest on: replies by status, login cookies, parts, and error replies. */
public class BPMRulesTest extends BPMTestSupport {

	/**
	 * BPMServerStandIn sends any target ending in "/task" to its coach page, which needs a login
	 * cookie, so the task id is appended after "taskId=".
	 */
	private static final String COACH = "http://localhost:9080/coach/task?taskId=";

	@Autowired
	private BPMRestService bpmRestService;

	@Test
	public void restApiUserCheckReadsEachKindOfReply() {
		RestApiUserCheck ok = new RestApiUserCheck("/rest/bpm/wle/v1/task/2?parts=none", "GET");
		assertEquals("Submit", ok.getResult().getTask().getName());
		assertEquals(Integer.valueOf(200), ok.getResponseCode());

		// Unlike the call above, this path has no leading slash, and it is still expected to reach
		// the server. BPMServerStandIn.find answers an unknown id with a 400 whose text is kind +
		// " not found: " + id, which gives "tasks not found: 999" here.
		RestApiUserCheck unknown = new RestApiUserCheck("rest/bpm/wle/v1/task/999", "GET");
		try {
			unknown.getResult();
			fail("an unknown task gave a result");
		} catch (BPMException e) {
			assertEquals("tasks not found: 999", e.getMessage());
		}
		assertEquals(Integer.valueOf(400), unknown.getResponseCode());

		// A wrong password is expected to come back as the 401 reply body rather than as a thrown
		// BPMException.
		RestApiUserCheck wrongPassword = new RestApiUserCheck("rest/bpm/wle/v1/task/2", "GET", "alice", "wrong");
		assertTrue(wrongPassword.getResponseContent().contains("user is not authenticated"));
		assertEquals(Integer.valueOf(401), wrongPassword.getResponseCode());

		// BPMServerStandIn answers a good login with 302 and a Location cut at the last '/' of the
		// target, so ".../coach/j_security_check" gives "/coach/". For a redirect, that Location
		// is expected as the content.
		RestApiUserCheck login = new RestApiUserCheck("http://localhost:9080/coach/j_security_check", "POST", "bob", "pw",
				"j_username=bob&j_password=pw");
		assertEquals("/coach/", login.getResponseContent());
		assertEquals(Integer.valueOf(302), login.getResponseCode());
		assertEquals(Integer.valueOf(302), lastLog().getResponseCode());
	}

	@Test
	public void sendsTheLoginCookieBackForTheSameHostAndUserOnly() {
		// The reply is thrown away; only the LtpaToken2 cookie that this login leaves for bob on
		// localhost matters to the checks below.
		new RestApiUserCheck("http://localhost:9080/coach/j_security_check", "POST", "bob", "pw",
				"j_username=bob&j_password=pw").getResponseContent();
		assertTrue(new RestApiUserCheck(COACH + "2", "GET", "bob", "pw").getResponseContent().contains("owner bob"));
		assertTrue(new RestApiUserCheck(COACH.replace("localhost", "127.0.0.1") + "2", "GET", "bob", "pw")
				.getResponseContent().contains("login required"));
		assertTrue(new RestApiUserCheck(COACH + "2", "GET", "carol", "pw").getResponseContent().contains("login required"));
	}

	@Test
	public void startProcessSendsTheAskedParts() {
		String start = "http://localhost:9080/rest/bpm/wle/v1/process?action=start&processAppId=2066.fin&bpdId=25.expense";
		// Null snapshot and branch ids are expected to be left out of the URL. The names "a" to
		// "d" are not instance parts, and the URL is expected to fall back to parts=all.
		bpmRestService.startProcess("admin", "admin", "2066.fin", "25.expense", null, null, null, "a", "b", "c", "d");
		assertEquals(start + "&parts=all", lastLog().getUrl());
		ProcessInstance instance = bpmRestService.startProcess("admin", "admin", "2066.fin", "25.expense", "2064.fin1", "2063.fin",
				null, "diagram", "header");
		assertEquals(start + "&snapshotId=2064.fin1&branchId=2063.fin&parts=diagram|header", lastLog().getUrl());
		// The server's instanceView with "diagram|header" puts in the HEADER fields (dueDate among
		// them) and the diagram, but no executionTree, because neither "all" nor "executionTree"
		// was asked for.
		JSONObject json = json(instance.getOriginalString());
		assertTrue(json.has("diagram") && json.has("dueDate") && !json.has("executionTree"));
		try {
			bpmRestService.startProcess("admin", "admin", "2066.fin", "", null, null, null);
			fail("started without a process id");
		} catch (BPMException e) {
			assertEquals("processId is empty!", e.getMessage());
		}
	}

	@Test
	public void getProcessInstanceStateSendsTheAskedParts() {
		String url = "http://localhost:9080/rest/bpm/wle/v1/process/101?parts=";
		// The four flags pick diagram, header, data and executionTree, in that argument order.
		bpmRestService.getProcessInstanceState("101", false, true, true, false);
		assertEquals(url + "header|data", lastLog().getUrl());
		// With all flags false the URL carries parts=none. No part matches "none", so the view
		// holds only piid.
		JSONObject none = json(bpmRestService.getProcessInstanceState("101", false, false, false, false).getOriginalString());
		assertEquals(url + "none", lastLog().getUrl());
		assertFalse(none.has("snapshotID"));
		bpmRestService.getProcessInstanceState("101", true, false, false, true);
		assertEquals(url + "diagram|executionTree", lastLog().getUrl());
	}

	@Test
	public void loadCoachReportsAFailedLoginAndATaskNotOwned() {
		String failed = bpmRestService.loadCoach(1, "alice", "wrong");
		// A wrong password gets a 200 HTML page saying "cannot be authenticated", and loadCoach is
		// expected to return it after a "LoginName:...,response:" prefix that has no task id.
		assertTrue(failed.startsWith("LoginName:alice,response:") && failed.contains("cannot be authenticated"));
		String notOwned = bpmRestService.loadCoach(2, "alice", "pw");
		assertTrue(notOwned.startsWith("LoginName:alice,taskid:2,response:") && notOwned.contains("tm_task_not_owned"));
		// The result can only hold tm_task_not_owned if the login succeeded. That means '+', '&'
		// and '%' in the name and password must reach the server unchanged.
		assertTrue(bpmRestService.loadCoach(2, "dan+ops", "p&w%1").contains("tm_task_not_owned"));
	}

	@Test
	public void scriptsReturnTheServersErrorText() {
		// The script's reassignTo names an unknown user, so the server fails with "user not found:
		// nobody". The expected string joins that message, the method and path, and a fixed suffix
		// from assignTask.
		assertEquals("user not found: nobodyPOST /rest/bpm/wle/v1/process/103分配任务给：[nobody]出错！",
				bpmRestService.assignTask("3", "nobody", "103"));
		// Task 1 does not belong to instance 102, so runScript fails before it completes anything.
		// This failure gets no suffix.
		assertEquals("task 1 not found in process instance 102POST /rest/bpm/wle/v1/process/102",
				bpmRestService.finishTaskByJS(102, 1, "alice"));
		// Task 1 is still claimed because the failed finish above threw before complete() ran.
		assertEquals("STATE_CLAIMED", bpmRestService.getTaskState("1"));
	}
}
