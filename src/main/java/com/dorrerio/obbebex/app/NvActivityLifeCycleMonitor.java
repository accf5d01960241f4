/*
 * Tracks the activity in the foreground, binds each activity to a background service, and turns
 * lifecycle events, gestures and focus changes into requests for that service. Requests made
 * before the service is bound or before the epoch time is known wait in a bounded queue, which
 * performPendingTasks later drains after stamping each request with the current session and page
 * ids. On start it wraps the window callback so touch events can reach the gesture detector, and
 * it attaches a JavaScript bridge to each WebView in the view tree. On stop it restores the
 * callback, removes the bridge and unbinds. When the tracked activity changes, it advances the
 * page instance, looks up the page id in the config and pushes the new context into the WebView.
 */
package com.dorrerio.obbebex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.dorrerio.obbebex.pojo.config.CustomMetric;
import com.dorrerio.obbebex.pojo.config.DOMWatcher;
import com.dorrerio.obbebex.pojo.config.DOMWatcherEntry;
import com.dorrerio.obbebex.pojo.config.NvActivityConfig;
import com.dorrerio.obbebex.service.NvBackGroundService;
import com.dorrerio.obbebex.service.NvRequest;
import com.google.gson.Gson;
import com.obbebex.api.rum.NvAction;
import com.obbebex.api.rum.NvAction.ACTIVITYLIFEEVENT;
import com.obbebex.api.rum.NvAction.ActionType;
import com.obbebex.api.rum.NvAction.ActivityTiming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NvActivityLifeCycleMonitor implements Application.ActivityLifecycleCallbacks, ActivityCompat.OnRequestPermissionsResultCallback {
  private static final String TAG = "ActivityLifeCycleMonitor";
  /**
   * Set to true once a binding reports that the service is connected.
   */
  private boolean mBound = false;
  private NvWindowCallback winCallback = null;
  /**
   * Used only inside onActivityStopped, to hold the callback that the wrapper replaced.
   */
  private Window.Callback origCallback = null;
  /**
   * Static, so every instance shares it: the activity last seen by initMonitorForActivity. It is
   * compared by identity to detect that the page has changed.
   */
  public static Activity act = null;
  /**
   * Keyed by activity hashCode. An entry holds that activity's service connection from create or
   * start until stop.
   */
  private Map<Integer, ActivityData> activityMap = null;
  /**
   * Bounded by PENDING_REQ_MAX_LENGTH: addRequest drops the oldest entry when the queue is full.
   */
  private List<NvRequest> pendingReq = null;
  /**
   * Filled by addPrevRequest while no service is bound, with no size limit, and drained by
   * performPreEvents.
   */
  private ArrayList<NvRequest> pendingReqEvent=null;
  /**
   * Created lazily by addToBlackoutList and reset to null whenever the tracked activity changes.
   */
  private List<Integer> blackoutViewList = null;
  /**
   * Rebuilt on every onActivityStarted and set to null when the activity changes, so
   * processTouchEvent ignores touches in between.
   */
  private GestureDetectorCompat gestureDetector = null;
  private ViewTreeObserver.OnGlobalFocusChangeListener curFocusChangeListener = null;
  /**
   * Set when an activity is created and consumed on resume, which sets it to -1.
   */
  long startViewLoadTime;
  /**
   * Milliseconds from create to resume, or -1 when the resume had no creation time to measure
   * from.
   */
  private long endtViewLoadTime;
  private long navigationStartTime;
  /**
   * Static, so the binding is shared across instances; it stays null until the first connection
   * arrives.
   */
  private static NvBackGroundService mService = null;
  public WebView webView2;
  private static final String ACTLCACTIONNAME = "ActLifeCycle";
  /**
   * Example: with 10 requests already waiting, an 11th request evicts the first, so the queue
   * still holds 10.
   */
  public static final int PENDING_REQ_MAX_LENGTH = 10;
  private static final int OP_ADD = 0;
  private static final int OP_REMOVE = 1;
  /**
   * Set when the tracked activity changes. The next resume logs PageStart at most once and then
   * clears the flag.
   */
  boolean pageCaptureFlag = false;
  NvRequest.ReqData.NvHttpRequestInfo httprequest;

  /**
   * Creates the queues up front so that addRequest can queue work before any activity has
   * appeared. The map keeps insertion order.
   */
  public NvActivityLifeCycleMonitor() {
    pendingReq = new LinkedList<>();
    pendingReqEvent=new ArrayList();
    activityMap = new LinkedHashMap<>();
  }

  @Override
  public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
    Log.e("","onActivityCreated:" + activity.getLocalClassName());
    long curepochTime = System.currentTimeMillis();
    startViewLoadTime=System.currentTimeMillis();
    if(ObbeBexConfigManager.getInstance().getConfig().isEnableLocationPopUp()) {
      if (ContextCompat.checkSelfPermission(activity,
              Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
              || ContextCompat.checkSelfPermission(activity,
              Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(activity,
                  new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                  1);

      }
    }
    initMonitorForActivity(activity, true, curepochTime);
    logActivityAction(activity, System.currentTimeMillis(), ACTIVITYLIFEEVENT.CREATE);
  }
  /**
   * Only writes a log line.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    Log.e("","onConfigurationChanged calledd");

  }
  @Override
  public void onActivityDestroyed(final Activity activity) {
    Log.e("","onActivityDestroyed:" + activity.getLocalClassName());
    logActivityAction(activity, System.currentTimeMillis(), ACTIVITYLIFEEVENT.DESTROY);

  }
  @Override
  public void onActivityPaused(Activity activity) {
    Log.e("","onActivityPaused:" + activity.getLocalClassName());
    NvAction action = NvAction.getActivePageNavigationTxn();
    if(action != null) {
      action.endTransaction(activity.getLocalClassName());
    }

    new CustomMetric().matchPattern(activity);

    removeFocusChangeListner(activity);
    logActivityAction(activity, System.currentTimeMillis(), ACTIVITYLIFEEVENT.PAUSE);

  }
  @Override
  public void onActivityResumed(Activity activity) {
    Log.e("","onActivityResumed:" + activity.getLocalClassName());
    long curepochTime = System.currentTimeMillis();
    endtViewLoadTime =-1;
    if(startViewLoadTime>0){
      endtViewLoadTime=System.currentTimeMillis()-startViewLoadTime;
    }
    startViewLoadTime=-1;
    NvApplication.getApp().setSessionActive(true);
    // When sessions are created on resume, the session info request goes through addRequest, so it
    // may be queued. Any exception here is swallowed and the resume continues.
    if(NvApplication.getApp().isCreateSessionOnResume()) {
      try {
        NvSessionInfo sessInfo = new NvSessionInfo(activity);
        NvRequest req = sessInfo.sendSessionInfoNow();
        addRequest(req);
      } catch (Exception e) {}
    }

    // Reads the static act, which onActivityStarted sets just before resume in the usual callback
    // order.
    View contentView = act.findViewById(android.R.id.content);
    View v=contentView.getRootView();

    ViewTreeObserver observer = v.getViewTreeObserver();
    // The layout listener is fetched per root view and starts its timer on each resume.
    observer.addOnGlobalLayoutListener(NvOnGlobalLayoutListener.getInstance(v));

    NvOnGlobalLayoutListener.getInstance(v).setTimer();

    if(pageCaptureFlag){

      // PageStart is logged only when no page navigation transaction is active. The flag is
      // cleared either way, so each page change logs PageStart at most once.
      if(NvAction.getActivePageNavigationTxn() == null){
        NvApplication.getApp().setViewloadtime(endtViewLoadTime);
        (new NvUserAction()).logEventRequest("PageStart");
      }
      pageCaptureFlag = false;

    }
    // -1 means not yet measured, so only the first resume records the app start time. Example: app
    // start at 5000 ms and first resume at 7200 ms gives 2200.
    if(NvApplication.getApp().getTimeTakenInAppStart() == -1)
    {
      NvApplication.getApp().setTimeTakenInAppStart(curepochTime - NvApplication.getApp().getAppStartTimeInMsec());
    }
    setFocusChangeListner(activity);
    logActivityAction(activity, System.currentTimeMillis(), ACTIVITYLIFEEVENT.RESUME);
  }


  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    Log.e("","onActivitySaveInstanceState:" + activity.getLocalClassName());
  }

  @Override
  public void onActivityStarted(Activity activity) {
    Log.e("","onActivityStarted:" + activity.getLocalClassName());
    long curepochTime = System.currentTimeMillis();
    if(ObbeBexConfigManager.getInstance().getConfig().isEnableLocationPopUp()) {
      if (ContextCompat.checkSelfPermission(activity,
              Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
              || ContextCompat.checkSelfPermission(activity,
              Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                1);
      }
    }
    NvApplication.getApp().setActName(getActivityLifeCycleActName(activity));
    initMonitorForActivity(activity, false, curepochTime);

    logActivityAction(activity, System.currentTimeMillis(), ACTIVITYLIFEEVENT.START);
    Window win = activity.getWindow();
    Window.Callback origCb = win.getCallback();
    winCallback = new NvWindowCallback(this, origCb);
    win.setCallback(winCallback);

    new CustomMetric().matchPattern(activity);
    manageJavaScriptBridge(activity,OP_ADD,"");

    // Only single tap up, long press and double tap produce user actions; the other gestures are
    // consumed with no effect. Because clicks come from onSingleTapUp rather than
    // onSingleTapConfirmed, the first tap of a double tap is also reported as a CLICK before the
    // DOUBLETAP.
    gestureDetector = new GestureDetectorCompat(activity, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }
      @Override
      public void onShowPress(MotionEvent e) {
      }
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        processUserAction(NvRequest.ReqData.UAEVENTTYPE.CLICK, e, true);
        return true;
      }
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
      }
      @Override
      public void onLongPress(MotionEvent e) {
        processUserAction(NvRequest.ReqData.UAEVENTTYPE.LONGPRESS, e, true);
      }
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
      }
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        processUserAction(NvRequest.ReqData.UAEVENTTYPE.DOUBLETAP, e, true);
        return true;
      }
      @Override
      public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
      }
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
      }
    });

    setDomWatcher(activity);
  }

  /**
   * Returns early when no config is loaded or DOM watching is disabled. An entry applies when its
   * page list holds -1 or the current page id. For ID-type selectors, the selector is looked up as
   * an id resource name in the app package; getIdentifier returns 0 when no such id exists, and
   * that entry is skipped.
   */
  private void setDomWatcher(Activity activity) {
    Log.e("" , "Set Dom Watcher called");
    if(ObbeBexConfigManager.getInstance().getConfig() != null){
      DOMWatcher domW = ObbeBexConfigManager.getInstance().getConfig().getDomW();
      if(!domW.getEnable()) return;
      List<DOMWatcherEntry> domList=domW.getDomWList();
      NvApplication app = NvApplication.getApp();
      View view = null;
      int viewIdentifier = 0;
      int curpageId = app.getPageId();
      boolean flag = false;
      for(DOMWatcherEntry entry : domList) {
        flag = false;
        view = null;
        // An entry applies when its page list holds -1 (any page) or the current page id
        for(Integer pid : entry.getPageIdList()){
          if(pid == -1 || curpageId == pid.intValue()) {
            Log.e("","the value of curpageId is "+curpageId);
            flag = true; break;
          }
        }
        if(flag){
          Log.e("", "Applying Domwatcher - " + entry.getName() + " on pageid - " + app.getPageId());
          if(entry.getsType() == DOMWatcherEntry.DOMWSType.ID){
            Log.e("","the value of view is "+entry.getSel());
            viewIdentifier = activity.getResources().getIdentifier(entry.getSel(), "id", activity.getPackageName());
            Log.e("","the value of viewIdentifier is"+viewIdentifier);
            if(viewIdentifier != 0) {
              view = activity.findViewById(viewIdentifier);
            } else{
              Log.e("","No view found for id - "+entry.getSel());
              continue;
            }
          }
          Log.e("","the value of view is"+view);
        }
      }
    }

  }

  /**
   * Runs only when a config is loaded and RUM is enabled. The timing record is serialised to JSON
   * with Gson and becomes the data of a MARK action named "_Act_" plus the event. The action is
   * stamped with the session, page id and page instance and sent as an APIACTION request through
   * addRequest, so it may wait in the queue. The action's start time is the time passed in, while
   * the record's ts is read again here.
   */
  private void logActivityAction(Activity activity, long curepochTime, ACTIVITYLIFEEVENT acltype) {
    if(ObbeBexConfigManager.getInstance().getConfig() != null && ObbeBexConfigManager.getInstance().getNvControl().isRumEnabled()) {
      ActivityTiming acttiming = new NvAction.ActivityTiming();
      acttiming.setActName(getActivityLifeCycleActName(activity));
      acttiming.setLifeEvent(acltype);
      acttiming.setPageInstance(NvApplication.getApp().getpageInstance());
      acttiming.setTs(System.currentTimeMillis());

      Gson gson = new Gson();
      String actData = gson.toJson(acttiming);
      NvAction nvAct = NvAction.startAction("_Act_" + acltype, actData, curepochTime);
      nvAct.setType(ActionType.MARK);
      nvAct.setSessionId(NvApplication.getApp().getSessId());
      nvAct.setPageId(NvApplication.getApp().getPageId());
      nvAct.setPageInstance(NvApplication.getApp().getpageInstance());

      NvRequest req = new NvRequest();
      req.setReqCode(NvRequest.REQCODE.APIACTION);
      req.setReqData(nvAct);
      addRequest(req);
    }
  }

  /**
   * Compares by identity with the static act to detect a move to a different activity. It then
   * resets the per-page state and uses the creation time as the page start time when one is set (>
   * 0), otherwise the time passed in. After that it binds at most once per activity hashCode and
   * returns that activity's connection.
   */
  private ServiceConnection initMonitorForActivity(Activity act, boolean activityCreateEvent, long curepochTime) {
    Log.e("","initMonitorForActivity called");

    if(act != NvActivityLifeCycleMonitor.act) {
      pageCaptureFlag = true;
      navigationStartTime = System.currentTimeMillis();
      NvActivityLifeCycleMonitor.act = act;
      setNvPageContext(act);

      // On the start path after an earlier resume, startViewLoadTime is -1, so the time passed in
      // is used instead.
      if(startViewLoadTime > 0){
        NvApplication.getApp().setPageStartTime(startViewLoadTime);
      }
      else{
        NvApplication.getApp().setPageStartTime(curepochTime);
      }

      blackoutViewList = null;
      gestureDetector = null;

      if (pendingReq == null) {
        pendingReq = new LinkedList<NvRequest>();
      } else if (activityCreateEvent) {
        pendingReq.clear();
      }
    }

    ActivityData actData = activityMap.get(act.hashCode());
    // On create followed by start, the second call finds the entry and does not bind again.
    if(actData == null) {
      actData = new ActivityData();
      actData.con = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          // Only stores the service. Queued requests are not flushed here; that happens only in
          // performPendingTasks.
          mService = ((NvBackGroundService.ServiceBinder)service).getService();
          mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
      };
      activityMap.put(act.hashCode(), actData);
      // Bind to the service
      Intent intent = new Intent(act, NvBackGroundService.class);
      // BIND_AUTO_CREATE creates the service if it is not already running.
      act.bindService(intent, actData.con, Context.BIND_AUTO_CREATE);
    }
    return activityMap.get(act.hashCode()).con;
  }

  /**
   * Clears the field after removing the listener, so a second call does nothing.
   */
  private void removeFocusChangeListner(Activity act) {
    ViewTreeObserver globalFocusListener = act.getWindow().getDecorView().getRootView().getViewTreeObserver();
    if(this.curFocusChangeListener != null) {
      globalFocusListener.removeOnGlobalFocusChangeListener(this.curFocusChangeListener);
      this.curFocusChangeListener = null;
    }

  }

  /**
   * Does nothing unless RUM is enabled. It creates a new listener on each resume, and pause
   * removes it.
   */
  private void setFocusChangeListner(Activity act) {
    if(!ObbeBexConfigManager.getInstance().getNvControl().isRumEnabled()) return;

    ViewTreeObserver globalFocusListener = act.getWindow().getDecorView().getRootView().getViewTreeObserver();
    this.curFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
      @Override
      public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        String oid = "";
        try {
          if (oldFocus != null) {
            // getResourceName throws for a view with no id resource. The catch below then returns,
            // so the change event for that EditText is skipped, because this lookup runs first.
            oid = oldFocus.getResources().getResourceName(oldFocus.getId());

            if(oldFocus instanceof EditText){
              Context context = oldFocus.getContext();
              // Unwraps one level of ContextWrapper to reach the hosting Activity; the change
              // event is logged only if that yields an Activity.
              if (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper)context).getBaseContext();
              }
              if(context instanceof Activity) {
                new NvUserAction().logOnChangeEvent((Activity) context, oldFocus);
              }
            }
          }
        } catch (Exception e) {
          Log.e(TAG, "Exception raised ->", e);
          return;
        }
        String nid = "";
        if (newFocus != null) {
        try {
          nid = newFocus.getResources().getResourceName(newFocus.getId());
        } catch (Exception e) {
          nid = "Unknown";
        }
        }
        Log.e(TAG, "Focus changed, oid:" + oid + ",nid:" + nid);
      }

    };
    globalFocusListener.addOnGlobalFocusChangeListener(this.curFocusChangeListener);
  }

  /**
   * Assumes mService is bound, because it is dereferenced for each request. Requests are sent
   * oldest first. Each one is stamped with the current session, page id and page instance at the
   * moment it is sent, not when it was queued.
   */
  void performPendingTasks() {
    Log.e("Netvision","perform pending task called, size - "+pendingReq.size());
    while (pendingReq.size() != 0) {
      NvRequest req = pendingReq.remove(0);
      NvRequest.ReqData reqData = req.getReqData();
      reqData.setSessionId(NvApplication.getApp().getSessId());
      reqData.setPageId(NvApplication.getApp().getPageId());
      reqData.setPageInstance(NvApplication.getApp().getpageInstance());
      mService.addRequest(req);
    }
  }

  /**
   * Sends queued events oldest first while the epoch time is known. If the epoch time is -1, it
   * stops and leaves the rest queued. Each request's data must be an EventRequest, because of the
   * cast. Only the session id is stamped again. It needs mService to be bound.
   */
  public void performPreEvents(){
    while (pendingReqEvent.size() != 0) {
      if(NvApplication.getApp().getEpochtime() != -1)
      {
        NvRequest req = pendingReqEvent.remove(0);
        NvRequest.ReqData.EventRequest reqData = (NvRequest.ReqData.EventRequest)req.getReqData();
        reqData.setSessionId(NvApplication.getApp().getSessId());
        req.setReqData(reqData);
        mService.addRequest(req);
      }
      else
        break;
    }
  }

  /**
   * Advances the page instance and notifies the service from the second instance on. The page id
   * is reset to -1 and then taken from the config entries whose activity name ends the flattened
   * component name. Later matches overwrite earlier ones, and a match marked as a WebView activity
   * ends the loop and skips endTxn. Example: "com.x/com.x.LoginActivity" matches an entry named
   * "LoginActivity".
   */
  private void setNvPageContext(Activity a) {
    System.out.println("setNvPage Context called");
    NvApplication app = NvApplication.getApp();
    app.incrementPageInstance();
    if(app.getpageInstance() > 1) {
      if(mService != null) {
        mService.onPageInstanceChange();
      }
    }

    if(ObbeBexConfigManager.getInstance().getConfig() != null) {

      ObbeBexConfigManager confConfig = ObbeBexConfigManager.getInstance();
      app.setPageId(-1);
      boolean isWebview = false;
      for(NvActivityConfig child : confConfig.getConfig().getActList()) {
        if(a.getComponentName().flattenToString().endsWith(child.getActivityName()) ) {
          if(child.isWebviewActivity()){
            isWebview = true; break;
          }else{
            app.setPageId(child.getPageId());
          }
        }
      }
      if(!isWebview){
        AutoTransactionApi.endTxn();
      }
      app.setSnapShotInstance(-1);
      // The snapshot instance was just set to -1, so that is the value sent. The map is serialised
      // to a JSON object and passed as the argument of the bridge call.
      Map<String,String> latestParam = new HashMap<>();
      latestParam.put("sid",NvApplication.getApp().getSessId()+"");
      latestParam.put("pageInstance",NvApplication.getApp().getpageInstance()+"");
      latestParam.put("snapshotInstance",NvApplication.getApp().getSnapShotInstance()+"");
      latestParam.put("lts",NvApplication.lts+"");
      Gson gson = new Gson();
      String targetList =  gson.toJson(latestParam);
      final String script = String.format("CAVNV.utils.androidSyncBridge("+targetList+")");

      if (NvApplication.getApp().getWebView() != null && ObbeBexConfigManager.getInstance().getConfig().getWebHandling().isEnable()) {

        // Posted to the WebView so that the script runs on its thread.
        NvApplication.getApp().getWebView().post(new Runnable() {

          @Override
          public void run() {
            // evaluateJavascript exists only from KitKat; older versions load the script as a
            // javascript: URL instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              NvApplication.getApp().getWebView().evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
              });
            } else {
              String result = "javascript:" + script;
              NvApplication.getApp().getWebView().loadUrl(result);
            }
          }
        });
      }

    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    Log.e("","onActivityStopped:" + activity.getLocalClassName());
    NvApplication.getApp().setSessionActive(false);
    ActivityData actData = activityMap.get(activity.hashCode());
    if(actData != null) {
      ServiceConnection con = actData.con;
      actData.con = null;
      activityMap.remove(activity.hashCode());
      if(con != null) {
        activity.unbindService(con);
      }
    }
    if(activity.getWindow().getCallback() instanceof NvWindowCallback) {
      origCallback = ((NvWindowCallback) activity.getWindow().getCallback()).orig;
    }
    if(origCallback != null) {
      activity.getWindow().setCallback(origCallback);
    }
    origCallback = null;
    winCallback = null;
    logActivityAction(activity, System.currentTimeMillis(), ACTIVITYLIFEEVENT.STOP);
    manageJavaScriptBridge(activity,OP_REMOVE,"");
  }

  /**
   * Returns null until the first binding connects.
   */
  public static NvBackGroundService getService() {
    return mService;
  }

  /**
   * Gated by the RUM switch and the user action config. For click, long press and scroll, it saves
   * a page dump of the current activity before walking the view tree; double taps skip the dump.
   * Within this class, only CLICK, LONGPRESS and DOUBLETAP reach this method.
   */
  private void processUserAction(final NvRequest.ReqData.UAEVENTTYPE eventType, MotionEvent ev, boolean clearFocusOfVisibleEditText) {
    System.out.println("processUserAction called");
    if (!ObbeBexConfigManager.getInstance().getNvControl().isRumEnabled()) return;
    if (!ObbeBexConfigManager.getInstance().getConfig().getUa().isEnable()) return;
      if (eventType.equals(NvRequest.ReqData.UAEVENTTYPE.CLICK) || eventType.equals(NvRequest.ReqData.UAEVENTTYPE.LONGPRESS) || eventType.equals(NvRequest.ReqData.UAEVENTTYPE.SCROLL)) {
        NvPageDump pageDump = new NvPageDump();
        pageDump.savePageDump(act,null,true);
      }
      (new NvUserAction()).traverseViewHierarchy(act, eventType, ev, clearFocusOfVisibleEditText);
    }


  /**
   * Ignores touches until onActivityStarted builds the detector, and again after an activity
   * change resets it.
   */
  public void processTouchEvent(MotionEvent ev) {
    if(!ObbeBexConfigManager.getInstance().getNvControl().isRumEnabled()) return;
    if(gestureDetector != null) {
      gestureDetector.onTouchEvent(ev);
    }
  }

  /**
   * With the service unbound or the epoch time unknown (-1), the request is queued. If the queue
   * already holds PENDING_REQ_MAX_LENGTH entries, the oldest is removed first.
   */
  public void addRequest(NvRequest req) {
    // Requests are queued until the service is bound and the epoch time is known
    if (mService == null||NvApplication.getApp().getEpochtime()==-1) {
      if (pendingReq.size() >= PENDING_REQ_MAX_LENGTH) {
        pendingReq.remove(0);
      }
      pendingReq.add(req);
      Log.e("Netvision","Request Added in pendingReq list. Size of pendingReq list "+pendingReq.size());
    } else {
      mService.addRequest(req);
    }
  }

  /**
   * Unlike addRequest, this checks only whether the service is bound; performPreEvents waits for
   * the epoch time before sending.
   */
  public void addPrevRequest(NvRequest req){
    if(mService==null)
    {
      pendingReqEvent.add(req);
      }else{
      mService.addPrevRequest(req);
          }

  }

  /**
   * Delegates to the service, so it requires mService to be bound.
   */
  public ArrayList getPrevRequest(){
    return mService.getPrevRequest();
  }

  public List<Integer> getBlackoutViewList() {
    return blackoutViewList;
  }

  /**
   * Creates the list lazily and adds each id at most once. Example: adding 7 twice leaves a single
   * 7.
   */
  public void addToBlackoutList(int viewId) {
    boolean found = false;
    if (blackoutViewList == null) blackoutViewList = new LinkedList<Integer>();
    for (Integer i : blackoutViewList) {
      if (viewId == i.intValue()) {
        found = true;
        break;
      }
    }
    if (!found) {
      blackoutViewList.add(new Integer(viewId));
    }

  }

  public void removeFromBlackoutList(int viewId) {
    if (blackoutViewList == null) return;
    for (Integer i : blackoutViewList) {
      if (viewId == i.intValue()) {
        // remove(Object) is given the Integer element, so it removes by value rather than by
        // index. The break stops the loop immediately after the list has been changed.
        blackoutViewList.remove(i);
        break;
      }
    }
  }

  /**
   * Holds the connection for one activity. onActivityStopped clears it before unbinding.
   */
  private class ActivityData {
    public ServiceConnection con;
  }

  private String getActivityLifeCycleActName(Activity act) {
    return act.getLocalClassName();
  }
  /**
   * Starts the WebView search at the root of the decor view.
   */
  public void manageJavaScriptBridge(Activity mAct,int add,String targetUrl){
    Log.e("","manage javaScript Bridge called");
    ViewGroup rootView=(ViewGroup)mAct.getWindow().getDecorView().getRootView();
    manageJavaScriptBridge(mAct,add,rootView,targetUrl);
  }

  @SuppressLint("NewApi")
  private void manageJavaScriptBridge(Activity mAct,int add, ViewGroup rootView,String targetUrl){
    if(!ObbeBexConfigManager.getInstance().getConfig().getWebHandling().isEnable()) return;
    int count = rootView.getChildCount();
    for (int i = 0; i < count; i++) {
      View child = rootView.getChildAt(i);
      if (child instanceof ViewGroup) {
        if(child instanceof WebView){
          if(add==OP_ADD){
            Log.e("","manageJavaScriptBridge called  ");
            WebView webView=(WebView)child;
            NvApplication.getApp().setWebView(webView);
                WebSettings settings=webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                webView.setWebChromeClient(new WebChromeClient());

                // The bridge receives mService as it is now, which is null until a binding
                // connects.
                webView.addJavascriptInterface(new WebViewBridge(mAct,webView,mService),"NBridge");
                if(!targetUrl.equals("")){
              }


            webView.setWebViewClient(new WebViewClient(){
              @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
              }
              public void onPageFinished(WebView view, String url) {
               
                  if(ObbeBexConfigManager.getInstance().getConfig().getWebHandling().isEnable()){
                    // The configured tag is concatenated into the script without quotes, so the
                    // config value must already be a valid JavaScript expression for the src. The
                    // script runs after every finished page load.
                    String script=String.format("javascript:(function() {var s =document.createElement('script');s.async = true;s.type ='text/javascript';s.src ="+ObbeBexConfigManager.getInstance().getConfig().getWebHandling().getNvTag()+";document.body.appendChild(s);})()");
                    webView.evaluateJavascript(script,  new ValueCallback<String>(){
                      @Override
                      public void onReceiveValue(String s){
                        System.out.println("callbacks calls");
                        }});
                  }

                // Turns on remote WebView content debugging only for debuggable builds.
                if ((view.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                  WebView.setWebContentsDebuggingEnabled(true);
                }
              }
                        });
            // Replaces the plain WebChromeClient set above. Console messages go to logcat, and
            // returning true marks them as handled.
            webView.setWebChromeClient(new WebChromeClient(){
              @Override
              public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("WebView", consoleMessage.message());
                return true;
              }
            });

          }else{
            WebView webView=(WebView)child;
            webView.removeJavascriptInterface("NBridge");
          }

        }else{
          // Nested groups are searched with an empty target URL.
          manageJavaScriptBridge(mAct,add,(ViewGroup)child,"");
        }

      }
    }
  }

  /**
   * Empty, so the location permission results are not acted on.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }

}
