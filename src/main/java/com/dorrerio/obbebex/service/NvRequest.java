/*
 * Models one request as a code from REQCODE plus one ReqData payload. Each nested subclass of
 * ReqData holds the fields of one record kind on top of the shared session id, page id and page
 * instance. Every setter here only assigns its argument; none validates, copies or formats it.
 * Version strings live in static fields, one per declaring class, so a change to one affects every
 * instance of that class but no other class. Many getters are package-private, so only code in
 * this package can read those values back.
 */
package com.dorrerio.obbebex.service;

import android.graphics.Bitmap;

import java.math.BigInteger;
import java.util.Map;

/**
 * One unit of work for NvBackGroundService: a request code, its data and the service's own
 * bookkeeping (status, stamp, the HTTP task that carries it).
 */
public class NvRequest {

	/**
	 * Unlike UAEVENTTYPE, these constants carry no explicit values: their only numbers are their
	 * ordinals, from ACCOUNTLOGIN at 0 to TRACELOGS at 12.
	 */
	public enum REQCODE {
		ACCOUNTLOGIN, CONFIGREQ, SESSIONINFO, USERACTION, APIEVENT, APIACTION, USERACTIONQUEUE,
		APIEVENTQUEUE, APIACTIONQUEUE, HTTPREQUESTMONITOR, HTTPREQUESTSTAT, PAGEDUMP, TRACELOGS
	}

	/**
	 * Package-private, so only code in this package can read or assign these three states; nothing
	 * in this class moves a request between them.
	 */
	enum Status {
		PENDING, SERVICING, DONE
	}

	/**
	 * Null until setReqCode runs, because the field has no initializer.
	 */
	REQCODE reqCode;
	/**
	 * A new request starts with a null status, not PENDING, until something assigns it.
	 */
	Status status;
	/**
	 * Defaults to 0; no method of this class assigns it.
	 */
	long ts;
	/**
	 * Defaults to false; no method of this class assigns it.
	 */
	boolean fromBacklogQueue;
	/**
	 * Holds the caller's payload object itself, so later changes to that object show through this
	 * request.
	 */
	ReqData reqData;
	/**
	 * Null until setNvHttpClient runs; only package code can attach or read it.
	 */
	private NvHttpClient nvHttpClient;

	public void setReqCode(REQCODE reqCode) {
		this.reqCode = reqCode;
	}

	/**
	 * The setter is public but this getter is package-private, so code outside the package can set
	 * the code but not read it back.
	 */
	REQCODE getReqCode() {
		return reqCode;
	}

	public void setReqData(ReqData reqData) {
		this.reqData = reqData;
	}

	public ReqData getReqData() {
		return reqData;
	}

	void setNvHttpClient(NvHttpClient nvHttpClient) {
		this.nvHttpClient = nvHttpClient;
	}

	NvHttpClient getNvHttpClient() {
		return nvHttpClient;
	}

	/**
	 * Session, page id and page instance that every record carries.
	 */
	public static abstract class ReqData {
		/**
		 * Static and not final, so this one value is shared by every payload of every subclass; no
		 * subclass declares a field of this name.
		 */
		static String protocolversion = "1";

		/**
		 * Null until setSessionId runs; unlike the int page fields, there is no numeric default.
		 */
		BigInteger sessionId;
		/**
		 * Both page fields default to 0 until set.
		 */
		int pageId;
		int pageInstance;

		/**
		 * Wire codes of the user action types, written as field 5 of a user action record.
		 */
		public enum UAEVENTTYPE {
			/**
			 * Only numVal is the wire code and it is not the ordinal: CLICK.ordinal() is 0 but
			 * getNumVal() gives 2, and RESOURCES gives 9 against ordinal 7. No constant has value
			 * 0 or 1.
			 */
			CLICK(2), LONGPRESS(3), DOUBLETAP(4), SCROLL(5), CHANGE(6), ORIENTATIONCHANGE(7), APIUA(8), RESOURCES(9);

			/**
			 * Final and set once by the constructor, so each constant's code is fixed.
			 */
			private final int numVal;

			UAEVENTTYPE(int numVal) {
				this.numVal = numVal;
			}

			public int getNumVal() {
				return numVal;
			}
		}

		public BigInteger getSessionId() {
			return sessionId;
		}

		public void setSessionId(BigInteger sessionId) {
			this.sessionId = sessionId;
		}

		public int getPageId() {
			return pageId;
		}

