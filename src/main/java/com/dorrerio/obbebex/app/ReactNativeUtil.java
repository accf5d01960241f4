package com.dorrerio.obbebex.app;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Conversions between React Native maps and Java maps.
 * 
 **/
class ReactNativeUtil {
  
  /**
   * To convert ReadableMap to Map provided by Java  
   * @param readableMap
   * @return
   */
  public static Map<String, Object> toMap(ReadableMap readableMap) {
    // Every number becomes a Double because the bridge has one number type, so 3 arrives as 3.0.
    // Map and Array values are skipped. Null keys are kept with a null value.
    Map<String, Object> properties = new HashMap<String, Object>();
    ReadableMapKeySetIterator itr = readableMap.keySetIterator();
    while(itr.hasNextKey()) {
      String key = itr.nextKey();
      ReadableType type = readableMap.getType(key);
      switch (type) {
      case Null:
        properties.put(key, null);
        break;
      case Boolean:
        properties.put(key, readableMap.getBoolean(key));
        break;
      case Number:
        properties.put(key, readableMap.getDouble(key));
        break;
      case String:
        properties.put(key, readableMap.getString(key));
        break;
      default:
        break;
      }
    }
    
    return properties;
  }
  
  /**
   * To convert Map provided by Java to WritableMap of the React Native.
   * Entries are removed from the given map as they are converted.
   * 
   * @param map
   * @return
   */
  public static WritableMap toWritableMap(Map<String, Object> map) {
    // Only null, Boolean, Double, Integer and String values are copied. Others, such as Long or
    // Float, are dropped but still removed from the map.
    WritableMap writableMap = Arguments.createMap();
    
    Iterator<Map.Entry<String, Object>> itr = map.entrySet().iterator();
    
    while (itr.hasNext()) {
      Map.Entry<String, Object> pair = itr.next();
      Object value = pair.getValue();
      if (value == null) {
        writableMap.putNull(pair.getKey());
      } else if (value instanceof Boolean) {
        writableMap.putBoolean(pair.getKey(), (Boolean) value);
      } else if (value instanceof Double) {
        writableMap.putDouble(pair.getKey(), (Double) value);
      } else if (value instanceof Integer) {
        writableMap.putInt(pair.getKey(), (Integer) value);
      } else if (value instanceof String) {
        writableMap.putString(pair.getKey(), (String) value);
      }
    
      // Removing through the iterator is the only removal allowed mid-iteration; the caller's map
      // ends up empty.
      itr.remove();
    }
    
    return writableMap;
  }
}
