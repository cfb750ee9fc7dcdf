/*
 * Exercises the bpmRestService bean call by call against a BPM server that holds fixed tasks and
 * process instances. Most tests read results back through a second call, such as getTaskState
 * after finishTask, so a test passes only when the change really took effect. Failures are
 * expected as a BPMException that carries the server's error message.
 */
package com.melnelor.dcc.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnelor.dcc.bpm.adapter.ProcessInstance;
import com.melnelor.dcc.bpm.entity.instance.BPMRestLogEntity;
import com.melnelor.dcc.bpm.helper.BPMException;
import com.melnelor.dcc.bpm.service.BPMRestService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The service calls of the bean "bpmRestService" against the BPM stand-in. */
public class BPMRestServiceTest extends BPMTestSupport {

	@Autowired
	private BPMRestService bpmRestService;

	/**
	 * The instance id is read from the raw JSON, because ProcessInstance has no getter for piid.
	 */
	private static String piid(ProcessInstance instance) {
		return json(instance.getOriginalString()).getString("piid");
	}

	@Test
	public void logsEveryCall() {
		// Each service call writes one BPMRestLogEntity row; this test inspects the row written by
		// a task read.
		bpmRestService.getTask("2");
		BPMRestLogEntity log = lastLog();
		// The call runs as the admin account and the logged URL keeps the parts=none query.
		// timespan only has to be non-negative, since a fast call can take 0 ms.
		assertEquals("admin", log.getUsername());
		assertEquals("GET", log.getMethod());
		assertEquals("http://localhost:9080/rest/bpm/wle/v1/task/2?parts=none", log.getUrl());
		assertEquals(Integer.valueOf(200), log.getResponseCode());
		assertTrue(log.getContent().contains("\"name\":\"Submit\""));
		assertTrue(log.getTimespan() >= 0);
	}

	@Test
	public void readsTasks() {
		// getTask accepts an int id as well as a String.
		assertEquals("Submit", bpmRestService.getTask(2).getName());
		// The boolean decides whether task data is included: false leaves out the approver field
		// and true returns it.
		assertFalse(bpmRestService.getTaskDetail("1", false).getOriginalString().contains("approver"));
		assertTrue(bpmRestService.getTaskDetail("1", true).getOriginalString().contains("\"approver\":\"alice\""));
		assertEquals("Approve", bpmRestService.getTaskActivityName("1"));
		assertEquals("bpmn.submit", bpmRestService.getActivityIdByTaskId("2"));
		// State and status are separate fields: for task 1, STATE_CLAIMED is the state and
		// Received is the status.
		assertEquals("STATE_CLAIMED", bpmRestService.getTaskState("1"));
		assertEquals("Received", bpmRestService.getTaskStatus("1"));
		// getTarget returns the task's target data, here with an amount of 120.
		assertEquals(120, json(bpmRestService.getTarget("2").getOriginalString()).getInt("amount"));
	}

	@Test
	public void assignsAssignsBackAndFinishesATask() {
		// Assigning sets a new owner, assigning back restores the task's previous owner, and
		// finishing moves the task to STATE_FINISHED.
		assertEquals("alice", json(bpmRestService.assignTask("4", "alice").getOriginalString()).getString("owner"));
		assertEquals("bob", json(bpmRestService.taskAssignBack("4").getOriginalString()).getString("owner"));
		assertEquals("STATE_FINISHED", bpmRestService.finishTask("4").getState());
	}

	@Test
	public void runsScriptsOnAnInstance() {
		// The three-argument assignTask acts through process instance 103 and returns "success".
		// The owner containing a plus sign comes back unchanged, not turned into a space.
		assertEquals("success", bpmRestService.assignTask("5", "dan+ops", "103"));
		assertEquals("dan+ops", json(bpmRestService.getTask("5").getOriginalString()).getString("owner"));
		// A second assignment replaces the first owner.
		assertEquals("success", bpmRestService.assignTask("5", "bob", "103"));
		assertEquals("bob", json(bpmRestService.getTask("5").getOriginalString()).getString("owner"));
		// The script finds task 5, completes it as a named user with an empty map, and the state
		// read afterwards confirms it.
		assertEquals("success", bpmRestService.executeProcessJS(103,
				"var task=tw.system.findTaskByID(5);task.complete(tw.system.org.findUserByName(\"bob\"),new tw.object.Map());"));
		assertEquals("STATE_FINISHED", bpmRestService.getTaskState("5"));
	}

	@Test
	public void listsExposedProcesses() {
		// Two exposed processes are listed in a fixed order, so index 1 is the expense claim.
		assertEquals(2, bpmRestService.getExposedItem().size());
		assertTrue(bpmRestService.getExposedItem().get(1).getOriginalString().contains("\"display\":\"Expense Claim\""));
	}

	@Test
	public void startsProcessesWithParamsOrParts() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The value mixes +, & and %, each of which would change meaning in a query string if sent
		// unencoded; reading the variable back checks that it arrived intact.
		params.put("reason", "a+b & c%");
		// Starts a process from user, password, process app, process id and snapshot id plus the
		// variables map; the returned instance carries the app id.
		ProcessInstance leave = bpmRestService.startProcess("alice", "pw", "2066.hr", "25.leave", "2064.hr1", params);
		assertEquals("2066.hr", leave.getProcessAppID());
		// With only the third flag set, the reply holds the instance variables.
		JSONObject variables = json(bpmRestService.getProcessInstanceState(piid(leave), false, false, true, false).getOriginalString());
		assertEquals("a+b & c%", variables.getJSONObject("variables").getString("reason"));

