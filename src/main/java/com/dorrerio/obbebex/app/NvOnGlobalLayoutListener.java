package com.dorrerio.obbebex.app;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Passes the layout changes of the current window to AutoTransactionApi, which closes an open
 * auto transaction after one.
 */
class NvOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private static NvOnGlobalLayoutListener instance = null;
	private final View root;

	private NvOnGlobalLayoutListener(View root) {
		this.root = root;
	}

	/**
	 * One listener per root view, so a resumed window is not given a second one.
	 */
	static synchronized NvOnGlobalLayoutListener getInstance(View root) {
		if (instance == null || instance.root != root)
			instance = new NvOnGlobalLayoutListener(root);
		return instance;
	}

	@Override
	public void onGlobalLayout() {
		AutoTransactionApi.handleLayoutChange();
	}

	/**
	 * Restarts the auto transaction's tick for the window now shown.
	 */
	void setTimer() {
		AutoTransactionApi.setTimer();
	}
}
