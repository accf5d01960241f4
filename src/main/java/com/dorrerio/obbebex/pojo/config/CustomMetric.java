/*
 * Describes one custom metric read from a screen: which view to read, by resource id name, which
 * page it applies to, a regex, and which match to report. matchPattern walks every metric in the
 * current config's list in order. For each one it reads the text of the matching view on the given
 * Activity and logs the selected regex match through NvUserAction.logCustomMetric.
 */
package com.dorrerio.obbebex.pojo.config;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.dorrerio.obbebex.app.NvApplication;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;
import com.dorrerio.obbebex.app.NvUserAction;

import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomMetric {

	String name;
	CustomMetricType cmt;
	public String type;
	public int cmID;
    /**
     * Holds the last text read by matchPattern. It starts as "0" and is only updated from an
     * EditText, so a view of another type is matched against the previous value.
     */
    String val = "0";
	
	
	public static enum CustomMetricType{
		VIEW, COOKIE
	}

	String viewId, valueMatchPattern;
	int pageId, groupIndex;
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getCmID() {
		return cmID;
	}
	public void setCmID(int cmID) {
		this.cmID = cmID;
	}
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public CustomMetricType getCmt() {
		return cmt;
	}
	public void setCmt(CustomMetricType cmt) {
		this.cmt = cmt;
	}

	public int getPageId() {
		return pageId;
	}
	public void setPageId(int pageId) {
		this.pageId = pageId;
	}


	public int getGroupIndex() {
		return groupIndex;
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}

	public String getValueMatchPattern() {
		return valueMatchPattern;
	}

	public void setValueMatchPattern(String valueMatchPattern) {
		this.valueMatchPattern = valueMatchPattern;
	}
	
	/**
	 * Does nothing until the config manager has a config; each metric in the list is then handled
	 * on its own.
	 */
	public void matchPattern(Activity act)
	{
		if(ObbeBexConfigManager.getInstance().getConfig()!=null){
			Log.e("", "matchpattern called");
			ListIterator<CustomMetric> cmIter = ObbeBexConfigManager.getInstance().getConfig().getCmList().listIterator();
			while (cmIter.hasNext()){
				CustomMetric cm = cmIter.next();
				// A pageId of -1 applies the metric to every page; otherwise it must equal the
				// app's current page id.
				if (cm.getPageId()==-1 || NvApplication.getApp().getPageId() == cm.getPageId()){
					System.out.println("pageId found -" + cm.getPageId());
					// getIdentifier returns 0 when no id with that name exists in the app's
					// package; that case is logged in the else branch below.
					int viewId = act.getResources().getIdentifier(cm.getViewId(), "id", act.getPackageName());
					
					String ValueMatchPattern = cm.getValueMatchPattern();
				    int groupIndex = cm.getGroupIndex();

					if(viewId != 0){
						View v = act.findViewById(viewId);
						if (v!=null){
						
							
							System.out.println("view found  - "+ v);
						
							if (v instanceof EditText){
                                val = ((EditText) v).getText().toString();
							}
							System.out.println("value of the view is"+val);
							
							System.out.println("ValueMatchPattern is "+ValueMatchPattern );
							// The pattern is compiled on each call; a metric with a missing or invalid
							// pattern is skipped.
							Pattern pattern;
							try {
								pattern = Pattern.compile(ValueMatchPattern);
							} catch (Exception e) {
								Log.e("", "Invalid value match pattern - " + ValueMatchPattern);
								continue;
							}
							Matcher matcher = pattern.matcher(val);
							
							// the match with index groupIndex is logged as custom metric
							String group = null;
			                int index = 0;
			                // groupIndex counts successive find() matches from 0, not capture
			                // groups. Pattern \d+ on "ab 12 cd 345" with groupIndex 1 logs "345",
			                // and with fewer than groupIndex + 1 matches nothing is logged.
			                while (matcher.find())
			                	{
			                		System.out.println("match found here and index of the match is "+ index);
			                        if (groupIndex == index)
			                                {
			                                          group = matcher.group();
			                                  		new NvUserAction().logCustomMetric(act, cm,group);
			                                          break;
			                                }
			                        index++;
			                     }
							
						}else{
							Log.e("", "No view found for id - " + cm.getViewId() + "(" + viewId + ")");
						}
			
						
					}else{
						Log.e("", "No view found for id - " + cm.getViewId());
					}
				}else{System.out.println("CmList pageId = " + cm.getPageId() +"Current Pageid = "+NvApplication.getApp().getPageId());}
					
				
			}		
	
		}
		
	}
	
	
}
