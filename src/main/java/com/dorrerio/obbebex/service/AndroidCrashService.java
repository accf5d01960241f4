/*
 * Posts a request body to a URL on the IntentService worker thread. onHandleIntent reads the "url"
 * and "postData" string extras, sends postData's bytes with an Apache DefaultHttpClient POST, and
 * reads the reply to its end without handing it to anyone. Nothing is returned to the sender of
 * the intent, whether the request succeeds or fails.
 */
package com.dorrerio.obbebex.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

//TODO: there should be only one class for handling Android http Requests
public class AndroidCrashService extends IntentService{
	double battryLevel;
	double ramavailablememory;
	double ramtotalmemory;
	double ramusedmemory;
	double wifisignalstrengrh;
	double wifilinkspeed;
	double romtotalsize;
	double romusedsize;
	double romavailable;
	double cpupercantage;
	double cpuvalue;
	double receivedBytes;
	double transmitBytes;
		 
  public AndroidCrashService() {
    super("AndroidCrashService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Gets data from the incoming Intent
    String url = intent.getStringExtra("url");
	String postData = intent.getStringExtra("postData");
	// getBytes runs before the try block, so an intent without a "postData" extra throws here
	// instead of being logged; the bytes use the platform default charset.
	byte[] ds = postData.getBytes();
	
	HttpClient httpClient = new  DefaultHttpClient();
	HttpResponse httpResponse = null;
	HttpPost httpost = new HttpPost(url);
	httpost.setEntity(new ByteArrayEntity(ds));
	// Every failure from sending or reading is caught and only logged.
	try {
		InputStream is = null;

		httpResponse = httpClient.execute(httpost);
		
		HttpEntity entity = httpResponse.getEntity();
		is = entity.getContent();
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// Reading to the end and then closing the stream consumes the response entity.
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		is.close();
		
	} catch (Exception e) {
		Log.e("", "Exception in getting response - ");
	}
  }
}