		public void setPageId(int pageId) {
			this.pageId = pageId;
		}

		public int getPageInstance() {
			return pageInstance;
		}

		public void setPageInstance(int pageInstance) {
			this.pageInstance = pageInstance;
		}

		public static class EventRequest extends ReqData {
			/**
			 * A separate static field from the messageversion of the other payload classes, so
			 * changing it here leaves theirs as they are.
			 */
			static String messageversion = "1";
			String evName;
			/**
			 * Defaults to 0 until setTimestamp runs.
			 */
			long timestamp;
			/**
			 * A raw Map, so keys and values of any type can be stored without compile-time checks;
			 * the map object is held by reference, not copied.
			 */
			Map prop;
			String miscData;

			public void setEvName(String evName) {
				this.evName = evName;
			}

			String getEvName() {
				return evName;
			}

			public void setTimestamp(long timestamp) {
				this.timestamp = timestamp;
			}

			long getTimestamp() {
				return timestamp;
			}

			public void setProp(Map prop) {
				this.prop = prop;
			}

			Map getProp() {
				return prop;
			}

			public void setMiscData(String miscData) {
				this.miscData = miscData;
			}

			String getMiscData() {
				return miscData;
			}
		}

		/**
		 * A batch of formatted records joined into one body.
		 */
		static class QueueData extends ReqData {
			/**
			 * The whole batch as one String; null until setData runs.
			 */
			String data;

			void setData(String data) {
				this.data = data;
			}

			String getData() {
				return data;
			}
		}

		/**
		 * Adds no members; it differs from QueueData only by its type.
		 */
		static class EventRequestQueueData extends QueueData {
		}

		/**
		 * Adds no members; it differs from QueueData only by its type.
		 */
		static class NvActionQueueData extends QueueData {
		}

		static class UserActionQueueData extends QueueData {
			/**
			 * Of the three queue kinds, only this one declares its own message version.
			 */
			static String messageversion = "1";
		}

		/**
		 * HTTP request statistics, sent as op=monStats.
		 */
		public static class MonStatRequest extends ReqData {
			/**
			 * Null until setStatsBuffer runs.
			 */
			String statsBuffer;

			public void setStatsBuffer(String statsBuffer) {
				this.statsBuffer = statsBuffer;
			}

			String getStatsBuffer() {
				return statsBuffer;
			}
		}

		public static class NvHttpRequestInfo extends ReqData {
			static String messageversion = "1";
			String url;
			/**
			 * An int that defaults to 0 until setStatuscode runs, so an unset request reads as
			 * code 0.
			 */
			int statuscode;
			String method;
			/**
			 * Both long counters default to 0 until set.
			 */
			long bytetransferred;
			long responsetime;
			long timestamp;
			String ff1;
			String jsonString;
			String flowPathInstance;
			String correlationId;
			/**
			 * Kept as a String, unlike the numeric fields above, so it is stored and returned as
			 * text.
			 */
			String exceptionCount;

			public void setUrl(String url) {
				this.url = url;
			}

			String getUrl() {
				return url;
			}

			public void setStatuscode(int statuscode) {
				this.statuscode = statuscode;
			}

			int getStatuscode() {
				return statuscode;
			}

			public void setMethod(String method) {
				this.method = method;
			}

			String getMethod() {
				return method;
			}

			public void setBytetransferred(long bytetransferred) {
				this.bytetransferred = bytetransferred;
			}

			long getBytetransferred() {
				return bytetransferred;
			}

			public void setResponsetime(long responsetime) {
				this.responsetime = responsetime;
			}

			long getResponsetime() {
				return responsetime;
			}

			public void setTimestamp(long timestamp) {
				this.timestamp = timestamp;
			}

			long getTimestamp() {
				return timestamp;
			}

			public void setFf1(String ff1) {
				this.ff1 = ff1;
			}

			String getFf1() {
				return ff1;
			}

			public void setJsonString(String jsonString) {
				this.jsonString = jsonString;
			}

			String getJsonString() {
				return jsonString;
			}

			public void setFlowPathInstance(String flowPathInstance) {
				this.flowPathInstance = flowPathInstance;
			}

			String getFlowPathInstance() {
				return flowPathInstance;
			}

			public void setCorrelationId(String correlationId) {
				this.correlationId = correlationId;
			}

			String getCorrelationId() {
				return correlationId;
			}

