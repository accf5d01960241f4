/*
 * Records UI interactions as USERACTION requests and queues them on the activity monitor, and
 * builds APIEVENT requests for custom metrics and named events. A touch is resolved by walking the
 * window's view tree from the decor root and testing each leaf against the event's raw screen
 * point; a visible hit that passes the configured filters becomes lastView. A non-click pass
 * stores the hit view in NvApplication's view slot instead, so a later click pass that finds
 * nothing of its own can still log it. After a click is logged, both lastView and that slot are
 * cleared, so the next event starts fresh.
 */
package com.dorrerio.obbebex.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorrerio.obbebex.pojo.config.CustomMetric;
import com.dorrerio.obbebex.pojo.config.UserActionFilter;
import com.dorrerio.obbebex.service.NvBackGroundService;
import com.dorrerio.obbebex.service.NvRequest;
import com.dorrerio.obbebex.service.NvRequest.REQCODE;
import com.dorrerio.obbebex.service.NvRequest.ReqData;
import com.dorrerio.obbebex.service.NvRequest.ReqData.UAEVENTTYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class NvUserAction {
	private static final String TAG = "NvUserAction";
	/**
	 * Hit view of the current traversal; it is a field because the recursive traversal writes it
	 * at every depth.
	 */
	View lastView = null;
	Timer timer = null;
	public void traverseViewHierarchy(Activity act, UAEVENTTYPE actionName, MotionEvent event, boolean isClick) {
		Log.e("" , "traverseViewHierarchy called");
		ViewGroup viewGroup = (ViewGroup)act.getWindow().getDecorView().getRootView();
		traverseViewGroup(act, actionName, viewGroup, event, isClick);

		// A click that found a filtered view clears the stored view, passes it to auto-transaction
		// handling unless it is an EditText, logs it, and resets lastView.
		if (lastView != null && isClick == true) {
			NvApplication app = NvApplication.getApp();
			app.setView(null);
			if(!(lastView instanceof EditText))
			{
			     AutoTransactionApi.handleUserAction((short)actionName.getNumVal(), lastView, act.getLocalClassName());
			}
			
			logTouchEvent(act, actionName, event, lastView, null);
			
			lastView = null;
		}else if(lastView == null) {
			NvApplication app = NvApplication.getApp();
			if(app.getView() != null && isClick == true) {
				lastView = app.getView();

				app.setView(null);
				if(!(lastView instanceof EditText))
			        AutoTransactionApi.handleUserAction((short)actionName.getNumVal(), lastView, act.getLocalClassName());
				logTouchEvent(act, actionName, event, lastView, null);
				lastView = null;
			}
		}
	}

	/**
	 * Only leaves are hit-tested; groups are recursed into and their return value is dropped,
	 * because any match lands in the shared lastView field. Children later in order overwrite
	 * earlier ones, so the last matching leaf in traversal order wins. The result is true whenever
	 * lastView is set, even if the match came from a deeper call.
	 */
	public  boolean traverseViewGroup(Activity act, UAEVENTTYPE actionName, ViewGroup viewGroup , MotionEvent event, boolean isClick) {
		int count = viewGroup.getChildCount();
		boolean viewFound = false;
		for (int i = 0; i < count; i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof ViewGroup)
				traverseViewGroup(act, actionName, (ViewGroup)view, event, isClick);
			else {
				boolean b = isViewContains(view, event.getRawX(), event.getRawY());
				// Only the leaf's own visibility is checked, not that of its parents.
				if (b && view.getVisibility() == View.VISIBLE) {
					if (getFilteredViewId(actionName, view)) {
						lastView = view;
					}
					// The non-click pass stores any visible hit, whether or not the filters allow
					// it.
					if (isClick == false) {

						NvApplication.getApp().setView(view);
					}
				} else
					System.out.println("View not found");
			}
		}
		if (lastView != null) {
			Log.e(TAG, "UA at View id:"+Integer.toHexString(lastView.getId())+":"+actionName.name());
			viewFound = true; 
		}

		return viewFound;
	}

	/**
	 * Returns true when the view should be recorded, and false as soon as one filter applies. A
	 * filter applies when its page id is -1 or equals the current page, its id equals the view
	 * name exactly (or, with no id, its regex finds a match), and its event list names uae or is
	 * null. Example: a filter with page id -1, no id, no regex and a null event list makes every
	 * view return false.
	 */
	public  boolean getFilteredViewId( UAEVENTTYPE uae, View view) { 
		ObbeBexConfigManager config = ObbeBexConfigManager.getInstance();
		boolean flag = true;
		// Each regex filter is judged on its own match.
		boolean regexMatched = false;
		// A view without a resource id is matched as "UnKnown", the id its record carries.
		String resName = AutoTransactionApi.getTxnNameFromView(view);
		List<UserActionFilter> listUAF = config.getConfig().getUa().getFilter();
		if (listUAF != null) {
			for (UserActionFilter uaf : listUAF) {
				String fltr[] = uaf.getUserActionevents();
				if (uaf.getPageid() == -1 || (NvApplication.getApp().getPageId() == uaf.getPageid() )) {
					// When an exact id is given, the regex is never consulted.
					if (uaf.getId() != null && !uaf.getId().isEmpty()) {
						if(!uaf.getId().equals(resName))
						continue;
					} else if (uaf.getId_regex() != null && !uaf.getId_regex().isEmpty() ){
						// An invalid regex has no pattern and matches no view.
						regexMatched = uaf.getPattern() != null && uaf.getPattern().matcher(resName).find();
						if (!regexMatched) {
							continue;
						}
					}   
					// A listed event, or no event list at all, filters the view out
					if (fltr!= null){  
						for (int j = 0; j < fltr.length; j++) {
							if (fltr[j].equals(uae.toString())) {
								flag = false;
								break;
							}
						}
					} 
					else 
					    flag = false;  
				}
				// The first filter that applies ends the loop, since flag can only go from true to
				// false.
				if (flag != true) //if flag=false then it will come out
					break;
			}
		}

		return flag;
	}



	/**
	 * Bounds are inclusive, and getRawX/getRawY are screen coordinates, like getLocationOnScreen.
	 * Example: a view at (100,200) sized 50x40 accepts x from 100 to 150 and y from 200 to 240, so
	 * x 151 misses.
	 */
	private boolean isViewContains(View view, float rx, float ry) {
		int[] l = new int[2];
		view.getLocationOnScreen(l);
		int x = l[0];
		int y = l[1];
		int w = view.getWidth();
		int h = view.getHeight();

		if (rx < x || rx > x + w || ry < y || ry > y + h) {
			return false;
		}
		return true;
	}

	/**
	 * Returns at once when RUM is disabled. Queues a USERACTION record of type CHANGE for the view;
	 * the value is the text only for an EditText.
	 */
	public void logOnChangeEvent(Activity act, View sender)
	{
		ObbeBexConfigManager configManager = ObbeBexConfigManager.getInstance();

		if ( configManager.getNvControl().isRumEnabled() == false)
			return;
		Log.e("NvUserAction" , "LogOnChangeEvent called");
		NvRequest req = new NvRequest();
		req.setReqCode(REQCODE.USERACTION);
		ReqData.UserActionData reqUA = new ReqData.UserActionData();
		req.setReqData(reqUA);
		NvApplication app = NvApplication.getApp();
		reqUA.setSessionId(app.getSessId());
		reqUA.setPageId(app.getPageId());
		reqUA.setPageInstance(NvApplication.getpageInstance());

		reqUA.setTimestamp(System.currentTimeMillis());     

		reqUA.setDuration(0);
		reqUA.setEvType(UAEVENTTYPE.CHANGE);
		// A view with no resource id makes the lookup throw; the id is then left unset.
		try {
			reqUA.setId(sender.getResources().getResourceName(sender.getId())); 
		} catch (Exception e) {
		}

		reqUA.setIdType((short)-1);

		String [] info = getElemInfo(sender);

		reqUA.setElemName(info[0]);
		reqUA.setElemType(info[1]);

		reqUA.setElemSubType("");
		// getX/getY are relative to the parent, while top and left come from the screen location
		// below.
		reqUA.setXpos((int) sender.getX());
		reqUA.setYpos((int) sender.getY());
		reqUA.setWidth(sender.getWidth());
		reqUA.setHeight(sender.getHeight());


		int [] location = new int [2];
		sender.getLocationOnScreen(location);
		reqUA.setTop(location[1]);
		reqUA.setLeft(location[0]);

		if(sender instanceof EditText)
			reqUA.setValue(((EditText)sender).getText().toString());
		else
			reqUA.setValue(null);

		NvCapture.getActivityMonitor().addRequest(req);
	}


	/**
	 * Same record as logOnChangeEvent, but with type APIUA. The value is "action:info",
	 * and a null part prints as "null": action "tap" with info null gives "tap:null".
	 */
	public void logUserAction(Activity act, View sender, String action, String info)
	{
		ObbeBexConfigManager configManager = ObbeBexConfigManager.getInstance();

		if ( configManager.getNvControl().isRumEnabled() == false)
			return;
		Log.e("NvUserAction" , "logUserAction called");
		NvRequest req = new NvRequest();
		req.setReqCode(REQCODE.USERACTION);
		ReqData.UserActionData reqUA = new ReqData.UserActionData();
		req.setReqData(reqUA);
		NvApplication app = NvApplication.getApp();
		reqUA.setSessionId(app.getSessId());
		reqUA.setPageId(app.getPageId());
		reqUA.setPageInstance(NvApplication.getpageInstance());
		reqUA.setTimestamp(System.currentTimeMillis());     

		reqUA.setDuration(0);
		reqUA.setEvType(UAEVENTTYPE.APIUA);

		// As in logOnChangeEvent, a failed lookup leaves the id unset.
		try {
			reqUA.setId(sender.getResources().getResourceName(sender.getId())); 
		} catch (Exception e) {
		}

		reqUA.setIdType((short)-1);

		String [] elem_Info = getElemInfo(sender);
		reqUA.setElemName(elem_Info[0]);
		reqUA.setElemType(elem_Info[1]);

		reqUA.setElemSubType("");
		reqUA.setXpos((int) sender.getX());
		reqUA.setYpos((int) sender.getY());
		reqUA.setWidth(sender.getWidth());
		reqUA.setHeight(sender.getHeight());


		int [] location = new int [2];
		sender.getLocationOnScreen(location);
		reqUA.setTop(location[1]);
		reqUA.setLeft(location[0]);
		
		reqUA.setValue(action+":"+info);

		NvCapture.getActivityMonitor().addRequest(req);
	}
	
	/**
	 * sender may be null; msg becomes the value only then, and with a sender it is overwritten by
	 * the encoded element name.
	 */
	public void logTouchEvent(Activity act, UAEVENTTYPE evt, MotionEvent event, View sender, String msg) {
		Log.e("NvUserAction" , "Logtouchevent called");
		NvRequest req = new NvRequest();
		req.setReqCode(REQCODE.USERACTION);
		ReqData.UserActionData reqUA = new ReqData.UserActionData();
		req.setReqData(reqUA);

		if (act == null) 
			act = NvActivityLifeCycleMonitor.act;

		NvApplication app = NvApplication.getApp();
		reqUA.setSessionId(app.getSessId());
		reqUA.setPageId(app.getPageId());
		reqUA.setPageInstance(NvApplication.getpageInstance());
		reqUA.setTimestamp(System.currentTimeMillis());     

		reqUA.setDuration(0);
		reqUA.setEvType(evt);

		// A failed lookup records "UnKnown" here, unlike the other log methods, which leave the id
		// unset.
		try {
			if (sender != null)
				reqUA.setId(sender.getResources().getResourceName(sender.getId())); 
			else
				reqUA.setId(null);
				
		} catch (Exception e) {
				reqUA.setId("UnKnown");
		}

		// Touch records use id type -4; the change, API and orientation records use -1.
		reqUA.setIdType((short)-4);
		
		if (sender != null) {

			String [] info = getElemInfo(sender);
			reqUA.setElemName(info[0]);
			reqUA.setElemType(info[1]);
			reqUA.setElemSubType("");
			int [] location = new int [2];

			sender.getLocationOnScreen(location);

			// Unlike logOnChangeEvent, x and y here are screen coordinates, equal to left and top.
			reqUA.setXpos(location[0]);
			reqUA.setYpos(location[1]);

			reqUA.setWidth(sender.getWidth());
			reqUA.setHeight(sender.getHeight());

			reqUA.setTop(location[1]);
			reqUA.setLeft(location[0]);

			// Value is "<length>.<base64 of the reversed element name>"
			StringBuffer str = new StringBuffer(info[0]);
			str.reverse();
			byte[] data = new String(str).getBytes();
			// The length counts characters, not bytes. Example: name "OK" reverses to "KO", and
			// its bytes 0x4B 0x4F encode to "S08=", giving "2.S08=". An empty name gives "0." plus
			// an empty string.
			msg = str.length()+"."+Base64.encodeToString(data, Base64.NO_WRAP);
			reqUA.setValue(msg);
			
		} else {
			reqUA.setElemName(null);
			
			reqUA.setElemType(null);
			reqUA.setElemSubType("");
			reqUA.setXpos(0);
			reqUA.setYpos(0);

			reqUA.setWidth(0);
			reqUA.setHeight(0);
			reqUA.setTop(0);
			reqUA.setLeft(0);
			reqUA.setValue(msg);
			
		}
		
		// The pre-value carries the app's current snapshot instance number as text.
		reqUA.setPreValue(Integer.toString(app.getSnapShotInstance()));
		reqUA.setValue1(-1);
		reqUA.setValue2(-1);
		reqUA.setIframeid("");
		NvCapture.getActivityMonitor().addRequest(req);
	}
	
	/**
	 * Takes no view; the value comes from the app resources' orientation at call time.
	 */
	public void orientationChange(UAEVENTTYPE evt) {
		Log.e("NvUserAction" , "Logtouchevent called");
		NvRequest req = new NvRequest();
		req.setReqCode(REQCODE.USERACTION);
		ReqData.UserActionData reqUA = new ReqData.UserActionData();
		req.setReqData(reqUA);
		NvApplication app = NvApplication.getApp();

		reqUA.setSessionId(app.getSessId());
		reqUA.setPageId(app.getPageId());
		reqUA.setPageInstance(NvApplication.getpageInstance());
		reqUA.setTimestamp(System.currentTimeMillis());     

		reqUA.setDuration(0);
		reqUA.setEvType(evt);

		reqUA.setIdType((short)-1);
		reqUA.setElemSubType("");
    	int orientation =NvApplication.getApp().getResources().getConfiguration().orientation;
      
      // Any orientation other than landscape or portrait leaves the value unset.
      if ( orientation ==  Configuration.ORIENTATION_LANDSCAPE)
         reqUA.setValue("LANDSCAPE");
      else if ( orientation ==  Configuration.ORIENTATION_PORTRAIT)
         reqUA.setValue("PORTRAIT");
      
		reqUA.setPreValue(Integer.toString(app.getSnapShotInstance()));
		NvCapture.getActivityMonitor().addRequest(req);
	}
	
	/**
	 * Exceptions are caught and printed, so a metric whose type is null throws on equals and
	 * nothing is queued.
	 */
	public void logCustomMetric(Activity act, CustomMetric customMetric, String value) {

		Log.e ("", "logCustomMetric called");
		try {

			NvRequest req = new NvRequest();
			req.setReqCode(REQCODE.APIEVENT);
			ReqData.EventRequest reqEV = new ReqData.EventRequest();
			req.setReqData(reqEV);
			NvApplication app = NvApplication.getApp();
			reqEV.setSessionId(app.getSessId());
			reqEV.setPageId(app.getPageId());
			reqEV.setPageInstance(NvApplication.getpageInstance());
			reqEV.setTimestamp(System.currentTimeMillis());
			reqEV.setEvName("customMetrics");
			String miscData = "";
			//Build string for server
			if (customMetric.getType().equals("number")) {
				// miscData has fields id|number|double|text|extra, and the value fills the slot
				// for its type. Example: cmID 7, type "number", value "42" gives "7|42|0.0||"; an
				// unrecognised type puts the value in the last slot.
				miscData = customMetric.cmID + "|" + value + "|0.0||";
			} else if (customMetric.getType().equals("double")){
				miscData = customMetric.cmID + "|0|" + value + "||";
			}else if (customMetric.getType().equals("text") || customMetric.getType().equals("string")){
				miscData = customMetric.cmID + "|0|0.0|" + value + "|";
			}else{
				miscData = customMetric.cmID + "|0|0.0||" + value;
			}
			reqEV.setEvName("customMetrics");
			reqEV.setMiscData(miscData);
			NvCapture.getActivityMonitor().addRequest(req);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A null eventName throws on equals. Names other than PageStart and AppStart send an empty
	 * property map.
	 */
	public  void logEventRequest(String eventName)
	{
		Log.e ("", "logEventRequest called");
		NvRequest req = new NvRequest();
		req.setReqCode(REQCODE.APIEVENT);
		ReqData.EventRequest reqEV = new ReqData.EventRequest();
		req.setReqData(reqEV);
		NvApplication app = NvApplication.getApp();
		reqEV.setSessionId(app.getSessId());
		reqEV.setPageId(app.getPageId());
		reqEV.setPageInstance(NvApplication.getpageInstance());
		reqEV.setTimestamp(System.currentTimeMillis());
		reqEV.setEvName(eventName);

		String miscData = "";
		reqEV.setEvName(eventName);

		Map <String,String> apiEvent = new HashMap <String,String> ();
		if(eventName.equals("PageStart")) {
      // Fields are page start time divided by 1000, activity name, view load time and page id,
      // joined by "|".
      miscData = NvApplication.getPageStartTime()/1000 +"|" + NvApplication.getActName()+"|"+ NvApplication.getViewloadtime()+"|"+ app.getPageId();
			apiEvent.put("PageStart", miscData);
		}else if(eventName.equals("AppStart")) { 
        miscData = "" +NvApplication.getTimeTakenInAppStart(); 
		    apiEvent.put("as", miscData);
		}	

		reqEV.setProp(apiEvent);
		NvCapture.getActivityMonitor().addRequest(req);

		// The flush runs only after the request is queued, and only while the background service
		// exists.
		if (eventName.equals("PageStart")) {
			NvBackGroundService service = NvActivityLifeCycleMonitor.getService();
			if( service != null)
				service.flushEventRecord (true);
		}
	}


	/**
	 * Asks the activity monitor to run its pending tasks.
	 */
	public void sendEvent()
	{
		System.out.println("sendEvent called");
		NvCapture.getActivityMonitor().performPendingTasks();
	}
	
	/**
	 * Re-queues the monitor's previous requests under the current session id. Every previous
	 * request must carry EventRequest data, or the cast throws and the requests after it are not
	 * queued.
	 */
	public void processPreviousRequest(Activity activity){
	  ArrayList<NvRequest> previousRequests = (ArrayList<NvRequest>)NvCapture.getActivityMonitor().getPrevRequest();
	  for(NvRequest preReq : previousRequests){
	    NvRequest.ReqData.EventRequest reqEV = (ReqData.EventRequest)preReq.getReqData();
	    reqEV.setSessionId(NvApplication.getApp().getSessId());
	    preReq.setReqData(reqEV);
	    NvCapture.getActivityMonitor().addRequest(preReq);
	  }
	}
	
	/**
	 * Returns {name, type}. Subclasses are checked before their parents: ToggleButton, RadioButton
	 * and CheckBox extend Button, and Button and EditText extend TextView, so moving the Button or
	 * TextView test earlier would mislabel them. An ImageButton, being an ImageView, reports
	 * "Image".
	 */
	private String[] getElemInfo (View sender) {

		String elemName = "";
		String elemType = "";

		if (sender instanceof android.widget.Spinner) { 

			elemName = ((Spinner)sender).getSelectedItem () != null ? ((Spinner)sender).getSelectedItem ().toString () : ""; 

			elemType = "Spinner";
		} else if (sender instanceof android.widget.ImageView)  {
			elemName = "";
			elemType = "Image";
		} else if (sender instanceof android.widget.ToggleButton)  {
			elemName = ((ToggleButton)sender).getText () != null ? ((ToggleButton)sender).getText ().toString() : "";
			elemType = "ToggleButton";
		} else if (sender instanceof android.widget.EditText)  {
			elemName = ((EditText)sender).getText () != null ? ((EditText)sender).getText ().toString() : "";
			elemType = "EditText";
		} else if (sender instanceof android.widget.RadioButton)  {
			elemName = ((RadioButton)sender).getText () != null ? ((RadioButton)sender).getText ().toString() : "";
			elemType = "RadioButton";
		} else if (sender instanceof android.widget.CheckBox)  {
			elemName = ((CheckBox)sender).getText () != null ? ((CheckBox)sender).getText ().toString() : "";
			elemType = "CheckBox";
		} else if (sender instanceof android.widget.Button) { 
			elemName = ((Button)sender).getText () != null ?((Button)sender).getText ().toString() : "";
			elemType = "Button";
		} else if (sender instanceof android.widget.TextView)  {
			elemName = ((TextView)sender).getText () != null ? ((TextView)sender).getText ().toString() : "";
			elemType = "TextView";
		} else if (sender instanceof android.widget.ListView)  {
			elemName = ((ListView)sender).getSelectedItem () != null ? ((ListView)sender).getSelectedItem ().toString () : ""; 
			elemType = "ListView";
		} else if (sender instanceof android.widget.Spinner)  {
			elemName = ((Spinner)sender).getSelectedItem () != null ? ((Spinner)sender).getSelectedItem ().toString () : ""; 
			elemType = "Spinner";
		} else {
			// Fall back to the simple class name
			String nameParts [] = sender.getClass().getName().split("\\.");
			elemName = "";
			// Example: android.widget.ProgressBar gives "ProgressBar"; a nested class such as
			// a.b.Outer$Inner gives "Outer$Inner".
			elemType = nameParts[nameParts.length -1];
		}
		return (new String[] {elemName, elemType}); 
	}
}
