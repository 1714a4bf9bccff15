/*
 * Receives OK and cancel clicks from dialogs, each tagged with its dialog id.
 */
package com.meldalix.vvtrip.listener;

public interface Dialog1Listener {
	public void onOkClicked(int dialogId);
	public void onCancelClicked(int dialogId);
}
