/*
 * Completes the record of a tracked call when its response arrives, but only for requests the
 * request interceptor left a "resp" object for. It reports the response to AutoTransactionApi
 * under the same context hash, stores the elapsed time, correlation value and flow-path instance
 * in the context, and fills the response data with content type, body, headers and cleared fields
 * as the monitor config asks. Everything is then handed to
 * NvHttpRequestMonitor.getHttpRequestInfo. Any failure is printed and the response still reaches
 * the app.
 */
package com.dorrerio.obbebex.app;

import com.obbebex.api.rum.HttpRequestInfo;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class NVResponseInterceptor implements HttpResponseInterceptor{
	
	public  void process(final HttpResponse response,
						 final HttpContext context) throws HttpException, IOException {

			NvHttpRequestMonitor requestMonitor = NvHttpRequestMonitor.getInstance();
			// Null when the filter dropped the request, so such a response is left alone.
			NvHttpRequestMonitor.HttpResponseData resp = (NvHttpRequestMonitor.HttpResponseData) context.getAttribute("resp");
		    String ndHeaderValue = "null";
		    if(resp != null){
				try {
					AutoTransactionApi.handleHttpCall(AutoTransactionApi.RESPONSE , (String)context.getAttribute("domain"), (String)context.getAttribute("path") , context.hashCode());					
					HttpRequestStat.getInstance().incrementResponseCountInstance();					
					
					// A start time of 1000 and a current time of 1250 store 250 ms.
					context.setAttribute("timer", System.currentTimeMillis() - (Long)context.getAttribute("startTime"));
					
					String ndHeader = requestMonitor.nvcm.getConfig().getMonConfig().getNdHeader();
					String correlationHeader = requestMonitor.nvcm.getConfig().getMonConfig().getCorrelationIdHeader();
					Header responseCorrelationHeader = null,header = null;
					String flowPathInstance = "";
					
					// "correlationHeader" is always set: to the named response header's value, or
					// to "" when the name or the header is missing.
					if(correlationHeader != null) {
						responseCorrelationHeader = response.getFirstHeader(correlationHeader);
						
						if(responseCorrelationHeader!= null) {
							context.setAttribute("correlationHeader",responseCorrelationHeader.getValue());
						} else {
							context.setAttribute("correlationHeader","");
						}
					}
					else {
						context.setAttribute("correlationHeader","");
					}
					
					// Get flowPathInstance from the response headers
					header = response.getFirstHeader(ndHeader);
					if (header != null) {
						ndHeaderValue = header.getValue();
						flowPathInstance = HttpRequestInfo.processingFlowPathInstance(ndHeaderValue);
					}
					// Stays "" when the response lacks that header.
					context.setAttribute("flowPathInstance",flowPathInstance);
					
					// "Content-Type: application/json; charset=utf-8" gives "application/json". A
					// response without entity or content type, such as a 204, gives "".
					Header contentTypeHeader = response.getEntity() != null ? response.getEntity().getContentType() : null;
					String[] contentType = contentTypeHeader != null ? contentTypeHeader.toString().split(": ")[1].split(";") : new String[] {""};
					resp.setContentType(contentType[0]);
								
					// With capture on, other content types leave the response text as it was.
					if(!requestMonitor.nvcm.getConfig().getMonConfig().isCaptureResponse()){
						resp.setResponseText("");
					} else if(requestMonitor.nvcm.getConfig().getMonConfig().isCaptureResponse() && (contentType[0].equals("application/json") || (contentType[0].equals("application/x-www-form-urlencoded") || (contentType[0].equals("application/xml"))))){
						// The body is read only for json, form and xml types, from a buffered copy
						// that the app still reads whole.
						response.setEntity(new BufferedHttpEntity(response.getEntity()));
						String json = EntityUtils.toString(response.getEntity(), "UTF-8");
						resp.setResponseText(json);
					}
					// With capture on, post data is left as set elsewhere.
					if(!requestMonitor.nvcm.getConfig().getMonConfig().isCapturePostData()){
						resp.setPostData("");
					}	
					resp.setTiming("");
					
					if(requestMonitor.nvcm.getConfig().getMonConfig().isCaptureHeader()){
						// Each entry reads "Name: value", such as "Content-Length: 42".
						String[] headers_n_value = new String[response.getAllHeaders().length];
						int i = 0;
						for(Header h: response.getAllHeaders())
						{
							headers_n_value[i++] = h.getName()+ ": " + h.getValue();
						}
						resp.setHeaders(headers_n_value);
					}	
					// Called last, after every context attribute and response field above is set.
					requestMonitor.getHttpRequestInfo(context, response, resp);
			      } catch(Exception e){
					e.printStackTrace();
				}  
		    }
		      
	}
}
