/*
 * Controls RUM capture by toggling flags on the shared ObbeBexConfigManager singleton and driving
 * NvCapture and NvApplication. start disables RUM and clears authentication, records the API key,
 * and may override the auth URL from manifest meta-data before initializing capture. stop disables
 * RUM, clears the config URL, requests that config be sent again and resets the application
 * object. pause and resume only flip the RUM flag.
 */
package com.obbebex.api.rum;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorrerio.obbebex.app.NvApplication;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;
import com.dorrerio.obbebex.app.NvCapture;
import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;

public class NvAPIControl {
	
	protected void start(Activity activity, String apiKey){
		ObbeBexConfigManager rumConfigmgr = ObbeBexConfigManager.getInstance();
		rumConfigmgr.getNvControl().setRumEnabled(false);
		rumConfigmgr.getNvControl().setAccountAuthenticated(false);
		NvApplication.getApp().setApiKey(apiKey);
		try {
			ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			// Meta-data may be absent, so a null bundle is handled like a missing nvAuthUrl and
			// the existing auth URL is left unchanged.
			String nvAuthUrl = bundle != null ? bundle.getString("nvAuthUrl") : null;
			if (nvAuthUrl != null) {
				ObbeBexConfig.CAV_RUM_SERVICE_AUTH_URL = bundle.getString("nvAuthUrl");
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Only the override is skipped here; capture is still initialized below.
			e.printStackTrace();
		}
		NvCapture.init(activity, NvApplication.getOrigApp());
	}

	protected void stop() {
		ObbeBexConfigManager rumConfigmgr = ObbeBexConfigManager.getInstance();
		rumConfigmgr.getNvControl().setRumEnabled(false);
		rumConfigmgr.getConfig().setConfig_url(null);
		NvApplication.setSendConfig(true);
		NvCapture.stopCapture(NvApplication.getApp());
		NvApplication.getApp()._init(NvApplication.getApp()); // Setting application object to default values
	}

	protected void pause() {
		ObbeBexConfigManager.getInstance().getNvControl().setRumEnabled(false);
	}

	protected void resume() {
		ObbeBexConfigManager.getInstance().getNvControl().setRumEnabled(true);
	}

	protected boolean isRumEnabled() {
		return ObbeBexConfigManager.getInstance().getNvControl().isRumEnabled();
	}
}
