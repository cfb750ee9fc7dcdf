/*
 * Stand-in for the IBM BPM server (a whole engine, not rebuilt here). One plain program on embedded
 * Jetty that answers the REST calls, the login form and the coach pages that this module sends.
 * Its state lives in memory, seeded from bpm-seed.json beside it; every answer is computed from the
 * request and that state. Start: `mvn test-compile exec:java` (localhost:9080, or the port given).
 */
package com.melnelor.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BPMServerStandIn extends AbstractHandler {

	private static final String REST = "/rest/bpm/wle/v1/";
	private static final String[] HEADER = {"piid", "name", "executionState", "snapshotID", "processAppID", "bpdId", "dueDate"};
	private static final String[] TASK = {"tkiid", "name", "activityId", "state", "status", "owner", "piid"};
	private static final String FINISHED = "STATE_FINISHED";

	private final JSONObject state;
	private final JSONObject users;
	// LtpaToken2 value -> user name
	private final Map<String, String> logins = new HashMap<>();
	private int lastId = 1000;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 9080).join();
	}

	public static Server start(int port) throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", port));
		try (InputStream in = BPMServerStandIn.class.getResourceAsStream("bpm-seed.json")) {
			server.setHandler(new BPMServerStandIn(new JSONObject(new JSONTokener(in))));
		}
		server.start();
		return server;
	}

	BPMServerStandIn(JSONObject seed) {
		state = seed;
		users = seed.getJSONObject("users");
		for (String id : seed.getJSONObject("instances").keySet()) {
			seed.getJSONObject("instances").getJSONObject(id).put("piid", id);
		}
		for (String id : seed.getJSONObject("tasks").keySet()) {
			seed.getJSONObject("tasks").getJSONObject(id).put("tkiid", id);
		}
	}

	@Override
	public synchronized void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException {
		base.setHandled(true);
		try {
			if (target.startsWith(REST)) {
				authenticate(req);
				JSONObject data = rest(req.getMethod(), target.substring(REST.length()).split("/"), req);
				send(res, 200, "application/json", new JSONObject().put("status", "200").put("data", data).toString());
			} else if (target.endsWith("/j_security_check")) {
				login(target, req, res);
			} else if (target.endsWith("/task")) {
				coach(req, res);
			} else {
				throw new Fault(404, "no such page: " + target);
			}
		} catch (RuntimeException e) {
			int code = e instanceof Fault ? ((Fault) e).code : 500;
			JSONObject error = new JSONObject().put("errorMessage", e instanceof Fault ? e.getMessage() : e.toString())
					.put("programmersDetails", req.getMethod() + " " + target);
			send(res, code, "application/json", new JSONObject().put("status", "error").put("Data", error).toString());
		}
	}

	private JSONObject rest(String method, String[] path, HttpServletRequest req) {
		String action = req.getParameter("action");
		switch (path[0]) {
		case "processApps":
			JSONArray apps = new JSONArray();
			for (String id : state.getJSONObject("processApps").keySet()) {
				apps.put(new JSONObject(state.getJSONObject("processApps").getJSONObject(id), "ID", "shortName", "name"));
			}
			return new JSONObject().put("processAppsList", apps);
		case "project":
			return new JSONObject().put("processAppId", path[1]).put("snapshots", find("processApps", path[1]).getJSONArray("snapshots"));
		case "assets":
			return assets(param(req, "snapshotId"));
		case "visual":
			return model(path[2], param(req, "snapshotId"));
		case "exposed":
			return new JSONObject().put("exposedItemsList", state.getJSONArray("exposed"));
		case "task":
			return task(path[1], action, req);
		case "process":
			return path.length == 1 ? startProcess(req) : process(find("instances", path[1]), action, req);
		case "processModel":
			return new JSONObject().put("diagram", model(path[1], param(req, "snapshotId")));
		case "service":
			JSONObject data = find("tasks", path[1]).getJSONObject("data");
			JSONObject params = json(param(req, "params"));
			for (String key : params.keySet()) {
				data.put(key, params.get(key));
			}
			return new JSONObject().put("resultMap", data);
		case "group":
			for (Object group : state.getJSONArray("groups")) {
				if (((JSONObject) group).getString("groupName").equals(path[1])) {
					return (JSONObject) group;
				}
			}
			throw new Fault(400, "group not found: " + path[1]);
		default:
			throw new Fault(404, "no such resource: " + String.join("/", path));
		}
	}

	/** The assets of a snapshot: the process models stored under it. */
	private JSONObject assets(String snapshotId) {
		snapshot(null, snapshotId);
		JSONArray assets = new JSONArray();
		for (String key : state.getJSONObject("models").keySet()) {
			if (key.endsWith("@" + snapshotId)) {
				JSONObject model = state.getJSONObject("models").getJSONObject(key);
				assets.put(new JSONObject().put("type", "BPD").put("poId", model.get("id")).put("name", model.get("name")));
			}
		}
		return new JSONObject().put("snapshotId", snapshotId).put("assets", assets);
	}

	private JSONObject task(String id, String action, HttpServletRequest req) {
		JSONObject task = find("tasks", id);
		if ("getData".equals(action)) {
			JSONObject result = new JSONObject();
			for (String field : param(req, "fields").split(",")) {
				if (task.getJSONObject("data").has(field)) {
					result.put(field, task.getJSONObject("data").get(field));
				}
			}
			return new JSONObject().put("resultMap", result);
		} else if ("assign".equals(action) && "true".equals(req.getParameter("back"))) {
			if (!task.has("previousOwner")) {
				throw new Fault(400, "task " + id + " was not reassigned");
			}
			task.put("owner", task.remove("previousOwner"));
		} else if ("assign".equals(action)) {
			reassign(task, user(param(req, "toUser")));
		} else if ("complete".equals(action)) {
			complete(task);
		} else if (action != null) {
			throw new Fault(400, "unknown action: " + action);
		}
		JSONObject view = new JSONObject(task, TASK);
		return "all".equals(req.getParameter("parts")) ? view.put("data", task.get("data")) : view;
	}

	private JSONObject startProcess(HttpServletRequest req) {
		JSONObject app = find("processApps", param(req, "processAppId"));
		String snapshotId = req.getParameter("snapshotId");
		if (snapshotId == null) {
			snapshotId = app.getJSONArray("snapshots").getJSONObject(0).getString("ID");
		}
		snapshot(app, snapshotId);
		JSONObject model = model(param(req, "bpdId"), snapshotId);
		String start = null;
		for (Object item : model.getJSONArray("items")) {
			if ("start".equals(((JSONObject) item).getString("type"))) {
				start = ((JSONObject) item).getString("id");
			}
		}
		String piid = String.valueOf(++lastId);
		String params = req.getParameter("params");
		JSONObject token = new JSONObject().put("tokenId", "1").put("flowObjectId", start);
		JSONObject instance = new JSONObject().put("piid", piid).put("name", model.getString("name") + ":" + piid)
				.put("executionState", "Active").put("snapshotID", snapshotId).put("processAppID", app.getString("ID"))
				.put("bpdId", model.getString("id")).put("dueDate", Instant.now().plusSeconds(7 * 86400).toString())
				.put("variables", params == null ? new JSONObject() : json(params))
				.put("executionTree", new JSONObject().put("root", new JSONObject().put("children", new JSONArray().put(token))));
		state.getJSONObject("instances").put(piid, instance);
		return instanceView(instance, req.getParameter("parts"));
	}

	private JSONObject process(JSONObject instance, String action, HttpServletRequest req) {
		String executionState = instance.getString("executionState");
		if (action != null && "GET".equals(req.getMethod())) {
			throw new Fault(400, "action " + action + " is not taken by GET");
		} else if ("suspend".equals(action)) {
			instance.put("executionState", requireState(executionState, "Active", "Suspended"));
		} else if ("resume".equals(action)) {
			instance.put("executionState", requireState(executionState, "Suspended", "Active"));
		} else if ("terminate".equals(action)) {
			instance.put("executionState", requireState(executionState, executionState.equals("Suspended") ? "Suspended" : "Active", "Terminated"));
		} else if ("update".equals(action)) {
			instance.put("dueDate", param(req, "dueDate"));
		} else if ("moveToken".equals(action)) {
			moveToken(instance, param(req, "tokenId"), param(req, "target"));
			if ("true".equals(req.getParameter("resume"))) {
				instance.put("executionState", "Active");
			}
		} else if ("js".equals(action)) {
			runScript(instance, param(req, "script"));
		} else if (action != null) {
			throw new Fault(400, "unknown action: " + action);
		}
		return instanceView(instance, req.getParameter("parts"));
	}

	private JSONObject instanceView(JSONObject instance, String parts) {
		Set<String> asked = new HashSet<>(Arrays.asList((parts == null ? "all" : parts).split("\\|")));
		boolean all = asked.contains("all");
		JSONObject view = all || asked.contains("header") ? new JSONObject(instance, HEADER) : new JSONObject().put("piid", instance.get("piid"));
		if (all || asked.contains("data")) {
			view.put("variables", instance.get("variables"));
		}
		if (all || asked.contains("diagram")) {
			view.put("diagram", model(instance.getString("bpdId"), instance.getString("snapshotID")));
		}
		if (all || asked.contains("executionTree")) {
			view.put("executionTree", instance.get("executionTree"));
		}
		return view;
	}

	private void moveToken(JSONObject instance, String tokenId, String target) {
		boolean known = false;
		for (Object item : model(instance.getString("bpdId"), instance.getString("snapshotID")).getJSONArray("items")) {
			known |= ((JSONObject) item).getString("id").equals(target);
		}
		if (!known) {
			throw new Fault(400, "no step " + target + " in process " + instance.getString("bpdId"));
		}
		for (Object token : instance.getJSONObject("executionTree").getJSONObject("root").getJSONArray("children")) {
			if (((JSONObject) token).getString("tokenId").equals(tokenId)) {
				((JSONObject) token).put("flowObjectId", target);
				return;
			}
		}
		throw new Fault(400, "token not found: " + tokenId);
	}

	/**
	 * Runs the script forms that the module builds: tw.system.findTaskByID(id), then .reassignTo('user')
	 * and/or .complete(tw.system.org.findUserByName("user"), ...), on a task of this instance.
	 */
	private void runScript(JSONObject instance, String script) {
		// Only these calls are read from the script, and any other statement is ignored, unlike
		// IBM BPM, whose action=js evaluates the whole JavaScript in the context of the process
		// instance.
		String taskId = argument(script, "findTaskByID");
		JSONObject task = taskId == null ? null : state.getJSONObject("tasks").optJSONObject(taskId);
		if (task == null || !task.getString("piid").equals(instance.getString("piid"))) {
			throw new Fault(400, "task " + taskId + " not found in process instance " + instance.getString("piid"));
		}
		String toUser = argument(script, "reassignTo");
		String completer = argument(script, "findUserByName");
		if (toUser != null) {
			user(toUser);
		}
		if (completer != null) {
			user(completer);
		}
		if (script.contains(".complete(")) {
			complete(task);
		}
		if (toUser != null) {
			reassign(task, toUser);
		}
	}

	/** The first argument of the call fn(...) in the script: a quoted literal, unescaped, or a bare value. */
	private static String argument(String script, String fn) {
		int i = script.indexOf(fn + "(");
		if (i < 0) {
			return null;
		}
		i += fn.length() + 1;
		char quote = script.charAt(i);
		if (quote != '\'' && quote != '"') {
			return script.substring(i, script.indexOf(')', i)).trim();
		}
		StringBuilder value = new StringBuilder();
		for (i++; script.charAt(i) != quote; i++) {
			value.append(script.charAt(i) == '\\' ? script.charAt(++i) : script.charAt(i));
		}
		return value.toString();
	}

	private void reassign(JSONObject task, String toUser) {
		task.put("previousOwner", task.get("owner"));
		task.put("owner", toUser);
	}

	private void complete(JSONObject task) {
		if (FINISHED.equals(task.getString("state"))) {
			throw new Fault(400, "task " + task.getString("tkiid") + " is already finished");
		}
		task.put("state", FINISHED).put("status", "Closed");
	}

	private String requireState(String current, String expected, String next) {
		if (!current.equals(expected)) {
			throw new Fault(400, "process instance is " + current + ", not " + expected);
		}
		return next;
	}

	/** j_security_check: a right login answers 302 with the login cookies, a wrong one a page saying so. */
	private void login(String target, HttpServletRequest req, HttpServletResponse res) throws IOException {
		String name = req.getParameter("j_username");
		if (!known(name, req.getParameter("j_password"))) {
			send(res, 200, "text/html", "<html><body>Error: user " + name + " cannot be authenticated.</body></html>");
			return;
		}
		String token = UUID.randomUUID().toString();
		logins.put(token, name);
		res.addHeader("Set-Cookie", "LtpaToken2=" + token + "; Path=/");
		res.addHeader("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
		res.setHeader("Location", target.substring(0, target.lastIndexOf('/') + 1));
		res.setStatus(302);
	}

	/** The coach page of a task, for the user of the login cookie when that user owns the task. */
	private void coach(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String user = cookieUser(req);
		if (user == null) {
			throw new Fault(401, "login required");
		}
		JSONObject task = find("tasks", param(req, "taskId"));
		if (!user.equals(task.getString("owner"))) {
			throw new Fault(403, "tm_task_not_owned: task " + task.getString("tkiid") + " is not owned by " + user);
		}
		send(res, 200, "text/html", "<html><head><title>Coach: " + task.getString("name") + "</title></head><body><h1>"
				+ task.getString("name") + "</h1><p>Task " + task.getString("tkiid") + " of process instance "
				+ task.getString("piid") + ", owner " + user + "</p></body></html>");
	}

	/** HTTP Basic (Base64 of the GBK bytes) of a known user, or a login cookie issued here. */
	private void authenticate(HttpServletRequest req) {
		String auth = req.getHeader("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), Charset.forName("GBK")).split(":", 2);
			if (credentials.length == 2 && known(credentials[0], credentials[1])) {
				return;
			}
		}
		if (cookieUser(req) == null) {
			throw new Fault(401, "user is not authenticated");
		}
	}

	private boolean known(String name, String password) {
		return name != null && password != null && password.equals(users.optString(name, null));
	}

	private String cookieUser(HttpServletRequest req) {
		for (Cookie cookie : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
			if ("LtpaToken2".equals(cookie.getName()) && logins.containsKey(cookie.getValue())) {
				return logins.get(cookie.getValue());
			}
		}
		return null;
	}

	private String user(String name) {
		if (!users.has(name)) {
			throw new Fault(400, "user not found: " + name);
		}
		return name;
	}

	private JSONObject find(String kind, String id) {
		JSONObject found = state.getJSONObject(kind).optJSONObject(id);
		if (found == null) {
			throw new Fault(400, kind + " not found: " + id);
		}
		return found;
	}

	private JSONObject model(String bpdId, String snapshotId) {
		return find("models", bpdId + "@" + snapshotId);
	}

	/** Checks that the snapshot exists, in the given app or (app null) in any. */
	private void snapshot(JSONObject app, String snapshotId) {
		for (String id : state.getJSONObject("processApps").keySet()) {
			JSONObject each = state.getJSONObject("processApps").getJSONObject(id);
			for (Object snapshot : each.getJSONArray("snapshots")) {
				if ((app == null || app == each) && ((JSONObject) snapshot).getString("ID").equals(snapshotId)) {
					return;
				}
			}
		}
		throw new Fault(400, "snapshot not found: " + snapshotId);
	}

	private static String param(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		if (value == null || value.isEmpty()) {
			throw new Fault(400, "missing parameter: " + name);
		}
		return value;
	}

	private static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new Fault(400, "invalid JSON: " + text);
		}
	}

	private static void send(HttpServletResponse res, int code, String contentType, String body) throws IOException {
		res.setStatus(code);
		res.setContentType(contentType + ";charset=UTF-8");
		res.getWriter().write(body);
	}

	static class Fault extends RuntimeException {
		final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
