package com.dorrerio.obbebex.app;

import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.obbebex.api.rum.NvAction;
import com.obbebex.api.rum.ObbeBex;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for interfacing the APIs to Javascript layer of React Native. 
 **/
public class ReactNativeModule extends ReactContextBaseJavaModule {
  /**
   * One action per transaction name. Starting a name again replaces the earlier action, which can
   * then no longer be ended here. Entries are never removed.
   */
  private HashMap<String, NvAction> nvActionMap = new HashMap<String, NvAction>();
  /**
   * Static so updateConfig, which has no instance, can reach the latest callback and config.
   */
  private static Callback pendingConfigCallback = null;
  private static ObbeBexConfig config = null;
  

  /**
   * Constructor of ReactNativeModule class
   * @param reactContext
   */
  public ReactNativeModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }
  
  @Override
  public String getName() {
    // JavaScript finds this module under this name in NativeModules.
    return "ReactNativeModule";
  }
  
  /**
   * To add user defined event in React Native application
   * @param eventName
   * @param properties
   */
  @ReactMethod
  public void addNvEvent(String eventName, ReadableMap properties) { 
    ObbeBex.addNvEvent(eventName, ReactNativeUtil.toMap(properties));
  }
  
  /**
   * Sets the login id of the current user.
   * @param loginId
   */
  @ReactMethod
  public void setLoginId(String loginId) { 
    // The login id is stored under the key "LoginID".
    ObbeBex.setLoginId("LoginID", new StringBuffer(loginId));
  }
   
  /**
   * Method will be called to set value of Order's total.
   * 
   * @param total
   */
  @ReactMethod
  public void setOrderTotal(String total) { 
    ObbeBex.setOrderTotal(total);
  }
  
  /**
   * To mark start of transaction related to Auto Transaction in react native code
   * @param transactionName
   * @param data
   */
  @ReactMethod
  public void startTransaction(String transactionName, ReadableMap data) {
    // data must not be null, since its toString form is passed. When ObbeBex returns null nothing is
    // stored, so a later endTransaction for this name does nothing.
    NvAction nvAction = ObbeBex.startTransaction(transactionName, data.toString());
    if (nvAction == null)
      return;

    nvActionMap.put(transactionName, nvAction);
  }

  /**
   * To mark end of transaction for Auto Transaction in the react native
   * @param transactionName
   * @param data
   */
  @ReactMethod
  public void endTransaction(String transactionName, ReadableMap data) {
    // Unknown names are ignored. The entry stays, so a repeated end reaches the same action again.
    NvAction nvAction = nvActionMap.get(transactionName);
    if (nvAction != null)
      nvAction.endTransaction(data.toString());
  }
  
  /**
   * To get session related information from NvApplication class and will give it
   * to Java Script layer of React Native through Callback.
   * @param callback
   */
  @ReactMethod
  public void getSessionInfo(Callback callback) {
    NvApplication app = NvApplication.getApp();
    if (app == null) {
      // Invoked with no arguments, so JavaScript gets undefined while no app exists.
      callback.invoke();
      return;
    }
    
    Map<String, Object> info = new HashMap<String, Object>();
    info.put("SID", app.getSessId().toString());// Session Id
    info.put("ChannelID", NvApplication.getChannelId());
    info.put("PI", NvApplication.getpageInstance()); // Page Instance for current page.
    info.put("LTS", NvApplication.lts.toString());
    info.put("PageIndex", app.getPageId()); // Page Id of current page
    // Passed as a String because toWritableMap has no long branch and would drop a Long.
    info.put("EpochTime", Long.toString(NvApplication.getEpochtime()));
    info.put("browserid", app.getBrowserid());
    info.put("accesstype", app.getAccesstype());
    info.put("geoId", app.getGeoId());
    info.put("locationId", app.getLocationId());
    info.put("storeId", NvApplication.getStoreId());
    info.put("terminalId", NvApplication.getTerminalId());
    info.put("ConnectionTypeId", app.getConnectionTypeId());
    info.put("Platform", NvApplication.getPlatform());
    info.put("MobileOSVersion", app.getMobileOSVersion());
    info.put("DeviceModelId", app.getDeviceModelId());
    info.put("MobileCarrierId", app.getMobileCarrierId());
    info.put("applicationId", app.getApplicationId());
    info.put("applicationVersionId", app.getApplicationVersionId()); 
    
    // toWritableMap empties info as it converts; info is not used afterwards.
    callback.invoke(ReactNativeUtil.toWritableMap(info));
  }
  
  /**
   * To get the configuration from the mobile agent. The callback is invoked at once
   * if a configuration is available, else stored in pendingConfigCallback for the
   * next configuration update. A bridge callback may be invoked only once.
   * @param callback
   */
  @ReactMethod
  public void getConfiguration(Callback callback) {
    if (config != null) {
      Gson gson = new Gson();
      String configData = gson.toJson(config, ObbeBexConfig.class);
      callback.invoke(configData);
    } else {
      // Only the latest callback is kept.
      pendingConfigCallback = callback;
    }
  }
  
  /**
   * To update the configuration from the mobile agent.
   * Once received, if previously pending callback is registered, will be called stored in pendingConfigCallback.
   * @param config
   */
  public static void updateConfig(ObbeBexConfig config) {
    // Stored first so a later getConfiguration can answer at once even when no callback is
    // pending.
    ReactNativeModule.config = config;
    
    if (pendingConfigCallback != null) {
      Gson gson = new Gson();
      String configData = gson.toJson(ReactNativeModule.config);
      pendingConfigCallback.invoke(configData);
      pendingConfigCallback = null;
    }
  }
  
  /**
   * For transaction, using tagging technique, will specify page name in Java Script layer.
   * 
   * @param pageName
   * @param transactionName
   */
  @ReactMethod
  public void pageNavStart(String pageName, String transactionName) {
    ObbeBex.pageNavStart(pageName, transactionName);
  }
  
  /**
   * For transaction, using tagging technique, will specify page name in Java Script layer.
   * 
   * @param pageName
   * @param transactionName
   */
  @ReactMethod
  public void pageNavEnd(String pageName, String transactionName) {
    ObbeBex.pageNavEnd(pageName, transactionName);
  }
  
  /**
   * Screen capture request from the Java Script layer; currently does nothing.
   */
  @ReactMethod
  public void captureScreen() {
  }
}