		// This longer overload takes no snapshot and no parameters and asks for the executionTree
		// part; the tree's first child is the start event.
		ProcessInstance expense = bpmRestService.startProcess("bob", "pw", "2066.fin", "25.expense", null, null, null, "executionTree");
		assertEquals("bpmn.estart", json(expense.getOriginalString()).getJSONObject("executionTree").getJSONObject("root")
				.getJSONArray("children").getJSONObject(0).getString("flowObjectId"));
		// With no snapshot given, the instance still records snapshot 2064.fin1.
		assertEquals("2064.fin1", bpmRestService.getSnapIdByProcessInstanceId(piid(expense)));
	}

	@Test
	public void suspendsResumesUpdatesAndTerminatesAnInstance() {
		String piid = piid(bpmRestService.startProcess("admin", "admin", "2066.fin", "25.expense", "2064.fin1", null));
		// A successful suspend reports executionState Suspended.
		assertTrue(bpmRestService.suspendProcess(piid).getOriginalString().contains("\"executionState\":\"Suspended\""));
		try {
			// Suspending an instance that is already suspended fails, and the server's reason
			// reaches the caller as the BPMException message.
			bpmRestService.suspendProcess(piid);
			fail("suspended twice");
		} catch (BPMException e) {
			assertEquals("process instance is Suspended, not Active", e.getMessage());
		}
		assertTrue(bpmRestService.activeProcess(piid).getOriginalString().contains("\"executionState\":\"Active\""));
		// new Date(0) is the epoch, so the returned due date text starts with that day in ISO
		// form.
		assertTrue(bpmRestService.updateProcessDueDate(piid, new Date(0)).contains("\"dueDate\":\"1970-01-01T"));
		// Termination comes last, after the instance was made Active again, and leaves it
		// Terminated.
		assertTrue(bpmRestService.terminateProcess(piid).getOriginalString().contains("\"executionState\":\"Terminated\""));
	}

	@Test
	public void readsAnInstance() {
		// With all four flags set, the reply includes the variables, such as days = 3.
		JSONObject all = json(bpmRestService.getProcessInstanceState("101", true, true, true, true).getOriginalString());
		assertEquals(3, all.getJSONObject("variables").getInt("days"));
		assertEquals("2064.hr1", bpmRestService.getSnapIdByProcessInstanceId("101"));
		assertEquals("2066.hr", bpmRestService.getProcessAppIdByProcessInstanceId("101"));
		// queryInstanceInfo returns the diagram and the execution tree but no variables.
		JSONObject info = json(bpmRestService.queryInstanceInfo("101").getOriginalString());
		assertTrue(info.has("diagram") && info.has("executionTree") && !info.has("variables"));
		assertTrue(bpmRestService.getExecutionTree("101").getOriginalString().contains("\"flowObjectId\":\"bpmn.approve\""));
		assertTrue(bpmRestService.getDiagram("101").getOriginalString().contains("\"id\":\"25.leave\""));
		// The header name joins the process name and the instance id with a colon.
		assertEquals("Leave Request:101", json(bpmRestService.getInstanceHeader("101").getOriginalString()).getString("name"));
	}

	@Test
	public void readsAProcessModelDiagram() {
		// The two-argument getDiagram reads a process model by process id and snapshot id, not an
		// instance.
		assertTrue(bpmRestService.getDiagram("25.expense", "2064.fin1").getOriginalString().contains("\"label\":\"Pay\""));
	}

	@Test
	public void updatesTaskData() {
		// The comment holds & and spaces; reading the task detail with data afterwards shows that
		// the update was stored.
		String result = bpmRestService.updateBPMData(new JSONObject().put("comment", "ok & done"), "2");
		assertTrue(result.contains("\"comment\":\"ok & done\""));
		assertTrue(bpmRestService.getTaskDetail("2", true).getOriginalString().contains("\"comment\":\"ok & done\""));
	}

	@Test
	public void readsAGroupByName() {
		// The group is looked up by its display name, which contains a space, and the reply lists
		// its members in order.
		assertTrue(bpmRestService.getGroupByName("BPM Managers").getOriginalString().contains("\"members\":[\"admin\",\"alice\"]"));
	}

	@Test
	public void movesAToken() {
		// moveToken on instance 102 with second argument "1" moves to step bpmn.pay, and the
		// returned execution tree shows the new position.
		JSONObject moved = json(bpmRestService.moveToken("102", "1", "bpmn.pay").getOriginalString());
		assertTrue(moved.getJSONObject("executionTree").toString().contains("\"flowObjectId\":\"bpmn.pay\""));
		try {
			// A step missing from the process model is refused, with the server's message naming
			// both the step and the process.
			bpmRestService.moveToken("102", "1", "bpmn.nowhere");
			fail("moved to an unknown step");
		} catch (BPMException e) {
			assertEquals("no step bpmn.nowhere in process 25.expense", e.getMessage());
		}
	}

	@Test
	public void loadsACoachForAUser() {
		// The three-argument loadCoach fetches the coach of task 1 with the given credentials and
		// returns its HTML page.
		assertTrue(bpmRestService.loadCoach(1, "alice", "pw").contains("<title>Coach: Approve</title>"));
	}
}
