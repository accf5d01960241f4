/*
 * Times each okhttp3 call that passes through this interceptor and reports it. An entry event goes
 * out before the call and an exit event after it, both keyed by one call id. Then, if an activity
 * monitor exists, an HttpRequestInfo holding timing, status, size, correlation id, flow path
 * instance and response headers is passed to ObbeBex.addHttpRequest. The response is returned as
 * received. A failed call rethrows its IOException after its exit event and makes no record.
 */
package com.obbebex.api.rum;

import android.util.Log;

import com.dorrerio.obbebex.app.AutoTransactionApi;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;
import com.dorrerio.obbebex.app.NvCapture;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NvOKHttpInterceptor implements Interceptor {

	
	@Override
	public Response intercept(Chain chain) throws IOException {
		
		HttpRequestInfo item = new HttpRequestInfo();
		Request request = chain.request();
		long t1 = System.currentTimeMillis();
		Log.e("", "Url - "+request.url()+"Connection  - "+chain.connection()+"Headers - "+request.headers());

		//recording http entry
		String context = "", host = "";
		try
		{
			// If the URL fails to parse, host and context stay empty; context is the path without
			// its leading slash, so "/api/v1" gives "api/v1".
			URL url = new URL(request.url().toString());
			context = url.getPath().replaceFirst("/","");
			host = url.getHost();
		}catch(Exception e)
		{ }
		// The new item's hash is the call id, so the entry event and both exit paths share one id.
		int callId = item.hashCode();
		AutoTransactionApi.handleHttpCall(AutoTransactionApi.REQUEST, host, context, callId);

		Response response;
		try {
			response = chain.proceed(request);
		} catch (IOException e) {
			// A failed call still sends its exit event, which ends its entry's wait.
			AutoTransactionApi.handleHttpCall(AutoTransactionApi.RESPONSE, host, context, callId);
			throw e;
		}

		//recording http exit
		AutoTransactionApi.handleHttpCall(AutoTransactionApi.RESPONSE, host, context, callId);


		long t2 = System.currentTimeMillis();
		// With no activity monitor nothing is recorded, though both events have already been sent.
		if(NvCapture.getActivityMonitor() == null)
			return response;

		item.setStartTime(t1);
		item.setUrl(request.url().toString());
		item.setStatuscode(response.code());
		item.setStatusText(response.message());
		long contentLength =  response.body().contentLength() + response.headers().toString().length();        
		item.setBytetransferred(contentLength);
		item.setMethod(request.method());

		//for correlation
		if(ObbeBexConfigManager.getInstance().getConfig().getMonConfig().getCorrelationIdHeader() != null)
		{
			// If the header is missing, the correlation id is null; only an unset header name
			// gives "".
			String correlationId = response.header(ObbeBexConfigManager.getInstance().getConfig().getMonConfig().getCorrelationIdHeader());
			if(correlationId != null)
			{
				item.setCorrelationId(correlationId);
			}
			else
			{
				item.setCorrelationId(correlationId);
			}
		}
		else
		{
			item.setCorrelationId("");
		}

		item.setFlowPathInstance(HttpRequestInfo.processingFlowPathInstance(response.header(ObbeBexConfigManager.getInstance().getConfig()
		.getMonConfig().getNdHeader())));

		Headers responseHeaders = response.headers();
		ArrayList<String> responseHdr = new ArrayList<String>();
		for (String name : responseHeaders.names()) {
			// Only the first value of a repeated header is kept.
			String s = name + ": " + responseHeaders.values(name).get(0);
			responseHdr.add(s);
		}
		item.setResponseHeaders(responseHdr);
		// Every response time is recorded, including a negative one if the clock moves back.
		item.setResponsetime(t2 - t1);
		
			 ObbeBex.addHttpRequest(item);
		
		return response;
	}

}
