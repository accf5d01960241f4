/*
 * Runs one HTTP GET or POST as an AsyncTask and hands the reply to a callback. The constructor or
 * reset stores the URL, method, body and callback; doInBackground, on a worker thread, opens an
 * HttpURLConnection, sends the body for POST, and packs status code, body text and headers into an
 * HttpResponseWrapper. onPostExecute, on the UI thread, passes a non-empty body and the service to
 * the callback, then clears the request fields. The connection sits in a static field shared by
 * every instance. getHttpResponse and getStringFromInputStream are static helpers that read Apache
 * HttpResponse bodies as text.
 */
package com.dorrerio.obbebex.service;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.protocol.HttpContext;

public class NvHttpClient  extends AsyncTask<Object, Void, HttpResponseWrapper>{
	public static final int CODE_200_OK = 200;
	private String url = null;// request URL
	/**
	 * Only the exact, case-sensitive method "post" selects POST; any other string gives GET.
	 */
	private boolean postFlag; // false - get, true - post
	private String method;
	private byte[] data; //post data
	 private boolean discarded=false;
	 /**
	  * Static: each doInBackground overwrites it and headers are read from it after the request,
	  * so tasks running at the same time share one reference.
	  */
	 private static HttpURLConnection urlConnection = null;

	private NvHttpClientResponseCallback postcallback = null;
	/**
	 * Set when doInBackground starts and cleared in onPostExecute or onCancelled; while true,
	 * reset refuses to change the request.
	 */
	private boolean runningStat = false;
	private static HttpContext localContext;
	private static CookieStore cookieStore;
	private NvBackGroundService service = null;
	public void setDiscard(boolean stat){
		discarded=stat;
	}
	/**
	 * A null callback leaves postcallback null, and the call in onPostExecute then throws inside
	 * its try, where it is caught and printed.
	 */
	public NvHttpClient(NvBackGroundService service, String method, String url, byte[] data,
			NvHttpClientResponseCallback callback){
		Log.e("", "nv httpclient called");

		this.url = url;
		this.service = service;
		this.method = method;
		postFlag = method.equals("post")?true : false;
		this.data = data;
		if(callback != null)
			this.postcallback = callback;
	}
	/**
	 * Sets the HttpPost and HttpGet parameters
	 * @return true if variables are set otherwise returns false.
	 */
	public boolean reset(String method, String url, byte[] data, NvHttpClientResponseCallback callback){

		// Returning false tells the caller the task is mid-request and its fields were left
		// unchanged.
		if(runningStat == true)
			return false;

		this.url = url;
		postFlag = method.equals("post") ? true : false;
		this.data = data;
		// A null callback keeps the previous one, so the reset("get", null, null, null) calls
		// after a request keep the callback and clear only url and data.
		if(callback !=  null)
			this.postcallback = callback;
		return true;
	}

	@Override
	protected HttpResponseWrapper doInBackground(Object... params) {
		System.out.println("Do in background called, url - " + url  +" postflag "+postFlag);
		runningStat = true;
		HttpResponseWrapper httprw = new HttpResponseWrapper();
		try{
		  BufferedReader reader;
		  String line;
		  int code =-1;
		  StringBuilder sb = new StringBuilder();
			// The POST path reads the body before getResponseCode;
			// HttpURLConnection.getInputStream throws for error statuses, which lands in the outer
			// catch with code -1 and no body.
			if(postFlag)
			{
				  URL urlcon = new URL(url);
			        urlConnection = (HttpURLConnection)urlcon.openConnection();
			        urlConnection.setRequestMethod("POST");
			        urlConnection.setDoOutput(true);

			        // Send the POST_DATA
			        OutputStream os = urlConnection.getOutputStream();
			        // data must be non-null for POST; otherwise write throws and the outer catch
			        // reports code -1.
			        os.write(data);
			        os.flush();
			        os.close();
			        // Read the Response

			          reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			         line = "";
			        while((line = reader.readLine()) != null)
			                sb.append(line);
			        reader.close();
			        code = urlConnection.getResponseCode();
			}
			else{
				// GET failures are caught here, so execution still reaches the wrapper filling
				// below with code -1 and whatever text was read.
				try{
					  URL urlcon;
			    urlcon = new URL(url);
			    urlConnection = (HttpURLConnection)urlcon.openConnection();
			    urlConnection.setRequestMethod("GET");

			          reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			        while((line = reader.readLine()) != null)
			                sb.append(line);
					
			        code = urlConnection.getResponseCode();
			        reader.close();
				}catch(Exception e){
					e.printStackTrace();			
		 }
		}	
	
				 // Headers come from the static connection, which is the one this task opened
				 // unless another task has replaced it meanwhile.
				 httprw.setCode(code);
			        httprw.setResponseString(sb.toString());
			        httprw.setHeaders(urlConnection.getHeaderFields());
	
		}
		catch(Exception e)
		{
			Log.e("", "Exception occured");
			System.out.print("Exception Occurred while sending http request");
			e.printStackTrace(System.out);
			httprw.setCode(-1);
		}

		return httprw;
	}

	@Override
	protected void onPostExecute(HttpResponseWrapper result) {
		// A discarded task returns before clearing runningStat, so reset keeps returning false on
		// this instance afterwards.
		if(discarded) return;
		runningStat = false;
		// A null or empty body, as after any failed request, skips the callback, so callers never
		// receive code -1 results.
		if(result.getResponseString() == null || result.getResponseString().equals("")){
			reset("get",null,null,null); 

		}
		else{
			// Exceptions from the callback are printed and swallowed; finally clears url and data
			// either way.
			try{
				   postcallback.handleResponse(service, result);

			}catch(Exception e){
				e.printStackTrace();

			}finally{
				reset("get",null,null,null);

			}
		}

	}
	@Override
	protected void onCancelled(HttpResponseWrapper result) {
		runningStat = false;
		reset("get",null,null,null);
	}

	/**
	 * Returns null when reading fails, for example when the response has no entity.
	 */
	public static String getHttpResponse(HttpResponse response){
		InputStream is = null;
		String str = null;
		try {
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			str = NvHttpClient.getStringFromInputStream(is);
			is.close();
		}
		catch (Exception e) {
			Log.e("", "Exception in getting response - ");
		}
		return str;
	}

	/**
	 * readLine strips line terminators, so a multi-line body comes back joined with no separators;
	 * an IOException returns the text read so far.
	 */
	public static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();

	}

}
