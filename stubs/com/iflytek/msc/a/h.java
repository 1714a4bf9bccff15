package com.iflytek.msc.a;

import android.util.Log;

/**
 * Stand-in for the iFlytek speech SDK's debug log.
 */
public class h {

    public static void a(String msg) {
        Log.d("MSC", msg);
    }
}
