// Stand-in for React Native's bridge type of the same name, used only so the library compiles
// and can be driven in tests. React Native itself cannot run here.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * WritableMap backed by a LinkedHashMap, so keys keep insertion order. Numbers are stored as
 * Double, as the JS side has a single number type.
 */
public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<String, Object>();

  /**
   * Builds a map from alternating keys and values, e.g. of("name", "x", "count", 3), as the JS
   * side would send it.
   */
  public static JavaOnlyMap of(Object... keysAndValues) {
    if (keysAndValues.length % 2 != 0) {
      throw new IllegalArgumentException("keys and values must come in pairs");
    }
    JavaOnlyMap map = new JavaOnlyMap();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  private void put(String key, Object value) {
    if (value instanceof Number) {
      value = ((Number) value).doubleValue();
    }
    values.put(key, value);
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public ReadableType getType(String name) {
    Object value = values.get(name);
    if (value == null) {
      return ReadableType.Null;
    } else if (value instanceof Boolean) {
      return ReadableType.Boolean;
    } else if (value instanceof Number) {
      return ReadableType.Number;
    } else if (value instanceof String) {
      return ReadableType.String;
    } else if (value instanceof ReadableMap || value instanceof Map) {
      return ReadableType.Map;
    }
    return ReadableType.Array;
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) values.get(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) values.get(name)).doubleValue();
  }

  @Override
  public String getString(String name) {
    return (String) values.get(name);
  }

  @Override
  public void putNull(String key) {
    put(key, null);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    put(key, value);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public String toString() {
    return new JSONObject(values).toString();
  }
}
