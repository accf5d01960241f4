package com.dorrerio.obbebex.service;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The setup requests go to the head of the service's queue in the order ACCOUNTLOGIN, CONFIGREQ,
 * SESSIONINFO, ahead of everything else.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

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

	private static NvRequest request(NvRequest.REQCODE code, NvRequest.ReqData data) {
		NvRequest r = new NvRequest();
		r.setReqCode(code);
		r.setReqData(data);
		return r;
	}

	private static String codes(NvBackGroundService service) throws Exception {
		Field f = NvBackGroundService.class.getDeclaredField("nvrq");
		f.setAccessible(true);
		List<NvRequest.REQCODE> codes = new ArrayList<NvRequest.REQCODE>();
		for (NvRequest r : (Collection<NvRequest>) f.get(service))
			codes.add(r.reqCode);
		return codes.toString();
	}
}
