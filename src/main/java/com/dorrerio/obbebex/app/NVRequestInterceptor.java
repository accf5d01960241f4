/*
 * For each outgoing HttpClient request, counts it, checks each Host header against the HTTP filter
 * and, for a passing host, reports the request to AutoTransactionApi under the context's hash
 * code. It then stores the URL, path, domain, method, start time and a new HttpResponseData in the
 * HttpContext, where NVResponseInterceptor reads them back.
 */
package com.dorrerio.obbebex.app;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class NVRequestInterceptor  implements HttpRequestInterceptor {

	NvHttpRequestMonitor requestMonitor = NvHttpRequestMonitor.getInstance();
	public void process(final HttpRequest request,final HttpContext context) throws HttpException, IOException {
		
		 String path = "";
		 String url = "";
		 String domain = "";
	     String  methodtype = "";
	     boolean sendData = true;
		 // Counted for every request, even one the filter later drops.
		 HttpRequestStat.getInstance().dataUpdated = true;
		 HttpRequestStat.getInstance().incrementRequestCountInstance();
		 
	     Header[] headers = request.getHeaders("Host");	     
		 for(int i=0; i < headers.length; i++)
		 {
			 String str = "";
			 String uri = request.getRequestLine().getUri();
			 
			 // "/a/b?x=1" gives "/a/b" for the URL, while path keeps the query.
			 if(uri.contains("?")){
				 	String[] pathQueryString = uri.split("\\?");
				   str = pathQueryString[0];
			}
			else
				   str = uri;

			 // A header prints as "Host: api.example.com", so index 1 is the host name.
			 String[] shortHost = headers[i].toString().split(": ");
			 
			 int isDomainValid = NvHttpFilters.checkFilterData(shortHost[1] , request.getRequestLine().getUri());
			
			 if(isDomainValid == 1){
			   
				  // The scheme is the target host's, "https" for a call over TLS.
				  String scheme = ((HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST)).getSchemeName();
				  url = scheme + "://" + shortHost[1] + str;
				  domain = shortHost[1];
				  path = request.getRequestLine().getUri();
				  // "GET /a/b HTTP/1.1" splits on " /" into "GET" and the rest.
				  methodtype = request.getRequestLine().toString().split(" /")[0];
				  
				  // The response interceptor sees the same context, so its hash code pairs the
				  // response with this request.
				  AutoTransactionApi.handleHttpCall(AutoTransactionApi.REQUEST , shortHost[1], request.getRequestLine().getUri() , context.hashCode());
			 }
			 else {
				 // A Host header that fails the filter keeps this call from being recorded.
				 sendData = false;
			 }
		 } 
		 
		 // The call's own record data travels in its context, apart from the calls on other threads;
		 // a call the filter drops carries none.
		 context.removeAttribute("resp");
		 if(sendData){
	         context.setAttribute("nv", "true");
	         // Read back as the start of the elapsed time stored under "timer".
	         context.setAttribute("startTime", System.currentTimeMillis());
	         context.setAttribute("url", url);
	         context.setAttribute("path", path);
	         context.setAttribute("domain", domain);
	         context.setAttribute("methodtype", methodtype);
	         NvHttpRequestMonitor.HttpResponseData resp = new NvHttpRequestMonitor.HttpResponseData();
	         context.setAttribute("resp", resp);
	         resp.setQueryString(request.getRequestLine().getUri());           
	         resp.setUrl(url);
         }
	} 
}
