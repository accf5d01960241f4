/*
 * Turns monitoring records and device statistics into HTTP beacon requests from inside an Android
 * service. User actions, API events and timings become pipe-delimited lines in three string
 * buffers. A threshold, a page change or the timer turns a buffer into one batch request on the
 * main queue nvrq. processQueue starts only the head of nvrq and dispatches it by request code;
 * reply callbacks advance the queue, and a head older than 20 seconds is discarded. Login, config
 * and session-info requests are inserted at the front so that authentication, configuration and a
 * session id come before data. A Timer task forces stale buffers out and samples device resources.
 */
package com.dorrerio.obbebex.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.webkit.ValueCallback;

import com.dorrerio.obbebex.app.NvApplication;
import com.dorrerio.obbebex.app.NvAssets;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;
import com.dorrerio.obbebex.app.NvCrashReport;
import com.dorrerio.obbebex.app.NvMonStat;
import com.dorrerio.obbebex.app.NvSessionInfo;
import com.dorrerio.obbebex.app.NvUserAction;
import com.dorrerio.obbebex.app.ReactNativeModule;
import com.dorrerio.obbebex.pojo.config.MdApp;
import com.dorrerio.obbebex.pojo.config.MdVersion;
import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;
import com.dorrerio.obbebex.pojo.config.NvMetadata;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obbebex.api.rum.NvAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NvBackGroundService extends Service implements NvServerAPI {
	private static final String TAG = "NvBackGroundService";
	/**
	 * Only processPageDumpRequest writes this field; every other URL builder in the class declares
	 * a local of the same name.
	 */
	String url ="";

	/**
	 * Both intervals are in milliseconds and are read from the config singleton when the service
	 * object is constructed, before onCreate runs. checkTimer derives the timer period from them.
	 */
	long queueFlushTime = (ObbeBexConfigManager.getInstance().getConfig().getDeviceStats().getQueueFlushTime()) ;
	long resourcesTime = (ObbeBexConfigManager.getInstance().getConfig().getDeviceStats().getResourcesTime()) ;
	/**
	 * Time built up since the last forced flush and since the last resource sample. Each tick adds
	 * timerPeriod, and a counter goes back to 0 when its job fires.
	 */
	long lastQueueFlush=0;
	long lastResourceTime =0; 
	/**
	 * Static and reset nowhere in the class, so the retry budget in processTraceLogsRequest is
	 * counted across all trace-log requests, not per request.
	 */
	private static int TraceLogsCounter = 0;
	String Holder="";
	/**
	 * Set once in checkTimer to the highest common factor of the two intervals.
	 */
	long timerPeriod = 0;

	/**
	 * Lets a client bound through onBind reach this service object and call public methods such as
	 * addRequest or flushAllQueues.
	 */
	public class ServiceBinder extends Binder {
		public NvBackGroundService getService() {
			return NvBackGroundService.this;
		}
	}

	private final IBinder mBinder = new ServiceBinder();
	/**
	 * Last TrafficStats totals and the second they were read, seeded in onCreate; networkMonitor
	 * reports the change against these and then overwrites them.
	 */
	double rxBytes ;
	double txBytes;
	double rxTime  ;
	double txTime ;
	/**
	 * Resource rows sampled while the session epoch is still unknown, each stored as
	 * "names|values" without a timestamp; getResourceData sends them ahead of each row built once
	 * the epoch is set.
	 */
	ArrayList collectDeviceStats = new ArrayList<>();

	/**
	 * The same binder is returned for every bind, so all clients share this one service object.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}



	@Override
	public void onDestroy() {
		// The timer comes from checkTimer in onCreate; cancelling it stops the forced flushes and
		// resource sampling.
		timer.cancel();
	}
	double battryLevel;

	public void batteryInfo(){
		System.out.println("batteryInfo called");
		// registerReceiver with a null receiver only returns the current sticky battery broadcast;
		// EXTRA_LEVEL falls back to -1 when absent, and that value is stored as is.
		Intent intent = registerReceiver(null, new IntentFilter(  Intent.ACTION_BATTERY_CHANGED));
		battryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

	}

	double ramavailablememory,ramtotalmemory,ramusedmemory;
	public void ramMemory(){

		System.out.println("ramMemory called");
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// The long division to MiB happens before widening to double, so fractions are dropped:
		// 3,221,225,472 bytes become 3072.0.
		ramavailablememory = mi.availMem / 1048576L;
		ramtotalmemory = mi.totalMem / 1048576L;
		ramusedmemory = ramtotalmemory - ramavailablememory;



	}

	double wifisignalstrengrh,wifilinkspeed;
	public void wifiInformation(){


		System.out.println("wifiInformation called");
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// calculateSignalLevel buckets the RSSI into 0 to 4 for five levels, and the +1 shifts
		// that to 1 to 5; link speed is in Mbps as WifiInfo reports it.
		wifisignalstrengrh = (WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5)+1);
		wifilinkspeed = wifiManager.getConnectionInfo().getLinkSpeed();

	}

	double romtotalsize,romusedsize,romavailable;
	public void romMemory(){
		System.out.println("romMemory called");
		romtotalsize =  ROMInformation.getInternalStorageSpace();
		romusedsize = ROMInformation.getInternalUsedSpace();
		romavailable = ROMInformation.getInternalFreeSpace();

	}

	double cpupercantage;

	public void cpuPercentageInformation(){

		System.out.println("cpuPercenatage Information called");
		long cpu_busy1,cpu_busy2,cpu_total1,cpu_total2;

		// Below API 26 nothing is read, so cpupercantage keeps its last value, 0 before any
		// reading.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

			try {
				// The first line of /proc/stat is the aggregate "cpu" line; splitting on runs of
				// spaces leaves the label in toke[0] and the counters from toke[1] on.
				RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
				String load = reader.readLine();
				System.out.println("here load is"+load);

				//1st reading
				String[] toke = load.split(" +");  // when multiple delimiter
				// Fields 1 to 3 of the cpu line are user, nice and system, the busy part. The total
				// adds fields 4 to 8: idle, iowait, irq, softirq and steal.
				cpu_busy1 = Long.parseLong(toke[1]) + Long.parseLong(toke[2])+Long.parseLong(toke[3]); 
				cpu_total1 = Long.parseLong(toke[1]) + Long.parseLong(toke[2])+Long.parseLong(toke[3])+Long.parseLong(toke[4])+
						Long.parseLong(toke[5])+Long.parseLong(toke[6])+Long.parseLong(toke[7])+Long.parseLong(toke[8]);
				//2nd reading
				reader.seek(0);
				load = reader.readLine();
				reader.close();
				toke = load.split(" +"); // when multiple delimiter
				cpu_busy2 = Long.parseLong(toke[1]) + Long.parseLong(toke[2])+Long.parseLong(toke[3]) ;
				cpu_total2 = Long.parseLong(toke[1]) + Long.parseLong(toke[2])+Long.parseLong(toke[3])+Long.parseLong(toke[4])+
						Long.parseLong(toke[5])+Long.parseLong(toke[6])+Long.parseLong(toke[7])+Long.parseLong(toke[8]);  	 
				System.out.println("here cpu2 is"+cpu_total2);
				System.out.println("here cpu1 is"+cpu_total1);
				System.out.println("here idl2 is"+cpu_busy2);
				System.out.println("here idle1  is"+cpu_busy1);
				// Example: busy 100 then 150 and total 1000 then 1200 give 50 / 200 * 100 = 25.0.
				// The cast makes this float division, so equal totals give NaN rather than an
				// exception.
				cpupercantage = (float) (cpu_busy2-cpu_busy1) / (cpu_total2-cpu_total1) * 100.0F;

			} catch (IOException ex) {
				// Only an IOException is handled here; a parse failure leaves the method as an
				// unchecked exception.
				System.out.println("Exception is occuring here");
				ex.printStackTrace();
			}
		}

	}

	double cpuvalue;
	public void cpuUsageInformation(){

		System.out.println("cpuUsageInformation called");

		CPUInformation cpuInfo = new CPUInformation();
		try {

			// The current frequency from CPUInformation is divided by 1000; any exception leaves
			// cpuvalue at its previous reading.
			cpuvalue =cpuInfo.getCPUFrequencyCurrent()/1000;
		}catch(Exception e) {	

		}
	}

	double receivedBytes ,transmitBytes;
	public void networkMonitor(){
		System.out.println("networkMonitor called");

		long   nowSeconds = System.currentTimeMillis() / 1000;

		long curTXBytesM = TrafficStats.getTotalTxBytes();
		long curRXBytesM = TrafficStats.getTotalRxBytes();
		// The change in the device-wide byte totals since the previous call is divided by 20.0.
		// Example: a received total of 2,000,000 then 2,400,000 gives 20,000.0.
		receivedBytes = (curRXBytesM - rxBytes) / 20.0;
		transmitBytes = (curTXBytesM - txBytes) / 20.0;
		rxBytes = curRXBytesM;
		txBytes = curTXBytesM;
		rxTime = nowSeconds;
		txTime = nowSeconds;

	}



	/**
	 * Main request queue and the lock object of the synchronized blocks that change it;
	 * processQueue dispatches only its head. The LinkedList casts elsewhere rely on it being
	 * created as a LinkedList.
	 */
	private Queue<NvRequest> nvrq;
	/**
	 * Filled by addPrevRequest and handed out by getPrevRequest; processQueue does not read it.
	 */
	private ArrayList<NvRequest> nvrqEvent;
	/**
	 * Requests moved off nvrq on a page change; processBacklogQueue keeps one of them in flight
	 * next to the nvrq head.
	 */
	private Queue<NvRequest> backlogQueue;
	private static short MAX_BACKLOG_DATA_CALLS = 30;
	/**
	 * cleanBacklogQueue drops backlog heads more than this many page instances behind the current
	 * one.
	 */
	private static short MAX_BACKLOG_PAGEINSTANCE_DIFF = 5;
	/**
	 * Age in milliseconds after which an in-flight head of either queue is cancelled and removed.
	 */
	private static final long REQUEST_TIMEOUT = 20000L;
	/**
	 * Checked by onPageInstanceChange together with the config's backlog flag; both must be on for
	 * requests to move.
	 */
	private static boolean enableBacklogQueue = true;
	/**
	 * Pending user-action lines, each ending in a newline; the list is also its own lock for adds,
	 * removals and flushes.
	 */
	private ArrayList<String> userActionQueue;

	/**
	 * Pending event lines; a batch takes its page id and instance from the last line.
	 */
	private ArrayList<String> eventQueue;
	/**
	 * Pending timing lines from APIACTION requests, sent as APIACTIONQUEUE batches.
	 */
	private ArrayList<String> timingDataQueue;

	/**
	 * Wall-clock milliseconds when each kind of batch was last sent; the timer forces a buffer out
	 * only when this is more than 60 seconds old. Monitor-stat and trace-log sends also update
	 * lastEQFlushTime.
	 */
	private long lastUQFlushTime;
	private long lastEQFlushTime;
	private long lastTDflushTime;
	private Timer timer = null;

	private static long actionstarttime ;

	/**
	 * Queues are created here, before anything can add to them; the config threshold, a pending
	 * login or config request, the traffic baseline and the timer follow.
	 */
	@Override
	public void onCreate() {
		Log.e(TAG, "Background service created");
		nvrq = new LinkedList<>();
		nvrqEvent = new ArrayList<>();
		backlogQueue = new LinkedList<>();

		userActionQueue = new ArrayList<>();
		eventQueue = new ArrayList<>();
		timingDataQueue = new ArrayList<>();

		//load configuration.
		ObbeBexConfigManager cm = ObbeBexConfigManager.getInstance();
		if (cm.getConfig() != null) {
			// The club threshold replaces the default 15 only when a config is loaded; timing
			// batches use the same value.
			userActionRecordThresholdValue = cm.getConfig().getUa().getClubThreshold();
		}

		// The flag is cleared after queuing so a later onStartCommand does not queue a second
		// login or config request.
		if(NvApplication.isSendConfig()) {
			loadConfigFromServer(cm);
			NvApplication.setSendConfig(false);
		}

		// Seeding the totals here makes the first networkMonitor delta cover the time since the
		// service was created, not since boot.
		rxBytes = TrafficStats.getTotalRxBytes();
		rxTime  = System.currentTimeMillis() / 1000;
		txBytes = TrafficStats.getTotalTxBytes();
		txTime = System.currentTimeMillis() / 1000;

		checkTimer();
	}

	/**
	 * A start only restores user-action and timing buffers or nvrq if they are null, and repeats
	 * the config check; queued requests are kept.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "Background service started");


		if(nvrq==null) nvrq = new LinkedList<>();

		if(userActionQueue==null) userActionQueue = new ArrayList<>();
		if(timingDataQueue==null) timingDataQueue = new ArrayList<>();
		// A start after ObbeBex.stop() authenticates and loads the config again.
		if(NvApplication.isSendConfig()) {
			loadConfigFromServer(ObbeBexConfigManager.getInstance());
			NvApplication.setSendConfig(false);
		}
		// START_NOT_STICKY asks the system not to recreate the service after it is killed unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * User actions, API events and API actions become buffered lines instead of entering nvrq;
	 * true tells addRequest the request is handled, and other codes return false.
	 */
	private boolean addSmallRecordInQueue(NvRequest request) {
		switch (request.reqCode) {
		case USERACTION:
			processUserActionRequest(request);
			return true;
		case APIEVENT:
			processEventRequest(request);
			return true;
		case APIACTION:
			processActionRequest(request);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Queues a session-info request in front when the epoch or the sid is still unset and none is
	 * already waiting; it runs right after a config reply is applied.
	 */
	private void checkAndSendSessionInfo() {
		NvApplication nvApp = NvApplication.getApp();
		Log.e("Netvision","checkAndSendSessionInfo called. CavEpoch - " + NvApplication.getEpochtime() + ", sid - " + nvApp.getSessId());
		// Either value unset, an epoch of -1 or a sid of 0, is enough to queue one.
		if (NvApplication.getEpochtime() == -1 || nvApp.getSessId().equals(new BigInteger("0"))) {
			boolean sessionInfoRequestInQueue = false;
			synchronized (nvrq) {
				for (NvRequest temp : nvrq) {
					if (temp.getReqCode().equals(NvRequest.REQCODE.SESSIONINFO)) {
						sessionInfoRequestInQueue = true;
						break;
					}
				}
				if (!sessionInfoRequestInQueue) {
					try {
						// Failures building the session info are logged and swallowed, so the
						// caller goes on without it.
						addRequestInFront((new NvSessionInfo(this)).sendSessionInfoNow());
					}catch (Exception e) {
						Log.e("Netvision","Fatal Error: Failed to send sessionInfo Request.");
					}
				}
			}
		}

	}


	/**
	 * Non-small requests become PENDING in nvrq. With sid 0, a session-info request is put in
	 * front if none waits and the new request goes to the back; a session-info request itself goes
	 * in front; otherwise the request is appended and processQueue may start it.
	 */
	@Override
	public boolean addRequest(NvRequest r) {
		Log.e(TAG,"Add Request called for request type:" + r.reqCode.name());
		if (addSmallRecordInQueue(r)) {
			return true;
		}
		r.status = NvRequest.Status.PENDING;
		NvApplication nvApp = NvApplication.getApp();
		synchronized (nvrq) {
			// On this path processQueue is reached only through addRequestInFront; if a
			// session-info request already waits, the appended request just queues behind it.
			if (nvApp.getSessId().equals(new BigInteger("0")) && !r.getReqCode().equals(NvRequest.REQCODE.SESSIONINFO)) {
				boolean sessionInfoRequestInQueue = false;
				for (NvRequest temp : nvrq) {
					if (temp.getReqCode().equals(NvRequest.REQCODE.SESSIONINFO)) {
						sessionInfoRequestInQueue = true;
						break;
					}
				}
				if (!sessionInfoRequestInQueue) {
					try {
						addRequestInFront((new NvSessionInfo(this)).sendSessionInfoNow());
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				nvrq.add(r);
			}else if(r.getReqCode().equals(NvRequest.REQCODE.SESSIONINFO)){
				addRequestInFront(r);
			}else {
				nvrq.add(r);
				processQueue();
			}
		}
		return true;
	}


	/**
	 * Stores the request in nvrqEvent only; nothing schedules or sends it from here.
	 */
	public boolean addPrevRequest(NvRequest r) {
		nvrqEvent.add(r);
		return true;
	}
	public ArrayList getPrevRequest() {
		return nvrqEvent;
	}

	/**
	 * ACCOUNTLOGIN goes to index 0; CONFIGREQ to 1 behind a leading login, else 0; SESSIONINFO to
	 * 2 when a login leads and a config request is queued, to 1 behind a leading login or config,
	 * else 0. Other codes are not inserted, so the call only runs processQueue. The lock is
	 * reentrant, so addRequest can call this while holding it.
	 */
	public boolean addRequestInFront(NvRequest r){
		Log.e(TAG,"Add Request called for request type:" + r.reqCode.name());
		r.status = NvRequest.Status.PENDING;

		synchronized (nvrq){

			if(r.reqCode.name() == NvRequest.REQCODE.ACCOUNTLOGIN.name()){

				((LinkedList<NvRequest>) nvrq).addFirst(r);
			}

			else if(r.reqCode.name() == NvRequest.REQCODE.CONFIGREQ.name()){
				// Example: [ACCOUNTLOGIN, X] plus a CONFIGREQ becomes [ACCOUNTLOGIN, CONFIGREQ,
				// X], so login completes before the config is fetched.
				if(nvrq.peek() != null && nvrq.peek().reqCode.equals(NvRequest.REQCODE.ACCOUNTLOGIN)){
					((LinkedList<NvRequest>) nvrq).add(1,r);	
				}else
				{
					((LinkedList<NvRequest>) nvrq).addFirst(r);
				}

			}

			//Check session info
			else if(r.reqCode.name() == NvRequest.REQCODE.SESSIONINFO.name()){
				// Example: [ACCOUNTLOGIN, CONFIGREQ, X] plus SESSIONINFO becomes [ACCOUNTLOGIN,
				// CONFIGREQ, SESSIONINFO, X]. The config search covers the whole queue, so index 2
				// is used wherever the config request sits.
				if(nvrq.peek() != null && nvrq.peek().reqCode.equals(NvRequest.REQCODE.ACCOUNTLOGIN)){

					boolean configRequest = false;
					for (NvRequest temp : nvrq) {

						if (temp.reqCode.equals(NvRequest.REQCODE.CONFIGREQ)) {
							configRequest = true;
							break;
						}
					}
					if(configRequest){
						((LinkedList<NvRequest>) nvrq).add(2,r);
					}					
					else{
						((LinkedList<NvRequest>) nvrq).add(1,r);
					}

				}

				else if(nvrq.peek() != null && nvrq.peek().reqCode.equals(NvRequest.REQCODE.CONFIGREQ)){
					((LinkedList<NvRequest>) nvrq).add(1,r);
				}

				else{
					((LinkedList<NvRequest>) nvrq).addFirst(r);
				}
			}	
			// A new PENDING head is started here; a head already SERVICING is left to finish or
			// time out.
			processQueue();
		}


		return true;
	}

	/**
	 * With a request, the head is removed only when its ts matches, the stamp processQueue set
	 * when starting it; with null the head is removed unconditionally. processQueue then starts
	 * the next request.
	 */
	public boolean deleteRequest(NvRequest r) {
		System.out.println("delete Request Called  " + r);

		synchronized (nvrq) {
			NvRequest rTemp = nvrq.peek();
			if (rTemp != null) {
				if (r != null) {
					// Example: a head stamped 5,000 is removed for an r with ts 5,000 and kept for
					// one with ts 4,000.
					if (rTemp.ts == r.ts) nvrq.remove();
				} else {
					nvrq.remove();
				}
			}
		}
		processQueue();
		return true;
	}


	/**
	 * Posts one HTTP-monitor record as the body with op=xhrdata; its time field is whole seconds
	 * since the session epoch.
	 */
	private void nvHttpRequestInfo(final NvRequest r) {
		String value="";	 
		NvRequest.ReqData.NvHttpRequestInfo httpReqInfo = (NvRequest.ReqData.NvHttpRequestInfo) r.getReqData();			
		String url = URLEncoder.encode(httpReqInfo.getUrl());
		try {
			value = URLEncoder.encode(httpReqInfo.getJsonString());
			// Form encoding writes spaces as "+" and a literal plus as %2B, so this replace only
			// turns spaces into %20.
			value  = value.replace("+","%20");
		} catch (Exception e) {
			e.printStackTrace();
		}
       
        // Example time field: 4,802,500 ms is 4,802 s, minus an epoch of 4,800 gives 2. A newline
        // ends the record.
        String requestInfo = url+"|"+((httpReqInfo.getTimestamp()/1000)-NvApplication.getEpochtime())+"|"+ httpReqInfo.getStatuscode()
        + "|"+  httpReqInfo.getMethod()+"|"+httpReqInfo.getBytetransferred()+"|"+httpReqInfo.getResponsetime()+"|"+value+"|"
        		+httpReqInfo.getFf1()+"|"+httpReqInfo.getExceptionCount()+"|"+httpReqInfo.getFlowPathInstance()+"|{-1}|"+httpReqInfo.getCorrelationId()+"\n";
        
        System.out.println("the value of the record is  "+requestInfo);
		final NvApplication nvApp = NvApplication.getApp();
		ObbeBexConfig cfg = ObbeBexConfigManager.getInstance().getConfig();
		// The d and d2 values join fields with %7C, an encoded "|", so each stays one query value;
		// applicationId and applicationVersionId are -1 until processSessionInfoRequest sets them.
		// nvCounter is read then incremented, so each URL gets the next number.
		url = cfg.getBeacon_url()+"?s="+ formatSID(nvApp.getSessId())+"&p="+NvRequest.ReqData.protocolversion+"&m="+NvRequest.ReqData.NvHttpRequestInfo.messageversion+"&op=" + "xhrdata" + "&pi=" + NvApplication.getpageInstance()+"&pid="+
				httpReqInfo.getPageId()+"&d=" + nvApp.getPageId()+"%7C"+NvApplication.getChannelId() + "%7C"+nvApp.getBrowserid()+"%7C"+nvApp.getGeoId()+"%7C"+nvApp.getLocationId()+"%7C" +nvApp.getAccesstype()+"%7C"+NvApplication.getStoreId()+
				"%7C"+NvApplication.getTerminalId()+"&d2="+nvApp.getConnectionTypeId()+"%7C"+NvApplication.getPlatform()+"%7C"+nvApp.getMobileOSVersion()+"%7C"+nvApp.getDeviceModelId()+"%7C"+
				nvApp.getMobileCarrierId()+"%7C"+applicationId+"%7C"+applicationVersionId+"&lts="+NvApplication.lts+"&nvCounter="+NvApplication.nvCounter++;

		// DONE matters on failure: if this request is still the head, the processQueue call finds
		// it neither PENDING nor SERVICING, removes it and starts the next one instead of waiting
		// for REQUEST_TIMEOUT.
		NvHttpClientResponseCallback rc = new NvHttpClientResponseCallback() {

			@Override
			public void handleResponse(NvBackGroundService nvb,  HttpResponseWrapper respWrapper) {
				r.status = NvRequest.Status.DONE;

				NvResponse resp = responseCommonProcessing(respWrapper, NvResponse.class);
				if (resp != null) {
				processCallBack(NvApplication.getApp(), resp);
				}else{

					processQueue();
				}

			}

		};
		NvHttpClient t = new NvHttpClient(NvBackGroundService.this, "post", url, requestInfo.getBytes(), rc);
		r.setNvHttpClient(t);
		t.execute();

	}

	/**
	 * Posts one snapshot as JPEG bytes, gzipped when the capture flag asks for compression, with
	 * op=pagedump; a parsed reply goes to processPagedumpResponse.
	 */
	private void processPageDumpRequest(final NvRequest r) {
		Log.e("","process page dump called");
		final ObbeBexConfig cfg = ObbeBexConfigManager.getInstance().getConfig();



		NvRequest.ReqData.PageDumpData pd = (NvRequest.ReqData.PageDumpData) r.getReqData();
		Bitmap pB = pd.getBmap();
		boolean compress = false;
		if(pd.getCaptureFlag() == ObbeBexConfig.PAGEDUMP_COMPRESSED){
			compress = true;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// JPEG quality 20 on the 0 to 100 scale.
		pB.compress(Bitmap.CompressFormat.JPEG, 20, stream);
		byte[] byte_arr = stream.toByteArray();

		try{
			if(compress) { 

				// byte_arr is replaced only after close succeeds, so a gzip failure sends the
				// uncompressed JPEG instead.
				ByteArrayOutputStream gzipped=new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(gzipped);
				gzip.write(byte_arr);
				gzip.close();
				byte_arr = gzipped.toByteArray();
			}	        	  
		}catch(Exception e){

		}

		final NvApplication nvApp = NvApplication.getApp();
		// pi and the snapshot instance come from the capture data, pid from the app's current
		// page.
		url = cfg.getBeacon_url()+"?s="+ formatSID(nvApp.getSessId())+"&p="+NvRequest.ReqData.protocolversion+"&m="+ NvRequest.ReqData.PageDumpData.messageversion +"&op="+ "pagedump" + "&pi=" + pd.getPageInstance() +
				"&pid=" + nvApp.getPageId() + "&d="+ pd.getCaptureFlag()+"%7C"+pd.getSnapShotInstance()+"&lts="+NvApplication.lts+"&nvCounter="+NvApplication.nvCounter++;

		Log.e("", "url is " + url);

		NvHttpClientResponseCallback rc = new NvHttpClientResponseCallback() {

			@Override
			public void handleResponse(NvBackGroundService nvb,  HttpResponseWrapper respWrapper) {

				NvResponse resp = responseCommonProcessing(respWrapper, NvResponse.class);
				if (resp != null) {


					processPagedumpResponse(NvApplication.getApp(), resp);
				}else{

					// Without a parsed reply the request stays SERVICING, so it holds the head
					// until a later processQueue finds it past REQUEST_TIMEOUT.
					processQueue();
				}

			}

		};

		NvHttpClient t = new NvHttpClient(NvBackGroundService.this, "post", url, byte_arr, rc);
		r.setNvHttpClient(t);
		t.execute();


	}

	/**
	 * Sends at the threshold, or on force when non-empty, joining the lines in arrival order into
	 * one USERACTIONQUEUE request labelled with previouspageinstance and previouspageid.
	 * Page-change paths flush before updating those fields, so the label is the page the lines
	 * were recorded on. Below the threshold it only runs processQueue.
	 */
	public void flushUserActionRecord(boolean force) {
		Log.e("", "flushUserActionRecord called, forceFlag " + force + " and user action records - " + userActionQueue.size());
		if (force || userActionQueue.size() >= userActionRecordThresholdValue) {

			synchronized (userActionQueue) {
				// Checked again under the lock, since the timer thread may have flushed the buffer
				// after the first check.
				if (userActionQueue.size() == 0) {
					return;

				}

				String temp = "";
				for (String aUserActionQueue : userActionQueue) {
					temp += aUserActionQueue;
				}

				userActionQueue.clear();

				NvRequest r = new NvRequest();
				r.setReqCode(NvRequest.REQCODE.USERACTIONQUEUE);
				NvRequest.ReqData.UserActionQueueData nUserActionQueueData = new NvRequest.ReqData.UserActionQueueData();
				r.setReqData(nUserActionQueueData);
				nUserActionQueueData.setData(temp);
				nUserActionQueueData.setPageInstance(previouspageinstance);
				nUserActionQueueData.setPageId(previouspageid);
				// USERACTIONQUEUE is not a small record, so addRequest places it in nvrq.
				addRequest(r);

			}
		} else{
			processQueue();
		}
	}

	/**
	 * Posts a user-action batch with op=useraction; pi and pid in the URL come from the app's
	 * current page, not from the batch's stored values.
	 */
	public void processFinalUserActionRequest(final NvRequest r){
		final NvApplication nvApp = NvApplication.getApp();
		NvRequest.ReqData.UserActionQueueData sd = (NvRequest.ReqData.UserActionQueueData) r.reqData;
		
		byte[] message = sd.getData().getBytes() ;

		ObbeBexConfig cfg = ObbeBexConfigManager.getInstance().getConfig();

		String url = cfg.getBeacon_url()+"?s="+ formatSID(nvApp.getSessId())+"&p="+NvRequest.ReqData.protocolversion+"&m="+NvRequest.ReqData.UserActionQueueData.messageversion+"&op=" + "useraction" + "&pi=" + NvApplication.getpageInstance()
		+"&pid="+NvApplication.getApp().getPageId()+"&lts="+NvApplication.lts+"&nvCounter="+NvApplication.nvCounter++;

		NvHttpClientResponseCallback rc = new NvHttpClientResponseCallback() {
			@Override
			public void handleResponse(NvBackGroundService nvb, HttpResponseWrapper respWrapper) {
				NvResponse resp = responseCommonProcessing(respWrapper, NvResponse.class);
				if(resp != null) {
					processCallBack(NvApplication.getApp(),resp);

				}else {
					processQueue();
				}

			}

		};
		NvHttpClient t = new NvHttpClient(NvBackGroundService.this, "post", url, message, rc);
		r.setNvHttpClient(t);
		t.execute();       
		// Stamped when the send starts, so the timer's 60-second check counts from here.
		lastUQFlushTime = System.currentTimeMillis();
		

	}


	/**
	 * Handles a parsed beacon reply: reloads the config when the ETag changed, records lts and,
	 * once, the session epoch, then reacts to the returned sid. A new sid resets page and snapshot
	 * counters and resends session info; an unchanged sid removes the queue head.
	 */
	public void processCallBack(NvApplication app, NvResponse resp){

		System.out.println("processCallBack called " +resp.getSID());
		

		if(resp.getETAG() != null) {
			String nvMd5 = "\""+resp.getETAG()+"\"";
			final String SHARED_PREF = "nvTrackerSharedPreference";

			SharedPreferences prefs = NvApplication.getOrigApp().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
			String oldMd5 = prefs.getString("configMD5", "");
			Log.e(TAG,"Current Config MD5 - " + nvMd5 + " and previous Config MD5 - " + oldMd5);
			// The stored value is compared with the double-quoted ETag, ignoring case. A stored
			// value without quotes counts as changed and triggers a config reload.
			if(oldMd5 == null || !(nvMd5.equalsIgnoreCase(oldMd5))) {
				Log.e(TAG,"Configuration changed on NV server, Updating.");
				// The new ETag is stored before the config request is queued, so later replies
				// with the same ETag do not queue another.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("configMD5", nvMd5);
				editor.commit();

				ObbeBexConfigManager cm = ObbeBexConfigManager.getInstance();
				loadConfigFromServer(cm);

			}
		}else {
			Log.e(TAG,"Invalid MD5 Checksum sent from server- " + resp.getETAG());
		}
			// The reply's lts replaces the shared value before the epoch arithmetic below uses it.
			NvApplication.lts=new BigInteger(resp.lts);

			String sessionID = resp.getSID();

			BigInteger sessId = new BigInteger(sessionID);
			BigInteger appId = app.getSessId();			

			// The epoch is set only while unset: now minus lts, both in seconds. Example: now
			// 5,000 and lts 200 give 4,800, and later records carry times relative to it.
			if(NvApplication.getEpochtime() == -1){
				epochtime = (System.currentTimeMillis() / 1000) - NvApplication.lts.longValue();
				NvApplication.setEpochtime(epochtime);
				new NvUserAction().sendEvent();
			}
			// For this exact 21-digit sid the method returns after queuing session info in front
			// while the session is active, or after flagging session creation on resume when it is
			// not; sid, counters and queue head are left unchanged.
			if(sessionID.equals("000000000000000000001") && NvApplication.isSessionActive()){
				System.out.println("controls passes true");

				try {
					addRequestInFront((new NvSessionInfo(this)).sendSessionInfoNow());
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			if(sessionID.equals("000000000000000000001") && !NvApplication.isSessionActive()) {
				System.out.println("control passes false");
				NvApplication.setCreateSessionOnResume(true);
				return;
			}

			// A different sid: the epoch is recomputed from this reply's lts even if set just
			// above, the page instance restarts at 1, and backlog handling runs only if the
			// instance had gone past 1.
			if (appId.compareTo(sessId) != 0) {
				app.setSessId(sessId);

				NvApplication.setEpochtime((System.currentTimeMillis() / 1000) - NvApplication.lts.longValue());

				boolean pageInstanceChanged = NvApplication.getpageInstance() > 1;
				NvApplication.setpageInstance(1);
				if (pageInstanceChanged) {
					onPageInstanceChange();
				}
				app.setSnapShotInstance(-1);

				app.setAccesstype(resp.getaccesstype());
				app.setGeoId(resp.getgeoId());
				app.setLocationId(resp.getlocation_id());

				// A data request at the head is taken off, sendSessionInfo is invoked, and the
				// request is added back through addRequest, which appends it as PENDING. A
				// session-info head is just removed by deleteRequest(null).
				if (!nvrq.peek().reqCode.equals(NvRequest.REQCODE.SESSIONINFO)) {
					NvRequest r = nvrq.peek();
					nvrq.remove();
					try {
						( new NvSessionInfo(this)).sendSessionInfo();
						addRequest(r);
					} catch (JSONException e) {
						e.printStackTrace();

					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					deleteRequest(null);
					
				}
			} else {
				// Same sid: the finished head is removed and the next request started.
				deleteRequest(null);
				
			}
		}

	/**
	 * Page id and instance of the newest buffered event, refreshed on each flushEventRecord call
	 * and parsed as ints when a batch is built.
	 */
	private String eventsPageid ="";
	private String eventsPageinstance ="";

	/**
	 * With eventRecordThresholdValue at 1, any non-empty buffer is sent, so an event usually
	 * leaves as its own APIEVENTQUEUE request. The sid is the app's at flush time.
	 */
	public void flushEventRecord(boolean force) {

		synchronized (eventQueue) {
			if (!eventQueue.isEmpty()) {
				// Fields 1 and 2 are page id and page instance in the layout processEventRequest
				// writes.
				String[] data =  eventQueue.get(eventQueue.size() - 1).split("\\|");
				eventsPageid = data[1];
				eventsPageinstance = data[2];
			}
		}

		Log.e("", "flushEventRecord called, forceFlag " + force + " and event records - " + eventQueue.size());
		if ((force || eventQueue.size() >= eventRecordThresholdValue)) {

			synchronized (eventQueue) {
				if (eventQueue.size() == 0) {

					return;
				}

				String temp = "";
				for (String aEventQueue : eventQueue) {
					temp += aEventQueue;
				}
				eventQueue.clear();

				NvRequest r = new NvRequest();
				r.setReqCode(NvRequest.REQCODE.APIEVENTQUEUE);
				NvRequest.ReqData.EventRequestQueueData ngRQueueData = new NvRequest.ReqData.EventRequestQueueData();
				r.setReqData(ngRQueueData);
				ngRQueueData.setData(temp);


				ngRQueueData.setPageInstance(Integer.parseInt(eventsPageinstance));

				ngRQueueData.setPageId(Integer.parseInt(eventsPageid));

				ngRQueueData.setSessionId(NvApplication.getApp().getSessId());

				addRequest(r);

			}
		}else{
			processQueue();

		}
	}

	/**
	 * Posts an event batch with op=el; unlike the user-action and timing sends, pi and pid come
	 * from the batch itself.
	 */
	public void processFinalEventRequest(final NvRequest r){
		NvRequest.ReqData.EventRequestQueueData sd = (NvRequest.ReqData.EventRequestQueueData) r.reqData;
		byte[] message = sd.getData().getBytes() ;
		ObbeBexConfig cfg = ObbeBexConfigManager.getInstance().getConfig();
		final NvApplication nvApp = NvApplication.getApp();

		String url = cfg.getBeacon_url()+"?s="+ formatSID(nvApp.getSessId())+"&p="+NvRequest.ReqData.protocolversion+"&m="+NvRequest.ReqData.EventRequest.messageversion+"&op=" + "el" + "&pi=" + sd.getPageInstance() +
				"&pid=" + sd.getPageId() +"&lts="+NvApplication.lts+"&nvCounter="+NvApplication.nvCounter++;
		System.out.println("here the value of the url is "+ url);
		NvHttpClientResponseCallback rc = new NvHttpClientResponseCallback() {
			@Override
			public void handleResponse(NvBackGroundService nvb, HttpResponseWrapper respWrapper) {
				NvResponse resp = responseCommonProcessing(respWrapper, NvResponse.class);
				if (resp != null) {
					processCallBack(NvApplication.getApp(), resp);

				}else {
					processQueue();
				}

			}

		};
		NvHttpClient t = new NvHttpClient(NvBackGroundService.this, "post", url, message, rc);
		r.setNvHttpClient(t);
		t.execute();
		    // Shares lastEQFlushTime with the monitor-stat and trace-log sends.
		    lastEQFlushTime = System.currentTimeMillis();
	       
	}

	/**
	 * Sends the monitor-stat buffer twice: URL-encoded as the d query value and raw as the POST
	 * body, with op=monStats.
	 */
	public void processHttpRequestStat(final NvRequest r){
		NvRequest.ReqData.MonStatRequest sd = (NvRequest.ReqData.MonStatRequest) r.reqData;
		String data = sd.getStatsBuffer();
		String	 data1 = URLEncoder.encode(data);
		ObbeBexConfig cfg = ObbeBexConfigManager.getInstance().getConfig();
		String url = "";
		final NvApplication nvApp = NvApplication.getApp();
		
		url = cfg.getBeacon_url()+"?s="+ formatSID(nvApp.getSessId())+"&p="+NvRequest.ReqData.protocolversion+"&m="+NvRequest.ReqData.EventRequest.messageversion+"&op=" + "monStats" +
		 "&pi=" + sd.getPageInstance()+"&pid=" + sd.getPageId()+"&d=" + data1+"&lts="+NvApplication.lts+"&nvCounter="+NvApplication.nvCounter++;
		NvHttpClientResponseCallback rc = new NvHttpClientResponseCallback() {
			@Override
			public void handleResponse(NvBackGroundService nvb, HttpResponseWrapper respWrapper) {
				NvResponse resp = responseCommonProcessing(respWrapper, NvResponse.class);
				
				if (resp != null) {
				
					processCallBack(NvApplication.getApp(), resp);
				}
				else {
					processQueue();
				}
			

			}

		};
				NvHttpClient t = new NvHttpClient(NvBackGroundService.this, "post", url, data.getBytes() , rc);
				r.setNvHttpClient(t);
				t.execute();
				lastEQFlushTime = System.currentTimeMillis();
	}
 
	/**
	 * Left-pads the decimal sid with zeros to 21 characters. Example: 12345 gets 16 zeros; 0
	 * becomes 21 zeros. A longer sid gives a negative count, the loop does not run, and it comes
	 * back unchanged.
	 */
	String formatSID(BigInteger sid)
	{

	    String s = sid.toString();
	    final short MAX_SID_LEN = 21;    
	    short slen = (short) s.length();
	    short zeroCount = (short) (MAX_SID_LEN - slen);
	    
	    String zeros = "";
	    for(int i = 0; i < zeroCount; i++)
	    {
	        zeros += "0";        
	    }
	    return zeros+s;
	}

	/**
	 * Same steps as flushUserActionRecord for timing lines and APIACTIONQUEUE, with
	 * userActionRecordThresholdValue as the threshold.
	 */
	public void flushTimingRecord(boolean force) {
		Log.e("", "flushTimingRecord called, forceFlag " + force + " and timing records - " + timingDataQueue.size());
		if (force || timingDataQueue.size() >= userActionRecordThresholdValue) { 

			synchronized (timingDataQueue) {
				if (timingDataQueue.size() == 0) {
					return;
				}

				String temp = "";
				for (String aTimingDataQueue : timingDataQueue) {
					temp += aTimingDataQueue;
				}
				timingDataQueue.clear();

				NvRequest r = new NvRequest();
				r.setReqCode(NvRequest.REQCODE.APIACTIONQUEUE);
				NvRequest.ReqData.NvActionQueueData nAQData = new NvRequest.ReqData.NvActionQueueData();
				r.setReqData(nAQData);
				nAQData.setData(temp);
				nAQData.setPageInstance(previouspageinstance);
				nAQData.setPageId(previouspageid);

				addRequest(r);

			}
		}else{
			processQueue();
		}

	}

	/**
	 * Posts a timing batch with op=usertiming and NvAction's message version; pi and pid are the
	 * app's current page.
	 */
	public void processFinalTimingRequest(final NvRequest r){
		NvRequest.ReqData.NvActionQueueData sd = (NvRequest.ReqData.NvActionQueueData) r.reqData;
		byte[] message = sd.getData().getBytes() ;
		ObbeBexConfig cfg = ObbeBexConfigManager.getInstance().getConfig();
		final NvApplication nvApp = NvApplication.getApp();
		String url = "";
		
		
		url = cfg.getBeacon_url()+"?s="+ formatSID(nvApp.getSessId())+"&p="+NvRequest.ReqData.protocolversion+"&m="+NvAction.messageversion+"&op=" + "usertiming" + "&pi=" + 
				NvApplication.getpageInstance()+"&pid="+NvApplication.getApp().getPageId()+"&lts="+NvApplication.lts+"&nvCounter="+NvApplication.nvCounter++;
		
		

		NvHttpClientResponseCallback rc = new NvHttpClientResponseCallback() {
			@Override
			public void handleResponse(NvBackGroundService nvb, HttpResponseWrapper respWrapper) {
				NvResponse resp = responseCommonProcessing(respWrapper, NvResponse.class);
				if (resp != null) {
					processCallBack(NvApplication.getApp(), resp);

				}else {
					
					processQueue();
				}

			}

		};

		NvHttpClient t = new NvHttpClient(NvBackGroundService.this, "post", url, message, rc);
		r.setNvHttpClient(t);
		t.execute();
		lastTDflushTime = System.currentTimeMillis();
	}

	/**
	 * Parses the config JSON, installs and saves it, clears the stored app metadata if the beacon
	 * URL changed, then resets the monitor-stat timer and crash reporting from the new values. A
	 * failure is logged and whatever was already applied stays.
	 */
	private void processConfigResponse(NvApplication app, NvResponse.ConfigResponse resp){
		Log.e(TAG, "Configuration received from Server");
		String guideJson = resp.getConfig();
		try {
			ObbeBexConfig obbeBexConfig = (new Gson()).fromJson(guideJson, ObbeBexConfig.class);

			ObbeBexConfigManager cm = ObbeBexConfigManager.getInstance();
			cm.setNvConfig(obbeBexConfig);
			// Handed on to React Native's JavaScript; an app without React Native skips it.
			try {
				Class.forName("com.facebook.react.bridge.ReactContextBaseJavaModule");
				ReactNativeModule.updateConfig(obbeBexConfig);
			} catch (ClassNotFoundException e) {
			}
			// The previous config is read before the new JSON is saved so the two beacon URLs can
			// be compared; a null previous config skips the comparison.
			ObbeBexConfig oldConfig = cm.loadConfigFromSharedPreferences(NvApplication.getApp());
			cm.saveConfigIntoSharedPref(app,guideJson);
			String newBeaconUrl = cm.getConfig().getBeacon_url();
			Log.e(TAG,"Beacon from config = " + newBeaconUrl + " from sp = " + (oldConfig == null ? null : oldConfig.getBeacon_url()));
			if((oldConfig != null) && (!newBeaconUrl.equals(oldConfig.getBeacon_url()))){
				final String SHARED_PREF = "nvTrackerSharedPreference";

				SharedPreferences prefs = NvApplication.getOrigApp().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// An empty "app" entry makes updateMetadata start a fresh app map instead of
				// merging with data stored under the old beacon.
				editor.putString("app","");
				editor.commit();
			}

			new NvMonStat().setUpdatedTimer();
			if(ObbeBexConfigManager.getInstance().getConfig().getCrashConfig().getFlag()) {
				NvCrashReport.init(true);
			}else{
				NvCrashReport.init(false);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Could not get Config from config sent by server:" + guideJson);
		}
	}

	/**
	 * GETs the config from the config URL. Each Etag header value is stored as configMD5, the last
	 * one winning; a body is applied through processConfigResponse, the CONFIGREQ head removed,
	 * session info queued if still needed, and the queue advanced.
	 */
	private void processConfigReq(final NvRequest r) {
		//Send Config Get Request
		NvHttpClientResponseCallback rc = new NvHttpClientResponseCallback() {

			@Override
			public void handleResponse(NvBackGroundService nvb,  HttpResponseWrapper respWrapper) {
				r.status = NvRequest.Status.DONE;

				// Without an Etag header the callback returns here; the DONE request stays at the
				// head until the next processQueue call removes it.
				List<String> strings = respWrapper.getHeaders().get("Etag");
				if (strings == null)
					return;
				for (String s : strings) {
					final String SHARED_PREF = "nvTrackerSharedPreference";

					SharedPreferences prefs = NvApplication.getOrigApp().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("configMD5", s);
					editor.commit();

				}
				// A null body only runs processQueue, which removes the DONE head.
				String newConfigJson = respWrapper.getResponseString();
				if (newConfigJson != null) {
					NvResponse.ConfigResponse resp = new NvResponse.ConfigResponse();
					resp.setConfig(newConfigJson);
					processConfigResponse( NvApplication.getApp(),resp);
					deleteRequest(null);
					checkAndSendSessionInfo();
					processQueue();

				}else{
					processQueue();
				}


			}

		};

		NvHttpClient t = new NvHttpClient(NvBackGroundService.this, "get", ObbeBexConfigManager.getInstance().getConfig().getConfig_url(), null, rc);
		r.setNvHttpClient(t);
		t.execute();

	}

	/**
	 * Posts the API key plus a newline with op=accountAuth. On success processAuthResponse queues
	 * CONFIGREQ at index 1 behind this login; deleteRequest(null) then removes the login, so the
	 * config request becomes the head.
	 */
	private void processAccountLogin(final NvRequest r) {
		Log.e(TAG,"process AccountLogin called");

		NvRequest.ReqData.AccountLogin nAL = (NvRequest.ReqData.AccountLogin) r.getReqData();
		String auKey = nAL.getApiKey()+"\n";
		String url = null;
		// With no auth URL nothing is sent, and the request stays SERVICING at the head until
		// REQUEST_TIMEOUT.
		if(ObbeBexConfig.CAV_RUM_SERVICE_AUTH_URL != null && !ObbeBexConfig.CAV_RUM_SERVICE_AUTH_URL.equals("")) {
			url = ObbeBexConfig.CAV_RUM_SERVICE_AUTH_URL + "?op=" + "accountAuth";
		}else{
			return;
		}

		NvHttpClientResponseCallback rc = new NvHttpClientResponseCallback() {

			@Override
			public void handleResponse(NvBackGroundService nvb,  HttpResponseWrapper respWrapper) {
				processAuthResponse(respWrapper);
				deleteRequest(null);

			}
		};
		NvHttpClient t = new NvHttpClient(NvBackGroundService.this, "post", url, auKey.getBytes(), rc);
		r.setNvHttpClient(t);
		t.execute();

	}


	/**
	 * Posts device and location JSON as the body and, URL-encoded, inside the d query value after
	 * the pipe-separated session fields; this URL has no nvCounter. A parsed reply goes to
	 * processCallBack, then metadata, an AppStart event and the WebView sync follow.
	 */
	private void processSessionInfoRequest(final NvRequest r) {
		Log.e(TAG,"process SessionInfoRequest called");

		NvRequest.ReqData.SessionInfo sInfo = (NvRequest.ReqData.SessionInfo) r.getReqData();

		
		
		
		// Built by concatenation; each value is written as a quoted string just as the getter
		// returns it.
		String jsonString = "{\"dinfo\":{\"Device\":\"" + sInfo.getDinfo().getDevice() + "\",\"Model\":\"" + sInfo.getDinfo().getModel() +
			    "\",\"versionname\":\"" + sInfo.getDinfo().getVersionname() + "\",\"Brand\":\"" + sInfo.getDinfo().getBrand() +
			    "\",\"Display\":\"" + sInfo.getDinfo().getDisplay() + "\",\"Manufacturer\":\"" + sInfo.getDinfo().getManufacturer() +
			    "\",\"product\":\"" + sInfo.getDinfo().getProduct() + "\",\"Release\":\"" + sInfo.getDinfo().getRelease() +
			    "\",\"ScreenHeight\":\"" + sInfo.getDinfo().getScreenheight() + "\",\"ScreenWidth\":\"" + sInfo.getDinfo().getScreenwidth() +
			    "\",\"VersionCode\":\"" + sInfo.getDinfo().getVersioncode() +
			    "\",\"API\":\"" + sInfo.getDinfo().getApi() + "\"},\"linfo\":{\"City\":\"" + sInfo.getLinfo().getCity() + "\",\"State\":\"" + sInfo.getLinfo().getState() +
			    "\",\"Latitude\":\"" + sInfo.getLinfo().getLatitude() + "\",\"Longitude\":\"" + sInfo.getLinfo().getLongitude() +
			    "\",\"CountryCode\":\"" + sInfo.getLinfo().getCountryCode() + "\",\"CountryName\":\"" + sInfo.getLinfo().getCountryName() + "\"}}";
		
		
		System.out.println("the value of the application version id is "+sInfo.getApplicationversionid());
		
		// data1 ends in "|", so data2 follows directly; "|" and the JSON come last.
		String data1 = sInfo.getBrowserid()+"|"+sInfo.getScreenid()+"|"+sInfo.getAccesstype()+"|"+sInfo.getMonitorcolordepth()+"|"+sInfo.getMonitorpixeldepth()+"|"
				+sInfo.getPlatform()+"|"+sInfo.getUseragent()+"|"+sInfo.getBrowserlanguage()+"|"+sInfo.getBrowserplugin()+"|"+sInfo.getBrowsercname()+"|"+sInfo.getDonottrack()+"|"+sInfo.getDevicetype()+"|"
				+sInfo.getMobileappversion()+"|"+sInfo.getMobileosversion()+"|";
				
		
		// Kept for the d2 value of later xhrdata URLs.
		applicationId = sInfo.getApplicationid();
		applicationVersionId = sInfo.getApplicationversionid();
		
		String data2= sInfo.getApplicationid()+"|"+sInfo.getApplicationversionid()+"|"+sInfo.getDevicemanufacturerid()+"|"+
							sInfo.getDevicemodelid()+"|"+sInfo.getMobilecarrierid()+"|"+sInfo.getConnectiontypeid()+"|"+sInfo.getGeoid()+"|"+
							sInfo.getLocationid()+"|"+sInfo.getApplicationName()+"|"+sInfo.getApplicationVersion()+"|"+sInfo.getDeviceManufacturer()+"|"+
							sInfo.getDeviceModel()+"|"+NvApplication.getChannelId();
		
		
		// Spaces, encoded as "+", become %20 as in nvHttpRequestInfo.
		String encodedData = URLEncoder.encode(data1+data2+"|"+jsonString);
		
		encodedData = encodedData.replace("+", "%20");
		
		byte[] message;
		message = jsonString.getBytes();
		final NvApplication nvApp = NvApplication.getApp();
		ObbeBexConfig cfg = ObbeBexConfigManager.getInstance().getConfig();
        String url = cfg.getBeacon_url()+"?s="+ formatSID(nvApp.getSessId())+"&p="+NvRequest.ReqData.protocolversion+"&m="+NvRequest.ReqData.SessionInfo.messageversion+"&op=" + "sessionInfo" + "&pi="+NvApplication.getpageInstance()+"&pid=" +
        		nvApp.getPageId()+"&d="+encodedData+"&lts="+NvApplication.lts;		
		NvHttpClientResponseCallback rc = new NvHttpClientResponseCallback() {
			@Override
			public void handleResponse(NvBackGroundService nvb, HttpResponseWrapper respWrapper) {
				NvResponse resp = responseCommonProcessing(respWrapper, NvResponse.class);
				if (resp != null) {
					processCallBack(NvApplication.getApp(), resp);
					// updateMetadata reads the raw reply again for its "update" section and works
					// through side effects.
					updateMetadata(respWrapper.getResponseString());
					NvApplication.setViewloadtime(-1);

					new NvUserAction().logEventRequest("AppStart");
					Map<String, String> params = new HashMap<String, String>();
					params.put("sid", NvApplication.getApp().getSessId()+"");
					params.put("pageInstance", NvApplication.getpageInstance()+"");
					params.put("snapshotInstance", NvApplication.getApp().getSnapShotInstance()+"");
					params.put("lts", NvApplication.lts+"");
					Gson gson = new Gson();
					final String latestParam = gson.toJson(params);
					Log.e("NvBackGroundService", "calling NBridge for sessionInfo and pagedump");
					String script = String.format("CAVNV.utils.androidSyncBridge(" + latestParam + ")");

					// Runs only with a WebView registered and web handling enabled. The sid, page
					// instance, snapshot instance and lts are pushed into the page on the view's
					// thread: evaluateJavascript on API 19+, a javascript: URL before that.
					if(NvApplication.getApp().getWebView() != null && ObbeBexConfigManager.getInstance().getConfig().getWebHandling().isEnable()){
						Log.e("NvBackGroundService", "Getting webview response");
						NvApplication.getApp().getWebView().post(new Runnable() {
							public void run() {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									Log.e("NvBackGroundService", "Callback of webview");
									NvApplication.getApp().getWebView().evaluateJavascript(script,
											new ValueCallback<String>() {
												public void onReceiveValue(String s) {

												}
											});
								} else
									NvApplication.getApp().getWebView().loadUrl("javascript:" + script);
							}
						});
					}

				}else{

					processQueue();
				}

			}

		};

		NvHttpClient t = new NvHttpClient(NvBackGroundService.this, "post", url, message, rc);
		r.setNvHttpClient(t);
		t.execute();

	}



	/**
	 * Buffers one API action as a timing line: padded sid, page id, page instance, channel, ms
	 * since the epoch, name, type ordinal, duration, URL-encoded data and two extra fields.
	 */
	private void processActionRequest(final NvRequest r) {
		Log.e(TAG, "process ActionRequest called");
           
		final NvApplication nvApp = NvApplication.getApp();
		NvAction nA = (NvAction) r.getReqData();
		String actionData = URLEncoder.encode(nA.getActionData());

		// Example time field: ts 4,802,500 ms with an epoch of 4,800 s gives 2,500.
		String requestData = formatSID(NvApplication.getApp().getSessId()) + "|"+ nvApp.getPageId()+"|"+NvApplication.getpageInstance()+"|"+NvApplication.getChannelId()+"|"+((nA.getTs() - (NvApplication.getEpochtime() * 1000)) )+"|"+nA.getActionName()+"|"+nA.getType().ordinal()+"|"+nA.getDuration()+"|"+
           actionData+"|"+nA.getFF1()+"|"+nA.getFFS1()+"\n";


		// (A && B) || B equals B, so this fires whenever the page instance differs from
		// previouspageinstance. Buffers are flushed before the previous* fields move, so older
		// lines go out under their own page.
		if(((((nA.getSessionId()).toString()==previoussid)&&(nA.getPageInstance()!=previouspageinstance))||(nA.getPageInstance()!=previouspageinstance))){
			flushAllQueues();
			previouspageinstance = nA.getPageInstance();
			previouspageid = nA.getPageId();
			previoussid = nA.getSessionId().toString();
		}

		synchronized (timingDataQueue) {
			timingDataQueue.add(requestData);
		}
		flushTimingRecord(false);

	}

	boolean eventsFlag =false;
	private long epochtime= -1;

	/**
	 * When the epoch is unset it is derived from lts first; a negative lts drops the event.
	 * Properties are appended as JSON, or else the misc data.
	 */
	private void processEventRequest(final NvRequest r) {
		Log.e(TAG, "process EventRequest called"+ NvApplication.getEpochtime());
         if (NvApplication.getEpochtime() == -1) {

             if (NvApplication.lts.intValue() < 0)
                 return;
           epochtime = ((System.currentTimeMillis() / 1000) - NvApplication.lts.longValue());
            NvApplication.setEpochtime(epochtime);

         }

		 NvRequest.ReqData.EventRequest er = (NvRequest.ReqData.EventRequest) r.getReqData();

		//<sid>|<pageid>|<pageInstance>|<rel epoch timestamp>|<event name>
		String requestData = er.getSessionId()+"|"+er.getPageId()+"|"+er.getPageInstance()+"|"+((er.getTimestamp()/1000) - NvApplication.getEpochtime());
		
		requestData += "|"+er.getEvName();
		if (er.getProp() != null) {
	
			// For PageStart the property map is replaced by one PageStart entry, made relative to
			// the epoch by substractEpochTime.
			if (er.getEvName().equals("PageStart")) {
				String epochTimeDiff = substractEpochTime(er);
				Map<String,String> temp = new HashMap<>();		
				temp.put("PageStart",epochTimeDiff);
				er.setProp(temp);
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
				String prop = gson.toJson(er.getProp());
				requestData += "|"+prop;
				
									
			}else {
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
				
				String prop = gson.toJson(er.getProp());
				requestData += "|"+prop;
				}
		} else if (er.getMiscData() != null){
			requestData += "|"+er.getMiscData();
		}
		requestData+="\n";

		System.out.println("EventRequest Record - " + requestData);

		// Same test as in processActionRequest. Here the event is queued before flushAllQueues, so
		// it leaves in that forced batch, which takes its page from this last line; previoussid is
		// not updated on this path.
		if(((((er.getSessionId()).toString()==previoussid)&&(er.getPageInstance()!=previouspageinstance))||(er.getPageInstance()!=previouspageinstance))){

			System.out.println("control passes inside");
			synchronized (eventQueue) {
				eventQueue.add(requestData);
			}
			flushAllQueues();

			previouspageinstance = er.getPageInstance();
			previouspageid = er.getPageId();

		}else{
			eventsFlag =false;
			synchronized (eventQueue) {
				eventQueue.add(requestData);
			}

		}

		// After a forced flush the buffer is empty, so this only runs processQueue; otherwise the
		// threshold of 1 sends the event now.
		flushEventRecord(false);
	}


	/**
	 * Rewrites the first field of the first map value, epoch seconds, as seconds since the session
	 * epoch and keeps the rest. Example: "5000|a|b" with epoch 4,800 gives "200|a|b". A value of 0
	 * or less is replaced by the current time first; a null map gives "".
	 */
	public String substractEpochTime(NvRequest.ReqData.EventRequest er){
	  String chunkHolder = "";
      Map myMap = er.getProp(); 
        
        if(myMap!=null){
        Iterator it = myMap.keySet().iterator();
        
        if (it.hasNext()) {
          String key = (String) it.next();

          String sValue = (String) myMap.get(key);
          // first field of the value is an epoch timestamp in seconds
          String[] tokens = sValue.split("\\|");
          long epochTimeForPageStart = Long.parseLong(tokens[0]);
          
          if(epochTimeForPageStart<=0){
           epochTimeForPageStart  = System.currentTimeMillis()/1000;     
          }
          epochTimeForPageStart  =  epochTimeForPageStart - NvApplication.getEpochtime();  
        
          chunkHolder += epochTimeForPageStart;
          // Token 0 is skipped as already written, and "|" follows every token but the last, so a
          // one-field value yields just the number.
          for (int i = 0; i < tokens.length; i++) {
        	  if(i != 0){
          chunkHolder += tokens[i];
        	  }
        	  if(i != tokens.length - 1){
          chunkHolder += "|";
        	  }
        }
        }                     
        }
      return chunkHolder;
      
	}

	/**
	 * Formats "key:value" for the listed wrapper types; any other type, or null, gives "key:".
	 */
	private String getPropertyValue(String key, Object prop){
		String val = "";

		if (prop instanceof Integer) { //cannot use switch case.
			Integer iVal = (Integer) prop;
			val = iVal.toString();
		}
		else if (prop instanceof String) {
			val = (String) prop;
		}
		else if (prop instanceof Double) {
			Double dVal = (Double) prop;
			val = dVal.toString();
		}
		else if (prop instanceof java.net.URL) {
			java.net.URL urlVal = (java.net.URL) prop;
			val = urlVal.toExternalForm();
		}
		else if (prop instanceof java.util.Date) {
			java.util.Date dtVal = (java.util.Date) prop;
			val = dtVal.toLocaleString();
		}
		else if(prop instanceof Boolean){
			Boolean bVal = (Boolean) prop;
			val = bVal.toString();
		}

		else if(prop instanceof Float){
			Float fVal = (Float) prop;
			val = fVal.toString();
		}

		return key + ":" + val;
	}

	/**
	 * Formats one touch record as a user-action line. A double tap first removes a buffered click
	 * at most 500 ms before it, so the pair is not recorded twice.
	 */
	private void processUserActionRequest(final NvRequest r) {
		Log.e(TAG, "process user action called");
		
		NvRequest.ReqData.UserActionData uad = (NvRequest.ReqData.UserActionData)r.reqData;
		if (uad.getEvType() == NvRequest.ReqData.UAEVENTTYPE.DOUBLETAP) { /// logic to remove previous click just before doble tap.
			if (userActionQueue.size() > 0) {
				String udParts[] = userActionQueue.get(userActionQueue.size() - 1).split("\\|");
				// Field 3 is ms since the epoch and field 5 the event type. Example: a click at
				// 2,300 with epoch 4,800 s is 4,802,300 ms; a double tap at 4,802,650 is 350 ms
				// later, so the click is removed.
				long ts = Long.parseLong(udParts[3]);
				ts += NvApplication.getEpochtime()*1000;
				
				long diff = uad.getTimestamp() - ts;

				if (diff <= 500) {
					if (Integer.parseInt(udParts[5])==NvRequest.ReqData.UAEVENTTYPE.CLICK.getNumVal()) {
						synchronized (userActionQueue) {
							if (userActionQueue.size() > 0) {
								userActionQueue.remove(userActionQueue.size() - 1);
								
							}
						}
					}
				}
			}
		}		

		String temp = "";
		// Twenty values each followed by "|", then one more "|" and a newline, so each line ends
		// in "||".
		temp += uad.getSessionId() + "|";
		temp += uad.getPageId() + "|";
		temp += uad.getPageInstance() + "|";
		temp += ((uad.getTimestamp() - (NvApplication.getEpochtime()*1000)) ) + "|";
		temp += uad.getDuration() + "|";
		temp += uad.getEvType().getNumVal() + "|";
		temp += uad.getId() + "|";
		temp += uad.getIdType() + "|";
		temp += uad.getElemName() + "|";
		temp += uad.getElemType() + "|";
		temp += uad.getElemSubType() + "|";
		temp += uad.getXpos() + "|";
		temp += uad.getYpos() + "|";
		temp += uad.getWidth() + "|";
		temp += uad.getHeight() + "|";
		temp += uad.getValue() + "|";
		temp += uad.getPreValue() + "|";
		temp += uad.getValue1() + "|";
		temp += uad.getValue2() + "|";
		temp += uad.getIframeid() + "|";
		temp += "|";
		temp += "\n";

		System.out.println("UserAction Record - " + temp);

		// Same page-change test as for actions: buffers are flushed under the old page before
		// previous* are updated, then this line is buffered.
		if(((((uad.getSessionId()).toString()==previoussid)&&(uad.getPageInstance()!=previouspageinstance))||(uad.getPageInstance()!=previouspageinstance))){
			flushAllQueues();
			previouspageinstance = uad.getPageInstance();
			previouspageid = uad.getPageId();
			previoussid = uad.getSessionId().toString();
		}
		synchronized (userActionQueue) {
			userActionQueue.add(temp);
		}
		flushUserActionRecord(false);
	}

	/**
	 * Dispatches a head chosen by processQueue or processBacklogQueue to its builder; an exception
	 * while building or starting the send goes to dropUnsentRequest.
	 */
	private void processRequest(NvRequest r) {
		Log.e(TAG,"Process request called opcode - " + r.reqCode);
		try {
			switch (r.reqCode) {
			case USERACTION:
				processUserActionRequest(r);
				break;
			case APIEVENT:
				processEventRequest(r);
				break;
			case APIACTION:
				processActionRequest(r);
				break;
			case PAGEDUMP:
				processPageDumpRequest(r);
				break;
			case ACCOUNTLOGIN:
				processAccountLogin(r);
				break;
			case CONFIGREQ:
				processConfigReq(r);
				break;
			case SESSIONINFO:
				processSessionInfoRequest(r);
				break;
			case USERACTIONQUEUE:
				processFinalUserActionRequest(r);
				break;
			case APIEVENTQUEUE:
				processFinalEventRequest(r);
				break;
			case APIACTIONQUEUE:
				processFinalTimingRequest(r);
				break;
			case HTTPREQUESTMONITOR:
				nvHttpRequestInfo(r);
				break;	

			case HTTPREQUESTSTAT:
				processHttpRequestStat(r);
				break;
				
			case TRACELOGS:
				processTraceLogsRequest(r);
				break;	 
				
				
			default:
				break;
			}
		}	catch (Exception ex) {
			dropUnsentRequest(r, ex);
		}

	}	

	/**
	 * A request that failed before anything was sent gets no answer to finish it, so it is taken
	 * off its queue at once instead of holding that queue until REQUEST_TIMEOUT.
	 */
	private void dropUnsentRequest(NvRequest r, Exception ex) {
		Log.e(TAG, "Could not send request " + r.reqCode, ex);
		if (r.getNvHttpClient() != null)
			return;
		// fromBacklogQueue is set by processBacklogQueue; otherwise deleteRequest removes the nvrq
		// head only if its ts matches this request's.
		if (r.fromBacklogQueue) {
			synchronized (backlogQueue) {
				backlogQueue.remove(r);
			}
		} else
			deleteRequest(r);
	}

	/**
	 * The UUID is read reflectively from a public NvApplication field and stays empty if that
	 * fails. A request that cannot be built is dropped.
	 */
	public void processTraceLogsRequest(final NvRequest r){
			System.out.println("processTraceLogsRequest called");
			String uuid = "";
			try {
				try  
				{  
				    Class<?> myClass  =  Class.forName("com.dorrerio.obbebex.app.NvApplication");  
				    Field myUUID  =  myClass.getField("UUID");  
				    uuid  =  (String) myUUID.get(NvApplication.getApp()); 
				}catch(Exception e) {
				    e.printStackTrace();
				}
				NvRequest.ReqData.TraceLogsData tld = (NvRequest.ReqData.TraceLogsData) r.reqData;
				StringBuffer data = tld.getTraces();
				ObbeBexConfig cfg = ObbeBexConfigManager.getInstance().getConfig();
				final NvApplication nvApp = NvApplication.getApp();

				String url1 = cfg.getBeacon_url()+"?s="+formatSID( nvApp.getSessId())+"&p="+NvRequest.ReqData.protocolversion+"&m="+NvRequest.ReqData.TraceLogsData.messageversion+"&op=" + "methodTiming"
						+"&pi=" + tld.getPageInstance()+"&pid="+tld.getPageId()+"&d="+uuid+"&lts="+NvApplication.lts+"&nvCounter="+NvApplication.nvCounter++;
				NvHttpClientResponseCallback rc = new NvHttpClientResponseCallback() {
					@Override
					public void handleResponse(NvBackGroundService nvb,  HttpResponseWrapper respWrapper) {
		
			          NvResponse resp = responseCommonProcessing(respWrapper, NvResponse.class);
			          if (resp != null) {
							processCallBack(NvApplication.getApp(),resp);
						} else {
							// A failed reply resends the same request by calling this method
							// again, with a new URL, the next nvCounter and a new client. Once
							// four retries have been used in total, a failure only runs
							// processQueue.
							if(TraceLogsCounter < 4)
							{
								TraceLogsCounter += 1;
								try {
									processTraceLogsRequest(r);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							else
							processQueue();
						}
					}
		
				};
				NvHttpClient t = new NvHttpClient(NvBackGroundService.this, "post", url1, ((String.valueOf(data)).getBytes()), rc);
				r.setNvHttpClient(t);
				t.execute();
				lastEQFlushTime = System.currentTimeMillis();
			} catch (Exception e) {
				dropUnsentRequest(r, e);
			}
				
	}
	
	/**
	 * The first tick comes one period after scheduling, then at a fixed rate. Example: 60,000 and
	 * 45,000 ms give 15,000, so queues are checked every fourth tick and resources every third.
	 */
	private void checkTimer() {
		if (timer == null) {
			timer = new Timer();
			timerPeriod = gettingHCF(queueFlushTime, resourcesTime);
			timer.scheduleAtFixedRate(new ServiceTimerTask(), timerPeriod, timerPeriod);
		}
	}

	// highest common factor of both intervals, used as the timer period
	public long gettingHCF(long first, long second) {
		// Trial division up to the smaller value: 60,000 and 20,000 give 20,000. If either is 0 or
		// negative the loop does not run and 1 ms is returned.
		long hcf = 1;
		for (int i = 1; i <= first && i <= second; i++) {
			if (first % i == 0 && second % i == 0) {
				hcf = i;
			}
		}
		return hcf;
	}

	/**
	 * Static, so the last page instance and page id outlive a service instance, while previoussid
	 * is per instance; they label user-action and timing batches.
	 */
	private static int previouspageinstance = 1 ;
	private int latestpageinstance  = 1 ;
	private static int previouspageid = -1 ;
	int applicationId = -1;
	int applicationVersionId = -1;
	private String previoussid = formatSID(new BigInteger("0"));

	/**
	 * Events are sent at one record, user actions and timings at 15 unless onCreate takes the
	 * config's value.
	 */
	private int userActionRecordThresholdValue = 15;
	private int eventRecordThresholdValue = 1;

	/**
	 * Each tick adds timerPeriod to both counters, so each job runs once its own interval has built
	 * up. Example: timerPeriod 20,000 with queueFlushTime 60,000 flushes every third tick.
	 */
	private class ServiceTimerTask extends TimerTask {

		/**
		 * A buffer is forced out only when its last send is more than 60 seconds old, whatever
		 * queueFlushTime is.
		 */
		private int QueueFlushTimeout = 60 * 1000;  
		@Override
		public void run() {
			lastQueueFlush += timerPeriod;
			lastResourceTime += timerPeriod;
			long ts = 0;

			if (lastQueueFlush  >= queueFlushTime) {
				lastQueueFlush = 0;
				ts = System.currentTimeMillis();
				// Each buffer is judged on its own clock. These calls run on the Timer's
				// background thread, under each buffer's own lock.
				if (((ts - lastUQFlushTime) > QueueFlushTimeout) && !userActionQueue.isEmpty()) flushUserActionRecord(true);	            
				if (((ts - lastEQFlushTime) > QueueFlushTimeout) && !eventQueue.isEmpty()) flushEventRecord(true);
				if (((ts - lastTDflushTime) > QueueFlushTimeout) && !timingDataQueue.isEmpty()) flushTimingRecord(true);

			}  
			if (lastResourceTime  >= resourcesTime) {
				lastResourceTime = 0;
				ObbeBexConfig cfg = ObbeBexConfigManager.getInstance().getConfig();
				// Sampling happens only when device stats are enabled in the current config; the
				// counter resets either way.
				if(cfg.getDeviceStats().getEnable()){

					getResourceData();

				}

			}

		}   		

	}



	/**
	 * Samples battery, RAM, ROM, CPU, traffic and Wi-Fi into one comma-separated row in the order
	 * of Attributes. While the epoch is unset the row goes to collectDeviceStats without a time;
	 * afterwards it is prefixed with ms since the epoch and sent as a RESOURCES event through
	 * NvUserAction.logTouchEvent.
	 */
	public void getResourceData(){
		boolean generateBatch = false;
		if (NvApplication.getEpochtime() == -1) {
			generateBatch = true;
		}

		batteryInfo();

		ramMemory();
		romMemory();
		cpuUsageInformation();
		networkMonitor();  
		wifiInformation();
		cpuPercentageInformation();


		Map<String,Double> temp = new HashMap<>();


		temp.put("Battarylevel", battryLevel);
		temp.put("RAMavailable",ramavailablememory);
		temp.put("RAMTotal",ramtotalmemory);
		temp.put("RAMUsed", ramusedmemory);
		temp.put("ROMavailable", romavailable);
		temp.put("ROMTotal", romtotalsize);
		temp.put("ROMUsed", romusedsize);
		temp.put("CPUFrequency", cpuvalue);
		temp.put("NetworkRecivedbytes", receivedBytes);
		temp.put("NetworkTransmitBytes", transmitBytes);
		temp.put("WifiSignalStrength", wifisignalstrengrh);
		temp.put("WifiLinkSpeed", wifilinkspeed);
		temp.put("CPUusedPercentage", cpupercantage);


		String Attributes = "Battarylevel,RAMavailable,RAMTotal,RAMUsed,ROMavailable,ROMTotal,ROMUsed,CPUFrequency,NetworkRecivedbytes,NetworkTransmitBytes,WifiSignalStrength,WifiLinkSpeed,CPUusedPercentage";
		String Data="";
		
		if(!generateBatch) {
			// Example: now 4,802,500 ms with epoch 4,800 s gives 2,500.
			long sinceEpoch = System.currentTimeMillis() - (NvApplication.getEpochtime()*1000);
			Data += sinceEpoch+",";
		}

		Data +=  battryLevel+","+ramavailablememory+","+ramtotalmemory+","+ramusedmemory+","+
			romavailable+","+romtotalsize+","+romusedsize+","+cpuvalue+","+receivedBytes+","+transmitBytes+","+wifisignalstrengrh+","+wifilinkspeed+","+cpupercantage;

		if(!generateBatch) {


			String[] queue = new String[2];
			queue[0] = "\""+Attributes+"\"";
			// Arrays.toString renders the two quoted strings as ["names", "values"].
			queue[1] = "\""+Data+"\"";



			if(collectDeviceStats.size() == 0){
				String restring = Arrays.toString(queue);
				NvUserAction nv = new NvUserAction();
				nv.logTouchEvent(null, NvRequest.ReqData.UAEVENTTYPE.RESOURCES, null, null, restring);


			}else{
				String restring = "";  
				// Stored rows get the current time since the epoch, not their sampling time, and
				// go one per line ahead of the current row.
				for (Iterator it = collectDeviceStats.iterator(); it.hasNext();) {
					String ele = (String) it.next();
					String b[] = ele.split("\\|");
					long sinceEpoch = System.currentTimeMillis() - (NvApplication.getEpochtime()*1000);
					b[1] = sinceEpoch+","+b[1];
					b[1] = "\""+b[1]+"\"";
					b[0] = "\""+b[0]+"\"";
					restring +=  Arrays.toString(b);
					restring +="\n";

				}

				restring += Arrays.toString(queue);

				NvUserAction nv = new NvUserAction();
				nv.logTouchEvent(null, NvRequest.ReqData.UAEVENTTYPE.RESOURCES, null, null, restring);

			}  
		}else {
			collectDeviceStats.add(Attributes+"|"+Data);
		}
	}

	/**
	 * Forces out each non-empty buffer; page-change paths call it before updating
	 * previouspageinstance.
	 */
	public void flushAllQueues(){
		System.out.println("flushAllQueues called"+ eventQueue.size());
		if( ! userActionQueue.isEmpty() ) flushUserActionRecord(true);
		if( ! eventQueue.isEmpty() ) flushEventRecord(true);
		if( ! timingDataQueue.isEmpty() ) flushTimingRecord(true);
	}


	/**
	 * Gate for SESSIONINFO and PAGEDUMP heads: while false, processQueue leaves such a head
	 * PENDING. canSendTimingReq closes it and enableSesssionInfoReq opens it.
	 */
	private boolean canSendSessionInfoOrPagedump = true;
	
	/**
	 * Returns false while a session-info or page-dump head is in flight or on an exception, true
	 * otherwise; a true answer also closes the session-info and page-dump gate until
	 * enableSesssionInfoReq.
	 */
	public boolean canSendTimingReq(){

		try {
			NvRequest rTemp = null;
			if(nvrq == null) {
				Log.e(TAG,"when NVRequest is null");
				canSendSessionInfoOrPagedump = false;
				return true;
			}
			synchronized (nvrq) {
				rTemp = nvrq.peek();

				if(rTemp != null && rTemp.status==NvRequest.Status.SERVICING && ((rTemp.reqCode == NvRequest.REQCODE.SESSIONINFO) || (rTemp.reqCode == NvRequest.REQCODE.PAGEDUMP )) )
				{

					return false;
				}

				Log.e(TAG,"called when its not servicing");
				canSendSessionInfoOrPagedump = false;
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			return false;
		}

	}
	/**
	 * Reopens the gate and runs processQueue so a held session-info or page-dump head can start.
	 */
	public void enableSesssionInfoReq(){
		this.canSendSessionInfoOrPagedump = true;
		processQueue();
	}

	/**
	 * A PENDING head is stamped and marked SERVICING; a SERVICING head is left alone until past
	 * REQUEST_TIMEOUT; a head in another status is removed and the next one started. The chosen
	 * head is dispatched outside the lock.
	 */
	private void processQueue()
	{
		if(nvrq == null) return;

		NvRequest rTemp = null;
		synchronized (nvrq) {
			rTemp = nvrq.peek();
			if (rTemp == null) rTemp = null;
			else if(rTemp.status == NvRequest.Status.PENDING) {
				// The gated return leaves the head PENDING and also skips processBacklogQueue.
				if(((rTemp.reqCode == NvRequest.REQCODE.SESSIONINFO) || (rTemp.reqCode == NvRequest.REQCODE.PAGEDUMP )) && (canSendSessionInfoOrPagedump == false)){
					return;
				}
				rTemp.status = NvRequest.Status.SERVICING;
				rTemp.ts = System.currentTimeMillis();
				Log.e(TAG," Q len:" + Integer.toString(nvrq.size()));
			}
			else if(rTemp.status == NvRequest.Status.SERVICING) {
				Log.e(TAG, "Time:" + Long.toString(System.currentTimeMillis()) + " req ts:" + Long.toString(rTemp.ts) + "" + nvrq.peek().getReqCode().name());
				// Example: a head stamped at 1,000 ms and checked at 21,001 ms is 20,001 ms old,
				// over 20,000. Its client, if it got one, is cancelled and flagged discard, it is
				// removed, and the next head is started here.
				if(((System.currentTimeMillis() - rTemp.ts) > REQUEST_TIMEOUT)) {
					Log.e(TAG,"Discarding current request " + rTemp.getReqCode().name() + ", Q len:" + Integer.toString(nvrq.size()));
					if(rTemp.getNvHttpClient() != null) {
						rTemp.getNvHttpClient().cancel(true);
						rTemp.getNvHttpClient().setDiscard(true);
					}
					nvrq.remove();

					rTemp = nvrq.peek();
					if (rTemp != null) {
						if(((rTemp.reqCode == NvRequest.REQCODE.SESSIONINFO) || (rTemp.reqCode == NvRequest.REQCODE.PAGEDUMP )) && (canSendSessionInfoOrPagedump == false)){
							return;
						}
						rTemp.status = NvRequest.Status.SERVICING;
						rTemp.ts = System.currentTimeMillis();
					}
				}  else {
					// In flight and within the timeout: nothing new starts from nvrq.
					rTemp = null;
					Log.e(TAG,"Request to server already pending, Q len:" + Integer.toString(nvrq.size()) + "" + nvrq.peek().getReqCode().name());
				}
			}
			else {
				// A head in another status, such as DONE from a reply callback, is dropped without
				// the gate check and the next head starts at once.
				Log.e(TAG,"First request in queue has wrond status, Q len:" + Integer.toString(nvrq.size()));
				nvrq.remove();
				rTemp = nvrq.peek();

				if (rTemp != null) {
					rTemp.status = NvRequest.Status.SERVICING;
					rTemp.ts = System.currentTimeMillis();
				}
			}
		}

		if(rTemp != null) {
			// Until a beacon URL is configured only login and config requests go out; any other
			// head goes back to PENDING with ts 0 so a later call tries again.
			if ((ObbeBexConfigManager.getInstance().getConfig().getBeacon_url() == null) && !rTemp.getReqCode().equals(NvRequest.REQCODE.ACCOUNTLOGIN) && !rTemp.getReqCode().equals(NvRequest.REQCODE.CONFIGREQ)) {
				rTemp.status = NvRequest.Status.PENDING;
				rTemp.ts = 0;
				return;
			}
			processRequest(rTemp);
		}
		// Skipped by each early return above.
		processBacklogQueue();
	}

	/**
	 * Called when a new sid resets the page instance; waiting data moves to the backlog, which is
	 * then trimmed.
	 */
	public void onPageInstanceChange(){

		if(!ObbeBexConfigManager.getInstance().getConfig().isEnabledBacklog())
			return;
		if(enableBacklogQueue) {
			moveRequestToBacklogQueue();
			cleanBacklogQueue();
		}
	}
	/**
	 * A SERVICING head within REQUEST_TIMEOUT blocks; an older one is cancelled, flagged discard
	 * and removed; the next head, or any non-SERVICING head, is stamped, marked fromBacklogQueue
	 * and dispatched outside the lock.
	 */
	private void processBacklogQueue(){
		if(!ObbeBexConfigManager.getInstance().getConfig().isEnabledBacklog())
			return;

		NvRequest rTemp = null;
		synchronized (backlogQueue) {
			if(backlogQueue.size() == 0)
				return;
			rTemp = backlogQueue.peek();

			if(rTemp.status == NvRequest.Status.SERVICING) {
				if((System.currentTimeMillis() - rTemp.ts) > REQUEST_TIMEOUT) {

					if(rTemp.getNvHttpClient() != null) {
						rTemp.getNvHttpClient().cancel(true);
						rTemp.getNvHttpClient().setDiscard(true);
					}
					backlogQueue.remove();

					rTemp = backlogQueue.peek();
					if(rTemp == null)
						return;

				}else{
					rTemp = null;

				}
			}
		}

		if(rTemp != null) {
			rTemp.status = NvRequest.Status.SERVICING;
			rTemp.ts = System.currentTimeMillis();
			rTemp.fromBacklogQueue = true;
			processRequest(rTemp);
		}
	}

	/**
	 * On a page change, every nvrq entry that is not in flight and is not SESSIONINFO or CONFIGREQ
	 * moves, in order, to backlogQueue; the others stay. Nothing moves while an ACCOUNTLOGIN leads
	 * or a lone CONFIGREQ is queued. nvrq keeps its list object, so every thread locks the same one.
	 */
	private void moveRequestToBacklogQueue(){
		if(!ObbeBexConfigManager.getInstance().getConfig().isEnabledBacklog())
			return;
		if(nvrq.size() > 0){

			NvRequest rTemp = nvrq.peek();
			if(rTemp.reqCode.equals(NvRequest.REQCODE.ACCOUNTLOGIN) || (rTemp.reqCode.equals(NvRequest.REQCODE.CONFIGREQ) && nvrq.size() == 1) )
				return;

			//logic to move all request in nvr queue to backLogQueue ecept servicing
			synchronized (nvrq){

				Queue<NvRequest> servicingRequestQueue = new LinkedList<NvRequest>();
				for(NvRequest temp : nvrq){
					if(temp.status == NvRequest.Status.SERVICING){
						servicingRequestQueue.add(temp);
					}else {
						//SessionInfo and Config requests stay in the main queue, others move into backlog
						if(!temp.reqCode.equals(NvRequest.REQCODE.SESSIONINFO) && !temp.reqCode.equals(NvRequest.REQCODE.CONFIGREQ))
							backlogQueue.add(temp);
						else
							servicingRequestQueue.add(temp);
					}
				}
				nvrq.clear();
				nvrq.addAll(servicingRequestQueue);

			}

		}
	}

	/**
	 * A backlog head with a non-zero sid different from the app's clears the whole backlog;
	 * otherwise heads more than MAX_BACKLOG_PAGEINSTANCE_DIFF instances behind are dropped from
	 * the front until one is in range.
	 */
	private void cleanBacklogQueue(){

		if(!ObbeBexConfigManager.getInstance().getConfig().isEnabledBacklog())
			return;

		Log.e("nv_msdk","cleanBacklogQueye called, backlogQueue.size() == " + backlogQueue.size());
		if(backlogQueue.size() == 0)
			return;

		NvApplication app = NvApplication.getApp();
		BigInteger appSession =  app.getSessId();
		int pageInstance = NvApplication.getpageInstance();

		synchronized (backlogQueue) {

			NvRequest temp = backlogQueue.peek();
			BigInteger reqSession = temp.getReqData().getSessionId();

			/*Check sid*/
			if((reqSession != null && !reqSession.equals(new BigInteger("0"))) && !reqSession.equals(NvApplication.getApp().getSessId())){
				Log.e("nv_msdk","cleanBacklogQueue, clearning backlogQueue because sid changed. Req SID -" + temp.getReqData().getSessionId() + ", curent SId - "+  NvApplication.getApp().getSessId());
				backlogQueue.clear();
				return;
			}

			// Example: current instance 9 and heads 3, 4, 6: 3 is 6 behind and removed, 4 is 5
			// behind and ends the loop. Only the front is trimmed.
			while(true) {
				if((pageInstance - temp.getReqData().getPageInstance()) > MAX_BACKLOG_PAGEINSTANCE_DIFF) {
					if(backlogQueue.size() == 0 )
						return;
					backlogQueue.remove();
					temp = backlogQueue.peek();
					if(temp == null)
						return;
				}else
					break;
			}
		}
	}

	/**
	 * Taking the head's page instance as reference, each request on a sid other than the app's is
	 * moved to the current sid and instance if it has that instance, and removed otherwise;
	 * requests on the app's sid are untouched.
	 */
	public void processPreviousRequests(){
		synchronized (nvrq)
		{     
			int lastknownPI = nvrq.peek().getReqData().getPageInstance();
			for(Iterator<NvRequest> it = nvrq.iterator(); it.hasNext();) {
				NvRequest temp = it.next();
				if(!NvApplication.getApp().getSessId().equals(temp.getReqData().getSessionId())) {
					if (temp.getReqData().getPageInstance() == lastknownPI) {
						assignUpdatedSid(temp);
						continue;
					}
					if (temp.getReqData().getPageInstance() != lastknownPI) {
						// Removal goes through the iterator, so the list changes without a
						// ConcurrentModificationException.
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Moves a queued request to the current sid and page instance: single records through setters,
	 * batches by rewriting fields 0 (sid) and 2 (page instance) of each line and resetting the
	 * batch page instance. Other codes are left unchanged.
	 */
	public void assignUpdatedSid(NvRequest temp){
		if (temp.reqCode.equals(NvRequest.REQCODE.PAGEDUMP)){
			NvRequest.ReqData.PageDumpData page = (NvRequest.ReqData.PageDumpData)temp.getReqData();
			page.setSessionId(NvApplication.getApp().getSessId());
			page.setPageInstance(NvApplication.getpageInstance());
		}
		else if(temp.reqCode.equals(NvRequest.REQCODE.APIACTION)){
			NvAction na = (NvAction)temp.getReqData();
			na.setSessionId(NvApplication.getApp().getSessId());
			na.setPageInstance(NvApplication.getpageInstance());
		}

		else if(temp.reqCode.equals(NvRequest.REQCODE.APIACTIONQUEUE)){

			String updatedData = "";
			NvRequest.ReqData.NvActionQueueData na = (NvRequest.ReqData.NvActionQueueData)temp.getReqData();
			String values = na.getData();
			String[] lines = values.split("\\n");
			for(int i = 0 ; i < lines.length ; i ++) {
				// The limit of 4 keeps everything after the third "|" in tokens[3]: in
				// sid|7|3|250|click, 7 and 250|click stay while sid and 3 become current values.
				// The sid is written unpadded, by BigInteger.toString.
				String[] tokens =  lines[i].split("\\|", 4);
				if(updatedData == ""){
					updatedData = NvApplication.getApp().getSessId()+"|"+tokens[1]+"|"+NvApplication.getpageInstance()+"|"+tokens[3]+"\n" ;
				}
				else{
					updatedData += NvApplication.getApp().getSessId()+"|"+tokens[1]+"|"+NvApplication.getpageInstance()+"|"+tokens[3]+"\n" ;

				}
			}



			na.setData(updatedData);
			na.setPageInstance(NvApplication.getpageInstance());
		}
		else if(temp.reqCode.equals(NvRequest.REQCODE.APIEVENT)){

			NvRequest.ReqData.EventRequest ev = (NvRequest.ReqData.EventRequest)temp.getReqData();
			ev.setSessionId(NvApplication.getApp().getSessId());
			ev.setPageInstance(NvApplication.getpageInstance());
		}
		else if(temp.reqCode.equals(NvRequest.REQCODE.APIEVENTQUEUE)){
			String updatedData = "";
			NvRequest.ReqData.EventRequestQueueData eq = (NvRequest.ReqData.EventRequestQueueData)temp.getReqData();
			String values = eq.getData();
			String[] lines = values.split("\\n");
			for(int i = 0 ; i < lines.length ; i ++) {
				String[] tokens =  lines[i].split("\\|", 4);
				if(updatedData == ""){
					updatedData = NvApplication.getApp().getSessId()+"|"+tokens[1]+"|"+NvApplication.getpageInstance()+"|"+tokens[3]+"\n" ;
				}else{
					updatedData += NvApplication.getApp().getSessId()+"|"+tokens[1]+"|"+NvApplication.getpageInstance()+"|"+tokens[3]+"\n" ;

				}
			}
			eq.setData(updatedData);
			eq.setPageInstance(NvApplication.getpageInstance());
		}

		else if(temp.reqCode.equals(NvRequest.REQCODE.USERACTION)){
			NvRequest.ReqData.UserActionData ud = (NvRequest.ReqData.UserActionData) temp.getReqData();
			ud.setSessionId(NvApplication.getApp().getSessId());
			ud.setPageInstance(NvApplication.getpageInstance());
		}
		else if(temp.reqCode.equals(NvRequest.REQCODE.USERACTIONQUEUE)){
			String updatedData = "";
			NvRequest.ReqData.UserActionQueueData ua = (NvRequest.ReqData.UserActionQueueData)temp.getReqData();
			String values = ua.getData();
			String[] lines = values.split("\\n");
			for(int i = 0 ; i < lines.length ; i ++) {
				String[] tokens =  lines[i].split("\\|", 4);
				if(updatedData == ""){
					updatedData = NvApplication.getApp().getSessId()+"|"+tokens[1]+"|"+NvApplication.getpageInstance()+"|"+tokens[3]+"\n" ;
				}else{
					updatedData += NvApplication.getApp().getSessId()+"|"+tokens[1]+"|"+NvApplication.getpageInstance()+"|"+tokens[3]+"\n" ;

				}
			}
			ua.setData(updatedData);
			ua.setPageInstance(NvApplication.getpageInstance());
		}
	}

	/**
	 * Puts an ACCOUNTLOGIN request with the app's API key at the head of nvrq.
	 */
	private void postAccountLoginRequest(){
		NvRequest r = new NvRequest();
		NvRequest.ReqData.AccountLogin nvAccountLogin = new NvRequest.ReqData.AccountLogin();
		r.setReqCode(NvRequest.REQCODE.ACCOUNTLOGIN);
		r.setReqData(nvAccountLogin);
		nvAccountLogin.setApiKey(NvApplication.getApp().getApiKey());
		addRequestInFront(r);
	}

	/**
	 * True only when the account is authenticated and a config URL is known; otherwise it queues a
	 * login as a side effect and returns false.
	 */
	private boolean checkClientNvServer(ObbeBexConfigManager cm){
		boolean toRet  = false;
		if(cm.getNvControl().isAccountAuthenticated() && cm.getConfig().getConfig_url() != null )
			toRet = true;
		else
			postAccountLoginRequest();
		return toRet;
	}

	/**
	 * Either queues a CONFIGREQ in front with the auth key and the stored checksum, or a login
	 * whose success calls this method again, so one call can lead to login then config.
	 */
	private void loadConfigFromServer(ObbeBexConfigManager cm){
		if(checkClientNvServer(cm)){    
			String md5CheckSum = cm.getConfigCheckSum(this.getApplication());
			NvRequest r = new NvRequest();
			NvRequest.ReqData.ConfigRequest  configRequest  =	 new NvRequest.ReqData.ConfigRequest();
			r.setReqCode(NvRequest.REQCODE.CONFIGREQ);
			r.setReqData(configRequest);
			configRequest.setAuthKey(NvApplication.getApp().getAuthKey());
			configRequest.setMd5checksum(md5CheckSum);
			addRequestInFront(r);
		}
	}

	/**
	 * Only HTTP 200 with parsable JSON whose code is SUCCESS stores the config URL, sets
	 * rum-enabled and account-authenticated to true and queues the config request; any other
	 * outcome sets both to false.
	 */
	private void processAuthResponse(HttpResponseWrapper resp){
		int statCode = resp.getCode();
		Log.e("TAG", "Account Auth Response:: Status:" + Integer.toString(statCode));
		NvResponse.AuthResponse authResponse = null;
		if(statCode == NvHttpClient.CODE_200_OK){
			Gson gson = new Gson();
			try {
				authResponse = gson.fromJson(resp.getResponseString(), NvResponse.AuthResponse.class);
			}catch(Exception ex){
				Log.e(TAG,"Error parsing Json of AuthResponse ");
			}
		}
		if(authResponse != null && authResponse.getCode() == NvResponse.NvResponseCode.SUCCESS){
			ObbeBexConfigManager cm = ObbeBexConfigManager.getInstance();
			cm.getConfig().setConfig_url(authResponse.getConfig_url());	
			cm.getNvControl().setRumEnabled(true);
			cm.getNvControl().setAccountAuthenticated(true);
			loadConfigFromServer(cm);

		}else{
			ObbeBexConfigManager cm = ObbeBexConfigManager.getInstance();
			cm.getNvControl().setRumEnabled(false);
			cm.getNvControl().setAccountAuthenticated(false);
		}
	}


	/**
	 * Returns the parsed reply only for HTTP 200 with valid JSON; null otherwise, which callers
	 * treat as a failed send.
	 */
	private NvResponse responseCommonProcessing(HttpResponseWrapper resp, Class<?> responseClass){
		NvResponse retObj = null;
		System.out.println("here response code is"+ resp.getCode());
		if(resp.getCode()==NvHttpClient.CODE_200_OK) {
			Gson gson = new Gson();
			try {
				retObj = (NvResponse) gson.fromJson(resp.getResponseString(),responseClass);
			} catch (Exception e) {
				retObj = null;
				e.printStackTrace();
			}
		}

		return retObj;
	}

	/**
	 * Like processCallBack, but a sid of "-1" queues session info in front and keeps the head, and
	 * a new sid resends session info without removing or re-adding the head; an unchanged sid
	 * removes the head.
	 */
	public void processPagedumpResponse(NvApplication app, NvResponse resp){
		Log.e("TAG", "process pagedumpresponse called");
		if(resp.getETAG() != null) {
			String nvMd5 = "\""+resp.getETAG()+"\"";
			final String SHARED_PREF = "nvTrackerSharedPreference";

			SharedPreferences prefs = NvApplication.getOrigApp().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
			String oldMd5 = prefs.getString("configMD5", "");
			Log.e(TAG,"Current Config MD5 - " + nvMd5 + " and previous Config MD5 - " + oldMd5);
			if(oldMd5 == null || !(nvMd5.equalsIgnoreCase(oldMd5))) {
				Log.e(TAG,"Configuration changed on NV server, Updating.");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("configMD5", nvMd5);
				editor.commit();

				ObbeBexConfigManager cm = ObbeBexConfigManager.getInstance();
				loadConfigFromServer(cm);

			}
		}else {
			Log.e(TAG,"Invalid MD5 Checksum sent from server- " + resp.getETAG());
		}

		String sessionID = resp.getSID();
		BigInteger sessId = new BigInteger(sessionID);	
		NvApplication nvApp = NvApplication.getApp();
		BigInteger appId = nvApp.getSessId();

		NvApplication.lts = new BigInteger(resp.lts);
        if(NvApplication.getEpochtime() == -1){
			epochtime = (System.currentTimeMillis() / 1000) - NvApplication.lts.longValue();
			NvApplication.setEpochtime(epochtime);
        }

		if(resp.getSID().equals("-1")){

			try {
				addRequestInFront((new NvSessionInfo(this)).sendSessionInfoNow());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (appId.compareTo(sessId) != 0) {
			nvApp.setSessId(sessId);
			boolean pageInstanceChanged = NvApplication.getpageInstance() > 1;
			NvApplication.setpageInstance(1);
			if (pageInstanceChanged) {
				onPageInstanceChange();
			}
			nvApp.setSnapShotInstance(-1);
			NvApplication.setEpochtime ((System.currentTimeMillis() / 1000) - NvApplication.lts.longValue());

			try {	
				(new NvSessionInfo(this)).sendSessionInfo();	
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			deleteRequest(null);
			
		}
	}
	
	
	/**
	 * Merges app names and versions from the reply's update.app into the JSON stored under "app",
	 * then sets device model and manufacturer ids from update.device. App-part errors are
	 * swallowed and the device part still runs; every path returns null.
	 */
	public HashMap<String,MdApp> updateMetadata(String sessionRes){
		try {
			JSONObject eloData = NvAssets.getMetaData();
			NvMetadata mdType = new NvMetadata(eloData);

			Gson gson = new Gson();
			JSONObject response = new JSONObject(sessionRes);
			JSONObject update = (JSONObject) (response.get("update"));
			try {
				JSONObject app = (JSONObject) update.get("app");
				Iterator<String> appKeys = app.keys();//all Keys of app

				String appKey; //key of app ( i.e. 1 or 2...)
				HashMap<String , MdApp> appMap = null;
				SharedPreferences prefs = NvApplication.getApp().getSharedPreferences("nvTrackerSharedPreference", Context.MODE_PRIVATE);
				String temp=  prefs.getString("app", ""); // for preference
				while (appKeys.hasNext()) {
					MdApp newAppData = new MdApp();
					newAppData.versions = new HashMap<String, MdVersion>();
					appKey = appKeys.next();
					newAppData.name = app.getJSONObject(appKey).getString("name");
					Iterator<String> vKeys = app.getJSONObject(appKey).getJSONObject("versions").keys();

					while(vKeys.hasNext()){
						MdVersion mdVersion = new MdVersion();
						String vKey = vKeys.next();
						mdVersion.name = app.getJSONObject(appKey).getJSONObject("versions").getString(vKey);
						newAppData.versions.put(vKey, mdVersion);

					}

					// With nothing stored a fresh map starts; otherwise the stored JSON is parsed
					// on the first key and its entry removed, to be written back after the loop.
					if(temp == null || temp.equals("")) {
						if(appMap == null) {
							appMap = new HashMap<String, MdApp>();
						}
						appMap.put(appKey, newAppData);
					}else {
						if(appMap == null) {
							// Parsed through raw HashMap, so stored entries come back as Gson's
							// generic maps rather than MdApp objects; they serialize to the same
							// JSON shape.
							appMap = (HashMap<String, MdApp>) gson.fromJson(temp, HashMap.class);
							SharedPreferences.Editor edit = prefs.edit();
							edit.remove("app").commit();
						}
						appMap.put(appKey, newAppData);
					}
				}


				if(appMap != null){
					String appS = gson.toJson(appMap);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("app",appS);
					editor.commit();

				}
			}
			catch(Exception e){
			}
			JSONObject device = (JSONObject) update.get("device");
			Iterator<String> deviceModelIds = device.keys();

			while(deviceModelIds.hasNext()){            
				String key = deviceModelIds.next();
				// Each device key is set in turn, so with several keys the last one iterated wins;
				// only the first version key of each becomes the manufacturer id.
				int deviceModelId = Integer.parseInt(key);
				
				NvApplication.getApp().setDeviceModelId(deviceModelId);

				Iterator<String> deviceManufactureIds = device.getJSONObject(key).getJSONObject("versions").keys();

				while(deviceManufactureIds.hasNext()){
					String key1 = deviceManufactureIds.next();    	
					int deviceManufactureId = Integer.parseInt(key1);
					NvApplication.getApp().setDeviceManufactureId(deviceManufactureId);
					break;
				}

			}
			
			
   
		} catch (IOException e1) {

			e1.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}
		catch (Exception e1) {

			e1.printStackTrace();
		}

		return null;
	}

}
