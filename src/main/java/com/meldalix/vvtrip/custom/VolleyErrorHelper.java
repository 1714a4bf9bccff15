/*
 * Turns a Volley request error into a message the user can read. getMessage sorts the error by
 * type: timeout first, then server or auth errors, then network errors, with generic text for
 * anything else. Only server problems look at the HTTP response, where handleServerError tries to
 * take an "error" field from a JSON body. Every other message is a string resource read through
 * the application singleton.
 */
package com.meldalix.vvtrip.custom;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldalix.vvtrip.activity.R;

import java.util.Map;

public class VolleyErrorHelper {  
  
    /**
     * The parameter is an Object, so null or a value that is not a Volley error matches no
     * instanceof test and gets the generic error text.
     */
    public static String getMessage(Object error) {  
        String message;  
        if (error instanceof TimeoutError) { // 连接超时  
            message = CustomApplication.getInstance().getResources().getString(R.string.generic_server_down);  
        } else if (isServerProblem(error)) {  
            message = handleServerError(error);  
        } else if (isNetworkProblem(error)) {  
            message = CustomApplication.getInstance().getResources().getString(R.string.no_internet);  
        } else {  
            message = CustomApplication.getInstance().getResources().getString(R.string.generic_error);  
        }  
        return message;  
    }  
  
    private static boolean isNetworkProblem(Object error) {  
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);  
    }  
  
    private static boolean isServerProblem(Object error) {  
        return (error instanceof ServerError) || (error instanceof AuthFailureError);  
    }  
  
    private static String handleServerError(Object err) {  
        // This method is only reached for ServerError or AuthFailureError, so the cast holds.
        VolleyError error = (VolleyError) err;  
  
        String message;  
        NetworkResponse response = error.networkResponse;  
        if (response != null) {  
            // For 401, 404 and 422, the body is decoded with the platform default charset and
            // parsed as a flat string map. For example, the body {"error":"bad token"} yields "bad
            // token". A body without that key, or one Gson cannot parse, falls back to the
            // exception's own message.
            switch (response.statusCode) {  
                case 404:  
                case 422:  
                case 401: {
                    try {
                    	Map<String, String> result = new Gson().fromJson(new String(response.data),
                                new TypeToken<Map<String, String>>() {
                                }.getType()); 
                    	if(result!=null&&result.containsKey("error")){
                    		message = result.get("error");  
                    	}else{
                    		message = error.getMessage(); 
                    	}
                    } catch (Exception e) { // 有可能字符串转json会发生异常
                    	message = error.getMessage();
                    }  
                    break;  
                }  
                // Any other status gets the server-down text; a missing response gets the generic
                // text.
                default:  
                    message = CustomApplication.getInstance().getResources().getString(R.string.generic_server_down);  
                    break;  
            }  
        } else {  
            message = CustomApplication.getInstance().getResources().getString(R.string.generic_error);  
        }  
        return message;  
    }  
}
