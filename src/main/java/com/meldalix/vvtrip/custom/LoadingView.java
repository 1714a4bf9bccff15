/*
 * Keeps the single ProgressDialog in a static field. startLoading replaces it, setMessage edits it
 * and stopLoading dismisses it and drops it.
 */
package com.meldalix.vvtrip.custom;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局加载提示框，同一时间只显示一个
 */
public class LoadingView {

	private static ProgressDialog dialog;

	/**
	 * @param type 1、2为普通加载，可取消；4为登录、提交等不可取消的操作
	 */
	public static void startLoading(Context context, int type) {
		// Dismissing first keeps a second start from leaving the earlier dialog stranded on
		// screen.
		stopLoading();
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		// Only type 4 blocks cancelling; every other value, not just 1 and 2, lets back cancel.
		dialog.setCancelable(type != 4);
		dialog.show();
	}

	public static void setMessage(String message) {
		if (dialog != null) {
			dialog.setMessage(message);
		}
	}

	public static void stopLoading() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// After this, setMessage does nothing until the next start.
			dialog = null;
		}
	}
}
