package com.dorrerio.obbebex.app;

import com.dorrerio.obbebex.service.NvRequest;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports the HTTP request statistics: every queue flush interval of the config, when calls were
 * counted since the last report, an HTTPREQUESTSTAT request goes out as op=monStats.
 */
public class NvMonStat {

	private static Timer timer = null;

	/**
	 * (Re)starts the report timer with the interval of the config in force.
	 */
	public void setUpdatedTimer() {
		long period = Math.max(1, ObbeBexConfigManager.getInstance().getConfig().getDeviceStats().getQueueFlushTime());
		synchronized (NvMonStat.class) {
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					sendStats();
				}
			}, period, period);
		}
	}

	void sendStats() {
		HttpRequestStat stat = HttpRequestStat.getInstance();
		if (!stat.dataUpdated || NvCapture.getActivityMonitor() == null)
			return;
		stat.dataUpdated = false;
		NvRequest req = new NvRequest();
		req.setReqCode(NvRequest.REQCODE.HTTPREQUESTSTAT);
		NvRequest.ReqData.MonStatRequest data = new NvRequest.ReqData.MonStatRequest();
		req.setReqData(data);
		NvApplication app = NvApplication.getApp();
		data.setSessionId(app.getSessId());
		data.setPageId(app.getPageId());
		data.setPageInstance(NvApplication.getpageInstance());
		data.setStatsBuffer(stat.takeStats());
		NvCapture.getActivityMonitor().addRequest(req);
	}
}
