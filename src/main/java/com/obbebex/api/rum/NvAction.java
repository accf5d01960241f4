package com.obbebex.api.rum;

import com.dorrerio.obbebex.app.NvApplication;
import com.dorrerio.obbebex.app.NvCapture;
import com.dorrerio.obbebex.service.NvRequest;

/**
 * A timed action: a transaction, a mark or an action started through the API. Its record goes out
 * as an APIACTION request on op=usertiming.
 */
public class NvAction extends NvRequest.ReqData {

	public static String messageversion = "1";

	/**
	 * The ordinal is sent on the wire.
	 */
	public enum ActionType {
		TRANSACTION, MARK, ACTION
	}

	public enum ACTIVITYLIFEEVENT {
		CREATE, START, RESUME, PAUSE, STOP, DESTROY
	}

	/**
	 * Gson writes it as the action data of a lifecycle mark.
	 */
	public static class ActivityTiming {
		String actName;
		ACTIVITYLIFEEVENT lifeEvent;
		int pageInstance;
		long ts;

		public void setActName(String actName) {
			this.actName = actName;
		}

		public void setLifeEvent(ACTIVITYLIFEEVENT lifeEvent) {
			this.lifeEvent = lifeEvent;
		}

		public void setPageInstance(int pageInstance) {
			this.pageInstance = pageInstance;
		}

		public void setTs(long ts) {
			this.ts = ts;
		}
	}

	/**
	 * The transaction started last and not yet ended.
	 */
	private static NvAction activeTxn = null;

	private String actionName;
	private String actionData;
	private ActionType type;
	private long ts;
	private long duration;
	private String FF1 = "";
	private String FFS1 = "";

	public static NvAction startAction(String name, String data, long ts) {
		NvAction action = new NvAction();
		action.actionName = name;
		action.actionData = data;
		action.ts = ts;
		action.type = ActionType.ACTION;
		return action;
	}

	static NvAction startTransaction(String name, String data) {
		NvAction action = startAction(name, data, System.currentTimeMillis());
		action.type = ActionType.TRANSACTION;
		activeTxn = action;
		return action;
	}

	static void setMark(String name) {
		NvAction action = startAction(name, "{}", System.currentTimeMillis());
		action.type = ActionType.MARK;
		action.send();
	}

	public static NvAction getActivePageNavigationTxn() {
		return activeTxn;
	}

	public void endTransaction(String data) {
		endTransaction(data, 0);
	}

	/**
	 * Ends the action now, less idleMs: the time spent waiting for the end to be noticed.
	 */
	public void endTransaction(String data, long idleMs) {
		duration = Math.max(0, System.currentTimeMillis() - idleMs - ts);
		actionData = data;
		if (activeTxn == this)
			activeTxn = null;
		send();
	}

	private void send() {
		NvApplication app = NvApplication.getApp();
		setSessionId(app.getSessId());
		setPageId(app.getPageId());
		setPageInstance(NvApplication.getpageInstance());
		NvRequest req = new NvRequest();
		req.setReqCode(NvRequest.REQCODE.APIACTION);
		req.setReqData(this);
		NvCapture.getActivityMonitor().addRequest(req);
	}

	public void setType(ActionType type) {
		this.type = type;
	}

	public ActionType getType() {
		return type;
	}

	public long getTs() {
		return ts;
	}

	public String getActionData() {
		return actionData;
	}

	public String getActionName() {
		return actionName;
	}

	public long getDuration() {
		return duration;
	}

	public String getFF1() {
		return FF1;
	}

	public String getFFS1() {
		return FFS1;
	}
}
