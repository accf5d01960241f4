package com.dorrerio.obbebex.service;

import static org.junit.Assert.assertEquals;

import com.dorrerio.obbebex.app.NvApplication;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;
import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The setup requests go to the head of the service's queue in the order ACCOUNTLOGIN, CONFIGREQ,
 * SESSIONINFO, ahead of everything else; a head that sends nothing does not hold the queue; queued
 * requests move to a new session.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

	@After
	public void tearDown() {
		// Each service's onCreate queues the login afresh, as in a new process.
		NvApplication.setSendConfig(true);
		ObbeBexConfigManager.getInstance().setNvConfig(new ObbeBexConfig());
	}

	@Test
	public void setupRequestsGoAheadInFixedOrder() throws Exception {
		// No auth URL is set here, so the login that onCreate queues stays at the head.
		NvBackGroundService service = Robolectric.buildService(NvBackGroundService.class).create().get();

		// Without a session, a record waits behind a session info put in front of it.
		service.addRequest(request(NvRequest.REQCODE.TRACELOGS, new NvRequest.ReqData.TraceLogsData()));
		assertEquals("[ACCOUNTLOGIN, SESSIONINFO, TRACELOGS]", codes(service));

		service.addRequestInFront(request(NvRequest.REQCODE.CONFIGREQ, new NvRequest.ReqData.ConfigRequest()));
		assertEquals("[ACCOUNTLOGIN, CONFIGREQ, SESSIONINFO, TRACELOGS]", codes(service));

		service.addRequestInFront(request(NvRequest.REQCODE.SESSIONINFO, new NvRequest.ReqData.SessionInfo()));
		assertEquals("[ACCOUNTLOGIN, CONFIGREQ, SESSIONINFO, SESSIONINFO, TRACELOGS]", codes(service));

		service.addRequestInFront(request(NvRequest.REQCODE.ACCOUNTLOGIN, new NvRequest.ReqData.AccountLogin()));
		assertEquals("[ACCOUNTLOGIN, ACCOUNTLOGIN, CONFIGREQ, SESSIONINFO, SESSIONINFO, TRACELOGS]", codes(service));
	}

	@Test
	public void headThatSendsNothingDoesNotHoldTheQueue() throws Exception {
		// No auth URL is set, so the login that onCreate queues stays SERVICING without a client.
		NvBackGroundService service = Robolectric.buildService(NvBackGroundService.class).create().get();
		queue(service).peek().ts -= 21000;
		service.addRequestInFront(request(NvRequest.REQCODE.SESSIONINFO, new NvRequest.ReqData.SessionInfo()));
		assertEquals("[SESSIONINFO]", codes(service));

		// A page dump without its bitmap fails before anything is sent: it is dropped at once.
		queue(service).clear();
		NvApplication.getApp().setSessId(new BigInteger("42"));
		ObbeBexConfigManager.getInstance().getConfig().setBeacon_url("http://localhost/beacon");
		service.addRequest(request(NvRequest.REQCODE.PAGEDUMP, new NvRequest.ReqData.PageDumpData()));
		assertEquals("[]", codes(service));
	}

	@Test
	public void queuedRequestsMoveToTheNewSession() throws Exception {
		NvBackGroundService service = Robolectric.buildService(NvBackGroundService.class).create().get();
		NvApplication.getApp().setSessId(new BigInteger("42"));
		NvApplication.setpageInstance(3);

		// Every record of a batch gets the new sid and page instance; its other fields stay.
		NvRequest.ReqData.UserActionQueueData ua = new NvRequest.ReqData.UserActionQueueData();
		ua.setData("7|5|1|250|0|2|button1|1|Buy|Button||10|20|400|200|v||||-1||\n");
		service.assignUpdatedSid(request(NvRequest.REQCODE.USERACTIONQUEUE, ua));
		assertEquals("42|5|3|250|0|2|button1|1|Buy|Button||10|20|400|200|v||||-1||\n", ua.getData());
		NvRequest.ReqData.EventRequestQueueData ev = new NvRequest.ReqData.EventRequestQueueData();
		ev.setData("7|5|1|10|Checkout|{\"k\":\"v\"}\n7|5|1|12|customMetrics|{\"m\":\"1|2\"}\n");
		service.assignUpdatedSid(request(NvRequest.REQCODE.APIEVENTQUEUE, ev));
		assertEquals("42|5|3|10|Checkout|{\"k\":\"v\"}\n42|5|3|12|customMetrics|{\"m\":\"1|2\"}\n", ev.getData());

		// Of the old session's requests, those of the head's page are kept, the others dropped.
		Queue<NvRequest> q = queue(service);
		q.clear();
		q.add(request(NvRequest.REQCODE.APIEVENT, at(new NvRequest.ReqData.EventRequest(), "7", 2)));
		q.add(request(NvRequest.REQCODE.USERACTION, at(new NvRequest.ReqData.UserActionData(), "7", 1)));
		q.add(request(NvRequest.REQCODE.PAGEDUMP, at(new NvRequest.ReqData.PageDumpData(), "42", 3)));
		service.processPreviousRequests();
		assertEquals("[APIEVENT, PAGEDUMP]", codes(service));
		assertEquals(new BigInteger("42"), q.peek().getReqData().getSessionId());
	}

	private static NvRequest.ReqData at(NvRequest.ReqData data, String sid, int pageInstance) {
		data.setSessionId(new BigInteger(sid));
		data.setPageInstance(pageInstance);
		return data;
	}

	private static NvRequest request(NvRequest.REQCODE code, NvRequest.ReqData data) {
		NvRequest r = new NvRequest();
		r.setReqCode(code);
		r.setReqData(data);
		return r;
	}

	private static Queue<NvRequest> queue(NvBackGroundService service) throws Exception {
		Field f = NvBackGroundService.class.getDeclaredField("nvrq");
		f.setAccessible(true);
		return (Queue<NvRequest>) f.get(service);
	}

	private static String codes(NvBackGroundService service) throws Exception {
		List<NvRequest.REQCODE> codes = new ArrayList<NvRequest.REQCODE>();
		for (NvRequest r : queue(service))
			codes.add(r.reqCode);
		return codes.toString();
	}
}
