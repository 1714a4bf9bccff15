/*
 * Mutable bean holding one message string and one side flag. Until the setters run they read as
 * null and false, and false is the user's side.
 */
package com.meldalix.vvtrip.entity;

/**
 * One bubble of the voice-search chat: msgType true is the app's side, false the user's speech.
 */
public class VoiceMsgEntity {

	private String message;
	private boolean msgType;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}
}
