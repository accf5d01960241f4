package com.dorrerio.obbebex.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;
import com.google.gson.Gson;

/**
 * Holds the capture configuration in force and the run state (RUM on, account authenticated). The
 * config applied last is also kept in shared preferences.
 */
public class ObbeBexConfigManager {

	private static final String SHARED_PREF = "nvTrackerSharedPreference";
	private static ObbeBexConfigManager instance = null;

	private ObbeBexConfig config = new ObbeBexConfig();
	private final NvControl nvControl = new NvControl();

	public static class NvControl {
		private boolean rumEnabled = false;
		private boolean accountAuthenticated = false;

		public boolean isRumEnabled() {
			return rumEnabled;
		}

		public void setRumEnabled(boolean rumEnabled) {
			this.rumEnabled = rumEnabled;
		}

		public boolean isAccountAuthenticated() {
			return accountAuthenticated;
		}

		public void setAccountAuthenticated(boolean accountAuthenticated) {
			this.accountAuthenticated = accountAuthenticated;
		}
	}

	public static synchronized ObbeBexConfigManager getInstance() {
		if (instance == null)
			instance = new ObbeBexConfigManager();
		return instance;
	}

	public ObbeBexConfig getConfig() {
		return config;
	}

	public void setNvConfig(ObbeBexConfig config) {
		this.config = config;
	}

	public NvControl getNvControl() {
		return nvControl;
	}

	/**
	 * The config saved last, or a default config when none has been saved yet.
	 */
	public ObbeBexConfig loadConfigFromSharedPreferences(Context context) {
		String json = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).getString("config", null);
		if (json == null)
			return new ObbeBexConfig();
		return new Gson().fromJson(json, ObbeBexConfig.class);
	}

	public void saveConfigIntoSharedPref(Context context, String json) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).edit();
		editor.putString("config", json);
		editor.commit();
	}

	/**
	 * The Etag of the config fetched last, "" before the first fetch.
	 */
	public String getConfigCheckSum(Application app) {
		return app.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).getString("configMD5", "");
	}
}
