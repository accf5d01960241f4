/*
 * Gathers session details from the Android context, Build constants and system services, and maps
 * readable values to numeric ids through NvMetadata. That metadata is loaded from the assets and
 * merged with any application entries saved in shared preferences. sendSessionInfoNow fills the
 * SessionInfo payload and also stores screen size, OS version, carrier, connection type and
 * application ids on NvApplication. sendSessionInfo then queues the result with the background
 * service when one exists, or with the activity monitor otherwise. Location comes from the default
 * locale and is refined by the last network fix and a reverse geocode when coarse location
 * permission is granted.
 */
package com.dorrerio.obbebex.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dorrerio.obbebex.pojo.config.MdApp;
import com.dorrerio.obbebex.pojo.config.NvMetadata;
import com.dorrerio.obbebex.service.NvBackGroundService;
import com.dorrerio.obbebex.service.NvRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Builds the SESSIONINFO request: device, application, network and location data, with the ids
 * the metadata gives them.
 */
public class NvSessionInfo {

	private final Context context;

	public NvSessionInfo(Context context) {
		this.context = context;
	}

	/**
	 * Builds the request and queues it at the service's head.
	 */
	public void sendSessionInfo() throws JSONException, IOException {
		NvRequest req = sendSessionInfoNow();
		NvBackGroundService service = NvActivityLifeCycleMonitor.getService();
		// Without a service the request goes to the activity monitor, which exists only after
		// NvCapture.init has run.
		if (service != null)
			service.addRequest(req);
		else
			NvCapture.getActivityMonitor().addRequest(req);
	}

	/**
	 * Builds the request, and keeps what later beacons carry (screen, platform, OS version,
	 * carrier, connection type, application ids) on NvApplication.
	 */
	public NvRequest sendSessionInfoNow() throws JSONException, IOException {
		NvApplication app = NvApplication.getApp();
		NvMetadata md = new NvMetadata(NvAssets.getMetaData());
		// Applications the server has given ids to since, kept by NvBackGroundService.updateMetadata.
		String storedApps = context.getSharedPreferences("nvTrackerSharedPreference", Context.MODE_PRIVATE).getString("app", "");
		if (!storedApps.equals("")) {
			Map<String, MdApp> apps = new Gson().fromJson(storedApps, new TypeToken<HashMap<String, MdApp>>() {}.getType());
			// Stored entries overwrite asset entries that have the same key, so ids saved later
			// take precedence.
			md.app.putAll(apps);
		}

		NvRequest.ReqData.SessionInfo si = new NvRequest.ReqData.SessionInfo();
		si.setSessionId(app.getSessId());
		si.setPageId(app.getPageId());
		si.setPageInstance(NvApplication.getpageInstance());

		PackageManager pm = context.getPackageManager();
		si.applicationName = pm.getApplicationLabel(context.getApplicationInfo()).toString();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			si.applicationVersion = pi.versionName;
			si.dinfo.versioncode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			si.applicationVersion = "";
		}
		si.mobileappversion = si.applicationVersion;
		si.dinfo.versionname = si.applicationVersion;
		si.applicationid = md.getApplicationId(si.applicationName);
		// The version id lookup takes the application id, so the application id must be resolved
		// first.
		si.applicationversionid = md.getApplicationVersionId(si.applicationVersion, si.applicationid);
		app.setApplicationId(si.applicationid);
		app.setApplicationVersionId(si.applicationversionid);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		app.setScreenWidth(dm.widthPixels);
		app.setScreenHeight(dm.heightPixels);
		si.dinfo.screenwidth = dm.widthPixels;
		si.dinfo.screenheight = dm.heightPixels;
		// A screen id is found by matching "widthxheight": a 1080 by 1920 display matches an entry
		// whose value is "1080x1920", and that entry's key must parse as an integer. Without a
		// match, screenid keeps its prior value.
		for (Map.Entry<String, String> screen : md.screen.entrySet()) {
			if (screen.getValue().equals(dm.widthPixels + "x" + dm.heightPixels))
				si.screenid = Integer.parseInt(screen.getKey());
		}
		PixelFormat format = new PixelFormat();
		PixelFormat.getPixelFormatInfo(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getPixelFormat(), format);
		si.monitorcolordepth = format.bitsPerPixel;
		si.monitorpixeldepth = dm.densityDpi;
		// A smallest width of 600dp or more, for example 800dp, reports Tablet; 360dp reports
		// Mobile.
		si.devicetype = context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "Tablet" : "Mobile";