			public void setExceptionCount(String exceptionCount) {
				this.exceptionCount = exceptionCount;
			}

			String getExceptionCount() {
				return exceptionCount;
			}
		}

		/**
		 * A screenshot of the current page; captureFlag is the config's pagedump_mode.
		 */
		public static class PageDumpData extends ReqData {
			static String messageversion = "1";
			/**
			 * Holds the Bitmap object itself; this class neither copies nor recycles it, so its
			 * pixels stay reachable as long as this payload is.
			 */
			Bitmap bmap;
			/**
			 * Defaults to 0 until setCaptureFlag runs.
			 */
			int captureFlag;
			/**
			 * Defaults to 0 until set.
			 */
			int snapShotInstance;

			public void setBmap(Bitmap bmap) {
				this.bmap = bmap;
			}

			Bitmap getBmap() {
				return bmap;
			}

			public void setCaptureFlag(int captureFlag) {
				this.captureFlag = captureFlag;
			}

			int getCaptureFlag() {
				return captureFlag;
			}

			public void setSnapShotInstance(int snapShotInstance) {
				this.snapShotInstance = snapShotInstance;
			}

			int getSnapShotInstance() {
				return snapShotInstance;
			}
		}

		/**
		 * Device, application and location data of a session. NvSessionInfo fills the public
		 * fields.
		 */
		public static class SessionInfo extends ReqData {
			static String messageversion = "1";
			/**
			 * The numeric ids start at -1, while the two depths and donottrack below start at the
			 * int default of 0.
			 */
			public int applicationid = -1;
			public int applicationversionid = -1;
			public int browserid = -1;
			public int screenid = -1;
			public int accesstype = -1;
			public int monitorcolordepth;
			public int monitorpixeldepth;
			/**
			 * These strings start null, except browserplugin and browsercname, which start empty.
			 */
			public String platform;
			public String useragent;
			public String browserlanguage;
			public String browserplugin = "";
			public String browsercname = "";
			public int donottrack;
			public String devicetype;
			public String mobileappversion;
			public String mobileosversion;
			public int devicemanufacturerid = -1;
			public int devicemodelid = -1;
			public int mobilecarrierid = -1;
			public int connectiontypeid = -1;
			public int geoid = -1;
			public int locationid = -1;
			public String applicationName;
			public String applicationVersion;
			public String deviceManufacturer;
			public String deviceModel;
			/**
			 * Both nested holders are created with each SessionInfo, so getDinfo and getLinfo
			 * return an object unless a caller assigns null to these public fields.
			 */
			public DeviceInfo dinfo = new DeviceInfo();
			public LocationInfo linfo = new LocationInfo();

			public static class DeviceInfo {
				/**
				 * Public fields with package-private getters: outside code writes the fields
				 * directly, and package code reads them through the getters.
				 */
				public String device, model, versionname, brand, display, manufacturer, product, release;
				public int screenheight, screenwidth, versioncode, api;

				String getDevice() { return device; }
				String getModel() { return model; }
				String getVersionname() { return versionname; }
				String getBrand() { return brand; }
				String getDisplay() { return display; }
				String getManufacturer() { return manufacturer; }
				String getProduct() { return product; }
				String getRelease() { return release; }
				int getScreenheight() { return screenheight; }
				int getScreenwidth() { return screenwidth; }
				int getVersioncode() { return versioncode; }
				int getApi() { return api; }
			}

			public static class LocationInfo {
				/**
				 * Every location string starts empty rather than null, so an unset place reads as
				 * "".
				 */
				public String city = "", state = "", latitude = "", longitude = "", countryCode = "", countryName = "";

				String getCity() { return city; }
				String getState() { return state; }
				String getLatitude() { return latitude; }
				String getLongitude() { return longitude; }
				String getCountryCode() { return countryCode; }
				String getCountryName() { return countryName; }
			}

