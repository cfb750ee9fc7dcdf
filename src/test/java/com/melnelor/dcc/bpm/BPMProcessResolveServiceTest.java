/*
 * Tests listNextActivity by storing small process models as ProcessDocument rows and asking which
 * activities follow a given one. store builds the model JSON from compact strings, saves a
 * document and a revision that points to it, and returns the revision id. next calls the service
 * and formats each result as "id=name". The cases cover stepping into and out of called processes,
 * inheriting the parent's snapshot, skipping unknown link targets, loops, and a process that calls
 * itself.
 */
package com.melnelor.dcc.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnelor.dcc.bpm.adapter.BPMProcessItem;
import com.melnelor.dcc.bpm.service.BPMProcessResolveService;
import com.melnelor.dcc.process.dto.WfActivityDTO;
import com.melnelor.dcc.process.entity.model.ProcessDocument;
import com.melnelor.dcc.process.entity.model.ProcessRevision;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Next activities of process documents stored in the H2 tables. */
public class BPMProcessResolveServiceTest extends BPMTestSupport {

	@Autowired
	private BPMProcessResolveService resolveService;

	// items "id:type" or "id:type:bpmn2TaskType[:poId[:snapshotId]]", links "from>to"
	private Integer store(String processId, String snapshotId, String items, String links) {
		JSONArray itemArray = new JSONArray();
		for (String spec : items.split(" ")) {
			String[] part = spec.split(":");
			// Every label is "Task " plus the id, so item B comes back as "B=Task B".
			JSONObject item = new JSONObject().put("id", part[0]).put("label", "Task " + part[0]).put("type", part[1]);
			String[] keys = {"bpmn2TaskType", "poId", "snapshotId"};
			// The optional parts map in order onto bpmn2TaskType, poId and snapshotId. For
			// example, "X:activity:CallActivity:25.sub:s1" sets all three, while
			// "A:activity:UserTask" sets only the first.
			for (int i = 2; i < part.length; i++) {
				item.put(keys[i - 2], part[i]);
			}
			itemArray.put(item);
		}
		JSONArray linkArray = new JSONArray();
		for (String link : links.split(" ")) {
			linkArray.put(new JSONObject().put("start", link.split(">")[0]).put("to", link.split(">")[1]));
		}
		JSONObject data = new JSONObject().put("id", processId).put("name", processId).put("items", itemArray).put("links", linkArray);
		ProcessDocument document = new ProcessDocument();
		document.setProcessAppId("2066.test");
		document.setProcessId(processId);
		document.setSnapshotId(snapshotId);
		// Wraps the model in the same status-200 envelope that BPMResponse expects from the
		// server.
		document.setContent(new JSONObject().put("status", "200").put("data", data).toString());
		// The document is saved first so its generated id exists when the revision refers to it.
		baseDao.save(document);
		ProcessRevision revision = new ProcessRevision();
		revision.setProcessDocumentId(document.getId());
		baseDao.save(revision);
		return revision.getId();
	}

	private List<String> next(Integer revisionId, String activityId) {
		List<String> names = new ArrayList<String>();
		for (WfActivityDTO activity : resolveService.listNextActivity(revisionId, activityId)) {
			names.add(activity.getWfActivityId() + "=" + activity.getWfactivityName());
		}
		return names;
	}

	@Test
	public void walksIntoAndOutOfALinkedSubProcess() {
		store("25.sub", "s1", "s:start B:activity:UserTask e:end", "s>B B>e");
		Integer revision = store("25.main", "s1",
				"s:start g:gateway A:activity:UserTask X:activity:" + BPMProcessItem.CALL_ACTIVITY + ":25.sub:s1 C:activity:UserTask e:end",
				"s>g g>A A>X X>C C>e");
		// From A the next item is X, a call activity, so the walk enters 25.sub at its start and
		// reports B.
		assertEquals("[B=Task B]", next(revision, "A").toString());
		// B lies in the called process; after that process ends, the walk returns to X's
		// successor, C.
		assertEquals("[C=Task C]", next(revision, "B").toString());
		assertTrue(next(revision, "unknown").isEmpty());
	}

	@Test
	public void walksThroughEmptySubProcessesWithTheParentsSnapshotAndSkipsMissingItems() {
		store("25.inner", "s2", "s:start B:activity:UserTask e:end", "s>B B>e");
		store("25.empty", "s2", "s:start e:end", "s>e");
		Integer revision = store("25.outer", "s2", "A:activity:UserTask X:activity:" + BPMProcessItem.CALL_ACTIVITY
				+ ":25.inner Y:activity:" + BPMProcessItem.CALL_ACTIVITY + ":25.empty C:activity:UserTask",
				"A>X A>ghost X>Y Y>C");
		// X names 25.inner without a snapshot, yet its B is found using the outer snapshot s2. The
		// link to ghost, which is not an item, adds nothing.
		assertEquals("[B=Task B]", next(revision, "A").toString());
		// After B the walk leaves 25.inner and passes through 25.empty, whose start leads straight
		// to its end, to reach C.
		assertEquals("[C=Task C]", next(revision, "B").toString());
	}

	@Test
	public void endsAtLoopsAndAtASubProcessThatCallsItsOwnProcess() {
		Integer loop = store("25.loop", "s3", "A:activity:UserTask g:gateway h:activity:ScriptTask C:activity:UserTask", "A>g g>h h>g g>C");
		// The cycle g>h>g does not repeat forever, and the script task h does not appear in the
		// result; only C does.
		assertEquals("[C=Task C]", next(loop, "A").toString());
		store("25.part", "s3", "s:start B:activity:UserTask e:end", "s>B B>e");
		Integer self = store("25.self", "s3", "X:activity:" + BPMProcessItem.CALL_ACTIVITY + ":25.self Y:activity:"
				+ BPMProcessItem.CALL_ACTIVITY + ":25.part C:activity:UserTask", "Y>C");
		// B is reached through Y's call into 25.part, and leaving it leads to C. Because X calls
		// 25.self, the lookup must not recurse without end.
		assertEquals("[C=Task C]", next(self, "B").toString());
		assertTrue(next(self, "unknown").isEmpty());
	}
}
