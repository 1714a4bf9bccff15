/*
 * Builds and shows AlertDialogs. One has two buttons that report the caller's dialogId back to the
 * hosting context; the other has a single button that only closes it.
 */
package com.meldalix.vvtrip.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.meldalix.vvtrip.listener.Dialog1Listener;

/**
 * 通用对话框
 */
public class Dialog {

	/** 确定/取消对话框，结果连同dialogId回调给context（实现Dialog1Listener） */
	public static void showDialog1(Context context, String title, String msg, final int dialogId) {
		// The cast throws ClassCastException here, before any dialog is built, if the context does
		// not implement Dialog1Listener. The dialogId lets one activity tell several dialogs apart
		// in its callbacks.
		final Dialog1Listener listener = (Dialog1Listener) context;
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onOkClicked(dialogId);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancelClicked(dialogId);
					}
				}).show();
	}

	/** 提示对话框 */
	public static void showDialog2(Context context, String title, String msg) {
		// A null click listener on the positive button just dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton("确定", null).show();
	}
}
