/*
 * Sits between a window and its original Window.Callback so touch input can be observed. Every
 * method passes the same arguments to orig and returns its result unchanged. Only
 * dispatchTouchEvent does more: it calls monitor.processTouchEvent first, so the monitor sees each
 * touch whether or not the original callback consumes it.
 */
package com.dorrerio.obbebex.app;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * Wraps the window's own callback. Every call is passed on to it and its result returned; touch
 * events are first handed to the monitor.
 */
class NvWindowCallback implements Window.Callback {
  private final NvActivityLifeCycleMonitor monitor;
  /**
   * The delegate for every method; it must be non-null, since no method checks it.
   */
  final Window.Callback orig;

  NvWindowCallback(NvActivityLifeCycleMonitor monitor, Window.Callback orig) {
    this.monitor = monitor;
    this.orig = orig;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Key events are not observed; only the touch path feeds the monitor.
    return orig.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchKeyShortcutEvent(KeyEvent event) {
    return orig.dispatchKeyShortcutEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Runs before forwarding, so an exception thrown by the monitor stops the event from reaching
    // the original callback.
    monitor.processTouchEvent(ev);
    return orig.dispatchTouchEvent(ev);
  }

  @Override
  public boolean dispatchTrackballEvent(MotionEvent event) {
    return orig.dispatchTrackballEvent(event);
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    return orig.dispatchGenericMotionEvent(event);
  }

  @Override
  public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
    return orig.dispatchPopulateAccessibilityEvent(event);
  }

  @Override
  public View onCreatePanelView(int featureId) {
    return orig.onCreatePanelView(featureId);
  }

  @Override
  public boolean onCreatePanelMenu(int featureId, Menu menu) {
    return orig.onCreatePanelMenu(featureId, menu);
  }

  @Override
  public boolean onPreparePanel(int featureId, View view, Menu menu) {
    return orig.onPreparePanel(featureId, view, menu);
  }

  @Override
  public boolean onMenuOpened(int featureId, Menu menu) {
    return orig.onMenuOpened(featureId, menu);
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    return orig.onMenuItemSelected(featureId, item);
  }

  @Override
  public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
    orig.onWindowAttributesChanged(attrs);
  }

  @Override
  public void onContentChanged() {
    orig.onContentChanged();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Focus changes go straight to the original callback, and the monitor is not told of them.
    orig.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void onAttachedToWindow() {
    orig.onAttachedToWindow();
  }

  @Override
  public void onDetachedFromWindow() {
    orig.onDetachedFromWindow();
  }

  @Override
  public void onPanelClosed(int featureId, Menu menu) {
    orig.onPanelClosed(featureId, menu);
  }

  @Override
  public boolean onSearchRequested() {
    return orig.onSearchRequested();
  }

  /**
   * This overload and the typed action mode, keyboard shortcut and pointer capture methods belong
   * to newer API levels; they are forwarded the same way and are simply not invoked on older
   * platforms.
   */
  @Override
  public boolean onSearchRequested(SearchEvent searchEvent) {
    return orig.onSearchRequested(searchEvent);
  }

  @Override
  public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
    return orig.onWindowStartingActionMode(callback);
  }

  @Override
  public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
    return orig.onWindowStartingActionMode(callback, type);
  }

  @Override
  public void onActionModeStarted(ActionMode mode) {
    orig.onActionModeStarted(mode);
  }

  @Override
  public void onActionModeFinished(ActionMode mode) {
    orig.onActionModeFinished(mode);
  }

  @Override
  public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
    orig.onProvideKeyboardShortcuts(data, menu, deviceId);
  }

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {
    orig.onPointerCaptureChanged(hasCapture);
  }
}
