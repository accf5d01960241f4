package com.obbebex.api.rum;

import com.dorrerio.obbebex.app.AutoTransactionApi;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * OkHttp 2 interceptor installed by captureHttpRequest. It records each call and returns the
 * response unchanged.
 */
class NvInterceptor implements com.squareup.okhttp.Interceptor {

	public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
		com.squareup.okhttp.Request request = chain.request();
		long t1 = System.currentTimeMillis();
		System.out.println(String.format("Sending request %s on %s%n%s",
				request.url(), chain.connection(), request.headers()));

		HttpRequestInfo item = new HttpRequestInfo();
		String context = "", host = "";
		try
		{
			context = new URL(request.url().toString()).getPath().replaceFirst("/","");
			host = new URL(request.url().toString()).getHost();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// The item's hashCode is the call id. Using the same item for both events pairs the request
		// event with the response event.
		AutoTransactionApi.handleHttpCall(AutoTransactionApi.REQUEST, host, context, item.hashCode());

		// If proceed throws, the exception reaches the caller after the exit event, and no request
		// record is made.
		com.squareup.okhttp.Response response;
		try {
			response = chain.proceed(request);
		} catch (IOException e) {
			AutoTransactionApi.handleHttpCall(AutoTransactionApi.RESPONSE, host, context, item.hashCode());
			throw e;
		}
		//for correlation
		try
		{
			if(ObbeBexConfigManager.getInstance().getConfig().getMonConfig().getCorrelationIdHeader() != null)
			{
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
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try {
			item.setFlowPathInstance(HttpRequestInfo.processingFlowPathInstance(response.header(ObbeBexConfigManager.getInstance().getConfig()
					.getMonConfig().getNdHeader())));
		}catch (Exception e) {
			e.printStackTrace();
		}

		String url = response.request().url().toString();
		// The exit event uses the final request's URL, which can differ from the entry URL after
		// redirects.
		context = ""; host = "";
		try
		{
			context = new URL(url).getPath().replaceFirst("/","");
			host = new URL(url).getHost();
		} catch(Exception e){}
		AutoTransactionApi.handleHttpCall(AutoTransactionApi.RESPONSE, host, context, item.hashCode());

		long t2 = System.currentTimeMillis();

		item.setStartTime(t1);
		item.setUrl(request.urlString());
		item.setStatuscode(response.code());
		item.setStatusText(response.message());
		// contentLength is -1 when the length is unknown, so the total can fall one below the
		// header text length.
		long contentLength =  response.body().contentLength() + response.headers().toString().length();        
		item.setBytetransferred(contentLength);
		item.setMethod(request.method());

		com.squareup.okhttp.Headers responseHeaders = response.headers();
		ArrayList<String> responseHdr = new ArrayList<String>();
		for (String name : responseHeaders.names()) {
			// Only the first value of each header is kept. addHttpRequest escapes it for its JSON.
			String s = name + ": " + responseHeaders.values(name).get(0);
			responseHdr.add(s);
		}
		item.setResponseHeaders(responseHdr);
		item.setResponsetime(t2 - t1);
		
		// ignore requests with a negative response time
		if ((t2 - t1) >= 0)
			ObbeBex.addHttpRequest(item);

		return response;
	}

}
