// Stand-in for React Native's bridge type of the same name, used only so the library compiles
// and can be driven in tests. React Native itself cannot run here.
package com.facebook.react.bridge;

public enum ReadableType {
  Null,
  Boolean,
  Number,
  String,
  Map,
  Array
}