		NvApplication.setPlatform("Android");
		si.platform = NvApplication.getPlatform();
		app.setMobileOSVersion(Build.VERSION.RELEASE);
		si.mobileosversion = Build.VERSION.RELEASE;
		si.useragent = System.getProperty("http.agent");
		si.browserlanguage = Locale.getDefault().toString();
		si.browserid = app.getBrowserid();
		si.accesstype = app.getAccesstype();

		si.deviceManufacturer = Build.MANUFACTURER;
		si.deviceModel = Build.MODEL;
		si.devicemanufacturerid = md.getDeviceManufacturerId(Build.MANUFACTURER);
		si.devicemodelid = md.getDeviceModelId(si.devicemanufacturerid, Build.MODEL);
		// Ids the server gave this device in an earlier session info answer.
		if (si.devicemanufacturerid == -1)
			si.devicemanufacturerid = app.getDeviceManufactureId();
		if (si.devicemodelid == -1)
			si.devicemodelid = app.getDeviceModelId();
		si.dinfo.device = Build.DEVICE;
		si.dinfo.model = Build.MODEL;
		si.dinfo.brand = Build.BRAND;
		si.dinfo.display = Build.DISPLAY;
		si.dinfo.manufacturer = Build.MANUFACTURER;
		si.dinfo.product = Build.PRODUCT;
		si.dinfo.release = Build.VERSION.RELEASE;
		si.dinfo.api = Build.VERSION.SDK_INT;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service or a null operator name becomes "", so the carrier lookup
		// always gets a non-null name.
		String carrier = tm != null && tm.getNetworkOperatorName() != null ? tm.getNetworkOperatorName() : "";
		si.mobilecarrierid = md.getCarrierId(new String[] {carrier});
		app.setMobileCarrierId(si.mobilecarrierid);

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active; the type name "" is then looked
		// up.
		si.connectiontypeid = md.getConnectionTypeId(ni != null && ni.getTypeName() != null ? ni.getTypeName() : "");
		app.setConnectionTypeId(si.connectiontypeid);

		// The location fields must be filled first: the geo id comes from the country name, and
		// the location id lookup needs that geo id.
		fillLocation(si.linfo);
		si.geoid = md.getGeoId(si.linfo.countryName);
		si.locationid = md.getLocationId(context, si.geoid, si.linfo.countryName, si.linfo.city);

		NvRequest req = new NvRequest();
		req.setReqCode(NvRequest.REQCODE.SESSIONINFO);
		req.setReqData(si);
		return req;
	}

	/**
	 * The device's country, and with location permission its last known place.
	 */
	private void fillLocation(NvRequest.ReqData.SessionInfo.LocationInfo linfo) {
		// These locale values remain when permission is missing, no fix is cached or geocoding
		// returns no address.
		linfo.countryCode = Locale.getDefault().getCountry();
		linfo.countryName = Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return;
		try {
			// Reads only the network provider's cached fix; no new location is requested.
			Location loc = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc == null)
				return;
			linfo.latitude = loc.getLatitude() + "";
			linfo.longitude = loc.getLongitude() + "";
			// Asks for at most one address. An exception here is caught below, and latitude and
			// longitude stay as already set.
			List<Address> addresses = new Geocoder(context, Locale.ENGLISH).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address a = addresses.get(0);
				linfo.city = a.getLocality() != null ? a.getLocality() : "";
				linfo.state = a.getAdminArea() != null ? a.getAdminArea() : "";
				// The geocoded address's country replaces the locale-derived values.
				linfo.countryCode = a.getCountryCode();
				linfo.countryName = a.getCountryName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
