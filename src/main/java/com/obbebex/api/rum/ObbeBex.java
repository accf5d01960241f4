package com.obbebex.api.rum;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.dorrerio.obbebex.app.NvApplication;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;
import com.dorrerio.obbebex.app.NvCapture;
import com.dorrerio.obbebex.app.NvHttpFilters;
import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;
import com.dorrerio.obbebex.service.NvBackGroundService;
import com.dorrerio.obbebex.service.NvRequest;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

/**
 * Static entry points for the capture library. Every public method catches its own exceptions and
 * prints them, then returns a default ("", -1 or null), so nothing reaches the host app.
 */
public class ObbeBex {

	private static NvAPIControl nvapiControl;
	public static NvAPIRum nvapiRum;
	public static NvAPIApm nvapiApm;
	private static boolean init = false;
	private static long navStartTime = 0;
	private static String pageNavUrl = null;
	private static String pageNavName = null;
	
	public static String VERSION = ".";

	/**
	 * Runs only while init is false. stop() clears the flag, so start can run again. The
	 * background service is started only when a config is present and auto mode is off.
	 */
	public static void start(Activity mainActivity, String server) {

		try 
		{
			if (init == false)
			{
				accessConfig();
				if(ObbeBexConfigManager.getInstance().getConfig() != null)
				{
					if(!ObbeBexConfigManager.getInstance().getConfig().isAutoEnabled())
					{
						Intent intent = new Intent(NvApplication.getOrigApp(), NvBackGroundService.class);
						NvApplication.getOrigApp().startService(intent);
					}
				}

				init =  true;
				nvapiControl = new NvAPIControl();
				nvapiRum = new NvAPIRum();
				nvapiApm = new NvAPIApm();
				nvapiControl.start(mainActivity, server);
				long curr = System.currentTimeMillis();
				NvApplication.setPageStartTime(curr);
			}
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	/**
	 * Caches the config manager and its config on first use.
	 */
	public static void accessConfig()
	{
		try
		{
			// Once nvcm is set, later calls take the config in force now, so a config the
			// server sends after the first call applies.
			if (nvcm == null)
			{
			nvcm = ObbeBexConfigManager.getInstance();
			if (nvconfig == null)
				nvconfig = nvcm.getConfig();
			else
				return;
		}
			else
				nvconfig = nvcm.getConfig();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * init is cleared first, so the guarded entry points return early while the components are
	 * being released.
	 */
	public static void stop() 
	{
		try 
		{
			init= false;
			nvapiControl.stop();

			nvapiRum = null;
			nvapiControl = null;
			nvapiApm = null;
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	public static void pause() 
	{
		try 
		{
			if (init) 
			{
				nvapiControl.pause();
			}
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	public static void resume() 
	{
		try 
		{
			if (init) 
				nvapiControl.resume();
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	public static String getSid() 
	{
		try
		{
			return String.valueOf(NvApplication.getApp().getSessId());
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
		return "";
	}

	public static int getPageId() 
	{
		try
		{
			return NvApplication.getApp().getPageId();
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
		return -1;
	}
	
	public static int getPageInstance()
	{
		try 
		{
		return NvApplication.getApp().getpageInstance();
			} 
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
		return -1;
	}

	public static String getConfig() {
		try 
		{
			System.out.println("getConfig called");
			ObbeBexConfig nvcc = ObbeBexConfigManager.getInstance().getConfig();
			Gson g = new Gson();
			return g.toJson(nvcc);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * dataCollection is the buffer being filled. usedBuffer queues full buffers waiting to be
	 * sent. freeBuffer pools cleared buffers for reuse.
	 */
	static boolean usedBufferFlag = true;
	static double lastQueueFlushTime = 0;
	static Timer dispatchTimer = null;
	static StringBuffer dataCollection = new StringBuffer();
	static ArrayList<StringBuffer> usedBuffer = new ArrayList<StringBuffer>(4); // Contains used data in form of buffer
	static ArrayList<StringBuffer> freeBuffer = new ArrayList<StringBuffer>(); // Contains recently freed Buffers
	static long latestTimeStamp = System.currentTimeMillis();
	static long previousTimeStamp = System.currentTimeMillis();
	static long timeStampDiff = 0; // This store time difference b/w previous chunk time and current time.
	static ObbeBexConfigManager nvcm = null;
	static ObbeBexConfig nvconfig = null;
	static int counter = 0;
	/**
	 * Per-thread nesting depth, keyed by thread name. Threads that share a name share one counter.
	 */
	static ConcurrentHashMap<String, Integer> threadDepth = new ConcurrentHashMap<String, Integer>();
	
	/**
	 * Depth is counted before the instrumentation flag is checked, so it changes even when nothing
	 * is recorded. Starts past the max depth are counted but return null, as do their ends; null
	 * also when instrumentation is off. With nvAsId 7, a diff of 1500 ms and thread "main", the
	 * record is "0 |7|1500|main\n".
	 */
	public static String methodStartApi(int nvAsId)
	{
		try
		{
			accessConfig();
			if (threadDepth == null)
				threadDepth = new ConcurrentHashMap<String, Integer>();
			String threadName = Thread.currentThread().getName();
			if (threadDepth.containsKey(threadName)) {
				
				int counter = threadDepth.get(threadName);
				counter++;
				threadDepth.remove(threadName);
				threadDepth.put(threadName, counter);
				if (counter > nvconfig.maxInstrumentationStackDepth)
					return null;
			} else {
				threadDepth.put(threadName, 1);
			}

			if (nvconfig.instrumentationFlag == 0)
				return null;
			else if (nvconfig.instrumentationFlag == 1 && NvApplication.getApp().getTransactionCounter() <= 0)
				return null;

			timeStampDiff = System.currentTimeMillis() - previousTimeStamp; //Calculate difference
			String chunk = "0 |" + nvAsId+ '|' + timeStampDiff + '|' + threadName;
			String newChunk = chunk + '\n';
			// add chunk into dataCollection	
			dataWriteToBuffer(newChunk);
			// schedule the dispatch timer with 5 second period.
			if(dispatchTimer == null)
			{
				dispatchTimer = new Timer();
				// The timer is created on the first record. It first fires 5 s later, then every 5
				// s.
				dispatchTimer.scheduleAtFixedRate(new DispatcherThread(), 5000 ,5000);
			}
			return newChunk;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return "";
	}

	 // This synchronized function is listening to the data come from different method
	 // write it into buffer and send it to dispatchers thread
	
	public static synchronized void dataWriteToBuffer(String chunk)
	{
		try
		{
			System.out.println("dataWriteToBuffer called ");
			dataCollection.append(chunk);
			  
			// The size is measured in encoded bytes of the whole buffer, not in chars.
			if ((String.valueOf(dataCollection)).getBytes().length >= 4096)
			{   // here we are checking that the length of stirng buffer going to reach the threshold limit
				// threshold limit is 4096 bytes
				  if(usedBufferFlag == true)
				  {  //usedBuffer contain all the used stringbuffer
					  usedBuffer.add(dataCollection);
				  }		
				  if(freeBuffer.size() > 0) //We have free buffer
				  {
					  dataCollection = freeBuffer.remove(0); // Take one free buffer
				  }
				  else
				  {
					  //If we dont have any old (free) buffer then create a new
					  dataCollection = new StringBuffer();
				  }
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Requires nvconfig to have been loaded by an earlier accessConfig call; without it the end
	 * is caught and returns "". An end with no recorded start stores 1 for the thread.
	 */
	public static String methodEndApi(int nvAsId)
	{
		try
		{
			if (threadDepth == null)
				threadDepth = new ConcurrentHashMap<String, Integer>();

			String threadName = Thread.currentThread().getName();

			if (threadDepth.containsKey(threadName)) {
				int counter = threadDepth.get(threadName);
				counter--;
				threadDepth.remove(threadName);
				threadDepth.put(threadName, counter);
				// The end of a start past the max depth, which was not recorded either.
				if (counter >= nvconfig.maxInstrumentationStackDepth)
					return null;
			} else {
				threadDepth.put(threadName, 1);
			}

			if (nvconfig.instrumentationFlag == 0)
				return null;
			else if (nvconfig.instrumentationFlag == 1 && NvApplication.getApp().getTransactionCounter() <= 0)
				return null;

			timeStampDiff = System.currentTimeMillis() - previousTimeStamp;// Calculate difference
			String chunk = "1|" + nvAsId + '|' + timeStampDiff + '|' + threadName;
			String newChunk = chunk + '\n';
			// add chunk into dataCollection
			dataWriteToBuffer(newChunk);
			// schedule the dispatch timer with 5 second period.
			if (dispatchTimer == null) {
				dispatchTimer = new Timer();
				dispatchTimer.scheduleAtFixedRate(new DispatcherThread(), 5000, 5000);
			}

			// More than 10 queued buffers triggers an extra one-shot dispatch. A start time in the
			// past makes Timer run it immediately.
			if (usedBuffer.size() > 10) {
				dispatchTimer.schedule(new DispatcherThread(), new Date(System.currentTimeMillis() - 1000));
			}
			return newChunk;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Every run happens on the single Timer thread, so runs never overlap one another; each holds
	 * the lock of dataWriteToBuffer.
	 * lastQueueFlushTime grows on every run, including runs that send and the extra one-shot runs,
	 * and is reset only in the flush branch.
	 */
	private static class DispatcherThread extends TimerTask{
		public void run()
		{ 
			// The writer swaps the same buffers under this lock.
			synchronized (ObbeBex.class)
			{
				// Note : *** usedBufferFlag *** works as a threshold for memory consumption:
				// buffers are only queued while no more than 10 are waiting.
				// Each run sends the oldest filled buffer. If nothing has been queued,
				// 'lastQueueFlushTime' grows by 5 seconds per run and after 1 min the
				// current buffer is sent, no matter what size it has.
			
				lastQueueFlushTime = lastQueueFlushTime + 5000; 
				if(usedBuffer.size() > 0)
				{
					StringBuffer strBuff = usedBuffer.get(0);
				
					 try 
					 {
						 sendData(strBuff);
					 }catch(Exception e)
					 {
						 e.printStackTrace();
					 }
					 // The buffer is cleared and pooled even if sendData threw.
					 strBuff.delete(0, strBuff.length());	
					 // With "<= 10" the pool can hold up to 11 buffers. Extra buffers are left for the
					 // garbage collector.
					 if(freeBuffer.size() <= 10)
						 freeBuffer.add(strBuff);
					 usedBuffer.remove(0);
					 if(usedBuffer.size() <= 10)
						usedBufferFlag = true;
					 else
						 usedBufferFlag = false;
				}
				else if(lastQueueFlushTime >= 60000)
				{
				
					// We are here if no buffer was filled and the timer reached 60 => 1 min
					// so we are going to send data in this case
				
					lastQueueFlushTime = 0;
					if(usedBufferFlag == true)
					{  //usedBuffer contain all the used stringbuffer
						  usedBuffer.add(dataCollection);
					}	
					if(freeBuffer.size() > 0) //We have free buffer
					{
						  dataCollection = freeBuffer.remove(0); // Take one free buffer
					}
					else 
					{
						 //If we dont have any old (free) buffer then create a new
						dataCollection = new StringBuffer();
					}
				
					StringBuffer strBuff = usedBuffer.get(0);
					try 
					{
						// Skips the request when nothing was recorded since the last flush.
						if(strBuff.length() > 0) // sends data only when the buffer is not empty
						{
					  sendData(strBuff);
						}
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					 strBuff.delete(0, strBuff.length());
					 if(freeBuffer.size() <= 10)
						 freeBuffer.add(strBuff);
					 usedBuffer.remove(0);
					 if(usedBuffer.size() <= 10)
						usedBufferFlag = true;
					 else
						 usedBufferFlag = false;
				}
			}
		}
	}

	/**
	 * Session, page and snapshot ids are read at send time, not when the records were written. The
	 * request is only queued on the activity monitor here.
	 */
	public static void sendData(StringBuffer strBuff) throws ClientProtocolException
	{
		System.out.println("sendData called");
		NvRequest nvReq = new NvRequest();     
		nvReq.setReqCode(NvRequest.REQCODE.TRACELOGS);

		NvRequest.ReqData.TraceLogsData traceData = new NvRequest.ReqData.TraceLogsData();

		nvReq.setReqData(traceData);          

		NvApplication nv = NvApplication.getApp();

		traceData.setSessionId(nv.getSessId()); 
		traceData.setPageId(nv.getPageId()); 
		traceData.setPageInstance(nv.getpageInstance()); 
		traceData.setSnapShotInstance(nv.getSnapShotInstance()); 
		// A copy: the dispatcher clears and reuses strBuff before the queued request is sent.
		traceData.setTraces(new StringBuffer(strBuff));


		NvCapture.getActivityMonitor().addRequest(nvReq);

	}

	/**
	 * Only one pending navigation is kept. A later start overwrites the earlier one.
	 */
	public static void pageNavStart(String url, String name) 
	{
		try 
		{
			System.out.println("pageNavStart called");
			navStartTime = System.currentTimeMillis();
			pageNavUrl = url;
			pageNavName = name;
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	public static void pageNavEnd(String url, String name) 
	{
		try 
		{	
			System.out.println("pageNavEnd called");
			// A name that does not match the pending start is reported with a response time of -1.
			// A null name throws and is caught below.
			if (name.equals(pageNavName)) 
			{
				long respTime = System.currentTimeMillis() - navStartTime;
				nvapiRum.navPageHandling(respTime, url, name);
			} 
			else 
			{
				nvapiRum.navPageHandling(-1, url, name);
			}
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	public static void addHttpRequest(HttpRequestInfo ritem) 
	{
		try 
		{	
			if(init == false || nvapiControl.isRumEnabled() == false)
				return;

			System.out.println("addHttpRequest called");
			NvRequest.ReqData.NvHttpRequestInfo rdata = new NvRequest.ReqData.NvHttpRequestInfo();
			NvRequest nvReq = new NvRequest();     
			nvReq.setReqCode(NvRequest.REQCODE.HTTPREQUESTMONITOR);
			nvReq.setReqData(rdata);

			NvApplication nv = NvApplication.getApp();
			rdata.setPageInstance(nv.getpageInstance());
			rdata.setPageId(nv.getPageId());
			rdata.setBytetransferred(ritem.getBytetransferred());
			rdata.setUrl(ritem.getUrl());	        	 
			rdata.setFf1("");
			rdata.setStatuscode(ritem.getStatuscode());
			int c = ritem.getStatuscode();
			// 4xx and 5xx codes also raise an AjaxError event, for example 404/100 = 4. This
			// happens before URL validation, so an invalid URL still produces the event.
			if(c/100 == 4 || c/100 == 5)
			{
				Map<String, Object> event = new HashMap<String, Object>();
				event.put("url", ritem.getUrl());
				event.put("status", c+"");
				ObbeBex.addNvEvent("AjaxError", event);
			}
			rdata.setMethod(ritem.getMethod());
			rdata.setResponsetime(ritem.getResponsetime());
			long ctime = System.currentTimeMillis();
			rdata.setTimestamp(ctime);

			URL url = null;
			try {
				url = new URL(ritem.getUrl());
			}catch(Exception e){
				System.out.println("Invalid URL - " + ritem.getUrl());
				return;
			}

			// The JSON is built by concatenation, each string value escaped by jsonText. A null
			// query becomes the text "null".
			String jsonStr = "{\"statusText\": \""+jsonText(ritem.getStatusText())+"\",\"query\": \""+
			jsonText(url.getQuery())+"\",\"url\": \""+jsonText(ritem.getUrl())+"\", \"timing\" : {}";
			String postData =  ritem.getRequestPayload();
			if(postData != null)
			{
				jsonStr += ",\"postData\": \""+jsonText(postData)+"\"";
			}

			List<String> rheaders = ritem.getResponseHeaders();
			String headStr = "";
			String contentType = null;
			if(rheaders != null && rheaders.size() != 0)
			{
				for(String h : rheaders)
				{
					if(!headStr.equals(""))
						headStr += ",";
					headStr += "\"" + jsonText(h) + "\"";
					String a[]= h.split(":");
					if(a[0].trim().equalsIgnoreCase("Content-Type"))
					{
						contentType = a[1].trim();
					}
				}
				jsonStr += ",\"headers\": ["+ headStr + "]";
			}

			if(contentType != null)
				jsonStr += ", \"contentType\": \"" + jsonText(contentType)  + "\"";
			String payLoad = ritem.getResponsePayload();
			// The response body is included only for these three media types, parameters such as
			// a charset aside.
			String mediaType = contentType == null ? null : contentType.split(";")[0].trim();
			if(payLoad != null && mediaType != null && (mediaType.equals("application/json") || 
					mediaType.equals("application/x-www-form-urlencoded") || 
					mediaType.equals("application/xml")))
			{
				payLoad = jsonText(payLoad); 
				jsonStr += ",\"responseText\": \"" + payLoad  + "\"";
			}

			jsonStr += "}";

			rdata.setJsonString(jsonStr);
			rdata.setFlowPathInstance(ritem.getFlowPathInstance());
			rdata.setCorrelationId(ritem.getCorrelationId());	

			rdata.setExceptionCount(ritem.getExceptionCount()+"");

			String context = "";
			String host = "";
			try{
				URI uri = new URI(ritem.getUrl());
				// Strips the leading slash: "/api/items" becomes "api/items". If parsing fails,
				// host and context stay empty.
				context = uri.getPath().replaceFirst("/", "");
				host = uri.getHost();
			}catch(Exception e){}

			// A filter result of 0 drops the request after it has been fully built.
			if(NvHttpFilters.checkFilterData(host, context) == 0)
				return;

			NvCapture.getActivityMonitor().addRequest(nvReq);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}

	}

	/**
	 * The text of a JSON string value: backslash, quote and control characters escaped. null gives
	 * "null".
	 */
	private static String jsonText(String s)
	{
		StringBuilder b = new StringBuilder();
		for (char c : String.valueOf(s).toCharArray())
		{
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.toString();
	}

	/**
	 * Each library is probed with Class.forName before the instanceof check, so a missing library
	 * ends in a caught ClassNotFoundException. The Apache path needs nvapiApm, which exists only
	 * after start.
	 */
	public static void captureHttpRequest(Object client) {

		try {
		//we check wether the client used is of okhttp or not.
		//if it is not, check for the Apache HttpClient
			try{
			Class.forName("com.squareup.okhttp.OkHttpClient");
				
				if(client instanceof OkHttpClient)
				{
					((OkHttpClient)client).interceptors().add(new NvInterceptor());
					return;
				}
			}catch (ClassNotFoundException e){
				System.out.println("okhttp not found, Checking for Okhttp3");
			}

			try{
				Class.forName("org.apache.http.client.HttpClient");
				if(client instanceof HttpClient)
				{
					nvapiApm.captureHttpRequest((HttpClient) client);
				}
				return;


			}catch(ClassNotFoundException e){
				return;
			}

		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	public static NvAction captureTimingRequest(String name, String actionType) 
	{
		try 
		{	
			return nvapiApm.startAction(name, actionType);    	
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * The event value orders the fields as store, terminal, associate: (12, "A7", 3) gives
	 * "12|3|A7".
	 */
	public static void setStoreInfo(int storeId, String associateId, int terminalId) 
	{
		try 
		{	
			NvApplication nv = NvApplication.getApp();
			nv.setStoreId(storeId);
			nv.setAssociateId(associateId);
			nv.setTerminalId(terminalId);

			Map<String, Object> event = new HashMap<String, Object>();
			event.put("StoreInfo",storeId+"|"+terminalId+"|"+associateId);
			ObbeBex.addNvEvent("StoreInfo", event);


		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}


	public static void addNvEvent(String eventName, Map<String, Object> properties)
	{	
		try 
		{	
			Gson g = new Gson();
			String name = g.toJson(properties);

			String id = (String) properties.get("LoginID");
			
			// Properties are serialized before this check, so a null map throws even when RUM is
			// off.
			if(init == false || nvapiControl.isRumEnabled() == false)
				return;

			nvapiRum.addNvEvent(eventName, properties);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	/**
	 * reverse() changes the caller's StringBuffer in place, and it stays reversed. "abc" is sent
	 * as "3.Y2Jh": the char count, a dot, then Base64 of "cba".
	 */
	public static void setLoginId(String key, StringBuffer value)
	{	
		try 
		{	
			value = value.reverse();
			byte[] vb = value.toString().getBytes();
			String v = value.length()+"."+Base64.encodeToString(vb, Base64.NO_WRAP);
			Map<String, Object> event = new HashMap<String, Object>();
			event.put(key, v);
			addNvEvent("LoginID", event);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	public static void setOrderTotal(String total) 
	{	
		try 
		{	
			Map<String, Object> event = new HashMap<String, Object>();
			event.put("OrderTotal", total);
			ObbeBex.addNvEvent("OrderTotal", event);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	public static void captureScreen(Activity act, String name)
	{
		try 
		{	
			// Like the other RUM calls, this does nothing before start or while RUM is disabled.
			if (init == false || nvapiControl.isRumEnabled() == false)
				return;

			nvapiRum.captureScreen(act, name);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	public static void markSensitive(int id)
	{
		try 
		{	
			if (init == false || nvapiControl.isRumEnabled()  == false)
				return;

			nvapiRum.markSensitive(id);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}

	/**
	 * Does not check init; NvAction handles the call directly.
	 */
	public static NvAction startTransaction(String transactionName, String spanType) {
		try 
		{	
			return NvAction.startTransaction(transactionName, spanType);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
		return null;

	}

	public static void setMark(String name) {

		try 
		{	
			NvAction.setMark(name);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}

	}

	public static void unmarkSensitive(int id)
	{
		try 
		{	
			if (init == false || nvapiControl.isRumEnabled()  == false)
				return;

			nvapiRum.unmarkSensitive(id);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}
	public static void addUserAction(Activity act, View v, String category, String catName)
	{
		try 
		{	
			if (init == false || nvapiControl.isRumEnabled()  == false)
				return;

			nvapiRum.addUserAction(act, v, category, catName);
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		}
	}	
}