			int getApplicationid() { return applicationid; }
			int getApplicationversionid() { return applicationversionid; }
			int getBrowserid() { return browserid; }
			int getScreenid() { return screenid; }
			int getAccesstype() { return accesstype; }
			int getMonitorcolordepth() { return monitorcolordepth; }
			int getMonitorpixeldepth() { return monitorpixeldepth; }
			String getPlatform() { return platform; }
			String getUseragent() { return useragent; }
			String getBrowserlanguage() { return browserlanguage; }
			String getBrowserplugin() { return browserplugin; }
			String getBrowsercname() { return browsercname; }
			int getDonottrack() { return donottrack; }
			String getDevicetype() { return devicetype; }
			String getMobileappversion() { return mobileappversion; }
			String getMobileosversion() { return mobileosversion; }
			int getDevicemanufacturerid() { return devicemanufacturerid; }
			int getDevicemodelid() { return devicemodelid; }
			int getMobilecarrierid() { return mobilecarrierid; }
			int getConnectiontypeid() { return connectiontypeid; }
			int getGeoid() { return geoid; }
			int getLocationid() { return locationid; }
			String getApplicationName() { return applicationName; }
			String getApplicationVersion() { return applicationVersion; }
			String getDeviceManufacturer() { return deviceManufacturer; }
			String getDeviceModel() { return deviceModel; }
			DeviceInfo getDinfo() { return dinfo; }
			LocationInfo getLinfo() { return linfo; }
		}

		public static class TraceLogsData extends ReqData {
			static String messageversion = "1";
			int snapShotInstance;
			/**
			 * A StringBuffer held by reference, so appends made after setTraces also show in this
			 * payload.
			 */
			StringBuffer traces;

			public void setSnapShotInstance(int snapShotInstance) {
				this.snapShotInstance = snapShotInstance;
			}

			public void setTraces(StringBuffer traces) {
				this.traces = traces;
			}

			StringBuffer getTraces() {
				return traces;
			}
		}

		public static class UserActionData extends ReqData {
			long timestamp;
			int duration;
			/**
			 * Null until setEvType runs, so a record without a type has no numVal to read.
			 */
			UAEVENTTYPE evType;
			String id;
			/**
			 * A short, so setIdType needs an explicit cast from an int literal.
			 */
			short idType;
			String elemName;
			String elemType;
			String elemSubType;
			/**
			 * All six geometry ints default to 0 until set.
			 */
			int xpos, ypos, width, height, top, left;
			String value;
			String preValue;
			/**
			 * Both default to 0 until set.
			 */
			int value1, value2;
			String iframeid;

			public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
			long getTimestamp() { return timestamp; }
			public void setDuration(int duration) { this.duration = duration; }
			int getDuration() { return duration; }
			public void setEvType(UAEVENTTYPE evType) { this.evType = evType; }
			UAEVENTTYPE getEvType() { return evType; }
			public void setId(String id) { this.id = id; }
			String getId() { return id; }
			public void setIdType(short idType) { this.idType = idType; }
			short getIdType() { return idType; }
			public void setElemName(String elemName) { this.elemName = elemName; }
			String getElemName() { return elemName; }
			public void setElemType(String elemType) { this.elemType = elemType; }
			String getElemType() { return elemType; }
			public void setElemSubType(String elemSubType) { this.elemSubType = elemSubType; }
			String getElemSubType() { return elemSubType; }
			public void setXpos(int xpos) { this.xpos = xpos; }
			int getXpos() { return xpos; }
			public void setYpos(int ypos) { this.ypos = ypos; }
			int getYpos() { return ypos; }
			public void setWidth(int width) { this.width = width; }
			int getWidth() { return width; }
			public void setHeight(int height) { this.height = height; }
			int getHeight() { return height; }
			public void setTop(int top) { this.top = top; }
			public void setLeft(int left) { this.left = left; }
			public void setValue(String value) { this.value = value; }
			String getValue() { return value; }
			public void setPreValue(String preValue) { this.preValue = preValue; }
			String getPreValue() { return preValue; }
			public void setValue1(int value1) { this.value1 = value1; }
			int getValue1() { return value1; }
			public void setValue2(int value2) { this.value2 = value2; }
			int getValue2() { return value2; }
			public void setIframeid(String iframeid) { this.iframeid = iframeid; }
			String getIframeid() { return iframeid; }
		}

		static class AccountLogin extends ReqData {
			/**
			 * Null until setApiKey runs.
			 */
			String apiKey;

			void setApiKey(String apiKey) {
				this.apiKey = apiKey;
			}

			String getApiKey() {
				return apiKey;
			}
		}

		static class ConfigRequest extends ReqData {
			/**
			 * Both strings stay null until their setters run.
			 */
			String authKey;
			String md5checksum;

			void setAuthKey(String authKey) {
				this.authKey = authKey;
			}

			void setMd5checksum(String md5checksum) {
				this.md5checksum = md5checksum;
			}
		}
	}
}
