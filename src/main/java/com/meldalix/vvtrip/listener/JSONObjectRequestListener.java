/*
 * Reports a JSON request's result (an error message, the JSONObject, or a JSONException), each
 * passed with its optCode.
 */
package com.meldalix.vvtrip.listener;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONObjectRequestListener {
	public void onJSONObjectRequestFailed(String errorMsg, String optCode);
	public void onJSONObjectRequestSucceed(JSONObject json, String optCode);
	public void onJSONException(JSONException e, String optCode);
}
