/*
 * Opens and closes automatic transactions around user clicks. A click that passes the filter
 * starts one through handleUserAction, first ending any that is still open. Layout changes and
 * tracked HTTP calls then flag activity and restart a one-second timer; its tick calls endTxn,
 * which ends the transaction once activity has been flagged. The timer is stopped while tracked
 * requests await responses, so the end comes about a second after the last layout change or
 * response. All state is static, with the pending-call count and the timer guarded by the class
 * lock.
 */
package com.dorrerio.obbebex.app;

import android.view.View;

import com.dorrerio.obbebex.pojo.config.UserActionDetail;
import com.dorrerio.obbebex.service.NvRequest.ReqData.UAEVENTTYPE;
import com.obbebex.api.rum.NvAPIApm;
import com.obbebex.api.rum.NvAction;
import com.obbebex.api.rum.ObbeBex;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AutoTransactionApi {
	
	static NvAPIApm apiApm = null;	
	static NvAction nvAction = null;
	String controlViewId = "";
	static boolean transactionStarted=false;
	static Timer timer =null;
	static long timerStartTime ;
	/**
	 * Set by a layout change or an HTTP call; a tick ends the transaction only when it is set.
	 */
	static boolean chkforValidTransaction = false;
	static AutoTransactionApi autoTransactionApi = null;
	public final static short REQUEST  = 0;
	public final static short RESPONSE = 1;
	
	public AutoTransactionApi() {
		apiApm = ObbeBex.nvapiApm;
		autoTransactionApi = this;
	}

	public static void handleUserAction(short eventType, View view, String defaultTxnName) {
		
		if(ObbeBexConfigManager.getInstance().getConfig().getAutoTxn().isEnable()) {			
            String idTxnName = getTxnNameFromView(view);
           // Only a click can start a transaction, and only when the view passes the
           // configured user action filter.
           if(eventType == UAEVENTTYPE.CLICK.getNumVal() && checkUAFilter(idTxnName, defaultTxnName)){

				// A transaction still open ends at the action that starts the next one.
				if(transactionStarted)
					nvAction.endTransaction("{}");
				// The new transaction waits only for its own calls: one that failed earlier never
				// reports its response.
				synchronized(AutoTransactionApi.class){
					pendingHttpCalls = 0;
					pendingHttpUrl.clear();
				}
				transactionStarted = true;
				// Only a layout change or call after this action ends the transaction.
				chkforValidTransaction = false;
				apiApm = ObbeBex.nvapiApm;
				if(!idTxnName.equals("UnKnown")) {
					// A resource name such as "com.example.app:id/login" splits on "/" into the
					// package part and "login", so the transaction is named defaultTxnName +
					// "_login".
					String [] screenName = idTxnName.split("\\/");
					nvAction = apiApm.startTransaction(defaultTxnName+"_"+screenName[1], "{}");
				} else {
					
					// A view with no resource name gives defaultTxnName + "_UnKnown".
					nvAction = apiApm.startTransaction(defaultTxnName+"_"+idTxnName, "{}");
				}
						
				setTimer();
			}
		}
	}
	
	public static synchronized void clearTimer(){
		
		 if (timer != null) {
		     timer.cancel();
		     timer = null;
		 }
	}

	/**
	 * Any exception, such as a view whose id has no resource name, gives "UnKnown" instead of
	 * failing the action.
	 */
	public static String getTxnNameFromView(View view) {
				
		try {
        	return view.getResources().getResourceName(view.getId());
			
		} catch (Exception ex){}
		return "UnKnown";
	}
	
	private static class  TimerThread extends TimerTask   {

		@Override
		public void run() {
			
			endTxn();
		}

	}
	
	/**
	 * Does nothing unless a transaction is open, nor while one of its requests is in flight: its
	 * response restarts the ticks. The old timer is cancelled first so that only one one-second
	 * tick stream runs.
	 */
	public static synchronized void setTimer(){
		
		if(transactionStarted && pendingHttpCalls <= 0){	
			
			if(timer !=null)
				timer.cancel();
			
			timerStartTime = System.currentTimeMillis();
			timer = new Timer();	
			// The first tick comes one second after this call, and each later call starts the
			// second again.
			timer.scheduleAtFixedRate(new TimerThread(),1000, 1000); 
		}
	}
	
	/**
	 * Counts tracked requests still waiting for their response; the map holds the context hash
	 * codes of those requests.
	 */
	static int pendingHttpCalls = 0;	
	static HashMap<Integer , Boolean > pendingHttpUrl = new HashMap<Integer , Boolean >();
	
	public static void endTxn(){	
		
		if(chkforValidTransaction) {
			chkforValidTransaction = false;
			if(transactionStarted) {
				nvAction.endTransaction("{}", 1000L);	
				clearTimer();			
				transactionStarted=false;
			}
		}
	}

	public static void  handleLayoutChange(){	
		chkforValidTransaction = true;
		setTimer();
	}
	
	public static void  handleHttpCall(short reqType , String domain , String uri , int hash){	
		
		try  {
			// Set before the filter check, so even a call the filter drops counts as activity.
			chkforValidTransaction = true;
			
			int isDomainValid = NvHttpFilters.checkFilterData(domain , uri);
			
			if(isDomainValid == 0)
				return;
			
			synchronized(AutoTransactionApi.class){
				if(reqType == REQUEST) {
					
					pendingHttpCalls++;
					pendingHttpUrl.put(hash, true);
					clearTimer();
				}
				
				else if (reqType == RESPONSE && pendingHttpUrl.get(hash) != null){
						
						pendingHttpUrl.remove(hash);
						pendingHttpCalls--;
						if(pendingHttpCalls <= 0){
							setTimer();
						}
				}
			}
			
		} catch(Exception ex){}		

	}

	/**
	 * Mode 0 starts transactions only for listed views, or for every view when the list is empty;
	 * mode 1 starts them for every view but listed ones, or for none when the list is empty; other
	 * modes start one on every click.
	 */
	public static boolean checkUAFilter(String idTxnName , String defaultTxnName){

		if(ObbeBexConfigManager.getInstance().getConfig().getAutoTxn().getMode() == 0){
			
			boolean isfiltered = getUAFilterValue(idTxnName , defaultTxnName);
			if(isfiltered == false){
				return true;
			}
			return false;
		}
		else if(ObbeBexConfigManager.getInstance().getConfig().getAutoTxn().getMode() == 1){
			
			return getUAFilterValue(idTxnName , defaultTxnName);
		}
		else 
			return true;
	}

	/**
	 * False when an entry matches the id on the current page or on any page (page id -1), true
	 * when none matches, false for an empty list.
	 */
	public static boolean getUAFilterValue(String idTxnName , String defaultTxnName){
		
		if(ObbeBexConfigManager.getInstance().getConfig().getAutoTxn().getViewId().size() != 0){
			
			for(UserActionDetail  uaDetail : ObbeBexConfigManager.getInstance().getConfig().getAutoTxn().getViewId()){
				
				if(uaDetail.getID().equals(idTxnName) && (uaDetail.getPageId() == NvApplication.getApp().getPageId() || uaDetail.getPageId() == -1)){
			
					return false;
				}
			}	
			return true;
		}
		
		return false;
	}

}
