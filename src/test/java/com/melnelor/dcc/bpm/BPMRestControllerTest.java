/*
 * Drives the controller through MockMvc with a user in the session, and calls the admin service
 * bean directly. call() attaches a UserDTO under SESSION_USER, the attribute that getUser reads,
 * and returns the response body as text. Other checks read task state and the REST log back to
 * confirm what a request did.
 */
package com.melnelor.dcc.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.melnelor.bdf.base.controller.LoggedinController;
import com.melnelor.dcc.bpm.entity.instance.BPMRestLogEntity;
import com.melnelor.dcc.bpm.service.BPMRestService;
import com.melnelor.dcc.bpm.service.RestServiceImpl;
import com.melnelor.dcc.security.api.account.UserDTO;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** The endpoints of the controller, and the calls of the deprecated admin service. */
public class BPMRestControllerTest extends BPMTestSupport {

	@Autowired
	private WebApplicationContext context;

	@Autowired
	private RestServiceImpl ibpmRestService;

	@Autowired
	private BPMRestService bpmRestService;

	private MockMvc mvc;

	@Before
	public void setUp() {
		// Built from the web application context, so the real controller mappings and beans serve
		// each request.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	private String call(String uri) throws Exception {
		UserDTO alice = new UserDTO();
		alice.setLoginName("alice");
		alice.setLoginPwd("pw");
		// Every request carries the same signed-in user; without this session attribute, getUser
		// would return null.
		return mvc.perform(get("/bpm/ibm/rest/" + uri).sessionAttr(LoggedinController.SESSION_USER, alice))
				.andReturn().getResponse().getContentAsString();
	}

	@Test
	public void listsProcessAppsSnapshotsAndAssets() throws Exception {
		// The app list has two entries; the next two calls chain an app id to its snapshot and
		// that snapshot to its assets.
		assertEquals(2, json(call("processApps")).getJSONObject("data").getJSONArray("processAppsList").length());
		assertTrue(call("snapshots?processAppId=2066.fin").contains("\"ID\":\"2064.fin1\""));
		assertTrue(call("snapshotAssets?snapshotId=2064.fin1").contains("\"poId\":\"25.expense\""));
	}

	@Test
	public void loadsTheCoachOfTheSignedInUsersTask() throws Exception {
		assertTrue(call("loadCoachTest?taskid=1").contains("<title>Coach: Approve</title>"));
	}

	@Test
	public void finishesATaskByScriptAsTheSignedInUser() throws Exception {
		// ppid names the process instance whose script finishes task 6. The owner check shows that
		// the task was completed as the session user, not as the admin account.
		assertEquals("success", call("finishTaskByJS?taskid=6&ppid=102"));
		assertEquals("STATE_FINISHED", bpmRestService.getTaskState("6"));
		assertEquals("alice", json(bpmRestService.getTask("6").getOriginalString()).getString("owner"));
	}

	@Test
	public void readsAProcessModelAndACoachAsTheManager() {
		String model = ibpmRestService.getProcessModel("25.leave", "2064.hr1");
		assertEquals("25.check", json(model).getJSONObject("data").getJSONArray("items").getJSONObject(3).getString("poId"));
		// loadCoach with only a task id runs as the admin account, as the owner text in the page
		// shows.
		assertTrue(String.valueOf(ibpmRestService.loadCoach(3)).contains("owner admin"));
		// In id-descending order, index 1 is the second newest log row, which must be the
		// form-login POST to j_security_check; so fetching a coach writes a login call before the
		// newest row.
		BPMRestLogEntity login = (BPMRestLogEntity) baseDao.find("from BPMRestLogEntity order by id desc").get(1);
		assertEquals("POST http://localhost:9080/coach/j_security_check", login.getMethod() + " " + login.getUrl());
	}
}
