/*
 * Gives the BPM tests the application's DAO and the helpers lastLog() and json(), on top of one
 * server that @BeforeClass starts once for each JVM.
 */
package com.melnelor.dcc.bpm;

import com.melnelor.bdf.base.data.HibernateDao;
import com.melnelor.dcc.bpm.entity.instance.BPMRestLogEntity;
import com.melnelor.stubs.BPMServerStandIn;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

/**
 * The application's own Spring configuration, with the BPM stand-in started once on the port
 * that the settings name.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class BPMTestSupport {

	/**
	 * The server is static so that it outlives each test class and is shared by all subclasses.
	 */
	private static Server bpmServer;

	@Autowired
	protected HibernateDao baseDao;

	@BeforeClass
	public static void startBpmStandIn() throws Exception {
		// @BeforeClass runs again for each test class. Without this check a second class would try
		// to bind port 9080 again.
		if (bpmServer == null) {
			bpmServer = BPMServerStandIn.start(9080);
		}
	}

	/**
	 * Newest log row by highest id. This assumes at least one row exists.
	 */
	protected BPMRestLogEntity lastLog() {
		return (BPMRestLogEntity) baseDao.find("from BPMRestLogEntity order by id desc").get(0);
	}

	protected static JSONObject json(String text) {
		return new JSONObject(text);
	}
}
