// Stand-in for React Native's bridge type of the same name, used only so the library compiles
// and can be driven in tests. React Native itself cannot run here.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putNull(String key);

  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putString(String key, String value);
}
