package com.dorrerio.obbebex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;
import com.dorrerio.obbebex.service.NvRequest;

import java.util.List;

/**
 * Takes a screenshot of an activity's window, with the views marked sensitive blacked out, and
 * queues it as a PAGEDUMP request. Nothing is taken while the config's pagedump_mode is disabled.
 */
public class NvPageDump {

	public void savePageDump(Activity act, String pageName, boolean incrementSnapShot) {
		int mode = ObbeBexConfigManager.getInstance().getConfig().getPagedump_mode();
		if (act == null || mode == ObbeBexConfig.PAGEDUMP_DISABLE)
			return;
		View root = act.getWindow().getDecorView().getRootView();
		if (root.getWidth() <= 0 || root.getHeight() <= 0)
			return;

		Bitmap bmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmap);
		root.draw(canvas);
		blackout(act, root, canvas);

		NvApplication app = NvApplication.getApp();
		if (incrementSnapShot)
			app.incrementSnapShotInstance();
		NvRequest req = new NvRequest();
		req.setReqCode(NvRequest.REQCODE.PAGEDUMP);
		NvRequest.ReqData.PageDumpData pd = new NvRequest.ReqData.PageDumpData();
		req.setReqData(pd);
		pd.setSessionId(app.getSessId());
		pd.setPageId(app.getPageId());
		pd.setPageInstance(NvApplication.getpageInstance());
		pd.setSnapShotInstance(app.getSnapShotInstance());
		pd.setCaptureFlag(mode);
		pd.setBmap(bmap);
		NvCapture.getActivityMonitor().addRequest(req);
	}

	/**
	 * Paints every view of the monitor's blackout list black, where it sits in the window.
	 */
	private void blackout(Activity act, View root, Canvas canvas) {
		List<Integer> ids = NvCapture.getActivityMonitor().getBlackoutViewList();
		if (ids == null)
			return;
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		int[] rootLoc = new int[2];
		root.getLocationInWindow(rootLoc);
		for (Integer id : ids) {
			View v = act.findViewById(id);
			if (v == null || v.getVisibility() != View.VISIBLE)
				continue;
			int[] loc = new int[2];
			v.getLocationInWindow(loc);
			int left = loc[0] - rootLoc[0];
			int top = loc[1] - rootLoc[1];
			canvas.drawRect(left, top, left + v.getWidth(), top + v.getHeight(), paint);
		}
	}
}
